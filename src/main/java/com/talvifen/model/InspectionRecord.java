/*
 * Carries one inspection submission as plain string properties: the task and task-detail ids, the
 * checker and re-checker accounts, the record text, attachments, conclusion, scoring,
 * rectification and review data, and patrol and repair links. Every field is a String, so numbers,
 * flags, times and coordinates stay in whatever text form the caller supplies, and nothing here
 * parses or checks them. Values go in through setters and come out through getters with no logic
 * between them. A few getters at the end read a field under a different name. Because every field
 * is a String, Java serialization can write a whole record.
 */
package com.talvifen.model;

import java.io.Serializable;

public class InspectionRecord implements Serializable {

	/**
	 * Fixed at 1L, so records serialized before a field was added or removed still deserialize;
	 * the missing fields come back at their Java default. Changing this value makes old serialized
	 * records fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts null, like every field declared without an initializer; only the fields with an
	 * explicit initializer below start at "0" or "".
	 */
	private String serverTaskId;
	
	private String serverTaskDetailId;
	
	private String userAccount;

	private String checkerName;
	
	private String submitTime;
	
	private String record;
	
	private String attachments;
	
	private String conclusion;
	
	private String opinion;
	
	private String reCheckerAccount;
	
	private String checkerAccount;
	
	private String checkType;
	
	private String checkTypeStr;
	
	private String sync;
	
	private String status;
	
	/**
	 * Starts as the text "0" rather than null, so getScore returns "0" on a record whose score was
	 * never set. setScore can still store null or non-numeric text, since nothing here parses it.
	 */
	private String score = "0";
	
	/**
	 * These explicit null initializers, like those on problemTypeName and fileId, give the same
	 * value as no initializer at all. They differ from the fields set to "" further down.
	 */
	private String problemTypeId = null;
	
	private String problemTypeName = null;
	
	private String punishPerson;
	
	private String deadline;
	
	private String reCheckerAccountName;
	
	private String fileId = null;
	
	/**
	 * From here through maintainNum, most fields start at "". repairOrderId, reviewedUserId,
	 * reviewedUserName and toPunishScore start null. A reader of these fields must expect both ""
	 * and null, since any setter may also pass null.
	 */
	private String isFirst = "";//是否首次检查
	
	private String devicePatrAddrIds = "";//要巡检的设备位置ID
	
	private String repairOrderId;//报修ID
	
	private String repairOrderCode = "";//报修Code
	
	private String subTaskId = "";//子任务ID
	
	private String scanTimeAddress = "";//扫描的位置ID
	
	private String patrolDeadLine = "";//巡检子任务的整改期限
	
	private String extendsColumn = "";
	
	private String reviewedUserId;//被检查人员
	
	private String reviewedUserName;//被检查人员名字
	
	private String toPunishScore;
	
	private String detailCloseStatus = "";
	
	private String detailCloseType = "";
	
	private String maintainNum = "";
	
	/**
	 * Every field from recordType to location has no initializer, so each stays null until its
	 * setter runs. recordType is read back through getRecordEvent, and attachmentFlag through
	 * getAttachmentFlag.
	 */
	private String recordType;
	private String followupAccount;
	private String followupName;
	private String punishAccountName;
	private String submitterAccount;
	private String latitude;
	private String longitude;
	private String remark;
	private String resultName;
	private String attachmentFlag;
	private String oddNum;
	private String dealtMethod;
	private String userName;
	private String description;
	private String rectifyContent;
	private String rectifyDeadline;
	private String rectifyUserAccount;
	private String result;
	private String reviewContent;
	private String reviewTime;
	private String reviewUserAccount;
	private String attachmentIds;
	private String location;
	/**
	 * Each accessor from here on stores or returns the reference as given, with no trimming,
	 * defaulting or checking. The getters at the end of the class map to differently named fields.
	 */
	public String getServerTaskId() {
		return serverTaskId;
	}

	public void setServerTaskId(String serverTaskId) {
		this.serverTaskId = serverTaskId;
	}

	public String getServerTaskDetailId() {
		return serverTaskDetailId;
	}

	public void setServerTaskDetailId(String serverTaskDetailId) {
		this.serverTaskDetailId = serverTaskDetailId;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getCheckerName() {
		return checkerName;
	}

	public void setCheckerName(String checkerName) {
		this.checkerName = checkerName;
	}

	public String getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}

	public String getRecord() {
		return record;
	}

	public void setRecord(String record) {
		this.record = record;
	}

	public String getAttachments() {
		return attachments;
	}

	public void setAttachments(String attachments) {
		this.attachments = attachments;
	}

	public String getConclusion() {
		return conclusion;
	}

	public void setConclusion(String conclusion) {
		this.conclusion = conclusion;
	}

