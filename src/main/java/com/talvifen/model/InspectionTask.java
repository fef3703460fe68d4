package com.talvifen.model;

public class InspectionTask {
	private String qpiProjectName;
	private long qpiId;
	private String qpiValue;
	private String evalScore;
	private String qpiServerId;
	private String sync;
	private String taskEndTime;
	private String qpiStatus;
	private int qpiTaskType;
	private String qpiCode;
	private String evalStandard;
	private String qpiContent;
	private String qpiMethod;
	private String maintainTaskId;
	private String maintainTaskStatus;
	private double coverageRate;
	private long id;
	private String serverTaskId;
	private String project;
	private String score;
	private String companyScore;
	private String endTime;
	private int status;
	private String statusText;
	private int taskInterval;
	private String scoreStandard;
	private String contentDesc;
	private String checkMethod;
	private String taskFrom;
	private String originalUserAccount;
	private String taskFollowUpAccountList;

	public String getCheckMethod() {
		return checkMethod;
	}

	public String getContentDesc() {
		return contentDesc;
	}

	public double getCoverageRate() {
		return coverageRate;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getEvalScore() {
		return evalScore;
	}

	public String getEvalStandard() {
		return evalStandard;
	}

	public String getFollowUpAccountList() {
		return taskFollowUpAccountList;
	}

	public long getId() {
		return id;
	}

	public String getMaintainTaskId() {
		return maintainTaskId;
	}

	public String getMaintainTaskStatus() {
		return maintainTaskStatus;
	}

	public String getOriginalUserAccount() {
		return originalUserAccount;
	}

	public String getOriginaluserAccount() {
		return originalUserAccount;
	}

	public String getProject() {
		return project;
	}

	public String getQpiCode() {
		return qpiCode;
	}

	public String getQpiContent() {
		return qpiContent;
	}

	public long getQpiId() {
		return qpiId;
	}

	public String getQpiMethod() {
		return qpiMethod;
	}

	public String getQpiProjectName() {
		return qpiProjectName;
	}

	public String getQpiServerId() {
		return qpiServerId;
	}

	public int getQpiTaskType() {
		return qpiTaskType;
	}

	public String getQpiValue() {
		return qpiValue;
	}

	public String getScore() {
		return score;
	}

	public String getServerTaskId() {
		return serverTaskId;
	}

	public int getStatus() {
		return status;
	}

	public String getStatusText() {
		return statusText;
	}

	public String getSync() {
		return sync;
	}

	public String getTaskFollowUpAccountList() {
		return taskFollowUpAccountList;
	}

	public String getTaskFrom() {
		return taskFrom;
	}

	public int getTaskInterval() {
		return taskInterval;
	}

	public void setCheckMethod(String checkMethod) {
		this.checkMethod = checkMethod;
	}

	public void setContentDesc(String contentDesc) {
		this.contentDesc = contentDesc;
	}

	public void setCoverageRate(double coverageRate) {
		this.coverageRate = coverageRate;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setEvalScore(String evalScore) {
		this.evalScore = evalScore;
	}

	public void setEvalStandard(String evalStandard) {
		this.evalStandard = evalStandard;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMaintainTaskId(String maintainTaskId) {
		this.maintainTaskId = maintainTaskId;
	}

	public void setMaintainTaskStatus(String maintainTaskStatus) {
		this.maintainTaskStatus = maintainTaskStatus;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public void setQpiCode(String qpiCode) {
		this.qpiCode = qpiCode;
	}

	public void setQpiContent(String qpiContent) {
		this.qpiContent = qpiContent;
	}

	public void setQpiId(long qpiId) {
		this.qpiId = qpiId;
	}

	public void setQpiMethod(String qpiMethod) {
		this.qpiMethod = qpiMethod;
	}

	public void setQpiProjectName(String qpiProjectName) {
		this.qpiProjectName = qpiProjectName;
	}

	public void setQpiServerId(String qpiServerId) {
		this.qpiServerId = qpiServerId;
	}

	public void setQpiTaskType(int qpiTaskType) {
		this.qpiTaskType = qpiTaskType;
	}

	public void setQpiValue(String qpiValue) {
		this.qpiValue = qpiValue;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setServerTaskId(String serverTaskId) {
		this.serverTaskId = serverTaskId;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public void setSync(String sync) {
		this.sync = sync;
	}

	public void setTaskInterval(int taskInterval) {
		this.taskInterval = taskInterval;
	}

	public void setCompanyScore(String companyScore) {
		this.companyScore = companyScore;
	}

	public void setQpiStatus(String qpiStatus) {
		this.qpiStatus = qpiStatus;
	}

	public void setScoreStandard(String scoreStandard) {
		this.scoreStandard = scoreStandard;
	}

	public void setTaskEndTime(String taskEndTime) {
		this.taskEndTime = taskEndTime;
	}

}
