/*
 * Serializable bean for one patrol inspection task, which also carries that task's execution
 * record. It covers the target device and its parent, the rule and standard applied, the schedule
 * (cycle, interval, start, end and final times), sampling size and rate, follow-up and work-order
 * data, and paging values for lists. Most values are strings, including times and numeric codes,
 * so the code meanings in the field notes are conventions nothing here checks. The int flags
 * default to 0, which the notes read as not required or no child devices.
 */
package com.talvifen.model;

import java.io.Serializable;

public class PatrolTask implements Serializable {

	/**
	 * Fixed serial version; changing it makes previously serialized tasks unreadable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 任务id
	 */
	private String taskId;
	/**
	 * Building location text, stored as given.
	 */
	private String buildLocation;
	/**
	 * 巡查对象ID
	 */
	private String pointId;
	/**
	 * 等级id
	 */
	private String levelId;
	/**
	 * 状态键（1自主巡检、2巡检、3计划巡检、4临时巡检、5临时检查）
	 */
	private String taskType;
	/**
	 * 项目ID
	 */
	private String projectId;

	/**
	 * 巡查人
	 */
	private String userId;

	/**
	 * 执行周期(period)period默认情况下为按天，可填天、周、月、季度、年，期间可以自定义按天为单位，如1~5天为一个周期，填1-5.
	 * 周任务按周来下发，月任务按月来下发，季度下发按季度来下发，年度下发按年来下发。其余被执行设备，由于客户端去检查，检查是否过期代码现有实现方式（当前日期小于截至日期，就在任务表中显示。当任务成功后（状态为已执行或者不存在状态为巡检失败的当天任务），更新截至日期）
	 * 上面是 1 天 2 周 3 月 4 季度 5 年 例如：translate("1","&nbsp;&nbsp;天");
	 * translate("2","&nbsp;&nbsp;周");translate("3","&nbsp;&nbsp;月");
	 * translate("4","&nbsp;&nbsp;季");translate("5","&nbsp;&nbsp;年）"
	 */
	private String cycle;
	/**
	 * 周期步长[translate b.FLOW_CYCLE t:FLOW_CYCLE]
	 */
	private String intervalNum;
	/**
	 * 巡查标识[translate b.FLOW_CYCLE t:FLOW_CYCLE]
	 */
	private String intervalType;
	/**
	 * 以前时间TASK_TYPE不为3的是中继的开始时间（2016-03-11T00:00:00） 新增TASK_TYPE为3的任务接收时间
	 */
	private String startTime;
	/**
	 * 以前时间TASK_TYPE不为3的是中继的结束时间（2016-03-11T00:00:00） 新增TASK_TYPE为3的任务下发时间
	 */
	private String endTime;
	/**
	 * 版本号
	 */
	private String version;

	/**
	 * interval timeType=1（月），intervalNum=0：代表每月第几天；intervalNum>0:代表每月第几周
	 * timeType =2（周），expand=0：代表每周 星期几；expand>0:代表每月第几周星期几
	 */

	private String extendedCol;
	/**
	 * 样本容量（字符串）
	 */
	private String size;
	/**
	 * 抽样频率（字符串）
	 * 当同一巡更设备任务存在多个规则时，选最高的样本容量或 频率，按规则生成具体任务
	 */
	private String sampleRate;

	/**
	 * 设备名称
	 */
	private String equipName;
	/**
	 * 设备id
	 */
	private String deviceId;
	/**
	 * 当前执行的设备id
	 */
	private String currId;
	/**
	 * 当前执行的设备名称
	 */
	private String currName;

	/**
	 * 该字段判断任务当前的状态（0，任务未完成；1，任务正在执行；2,任务全部完成【未安排下一天执行】 ；3，任务全部完成
	 * 【当天需要执行】；4，任务当天全部完成【未安排下次执行】；5，任务当天全部完成【当天需要执行，不能再重发了】; 6,任务超时终止，客户端自己处理）
	 */
	private String taskState;

	/**
	 * 用一个字段记录该任务的状态（当前日期小于截至日期，显示；否则，不显示）
	 * 调整开始时间、 结束时间
	 * 代表当天时间下发，接收，当天意思，主要是用于第二天服务器或客户端查询之前做校验
	 * remark字段作为删除标记（1表待删除，2表更新，0表更新成功）
	 */
	private String finalTime;

