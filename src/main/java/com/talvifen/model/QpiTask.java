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
	private int type;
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

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategorySubdivesion() {
		return categorySubdivesion;
	}

	public void setCategorySubdivesion(String categorySubdivesion) {
		this.categorySubdivesion = categorySubdivesion;
	}

	public String getCheckerAccount() {
		return checkerAccount;
	}

	public void setCheckerAccount(String checkerAccount) {
		this.checkerAccount = checkerAccount;
	}

	public String getCheckerName() {
		return checkerName;
	}

	public void setCheckerName(String checkerName) {
		this.checkerName = checkerName;
	}

	public String getCloseStatus() {
		return closeStatus;
	}

	public void setCloseStatus(String closeStatus) {
		this.closeStatus = closeStatus;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getEvalScore() {
		return evalScore;
	}

	public void setEvalScore(String evalScore) {
		this.evalScore = evalScore;
	}

	public String getFollowUpAccounts() {
		return followUpAccounts;
	}

	public void setFollowUpAccounts(String followUpAccounts) {
		this.followUpAccounts = followUpAccounts;
	}

	public String getFrequece() {
		return frequece;
	}

	public void setFrequece(String frequece) {
		this.frequece = frequece;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getInitFlag() {
		return initFlag;
	}

	public void setInitFlag(String initFlag) {
		this.initFlag = initFlag;
	}

	public String getInspector() {
		return inspector;
	}

	public void setInspector(String inspector) {
		this.inspector = inspector;
	}

	public String getInspectorAccount() {
		return inspectorAccount;
	}

	public void setInspectorAccount(String inspectorAccount) {
		this.inspectorAccount = inspectorAccount;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getIsCheckPointMustRecord() {
		return isCheckPointMustRecord;
	}

	public void setIsCheckPointMustRecord(String isCheckPointMustRecord) {
		this.isCheckPointMustRecord = isCheckPointMustRecord;
	}

	public String getMaintainId() {
		return maintainId;
	}

	public void setMaintainId(String maintainId) {
		this.maintainId = maintainId;
	}

	public String getOriginaluserAccount() {
		return originaluserAccount;
	}

	public void setOriginaluserAccount(String originaluserAccount) {
		this.originaluserAccount = originaluserAccount;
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

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getQpiCheckContent() {
		return qpiCheckContent;
	}

	public void setQpiCheckContent(String qpiCheckContent) {
		this.qpiCheckContent = qpiCheckContent;
	}

	public String getQpiCheckMethod() {
		return qpiCheckMethod;
	}

	public void setQpiCheckMethod(String qpiCheckMethod) {
		this.qpiCheckMethod = qpiCheckMethod;
	}

	public String getQpiCode() {
		return qpiCode;
	}

	public void setQpiCode(String qpiCode) {
		this.qpiCode = qpiCode;
	}

	public String getQpiId() {
		return qpiId;
	}

	public void setQpiId(String qpiId) {
		this.qpiId = qpiId;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getScanTimeAddress() {
		return scanTimeAddress;
	}

	public void setScanTimeAddress(String scanTimeAddress) {
		this.scanTimeAddress = scanTimeAddress;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public double getSpaceCoverRate() {
		return spaceCoverRate;
	}

	public void setSpaceCoverRate(double spaceCoverRate) {
		this.spaceCoverRate = spaceCoverRate;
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

	public String getTaskDevicePartAddress() {
		return taskDevicePartAddress;
	}

	public void setTaskDevicePartAddress(String taskDevicePartAddress) {
		this.taskDevicePartAddress = taskDevicePartAddress;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTimeoutStatus() {
		return timeoutStatus;
	}

	public void setTimeoutStatus(String timeoutStatus) {
		this.timeoutStatus = timeoutStatus;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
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
