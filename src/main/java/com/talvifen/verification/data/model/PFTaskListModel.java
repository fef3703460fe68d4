package com.talvifen.verification.data.model;

import java.io.Serializable;

public class PFTaskListModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String project;
	private String userAccount;
	private String inspectName;
	private String taskId;
	private String startTime;
	private String endTime;
	private String submitTime;
	private String taskDetailDeadLine;
	private String readStatus;
	private String warningPerson;
	private String type;
	private String status;
	private String originaluserAccount;
	private String followUpAccounts;
	private String sync;
	private String content;
	private String problemName;
	private String createTime;
	private String projectId;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getFollowUpAccounts() {
		return followUpAccounts;
	}

	public void setFollowUpAccounts(String followUpAccounts) {
		this.followUpAccounts = followUpAccounts;
	}

	public String getInspectName() {
		return inspectName;
	}

	public void setInspectName(String inspectName) {
		this.inspectName = inspectName;
	}

	public String getOriginaluserAccount() {
		return originaluserAccount;
	}

	public void setOriginaluserAccount(String originaluserAccount) {
		this.originaluserAccount = originaluserAccount;
	}

	public String getProblemName() {
		return problemName;
	}

	public void setProblemName(String problemName) {
		this.problemName = problemName;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(String readStatus) {
		this.readStatus = readStatus;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}

	public String getSync() {
		return sync;
	}

	public void setSync(String sync) {
		this.sync = sync;
	}

	public String getTaskDetailDeadLine() {
		return taskDetailDeadLine;
	}

	public void setTaskDetailDeadLine(String taskDetailDeadLine) {
		this.taskDetailDeadLine = taskDetailDeadLine;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getWarningPerson() {
		return warningPerson;
	}

	public void setWarningPerson(String warningPerson) {
		this.warningPerson = warningPerson;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

}
