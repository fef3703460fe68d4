package com.talvifen.equipment.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.SyncCallback;
import com.talvifen.model.DeviceState2;
import com.talvifen.model.PatrolTask;
import com.talvifen.model.UserInfo2;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.net.HttpUtil;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.selnedor.util.NoticeLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads the inspection data of the signed-in user into the phone provider: tasks
 * (inspect_task), device check records (equipment_record), task devices (equipment_infor) and route
 * device tasks (equipment_task),
 * standards (inspect_standard), device states (equipstate_infor) and forwarders (qpi_patrol).
 * Each step answers true when the server answered and the rows were stored.
 */
public class InspectSyncTool implements SyncCallback {

	private static final String URL = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_";

	private Context mContext;
	private ContentResolver contentResolver;
	private XmlParseTool xmlParseTool = new XmlParseTool();
	private MessageRunnable.MessageListener2 listener;
	private String mUserId;
	private volatile boolean shouldStop = false;

	public InspectSyncTool(Context context, MessageRunnable.MessageListener2 listener) {
		mContext = context;
		this.listener = listener;
		contentResolver = context.getContentResolver();
		mUserId = QPIApplication.getPreference("userId", "");
	}

	@Override
	public void onSyncComplete() {
		shouldStop = true;
	}

	private InputStream post(String op, Map<String, String> params) throws Exception {
		params.put("userId", mUserId);
		NoticeLogger.info("url:" + URL + op + "TI.do " + params);
		return HttpUtil.postForm(URL + op + "TI.do", params);
	}

	// 任务设备（type 0 巡检，1 维保）
	public boolean downloadDeviceInfo(int type) {
		return downloadEquipments(type);
	}

