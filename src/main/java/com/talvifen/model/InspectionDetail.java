package com.talvifen.model;

import java.io.Serializable;

public class InspectionDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	private String taskId;
	private int preType;
	private String score;
	private String oriUser;
	private String qpiContent;
	private String qpiCheckMethod;
	private int qpiTaskType;
	private String sync;
	private String qpiCode;
	private String qpiDesc;
	private String projectName;
	private long id;
	private int type;
	private String serverID;
	private String punishmentValue;
	private int checkStatus;
	private int status;
	private String companyScoreStandard;
	private String taskInfo;
	private String maintainTaskId;
	private String companyTaskId;
	private int interval;
	private int taskStatus;
	private int operationType;
	private int inspectionType;
	private int rectifyRight;
	private String userAccount;
	private String verificationId;
	private String recordId;
	private String recordFlag;
	private String taskDetailId;

	public long getId() {
		return id;
	}

	public int getInterval() {
		return interval;
	}

	public String getMaintainId() {
		return maintainTaskId;
	}

	public String getMaintainTaskId() {
		return maintainTaskId;
	}

	public int getOperationType() {
		return operationType;
	}

	public String getOriUser() {
		return oriUser;
	}

	public int getPreType() {
		return preType;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getQpiCheckMethod() {
		return qpiCheckMethod;
	}

	public String getQpiCode() {
		return qpiCode;
	}

	public String getQpiContent() {
		return qpiContent;
	}

	public String getQpiDesc() {
		return qpiDesc;
	}

	public int getQpiTaskType() {
		return qpiTaskType;
	}

	public String getRecordFlag() {
		return recordFlag;
	}

	public String getRecordId() {
		return recordId;
	}

	public int getRectifyRight() {
		return rectifyRight;
	}

	public String getScore() {
		return score;
	}

	public String getServerID() {
		return serverID;
	}

	public String getSync() {
		return sync;
	}

	public String getTaskId() {
		return taskId;
	}

	public int getTaskStatus() {
		return taskStatus;
	}

	public int getType() {
		return type;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public String getVerificationId() {
		return verificationId;
	}

	public String getProject() {
		return projectName;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setMaintainTaskId(String maintainTaskId) {
		this.maintainTaskId = maintainTaskId;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	public void setOriUser(String oriUser) {
		this.oriUser = oriUser;
	}

	public void setPreType(int preType) {
		this.preType = preType;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setQpiCheckMethod(String qpiCheckMethod) {
		this.qpiCheckMethod = qpiCheckMethod;
	}

	public void setQpiCode(String qpiCode) {
		this.qpiCode = qpiCode;
	}

	public void setQpiContent(String qpiContent) {
		this.qpiContent = qpiContent;
	}

	public void setQpiDesc(String qpiDesc) {
		this.qpiDesc = qpiDesc;
	}

	public void setQpiTaskType(int qpiTaskType) {
		this.qpiTaskType = qpiTaskType;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public void setSync(String sync) {
		this.sync = sync;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public void setTaskStatus(int taskStatus) {
		this.taskStatus = taskStatus;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCheckMethod(String qpiCheckMethod) {
		this.qpiCheckMethod = qpiCheckMethod;
	}

	public void setCheckStatus(int checkStatus) {
		this.checkStatus = checkStatus;
	}

	public void setCompanyScoreStandard(String companyScoreStandard) {
		this.companyScoreStandard = companyScoreStandard;
	}

	public void setCompanyTaskId(String companyTaskId) {
		this.companyTaskId = companyTaskId;
	}

	public void setContent(String qpiContent) {
		this.qpiContent = qpiContent;
	}

	public void setContentDesc(String qpiContent) {
		this.qpiContent = qpiContent;
	}

	public void setInspectionType(int inspectionType) {
		this.inspectionType = inspectionType;
	}

	public void setOriginalUser(String oriUser) {
		this.oriUser = oriUser;
	}

	public void setProject(String projectName) {
		this.projectName = projectName;
	}

	public void setPunishmentValue(String punishmentValue) {
		this.punishmentValue = punishmentValue;
	}

	public void setRecordType(int type) {
		this.type = type;
	}

	public void setServerTaskId(String serverID) {
		this.serverID = serverID;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTaskInfo(String taskInfo) {
		this.taskInfo = taskInfo;
	}

	public void setTaskInterval(int interval) {
		this.interval = interval;
	}

	public void setOriginalUserAccount(String oriUser) {
		this.oriUser = oriUser;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public void setVerificationId(String verificationId) {
		this.verificationId = verificationId;
	}

	public void setRecordFlag(String recordFlag) {
		this.recordFlag = recordFlag;
	}

	public void setTaskDetailId(String taskDetailId) {
		this.taskDetailId = taskDetailId;
	}

	public void setCategorySubdivesion(String qpiDesc) {
		this.qpiDesc = qpiDesc;
	}

	public void setCategorySubdivision(String qpiDesc) {
		this.qpiDesc = qpiDesc;
	}

	/** The task a problem row hands to its screens (ProblemTaskListFragment); a nested class, as a top-level
	 * QPITask beside QpiTask clashes on a case-insensitive file system. */
	public static class QPITask extends InspectionDetail {
		private static final long serialVersionUID = 1L;
	}

}
