package com.talvifen.model;

import java.io.Serializable;

public class UserInfo2 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String userName;
	private String state;
	private String userAccount;
	private String userType;
	private String projectId;
	private String projectName;
	private String specialtyOne;
	private String specialtyTwo;
	private String specialtyThree;
	private String certificate;
	private String team;
	private String workState;
	private String lastCheckType;
	private String professions;
	private String supportCategorys;
	private String percent;
	private String historyTime;
	private String rate;

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public String getHistoryTime() {
		return historyTime;
	}

	public void setHistoryTime(String historyTime) {
		this.historyTime = historyTime;
	}

	public String getLastCheckType() {
		return lastCheckType;
	}

	public void setLastCheckType(String lastCheckType) {
		this.lastCheckType = lastCheckType;
	}

	public String getPercent() {
		return percent;
	}

	public void setPercent(String percent) {
		this.percent = percent;
	}

	public String getProfessions() {
		return professions;
	}

	public void setProfessions(String professions) {
		this.professions = professions;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getSpecialtyOne() {
		return specialtyOne;
	}

	public void setSpecialtyOne(String specialtyOne) {
		this.specialtyOne = specialtyOne;
	}

	public String getSpecialtyThree() {
		return specialtyThree;
	}

	public void setSpecialtyThree(String specialtyThree) {
		this.specialtyThree = specialtyThree;
	}

	public String getSpecialtyTwo() {
		return specialtyTwo;
	}

	public void setSpecialtyTwo(String specialtyTwo) {
		this.specialtyTwo = specialtyTwo;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getSupportCategorys() {
		return supportCategorys;
	}

	public void setSupportCategorys(String supportCategorys) {
		this.supportCategorys = supportCategorys;
	}

	public String getTeam() {
		return team;
	}

	public void setTeam(String team) {
		this.team = team;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getWorkState() {
		return workState;
	}

	public void setWorkState(String workState) {
		this.workState = workState;
	}


	public void setRate(String rate) {
		this.rate = rate;
	}
}
