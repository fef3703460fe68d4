/*
 * Serializable model of one inspection task that is filled from a local database row and can
 * record its own completion through the app's content provider. loadFromCursor copies named
 * columns into the fields and takes the user name from stored preferences. It also derives a
 * completion percentage from the comma-separated device-id list and an optional finishCount
 * column. finishTask uses the task id, type, road id, help info and submit time held here to
 * insert a completion row and update the matching task rows, reading the user id from preferences.
 * Equality and hashing use taskId only, so two objects with the same id collapse in sets and maps.
 */
package com.talvifen.model.inspect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.io.Serializable;

public class InspectTask implements Serializable {
	/**
	 * Kept fixed so serialized instances still deserialize after compatible field changes;
	 * changing it makes earlier serialized forms unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String taskId;
	private String projectId;// 所属项目
	private String rank;

	private String taskType;
	private String taskState;
	private String standardLeveId;// 标准等级id
	private String standardName;
	private int standardSampleRate;// 标准sampleRate

	private String projectName;// 所属项目名称
	private String locationId;// 所属位置
	private String locationName;// 所属位置
	/**
	 * Holds the raw comma-separated id list; loadFromCursor counts its entries to work out
	 * realRate.
	 */
	private String deviceIds;// 设备id
	private String ruleId;// 标准规则id
	private String ruleName;// 标准规则name
	/**
	 * Not filled by loadFromCursor; finishTask filters on the table's cycle column, not on this
	 * field.
	 */
	private String cycle;// 巡检周期

	private String currId;// 当前处理人Id
	private String currName;// 当前处理人Name
	private int taskCategory;// 巡查任务标识

	private int helpUserFlag;// 是否需要帮助标志
	private int taskSource;// 任务来源
	private int isScan;
	private String systemId;
	/**
	 * Completion percentage computed in loadFromCursor. When the cursor lacks a finishCount column
	 * it keeps its earlier value, which is 0 on a fresh object.
	 */
	private int realRate;// 真实覆盖率
	private String version;
	private String startTime;
	private String endTime;
	private String fullStartDate;
	private String fullEndDate;
	/**
	 * finishTask writes this value as sub_time in the inserted row and as handleTime in the task
	 * row, so it must be set before that call.
	 */
	private String submitTime;

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	private String dmsRuleName;// dms规则name
	private String dmsRuleId;// dms规则id

	public void setPointIntervalTime(String pointIntervalTime) {
		this.pointIntervalTime = pointIntervalTime;
	}

	private String pointIntervalTime;// 巡检点间隔时间

	private String ownerId;

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getSourId() {
		return sourId;
	}

	public void setSourId(String sourId) {
		this.sourId = sourId;
	}

	private String sourId;
	/**
	 * Only read by finishTask, which stores it in the roadId column; when never set, that column
	 * gets null.
	 */
	private String roadId;

	public void setRoadId(String roadId) {
		this.roadId = roadId;
	}

	public String getCycle() {
		return cycle;
	}

	public void setCycle(String cycle) {
		this.cycle = cycle;
	}

	public String getMaxVersion() {
		return maxVersion;
	}

	public void setMaxVersion(String maxVersion) {
		this.maxVersion = maxVersion;
	}

	private String maxVersion;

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

	private String intervalType;// 巡检周期类型
	private String intervalNum;// 巡检周期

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

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	private String finalTime;// 巡检完成时间
	private String nextDealTime;// 下次巡检时间
	private String size;// 数量

	public String getFinalTime() {
		return finalTime;
	}

	public void setFinalTime(String finalTime) {
		this.finalTime = finalTime;
	}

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

	// 额外的显示
	private String userId;
	private String userName;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public int getStandardSampleRate() {
		return standardSampleRate;
	}

