package com.talvifen.model;

import java.io.Serializable;

public class QpiTask implements Serializable {
	private static final long serialVersionUID = 1L;

	private String inspector;
	private String qpiId;
	private String submitTime;
	private String domain;
	private String category;
	private String startTime;
	private String endTime;
	private String project;
	private String projectId;
	private String status;
	private String taskId;
	private String type;
	private String score;
	private String version;
	private String frequece;
	private String initFlag;
	private String originaluserAccount;
	private String checkerAccount;
	private String checkerName;
	private String inspectorAccount;
	private String firstVersion;
	private String lastVersion;
	private String size;
	private String ruleId;
	private String evalScore;
	private String followUpAccounts;
	private String maintainId;
	private String closeStatus;
	private String timeoutStatus;
	private String taskDevicePartAddress;
	private double spaceCoverRate;
	private String interval;
	private String taskPatrolDeadline;
	private String isCheckPointMustRecord;
	private String positionId;
	private String isProblem;
	private String taskDetailDeadLine;
	private String maintainStatus;
	private String moudle;
	private String arriveTime;
	private String readTime;
	private String warningPerson;
	private String id;
	private String userAccount;
	private String taskFrom;
	private String scanTimeAddress;
	private String sync;
	private String qpiCode;
	private String evalStandard;
	private String qpiCheckContent;
	private String qpiCheckMethod;
	private String categorySubdivesion;
	private int preType;
	private String oriUser;
	private int qpiTaskType;
	private String serverID;
	private String projectName;
	private String maintainTaskId;

	public String getCategory() {
		return category;
	}

	public String getCategorySubdivesion() {
		return categorySubdivesion;
	}

	public String getCheckerAccount() {
		return checkerAccount;
	}

	public String getCheckerName() {
		return checkerName;
	}

	public String getCloseStatus() {
		return closeStatus;
	}

	public String getDomain() {
		return domain;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getEvalScore() {
		return evalScore;
	}

	public String getFollowUpAccounts() {
		return followUpAccounts;
	}

	public String getFrequece() {
		return frequece;
	}

	public String getId() {
		return id;
	}

	public String getInitFlag() {
		return initFlag;
	}

	public String getInspector() {
		return inspector;
	}

	public String getInspectorAccount() {
		return inspectorAccount;
	}

	public String getInterval() {
		return interval;
	}

	public String getIsCheckPointMustRecord() {
		return isCheckPointMustRecord;
	}

	public String getMaintainId() {
		return maintainId;
	}

	public String getOriginaluserAccount() {
		return originaluserAccount;
	}

	public String getProject() {
		return project;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getQpiCheckContent() {
		return qpiCheckContent;
	}

	public String getQpiCheckMethod() {
		return qpiCheckMethod;
	}

	public String getQpiCode() {
		return qpiCode;
	}

	public String getQpiId() {
		return qpiId;
	}

	public String getRuleId() {
		return ruleId;
	}

	public String getScanTimeAddress() {
		return scanTimeAddress;
	}

	public String getScore() {
		return score;
	}

	public double getSpaceCoverRate() {
		return spaceCoverRate;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getStatus() {
		return status;
	}

	public String getSubmitTime() {
		return submitTime;
	}

	public String getSync() {
		return sync;
	}

	public String getTaskDevicePartAddress() {
		return taskDevicePartAddress;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getTimeoutStatus() {
		return timeoutStatus;
	}

	public String getType() {
		return type;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setCategorySubdivesion(String categorySubdivesion) {
		this.categorySubdivesion = categorySubdivesion;
	}

	public void setCheckerAccount(String checkerAccount) {
		this.checkerAccount = checkerAccount;
	}

	public void setCheckerName(String checkerName) {
		this.checkerName = checkerName;
	}

	public void setCloseStatus(String closeStatus) {
		this.closeStatus = closeStatus;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setEvalScore(String evalScore) {
		this.evalScore = evalScore;
	}

	public void setFollowUpAccounts(String followUpAccounts) {
		this.followUpAccounts = followUpAccounts;
	}

	public void setFrequece(String frequece) {
		this.frequece = frequece;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setInitFlag(String initFlag) {
		this.initFlag = initFlag;
	}

	public void setInspector(String inspector) {
		this.inspector = inspector;
	}

	public void setInspectorAccount(String inspectorAccount) {
		this.inspectorAccount = inspectorAccount;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public void setIsCheckPointMustRecord(String isCheckPointMustRecord) {
		this.isCheckPointMustRecord = isCheckPointMustRecord;
	}

	public void setMaintainId(String maintainId) {
		this.maintainId = maintainId;
	}

	public void setOriginaluserAccount(String originaluserAccount) {
		this.originaluserAccount = originaluserAccount;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setQpiCheckContent(String qpiCheckContent) {
		this.qpiCheckContent = qpiCheckContent;
	}

	public void setQpiCheckMethod(String qpiCheckMethod) {
		this.qpiCheckMethod = qpiCheckMethod;
	}

	public void setQpiCode(String qpiCode) {
		this.qpiCode = qpiCode;
	}

	public void setQpiId(String qpiId) {
		this.qpiId = qpiId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public void setScanTimeAddress(String scanTimeAddress) {
		this.scanTimeAddress = scanTimeAddress;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setSpaceCoverRate(double spaceCoverRate) {
		this.spaceCoverRate = spaceCoverRate;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}

	public void setSync(String sync) {
		this.sync = sync;
	}

	public void setTaskDevicePartAddress(String taskDevicePartAddress) {
		this.taskDevicePartAddress = taskDevicePartAddress;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setTimeoutStatus(String timeoutStatus) {
		this.timeoutStatus = timeoutStatus;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setArriveTime(String arriveTime) {
		this.arriveTime = arriveTime;
	}

	public void setEvalStandard(String evalStandard) {
		this.evalStandard = evalStandard;
	}

	public void setFirstVersion(String firstVersion) {
		this.firstVersion = firstVersion;
	}

	public void setIsProblem(String isProblem) {
		this.isProblem = isProblem;
	}

	public void setLastVersion(String lastVersion) {
		this.lastVersion = lastVersion;
	}

	public void setMaintainStatus(String maintainStatus) {
		this.maintainStatus = maintainStatus;
	}

	public void setMaintainTaskId(String maintainTaskId) {
		this.maintainTaskId = maintainTaskId;
	}

	public void setMoudle(String moudle) {
		this.moudle = moudle;
	}

	public void setOriUser(String oriUser) {
		this.oriUser = oriUser;
	}

	public String getPositionId() {
		return positionId;
	}

	public void setPositionId(String positionId) {
		this.positionId = positionId;
	}

	public void setPreType(int preType) {
		this.preType = preType;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setQpiTaskType(int qpiTaskType) {
		this.qpiTaskType = qpiTaskType;
	}

	public void setReadTime(String readTime) {
		this.readTime = readTime;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setTaskDetailDeadLine(String taskDetailDeadLine) {
		this.taskDetailDeadLine = taskDetailDeadLine;
	}

	public void setTaskFrom(String taskFrom) {
		this.taskFrom = taskFrom;
	}

	public void setTaskPatrolDeadline(String taskPatrolDeadline) {
		this.taskPatrolDeadline = taskPatrolDeadline;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setWarningPerson(String warningPerson) {
		this.warningPerson = warningPerson;
	}

}