	/**
	 * 巡检结果
	 */
	private String patrolStatus;
	/**
	 * An execution record's submit style ("0" regular, "1" shortcut) and sync status ("0" not
	 * yet synced), beside its result in patrolStatus.
	 */
	private String submitStyle;
	private String syncStatus;
	/**
	 * Execution record id, kept apart from taskId.
	 */
	private String recordId;
	/**
	 * Final time of the record, separate from the task-level finalTime.
	 */
	private String recordFinalTime;

	/**
	 * 数据库中终点最后一个字段
	 */
	private String extendResult;

	/**
	 * Receipt id, held apart from the display number in receiptsNum.
	 */
	private String receiptsId;

	/**
	 * 跟进信息：跟进（0：待跟进，1：已跟进，2：已忽略）
	 */
	private String followId;
	
	/**
	 * 跟进保存时间和名字
	 */
	private String followName;
	/**
	 * Free-text record detail, stored verbatim.
	 */
	private String recordDetail;

	/**
	 * 工单编号
	 */
	private String receiptsNum;

	/**
	 * 下次处理时间
	 */
	private String nextDealTime;

	/**
	 * 用户名
	 */
	private String userName;

	/**
	 * Display names carried alongside their ids for listing.
	 */
	private String ruleName;
	private String projectName;
	/**
	 * Sample rate taken from the standard, separate from the task's sampleRate; picking the
	 * highest rate among several rules, as that note describes, is not done in this class.
	 */
	private String standardSampleRate;

	/**
	 * Inspection content and the standard's name and detail as display text.
	 */
	private String checkContent;
	private String standardName;
	private String standardDetail;

	/**
	 * 巡检的规则id
	 */
	private String standardId;

	/**
	 * 向上继承
	 */
	private String relayType;

	/**
	 * // 判断条件是否必填（0非必选，1为必选gps 2为必选拍照，3为gps和拍照必选）
	 */
	private int checkDevice;
	/** 当前设备有下级设备的时候将父设备编号置为1，最小层设备置为0、没有下级设备也置为0 */
	private int sunEquipAmount;/* 是否有下设备 */
	/**
	 * Child device id, paired with sunEquipAmount, which is 1 when child devices exist.
	 */
	private String sunDeviceId;

	private String parentId;/* 父设备id */

	private String parentDeviceName;/* 父设备名称 */

	private String deviceNumber;/* 设备编号 */

	private int totalCount;// 列表查询总数

	private String tableName;

	/**
	 * Standard level id, reached through getStandardLeveId and setStandardLeveId.
	 */
	private String standardLeveId;

	/*
	 * 规范位置ID[translate b.ROAD_LEVEL_ID tableName:ROAD_LEVEL
	 * colVname:ROAD_LEVEL_NAME]
	 */
	private String roadId;
	/*
	 * 取样条件[translate b.SAM_CONDITION t:SAM_CONDITION]
	 */
	private String ruleId;
	// 判断条件是否必填（0非必选，1为必选gps 2为必选拍照，3为gps和拍照必选）
	private int gpsIsrequired = 0;
	/**
	 * Photo requirement flag paired with gpsIsrequired; both start at 0, which the note above
	 * reads as not required.
	 */
	private int fileIsrequired = 0;
	/*
	 * 检查状态(结束 1 0 开始)
	 */
	private String stopFlag;
	/*
	 * 建筑栏号[translate b.BUILD_LOCATION_ID
	 * tableName:CS_DIC_A_BUILDING_LOCATIONS]
	 */
	private String sourId;
	/*
	 * 系统[translate b.SYSTEM_ID tableName:CS_DIC_A_SYSTEM colVname:SYSTEM_NAME]
	 */
	private String sysId;

	/**
	 * Location, owner and paging state; hasNext starts false and endIndex 0 until set.
	 */
	private String locationId;
	private String locationName;
	private String ownerId;
	private boolean hasNext;
	private int endIndex;
	private String equipAddress;
	
	/**
	 * Stores the relay type; no getter for it is declared here.
	 */
	public void setRelayType(String relayType) {
		this.relayType = relayType;
	}

