package com.talvifen.model;

public class TaskDetail {
	private String taskId;
	private long id;
	private String endTime;
	private String startTime;
	private String taskStatus;
	private String originalUserAccount;
	private String taskCategory;
	private String readFlag;
	private String detailId;
	private String detailSubmitTime;
	private String detailRecord;
	private String detialCheckerAccount;
	private String project;
	private String score;
	private String taskCompanyScore;
	private String serverTaskId;
	private String sync;
	private String statusName;
	private int status;
	private String qpiCode;
	private String companyScoreStandard;
	private String contentDesc;
	private String checkMethod;
	private String problemDesc;
	private String taskName;
	private String submitter;
	private String currentUser;
	private String taskInfo;

	public String getCheckMethod() {
		return checkMethod;
	}

	public String getCompanyScoreStandard() {
		return companyScoreStandard;
	}

	public String getContentDesc() {
		return contentDesc;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public long getId() {
		return id;
	}

	public String getProblemDesc() {
		return problemDesc;
	}

	public String getProject() {
		return project;
	}

	public String getProjectName() {
		return project;
	}

	public String getReadStatus() {
		return readFlag;
	}

	public String getSubmitTime() {
		return detailSubmitTime;
	}

	public String getSubmitter() {
		return submitter;
	}

	public String getTaskCompanyScore() {
		return taskCompanyScore;
	}

	public String getTaskInfo() {
		return taskInfo;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setCheckMethod(String checkMethod) {
		this.checkMethod = checkMethod;
	}

	public void setCompanyScoreStandard(String companyScoreStandard) {
		this.companyScoreStandard = companyScoreStandard;
	}

	public void setContentDesc(String contentDesc) {
		this.contentDesc = contentDesc;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public void setTaskCompanyScore(String taskCompanyScore) {
		this.taskCompanyScore = taskCompanyScore;
	}

	public void setDetailId(String detailId) {
		this.detailId = detailId;
	}

	public void setDetailRecord(String detailRecord) {
		this.detailRecord = detailRecord;
	}

	public void setDetailSubmitTime(String detailSubmitTime) {
		this.detailSubmitTime = detailSubmitTime;
	}

	public void setDetialCheckerAccount(String detialCheckerAccount) {
		this.detialCheckerAccount = detialCheckerAccount;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setOriginalUserAccount(String originalUserAccount) {
		this.originalUserAccount = originalUserAccount;
	}

	public void setQpiCode(String qpiCode) {
		this.qpiCode = qpiCode;
	}

	public void setReadFlag(String readFlag) {
		this.readFlag = readFlag;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setServerTaskId(String serverTaskId) {
		this.serverTaskId = serverTaskId;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public void setSync(String sync) {
		this.sync = sync;
	}

	public void setTaskCategory(String taskCategory) {
		this.taskCategory = taskCategory;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

}