	public void setStandardSampleRate(int standardSampleRate) {
		this.standardSampleRate = standardSampleRate;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public String getTaskState() {
		return taskState;
	}

	public void setTaskState(String taskState) {
		this.taskState = taskState;
	}

	public String getStandardLeveId() {
		return standardLeveId;
	}

	public void setStandardLeveId(String standardLeveId) {
		this.standardLeveId = standardLeveId;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getDeviceIds() {
		return deviceIds;
	}

	public void setDeviceIds(String deviceIds) {
		this.deviceIds = deviceIds;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getCurrId() {
		return currId;
	}

	public void setCurrId(String currId) {
		this.currId = currId;
	}

	public String getCurrName() {
		return currName;
	}

	public void setCurrName(String currName) {
		this.currName = currName;
	}

	public int getHelpUserFlag() {
		return helpUserFlag;
	}

	public void setHelpUserFlag(int helpUserFlag) {
		this.helpUserFlag = helpUserFlag;
	}

	public int getTaskCategory() {
		return taskCategory;
	}

	public void setTaskCategory(int taskCategory) {
		this.taskCategory = taskCategory;
	}

	public int getTaskSource() {
		return taskSource;
	}

	public void setTaskSource(int taskSource) {
		this.taskSource = taskSource;
	}

	public int getIsScan() {
		return isScan;
	}

	public void setIsScan(int isScan) {
		this.isScan = isScan;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public int getRealRate() {
		return realRate;
	}

	public void setRealRate(int realRate) {
		this.realRate = realRate;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Equality rests on taskId alone: the other object must be an InspectTask with an equal id. A
	 * task whose taskId is null equals nothing, not even itself.
	 */
	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o != null && taskId != null && o instanceof InspectTask) {
			InspectTask task = (InspectTask) o;
			isEqual = taskId.equals(task.getTaskId());
		}
		return isEqual;
	}

	/**
	 * Hashes only taskId and returns 0 for a null id, so equal tasks share a hash code.
	 */
	@Override
	public int hashCode() {
		return taskId == null ? 0 : taskId.hashCode();
	}

	public String getFullStartDate() {
		return fullStartDate;
	}

	public void setFullStartDate(String fullStartDate) {
		this.fullStartDate = fullStartDate;
	}

	public String getFullEndDate() {
		return fullEndDate;
	}

	public void setFullEndDate(String fullEndDate) {
		this.fullEndDate = fullEndDate;
	}

	public String getDmsRuleId() {
		return dmsRuleId;
	}

	public void setDmsRuleId(String dmsRuleId) {
		this.dmsRuleId = dmsRuleId;
	}

	public String getDmsRuleName() {
		return dmsRuleName;
	}

	public void setDmsRuleName(String dmsRuleName) {
		this.dmsRuleName = dmsRuleName;
	}

	public String getHelpUserInfo() {
		return helpUserInfo;
	}

	public void setHelpUserInfo(String helpUserInfo) {
		this.helpUserInfo = helpUserInfo;
	}

	public String getWorkhour() {
		return workhour;
	}

	public void setWorkhour(String workhour) {
		this.workhour = workhour;
	}

	private String helpUserInfo;// 求助者信息

	private String workhour;// 耗时信息
	/**
	 * Apart from ruleInfo, loadFromCursor sets none of these fields, so on a cursor-loaded task
	 * they keep their defaults, null or 0.
	 */
	private String relayType;
	private String ruleInfo;
	private String handleTime;
	private String taskName;
	private String taskTime;
	private String sortKey;
	private String iconType;
	private String taskFlag;
	private int submitFlag;
	private String flagType;

	public String getRuleInfo() {
		return ruleInfo;
	}

	public void setRuleInfo(String ruleInfo) {
		this.ruleInfo = ruleInfo;
	}

	public String getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}

	/**
	 * Copies the current row of an already positioned cursor into this task. Each column is looked
	 * up by name, and apart from finishCount none is checked for existence. The query must
	 * therefore select every column read here, including task_source, deviceId, deviceRuleId,
	 * deviceSystemId, inspectRank and helpUserInfo. Several fields take their value from
	 * differently named columns, and userName comes from preferences, not the row.
	 */
	public void loadFromCursor(Cursor taskCursor) {

		setTaskId(taskCursor.getString(taskCursor.getColumnIndex("taskId")));
		setTaskState(taskCursor.getString(taskCursor
				.getColumnIndex("taskState")));
		setStandardLeveId(taskCursor.getString(taskCursor
				.getColumnIndex("standardLeveId")));
		// The user name comes from app preferences rather than the row, and is assigned again
		// further down with the same value.
		setUserName(QPIApplication.getPreference("userName", ""));
		setStartTime(taskCursor.getString(taskCursor
				.getColumnIndex("startTime")));
		setEndTime(taskCursor.getString(taskCursor.getColumnIndex("endTime")));
		setIntervalType(taskCursor.getString(taskCursor
				.getColumnIndex("intervalType")));// 巡检周期类型
		setIntervalNum(taskCursor.getString(taskCursor
				.getColumnIndex("intervalNum")));// 巡检周期
		setCurrId(taskCursor.getString(taskCursor.getColumnIndex("currId")));// 当前处理人id
		setCurrName(taskCursor.getString(taskCursor.getColumnIndex("currName")));// 当前处理人name
		setTaskSource(taskCursor.getInt(taskCursor.getColumnIndex("task_source")));
		setProjectId(taskCursor.getString(taskCursor.getColumnIndex("projectId")));
		String deviceIdsStr = taskCursor.getString(taskCursor
				.getColumnIndex("deviceId"));
		setDeviceIds(deviceIdsStr);
		// count is the number of comma-separated ids, or 0 when AppUtils.isEmpty reports the
		// string empty. String.split drops trailing empty entries, so "a,b,c" counts 3 and "a,b,"
		// counts 2.
		int count = 0;
		if (!AppUtils.isEmpty(deviceIdsStr)) {
			String[] deviceIdList = deviceIdsStr.split(",");
			if (deviceIdList != null) {
				count = deviceIdList.length;
			}
		}

		setUserId(taskCursor.getString(taskCursor.getColumnIndex("userId")));
		setUserName(QPIApplication.getPreference("userName", ""));
		setProjectName(taskCursor.getString(taskCursor
				.getColumnIndex("projectName")));
		setLocationId(taskCursor.getString(taskCursor
				.getColumnIndex("locationId")));
		setLocationName(taskCursor.getString(taskCursor
				.getColumnIndex("locationName")));

		setTaskType(taskCursor.getString(taskCursor.getColumnIndex("taskType")));

		// The row's handleTime column lands in finalTime and nextTime in nextDealTime, not in
		// fields of the same name.
		setFinalTime(taskCursor.getString(taskCursor
				.getColumnIndex("handleTime")));
		setNextDealTime(taskCursor.getString(taskCursor
				.getColumnIndex("nextTime")));
		setStandardSampleRate(taskCursor.getInt(taskCursor
				.getColumnIndex("sampleRate")));
		setRuleName(taskCursor.getString(taskCursor.getColumnIndex("ruleName")));
		setRuleInfo(taskCursor.getString(taskCursor.getColumnIndex("ruleInfo")));
		setIsScan(taskCursor.getInt(taskCursor.getColumnIndex("isScan")));
		setTaskCategory(taskCursor.getInt(taskCursor
				.getColumnIndex("taskCategory")));
		// Rule and system ids come from the deviceRuleId and deviceSystemId columns.
		setRuleId(taskCursor.getString(taskCursor.getColumnIndex("deviceRuleId")));
		setSystemId(taskCursor.getString(taskCursor
				.getColumnIndex("deviceSystemId")));
		// finishCount is optional in the query: getColumnIndex gives -1 when it is absent, and
		// then realRate is not touched.
		if (taskCursor.getColumnIndex("finishCount") > -1) {
			int finishCount = taskCursor.getInt(taskCursor
					.getColumnIndex("finishCount"));
			// 完成百分比，有完成时至少为1
			int rate = count == 0 ? 0 : (finishCount * 100 / count);
			rate = finishCount > 0 && rate < 1 ? 1 : rate;
			setRealRate(rate);
		}
		setFullStartDate(taskCursor.getString(taskCursor.getColumnIndex("fullStartDate")));
		setFullEndDate(taskCursor.getString(taskCursor.getColumnIndex("fullEndDate")));
		setRank(taskCursor.getString(taskCursor
				.getColumnIndex("inspectRank")));
		setHelpUserInfo(taskCursor.getString(taskCursor.getColumnIndex("helpUserInfo")));
	}

	/**
	 * Records completion in two steps through the content resolver: it inserts a completion row
	 * into the road-inspection table, then updates the task table. Both steps use the user id
	 * stored in preferences and the current submitTime, so a null submitTime is written as null
	 * times.
	 */
	public void finishTask() {
		Context context = QPIApplication.context;
		String userId = QPIApplication.getPreference("userId", "");
		String taskType = getTaskType();
		ContentValues values = new ContentValues();
		values.put("roadId", roadId);
		values.put("userId", userId);
		values.put("taskId", getTaskId());
		values.put("taskType", taskType);
		// The detail text is the localized finish string from resources, so the stored value
		// follows the device language.
		values.put("inspectDetail",
				context.getString(R.string.finish));
		values.put("helpUserInfo", getHelpUserInfo());
		// The same taskState and isSyncStatus values go into the update below, so the inserted row
		// and the task row agree.
		values.put("taskState", "1");
		values.put("isSyncStatus", "0");
		values.put("sub_time", getSubmitTime());
		context.getContentResolver().insert(QPIPhoneProvider.INSPECT_ROAD_URI,
				values);

		// Only this user's rows for this task whose cycle is not '0' are updated. The returned row
		// count is ignored, so zero matches raises no error.
		String selection = "userId =?  AND taskId =? AND cycle<>'0'";
		// String.valueOf turns a null taskId into the text "null", not an SQL null.
		String[] selectionArgs = new String[] { String.valueOf(userId),
				String.valueOf(getTaskId()) };
		ContentValues contentValues = new ContentValues();
		// This handleTime column is what loadFromCursor later reads back into finalTime.
		contentValues.put("handleTime", getSubmitTime());
		contentValues.put("taskState", "1");
		contentValues.put("isSyncStatus", "0");
		context.getContentResolver().update(
				QPIPhoneProvider.INSPECT_TASK_URI, contentValues, selection,
				selectionArgs);

	}


	/**
	 * Writes only the handleTime field, which neither loadFromCursor nor finishTask uses; they go
	 * through finalTime and submitTime.
	 */
	public void setHandleTime(String handleTime) {
		this.handleTime = handleTime;
	}

	public String getTaskName() {
		return taskName;
	}

	public String getTaskTime() {
		return taskTime;
	}

	public String getSortKey() {
		return sortKey;
	}

	public String getIconType() {
		return iconType;
	}

	public String getHandleTime() {
		return handleTime;
	}

	public String getTaskFlag() {
		return taskFlag;
	}

	public int getSubmitFlag() {
		return submitFlag;
	}

	public String getFlagType() {
		return flagType;
	}
}