	public String getLevelId() {
		return levelId;
	}

	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}

	public String getRoadId() {
		return roadId;
	}

	public void setRoadId(String roadId) {
		this.roadId = roadId;
	}

	public String getStandardName() {
		return standardName;
	}

	public void setStandardName(String standardName) {
		this.standardName = standardName;
	}

	public String getSunDeviceId() {
		return sunDeviceId;
	}

	public void setSunDeviceId(String sunDeviceId) {
		this.sunDeviceId = sunDeviceId;
	}

	/**
	 * Returns 0 unless set; the codes follow the checkDevice note, so 3 there means both GPS and
	 * photo are required.
	 */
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

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getParentDeviceName() {
		return parentDeviceName;
	}

	public void setParentDeviceName(String parentDeviceName) {
		this.parentDeviceName = parentDeviceName;
	}

	public String getDeviceNumber() {
		return deviceNumber;
	}

	public void setDeviceNumber(String deviceNumber) {
		this.deviceNumber = deviceNumber;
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

	/**
	 * Version is text, so ordering two versions needs parsing by the caller.
	 */
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getIntervalType() {
		return intervalType;
	}

	public void setIntervalType(String intervalType) {
		this.intervalType = intervalType;
	}

	public String getIntervalNum() {
		return intervalNum;
	}

	public void setIntervalNum(String intervalNum) {
		this.intervalNum = intervalNum;
	}

	/**
	 * Returned as raw text; comparing it with endTime or finalTime needs parsing by the caller,
	 * since this class does no date handling.
	 */
	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getExtendedCol() {
		return extendedCol;
	}

	public void setExtendedCol(String extendedCol) {
		this.extendedCol = extendedCol;
	}

	public String getUserId() {
		return userId;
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

	/**
	 * Raw text with no date handling, so any check of today against this cutoff happens outside
	 * this class.
	 */
	public String getFinalTime() {
		return finalTime;
	}

	public void setFinalTime(String finalTime) {
		this.finalTime = finalTime;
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

	/**
	 * Inspection result text, read together with submitStyle and syncStatus to describe one
	 * execution record.
	 */
	public String getPatrolStatus() {
		return patrolStatus;
	}

	public void setPatrolStatus(String patrolStatus) {
		this.patrolStatus = patrolStatus;
	}

	public String getSubmitStyle() {
		return submitStyle;
	}

	public void setSubmitStyle(String submitStyle) {
		this.submitStyle = submitStyle;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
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

	/**
	 * Follow-up code as text; no default is set, so null means none assigned yet.
	 */
	public String getFollowId() {
		return followId;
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

	public String getRecordDetail() {
		return recordDetail;
	}

	public void setRecordDetail(String recordDetail) {
		this.recordDetail = recordDetail;
	}

	public String getReceiptsNum() {
		return receiptsNum;
	}

	public void setReceiptsNum(String receiptsNum) {
		this.receiptsNum = receiptsNum;
	}

	/**
	 * Sample size as text; a setter is declared but no getter.
	 */
	public void setSize(String size) {
		this.size = size;
	}

	public String getNextDealTime() {
		return nextDealTime;
	}

	public void setNextDealTime(String nextDealTime) {
		this.nextDealTime = nextDealTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getStandardSampleRate() {
		return standardSampleRate;
	}

	public void setStandardSampleRate(String standardSampleRate) {
		this.standardSampleRate = standardSampleRate;
	}

	/**
	 * Type code as text, "1" to "5" per the field note; "3" is the planned kind, for which
	 * startTime and endTime mean receive and issue times.
	 */
	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	/**
	 * Stores the state code as given; the note lists "0" to "6" and nothing limits it to those.
	 */
	public void setTaskState(String taskState) {
		this.taskState = taskState;
	}

	public String getCheckContent() {
		return checkContent;
	}

	public void setCheckContent(String checkContent) {
		this.checkContent = checkContent;
	}

	public String getStandardLeveId() {
		return standardLeveId;
	}

	public void setStandardLeveId(String standardLeveId) {
		this.standardLeveId = standardLeveId;
	}

	public String getStandardId() {
		return standardId;
	}

	public void setStandardId(String standardId) {
		this.standardId = standardId;
	}

	/**
	 * Getter only, so through this class's own methods the address stays null.
	 */
	public String getEquipAddress() {
		return equipAddress;
	}
}
