package com.talvifen.model;

public class UserHistory {
	private String userAccount;
	private String userName;
	private String relationship;
	private String projectName;
	private String projectId;
	private String historyTime;
	private String userId;

	public String getColleagueUserId() {
		return userId;
	}

	public String getHistoryTime() {
		return historyTime;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getRelationship() {
		return relationship;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setHistoryTime(String historyTime) {
		this.historyTime = historyTime;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setRelationship(String relationship) {
		this.relationship = relationship;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserid(String userId) {
		this.userId = userId;
	}

}