	public boolean downloadEquipments(int type) {
		if (shouldStop) {
			return false;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", String.valueOf(type));
		try {
			List<ContentValues> rows = readRows(post("downloadDeviceInfo", params), "equipment");
			for (ContentValues values : rows) {
				values.put("userId", mUserId);
				contentResolver.delete(QPIPhoneProvider.EQUIPMENT_INFOR_URI, "userId=? AND deviceId=?",
						new String[] { mUserId, values.getAsString("deviceId") });
				contentResolver.insert(QPIPhoneProvider.EQUIPMENT_INFOR_URI, values);
			}
			// 路线巡检的设备任务
			List<ContentValues> tasks = readRows(post("downloadEquipTask", params), "equipTask");
			contentResolver.delete(QPIPhoneProvider.EQUIPMENT_TASK_URI, "userId=?", new String[] { mUserId });
			for (ContentValues values : tasks) {
				values.put("userId", mUserId);
				contentResolver.insert(QPIPhoneProvider.EQUIPMENT_TASK_URI, values);
			}
			return true;
		} catch (Exception e) {
			UserActionLog.log("SBXJ", "Sync", "下载设备信息失败 " + e);
			return false;
		}
	}

	public boolean downloadDeviceStandards() {
		if (shouldStop) {
			return false;
		}
		try {
			ArrayList<PatrolTask> standards = xmlParseTool.parseStandards(
					post("downloadStandard", new HashMap<String, String>()));
			contentResolver.delete(QPIPhoneProvider.INSPECT_STANDARD_URI, null, null);
			for (PatrolTask standard : standards) {
				ContentValues values = new ContentValues();
				values.put("standardId", standard.getStandardId());
				values.put("standardLeveId", standard.getStandardLeveId());
				values.put("standardName", standard.getStandardName());
				values.put("standardDetail", standard.getStandardDetail());
				values.put("eLevelId", standard.getLevelId());
				values.put("extendedCol", standard.getExtendedCol());
				contentResolver.insert(QPIPhoneProvider.INSPECT_STANDARD_URI, values);
			}
			return true;
		} catch (Exception e) {
			UserActionLog.log("SBXJ", "Sync", "下载设备标准失败 " + e);
			return false;
		}
	}

	public boolean downloadTasks() {
		return prepare(0);
	}

	// 下载任务；本地任务按 taskId 替换
	public boolean prepare(int type) {
		if (shouldStop) {
			return false;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", String.valueOf(type));
		try {
			ArrayList<InspectTask> tasks = xmlParseTool.parseDeviceCheckTasks(post("downloadTask", params));
			for (InspectTask task : tasks) {
				ContentValues values = new ContentValues();
				values.put("userId", mUserId);
				values.put("taskId", task.getTaskId());
				values.put("deviceId", task.getDeviceIds());
				values.put("taskType", task.getTaskType());
				values.put("taskState", task.getTaskState());
				values.put("startTime", task.getStartTime());
				values.put("endTime", task.getEndTime());
				values.put("intervalType", task.getIntervalType());
				values.put("intervalNum", task.getIntervalNum());
				values.put("ruleName", task.getRuleName());
				values.put("ruleInfo", task.getRuleInfo());
				values.put("standardLeveId", task.getStandardLeveId());
				values.put("sampleRate", String.valueOf(task.getStandardSampleRate()));
				values.put("ownerId", task.getOwnerId());
				values.put("sourId", task.getSourId());
				values.put("currId", task.getCurrId());
				values.put("currName", task.getCurrName());
				values.put("cycle", task.getCycle());
				values.put("taskCategory", task.getTaskCategory());
				values.put("helpUserFlag", task.getHelpUserFlag());
				values.put("task_source", task.getTaskSource());
				values.put("projectId", task.getProjectId());
				values.put("projectName", task.getProjectName());
				values.put("locationId", task.getLocationId());
				values.put("locationName", task.getLocationName());
				values.put("isSyncStatus", "1");
				values.put("version", task.getVersion());
				values.put("fullStartDate", task.getFullStartDate());
				values.put("fullEndDate", task.getFullEndDate());
				values.put("dmsRuleId", task.getDmsRuleId());
				values.put("dmsRuleName", task.getDmsRuleName());
				values.put("inspectRank", task.getRank());
				contentResolver.delete(QPIPhoneProvider.INSPECT_TASK_URI, "userId=? AND taskId=?",
						new String[] { mUserId, task.getTaskId() });
				contentResolver.insert(QPIPhoneProvider.INSPECT_TASK_URI, values);
			}
			return true;
		} catch (Exception e) {
			UserActionLog.log("SBXJ", "Sync", "下载任务失败 " + e);
			return false;
		}
	}

	// 下载任务的设备巡检记录
	public boolean downloadDetails() {
		if (shouldStop) {
			return false;
		}
		try {
			ArrayList<PatrolTask> records = xmlParseTool.parseDeviceCheckItems(
					post("downloadDeviceCheckRecord", new HashMap<String, String>()));
			for (PatrolTask record : records) {
				ContentValues values = new ContentValues();
				values.put("userId", mUserId);
				values.put("taskId", record.getTaskId());
				values.put("recordId", record.getRecordId());
				values.put("deviceId", record.getDeviceId());
				values.put("submitTime", record.getFinalTime());
				values.put("patrolStatus", record.getPatrolStatus());
				values.put("receiptsId", record.getReceiptsId());
				values.put("receiptsNum", record.getReceiptsNum());
				values.put("userName", record.getUserName());
				values.put("followId", record.getFollowId());
				values.put("followName", record.getFollowName());
				values.put("recordDetail", record.getRecordDetail());
				values.put("roadId", record.getRoadId());
				values.put("extendedResult", record.getExtendResult());
				values.put("isSyncStatus", "1");
				contentResolver.delete(QPIPhoneProvider.EQUIPMENT_RECORD_URI, "recordId=?",
						new String[] { record.getRecordId() });
				contentResolver.insert(QPIPhoneProvider.EQUIPMENT_RECORD_URI, values);
			}
			return true;
		} catch (Exception e) {
			UserActionLog.log("SBXJ", "Sync", "下载巡检记录失败 " + e);
			return false;
		}
	}

	public boolean downloadDeviceStates() {
		if (shouldStop) {
			return false;
		}
		try {
			ArrayList<DeviceState2> states = xmlParseTool.parseDeviceStates(
					post("downloadDeviceState", new HashMap<String, String>()));
			if (states == null) {
				return false;
			}
			contentResolver.delete(QPIPhoneProvider.EQUIP_STATE_INFOR_URI, null, null);
			for (DeviceState2 state : states) {
				ContentValues values = new ContentValues();
				values.put("deviceStateId", state.getDeviceStateId());
				values.put("deviceStateName", state.getDeviceStateName());
				values.put("deviceStateCode", state.getDeviceStateCode());
				contentResolver.insert(QPIPhoneProvider.EQUIP_STATE_INFOR_URI, values);
			}
			return true;
		} catch (Exception e) {
			UserActionLog.log("SBXJ", "Sync", "下载设备状态失败 " + e);
			return false;
		}
	}

	public boolean downloadPatrolForwarders() {
		if (shouldStop) {
			return false;
		}
		try {
			List<UserInfo2> users = xmlParseTool.parseUsers(
					post("downloadPatrolUser", new HashMap<String, String>()));
			if (users == null) {
				return false;
			}
			contentResolver.delete(QPIPhoneProvider.PATROL_PERSON_URI, "myUserId=?", new String[] { mUserId });
			for (UserInfo2 user : users) {
				ContentValues values = new ContentValues();
				values.put("userId", user.getUserId());
				values.put("userName", user.getUserName());
				values.put("userAccount", user.getUserAccount());
				values.put("projectId", user.getProjectId());
				values.put("myUserId", mUserId);
				contentResolver.insert(QPIPhoneProvider.PATROL_PERSON_URI, values);
			}
			return true;
		} catch (Exception e) {
			UserActionLog.log("SBXJ", "Sync", "下载巡检转发人员失败 " + e);
			return false;
		}
	}

	// 收尾：标准与设备状态
	public boolean finishSync() {
		boolean result = downloadDeviceStandards();
		return downloadDeviceStates() && result;
	}

	/** Each element named recordTag becomes one row: its child elements are the columns. */
	public static List<ContentValues> readRows(InputStream is, String recordTag)
			throws IOException, XmlPullParserException {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(is, "utf-8");
			ContentValues row = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					if (recordTag.equals(parser.getName())) {
						row = new ContentValues();
					} else if (row != null) {
						row.put(parser.getName(), parser.nextText());
					}
				} else if (event == XmlPullParser.END_TAG && recordTag.equals(parser.getName()) && row != null) {
					rows.add(row);
					row = null;
				}
				event = parser.next();
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return rows;
	}
}