	public String getOpinion() {
		return opinion;
	}

	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}

	public String getToPunishScore() {
		return toPunishScore;
	}

	public void setToPunishScore(String toPunishScore) {
		this.toPunishScore = toPunishScore;
	}

	public String getReCheckerAccount() {
		return reCheckerAccount;
	}

	public void setReCheckerAccount(String reCheckerAccount) {
		this.reCheckerAccount = reCheckerAccount;
	}

	public String getReCheckerAccountName() {
		return reCheckerAccountName;
	}

	public void setReCheckerAccountName(String reCheckerAccountName) {
		this.reCheckerAccountName = reCheckerAccountName;
	}

	public String getCheckType() {
		return checkType;
	}

	public void setCheckType(String checkType) {
		this.checkType = checkType;
	}

	public String getSync() {
		return sync;
	}

	public void setSync(String sync) {
		this.sync = sync;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCheckerAccount() {
		return checkerAccount;
	}

	public void setCheckerAccount(String checkerAccount) {
		this.checkerAccount = checkerAccount;
	}

	public String getCheckTypeStr() {
		return checkTypeStr;
	}

	public void setCheckTypeStr(String checkTypeStr) {
		this.checkTypeStr = checkTypeStr;
	}

	public String getPunishPerson() {
		return punishPerson;
	}

	public void setPunishPerson(String punishPerson) {
		this.punishPerson = punishPerson;
	}

	public String getDeadline() {
		return deadline;
	}

	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}

	/**
	 * Returns the stored text unchanged: "0" on a new record, otherwise whatever the last setScore
	 * call passed, including null.
	 */
	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getProblemTypeId() {
		return problemTypeId;
	}
	
	public void setProblemTypeId(String problemTypeId) {
		this.problemTypeId = problemTypeId;
	}

	public String getProblemTypeName() {
		return problemTypeName;
	}
	
	public void setProblemTypeName(String problemTypeName) {
		this.problemTypeName = problemTypeName;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getIsFirst() {
		return isFirst;
	}

	public void setIsFirst(String isFirst) {
		this.isFirst = isFirst;
	}
	
	public String getDevicePatrAddrIds() {
		return devicePatrAddrIds;
	}
	
	public void setDevicePatrAddrIds(String devicePatrAddrIds) {
		this.devicePatrAddrIds = devicePatrAddrIds;
	}

	public String getRepairOrderId() {
		return repairOrderId;
	}

	public String getRepairOrderCode() {
		return repairOrderCode;
	}

	public void setRepairOrderCode(String repairOrderCode) {
		this.repairOrderCode = repairOrderCode;
	}
	
	public String getSubTaskId() {
		return subTaskId;
	}

	public void setSubTaskId(String subTaskId) {
		this.subTaskId = subTaskId;
	}

	public void setReviewedUserId(String reviewedUserId) {
		this.reviewedUserId = reviewedUserId;
	}

	public String getReviewedUserId() {
		return reviewedUserId;
	}

	public void setReviewedUserName(String reviewedUserName) {
		this.reviewedUserName = reviewedUserName;
	}

	public String getReviewedUserName() {
		return reviewedUserName;
	}

	public String getScanTimeAddress() {
		return scanTimeAddress;
	}

	public void setScanTimeAddress(String scanTimeAddress) {
		this.scanTimeAddress = scanTimeAddress;
	}
	
	public String getPatrolDeadLine() {
		return patrolDeadLine;
	}
	
	public void setPatrolDeadLine(String patrolDeadLine) {
		this.patrolDeadLine = patrolDeadLine;
	}

	public String getExtendsColumn() {
		return extendsColumn;
	}

	public void setExtendsColumn(String extendsColumn) {
		this.extendsColumn = extendsColumn;
	}
	
	public String getDetailCloseStatus() {
		return detailCloseStatus;
	}
	
	public void setDetailCloseStatus(String detailCloseStatus) {
		this.detailCloseStatus = detailCloseStatus;
	}
	
	public String getDetailCloseType() {
		return detailCloseType;
	}
	
	public void setDetailCloseType(String detailCloseType) {
		this.detailCloseType = detailCloseType;
	}
	public String getMaintainNum() {
		return maintainNum;
	}

	public void setMaintainNum(String maintainNum) {
		this.maintainNum = maintainNum;
	}
	

	public void setRecordType(String recordType) {
		this.recordType = recordType;
	}

	public void setFollowupAccount(String followupAccount) {
		this.followupAccount = followupAccount;
	}

	public void setFollowupName(String followupName) {
		this.followupName = followupName;
	}

	public void setPunishAccountName(String punishAccountName) {
		this.punishAccountName = punishAccountName;
	}

	public void setSubmitterAccount(String submitterAccount) {
		this.submitterAccount = submitterAccount;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setResultName(String resultName) {
		this.resultName = resultName;
	}

	public void setAttachmentFlag(String attachmentFlag) {
		this.attachmentFlag = attachmentFlag;
	}

	public void setOddNum(String oddNum) {
		this.oddNum = oddNum;
	}

	public void setDealtMethod(String dealtMethod) {
		this.dealtMethod = dealtMethod;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setRectifyContent(String rectifyContent) {
		this.rectifyContent = rectifyContent;
	}

	public void setRectifyDeadline(String rectifyDeadline) {
		this.rectifyDeadline = rectifyDeadline;
	}

	public void setRectifyUserAccount(String rectifyUserAccount) {
		this.rectifyUserAccount = rectifyUserAccount;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public void setReviewContent(String reviewContent) {
		this.reviewContent = reviewContent;
	}

	public void setReviewTime(String reviewTime) {
		this.reviewTime = reviewTime;
	}

	public void setReviewUserAccount(String reviewUserAccount) {
		this.reviewUserAccount = reviewUserAccount;
	}

	public void setAttachmentIds(String attachmentIds) {
		this.attachmentIds = attachmentIds;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Reads devicePatrAddrIds, so it always returns the same value as getDevicePatrAddrIds. That
	 * value is "" until setDevicePatrAddrIds is called.
	 */
	public String getLocationIds() {
		return devicePatrAddrIds;
	}

	/**
	 * Returns recordType: the value last passed to setRecordType, or null if it was never called.
	 */
	public String getRecordEvent() {
		return recordType;
	}

	/**
	 * Reads punishPerson, so its result always equals getPunishPerson(), which is whatever
	 * setPunishPerson last stored.
	 */
	public String getPunishAccountName() {
		return punishPerson;
	}

	/**
	 * Returns the value from setAttachmentFlag unchanged, or null if it was never set.
	 */
	public String getAttachmentFlag() {
		return attachmentFlag;
	}
}
