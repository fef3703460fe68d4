/*
 * Serializable data holder for one device's inspection record. It carries ids that tie the record
 * to a task, device, user, receipt and follow-up person, plus the recorded device state and
 * detail. It also holds display names for equipment, rule and standard, and flags saying whether
 * GPS data or a file is needed. Each accessor reads or writes exactly one field with no checks or
 * conversion. Callers therefore fill it one setter at a time, and any consistency between related
 * fields is theirs to keep.
 */
package com.talvifen.model.inspect;

import java.io.Serializable;

public class InspectDeviceRecord implements Serializable {
	/**
	 * Kept fixed so serialized instances still deserialize after compatible field changes;
	 * changing the value makes earlier serialized forms unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String recordId;
	private String taskId;
	private String deviceId;
	private String userId;
	/**
	 * The state is stored twice, as an id and as a display name, through independent setters, so
	 * nothing here keeps the two in step.
	 */
	private String deviceStateId;
	private String deviceStateName;
	private String recordDetail;
	private String receiptsId;
	private String receiptsNum;
	private String userName;
	/**
	 * Follow-up person id and name are likewise separate fields that are set independently.
	 */
	private String followId;
	private String followName;

	private String stopFlag;
	private String extendResult;//延期原因
	
	//页面显示
	private String equipName;
	private String size;
	private String ruleId;
	private String ruleName;
	
	private String levelId;
	private String standardId;
	private String standardName;
	
	/**
	 * Version is kept as text, so comparing versions is a string comparison unless callers parse
	 * it.
	 */
	private String version;
	private String extendedCol;//额外字段

	/**
	 * Primitive fields start as 0 or false rather than null, so an unset count cannot be told
	 * apart from a real zero.
	 */
	private int totalCount;
	private int endIndex;
	private boolean hasNext;
	private String submitTime;
	private String deviceNumber;
	private String deviceCode;
	private String standardDetail;
	private String buildLocation ;
	private String pointId;
	

	public String getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}

	private String deviceDesc; 
	private String relayType;
	
	// 路段id
	private String roadId;
	private String sunDeviceId;
	private String parentDeviceName;
	/**
	 * Held as an int, so a missing amount reads as 0.
	 */
	private int sunEquipAmount;

	public String getRoadId() {
		return roadId;
	}

	public void setRoadId(String roadId) {
		this.roadId = roadId;
	}

	// 父设备id
	private String parentId;

	public String getSunDeviceId() {
		return sunDeviceId;
	}

	public void setSunDeviceId(String sunDeviceId) {
		this.sunDeviceId = sunDeviceId;
	}

	/**
	 * Both flags are explicitly initialised to 0 and keep that value until the matching setter
	 * assigns another. They are plain ints rather than booleans, so callers compare numeric
	 * values.
	 */
	private int gpsIsrequired = 0;
	private int fileIsrequired = 0;

	public int getGpsIsrequired() {
		return gpsIsrequired;
	}

	public void setGpsIsrequired(int gpsIsrequired) {
		this.gpsIsrequired = gpsIsrequired;
	}

	public int getFileIsrequired() {
		return fileIsrequired;
	}

	public void setFileIsrequired(int fileIsrequired) {
		this.fileIsrequired = fileIsrequired;
	}

	public String getDeviceNumber() {
		return deviceNumber;
	}

	public void setDeviceNumber(String deviceNumber) {
		this.deviceNumber = deviceNumber;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getStandardDetail() {
		return standardDetail;
	}

	public void setStandardDetail(String standardDetail) {
		this.standardDetail = standardDetail;
	}

	public String getBuildLocation() {
		return buildLocation;
	}

	public void setBuildLocation(String buildLocation) {
		this.buildLocation = buildLocation;
	}

	public String getExtendedCol() {
		return extendedCol;
	}

	public void setExtendedCol(String extendedCol) {
		this.extendedCol = extendedCol;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getEquipName() {
		return equipName;
	}

	public void setEquipName(String equipName) {
		this.equipName = equipName;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	public String getExtendResult() {
		return extendResult;
	}

	public void setExtendResult(String extendResult) {
		this.extendResult = extendResult;
	}

	public String getReceiptsId() {
		return receiptsId;
	}

	public void setReceiptsId(String receiptsId) {
		this.receiptsId = receiptsId;
	}

	public void setFollowId(String followId) {
		this.followId = followId;
	}

	public String getFollowName() {
		return followName;
	}

	public void setFollowName(String followName) {
		this.followName = followName;
	}

	public void setRecordDetail(String recordDetail) {
		this.recordDetail = recordDetail;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getRuleName() {
		return ruleName;
	}

	public String getStandardId() {
		return standardId;
	}

	public void setStandardId(String standardId) {
		this.standardId = standardId;
	}

	public String getStandardName() {
		return standardName;
	}

	public void setStandardName(String standardName) {
		this.standardName = standardName;
	}

	public void setDeviceStateId(String deviceStateId) {
		this.deviceStateId = deviceStateId;
	}

	public String getDeviceStateName() {
		return deviceStateName;
	}

	public void setDeviceStateName(String deviceStateName) {
		this.deviceStateName = deviceStateName;
	}

	/**
	 * The two param ids are primitive longs and read 0 when never assigned, while the two key
	 * strings read null instead.
	 */
	private long fileParamId;
	private long gpsParamId;
	private String gpsPmpKey;
	private String filePmpKey;
	/**
	 * Sync marker held as an int, 0 until set.
	 */
	private int isSync;
	private String deviceInfo;
	private String attachmentExtra;

	public long getFileParamId() {
		return fileParamId;
	}

	public long getGpsParamId() {
		return gpsParamId;
	}

	public int getIsSync() {
		return isSync;
	}

	public void setIsSync(int isSync) {
		this.isSync = isSync;
	}

	public String getFilePmpKey() {
		return filePmpKey;
	}

	public String getGpsPmpKey() {
		return gpsPmpKey;
	}

	public String getDeviceDesc() {
		return deviceDesc;
	}

	public void setDeviceDesc(String deviceDesc) {
		this.deviceDesc = deviceDesc;
	}


	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public String getAttachmentExtra() {
		return attachmentExtra;
	}
}
