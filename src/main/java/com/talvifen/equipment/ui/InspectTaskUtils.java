/*
 * Static helpers for inspection tasks, working through the app's content provider. They match a
 * task's standard level and each device's level against the inspect-standard table, and count
 * equipment records to judge whether a task is complete. They also insert a road row and update
 * the task once the record count equals the device count, and choose and open a task for a scanned
 * device. Most queries filter by the "userId" preference, and tasks of type "2" count only records
 * between their final time and next deal time. isCompletionReached leaves its counts in two static
 * fields, which isTaskFinished, isAllChecked and the two getters then read, so those must run
 * after it.
 */
package com.talvifen.equipment.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.model.PatrolTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.selnedor.util.NoticeLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class InspectTaskUtils {
	/**
	 * Number of devices counted as needing a check by the most recent isCompletionReached call. It
	 * is reset to 0 at the start of each call and shared by every caller.
	 */
	private static int mSunAmount = 0;
	/**
	 * Number of equipment_record rows matched by the most recent isCompletionReached call.
	 * isTaskFinished and isAllChecked compare it with mSunAmount.
	 */
	private static int mCheckedAmount = 0;
	
	/**
	 * Three chained lookups. The task row gives standardLeveId, the device row gives eLevelId, and
	 * the standard row matching both fills standardDetail, extendedCol and standardId on the
	 * device. Returns true only when such a standard row exists. If an earlier lookup finds
	 * nothing, its empty default still goes into the next selection.
	 */
	public static boolean applyStandard(InspectDeviceRecord device, Context context) {
		String leveId = "";
		// ------step 1:find the leveId in inspect_task according to the taskId--
		ContentResolver cr = context.getContentResolver();
		// Only rows with cycle not '0' count, and they must either name the current user as currId
		// or carry helpUserFlag '1'.
		String selection = "cycle <>'0'  AND (currId ='"
				+ QPIApplication.getPreference("userId", "")
				// 增加协查人员标识
				+ "' or helpUserFlag ='1')  AND taskId ='"
				+ device.getTaskId() + "' ";
		String[] projection = new String[] { "standardLeveId" };
		Cursor cursor = cr.query(QPIPhoneProvider.INSPECT_TASK_URI, projection,
				selection, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Only the first row is read, so when several rows match, the level comes from
				// whichever row the provider returns first.
				leveId = cursor.getString(cursor.getColumnIndex("standardLeveId"));
			}
		}
		// ------step 2:find the eLevelId in equipment_infor according to the deviceId--
		String devEleLevelId = "";
		selection = "deviceId ='"
				+ device.getDeviceId() + "'  and userId ='"
				+ QPIApplication.getPreference("userId", "") + "' ";
		projection = new String[] { "eLevelId" };
		// Each query reassigns the same variable, so the previous cursor must be closed before the
		// next query replaces it.
		if (cursor != null) {
			cursor.close();
		}
		cursor = cr.query(QPIPhoneProvider.EQUIPMENT_INFOR_URI, projection,
				selection, null, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				devEleLevelId = cursor.getString(cursor.getColumnIndex("eLevelId"));
			}
		}
		// ------step 3:query the standard according the standardLeveId and eLevelId--
		selection = "standardLeveId ='"
				+ leveId + "'  AND eLevelId ='"
				+ devEleLevelId	+ "' ";
		NoticeLogger.info("haveStandard selection:" + selection);
		if (cursor != null) {
			cursor.close();
		}
		cursor = cr.query(QPIPhoneProvider.INSPECT_STANDARD_URI, null,
				selection, null, null);

		boolean haveStandard = false;
		// The first standard row wins. The device's fields are left untouched when no row matches.
		if (cursor != null && cursor.getCount() > 0) {
			haveStandard = true;
			cursor.moveToFirst();
			device.setStandardDetail(cursor.getString(cursor.getColumnIndex("standardDetail")));
			device.setExtendedCol(cursor.getString(cursor.getColumnIndex("extendedCol")));
			device.setStandardId(cursor.getString(cursor.getColumnIndex("standardId")));
		}

		if (cursor != null) {
			cursor.close();
			cursor = null;
		}

		return haveStandard;
	}
	
	/**
	 * Returns true as soon as any listed device has a standard row for the task's standardLeveId.
	 * Both cursors are closed before that early return. The ids go into the IN list as they are,
	 * so each must already be a valid SQL literal.
	 */
	public static boolean hasStandardForDevices(InspectTask task, Context context) {
		String deviceIds = task.getDeviceIds();
		// A trailing comma is cut off so the IN list stays valid. For example, "12,15," has length
		// 6 and its last comma at index 5, so it becomes "12,15".
		if (!AppUtils.isEmpty(deviceIds)
				&& (deviceIds.length() - 1) == deviceIds.lastIndexOf(",")) {
			deviceIds = deviceIds.substring(0, deviceIds.lastIndexOf(","));
		}
	
		String selection = "deviceId in(" + deviceIds
				+ ") ";
		String[] projection = new String[] { "deviceId", "eLevelId" };
		Cursor cursor = context.getContentResolver().query(
				QPIPhoneProvider.EQUIPMENT_INFOR_URI, projection, selection,
				null, null);

		if (cursor != null) {
			// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop never runs and
			// the method returns false.
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				String eLevelId = cursor.getString(cursor
						.getColumnIndex("eLevelId"));

				selection = "standardLeveId ='"
						+ task.getStandardLeveId() + "'  AND eLevelId ='"
						+ eLevelId + "' ";

				Cursor cursorStandard = context.getContentResolver().query(
						QPIPhoneProvider.INSPECT_STANDARD_URI, null, selection,
						null, null);

				if (cursorStandard != null && cursorStandard.getCount() > 0) {
					if (cursorStandard != null) {
						cursorStandard.close();
						cursorStandard = null;
					}
					cursor.close();
					return true;
				}
				if (cursorStandard != null) {
					cursorStandard.close();
					cursorStandard = null;
				}
				cursor.moveToNext();
			}
			cursor.close();
		}

		return false;
	}
	
	/**
	 * Returns the roadId of the newest equipment record for this task and the current user, or
	 * null when there is none. The time window applies only when both bounds are non-empty. The
	 * bounds are compared as text, which orders correctly for "yyyy-MM-dd HH:mm:ss" values.
	 */
	public static String findRoadId(String taskId,String beginTime,String endTime,Context context) {
		String roadId = null;
		String selection ="taskId ='"+ taskId+ "'  AND userId ='" + QPIApplication.getPreference("userId", "") + "' ";
		if (!AppUtils.isEmpty(beginTime) && !AppUtils.isEmpty(endTime)) {
			selection = selection + " AND submitTime >='" + beginTime + "'  AND submitTime <='" + endTime + "' ";
		}
		// Sorting by submitTime descending puts the latest record first.
		Cursor cursor = context.getContentResolver().query(QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, selection, null, "submitTime desc ");
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			roadId = cursor.getString(cursor.getColumnIndex("roadId"));
		}
		cursor.close();
		return roadId;
	}
	
	/**
	 * Joins equipment_infor (alias "di") with inspect_task (alias "it") on deviceId and passes the
	 * join text as the only selectionArgs entry. It reads both levels from the first joined row,
	 * then copies the matching standard's fields onto the PatrolTask.
	 */
	@Deprecated
	public static void applyStandardToRecord(boolean bIsSecondTask,
			PatrolTask deviceTask, Context context) {

		// This alias must match in the selection, the projection and the join text.
		String permission = "di";
		ContentResolver cr = context.getContentResolver();
		String selection = "it.userId ='"
				+ QPIApplication.getPreference("userId", "")
				+ "'  AND it.cycle <>'0'  AND it.taskId ='"
				+ deviceTask.getTaskId() + "'  AND "
				+ permission + ".userId ='"
				+ QPIApplication.getPreference("userId", "") + "'  AND "
				+ permission + ".deviceId ='"
				+ deviceTask.getDeviceId() + "' ";

		String[] projection = new String[] { "it.taskId", "it.standardLeveId",
				permission + ".deviceId", permission + ".eLevelId" };
		String underTabs = "equipment_infor " + permission
				+ " INNER JOIN inspect_task it  ON (it.deviceId = "
				+ permission + ".deviceId) ";
		Cursor cursor = cr.query(QPIPhoneProvider.INSPECT_INFOR_TASK_URI,
				projection, selection, new String[] { underTabs }, null);

		String standardLeveId = "";
		String eLevelId = "";
		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();
			standardLeveId = cursor.getString(cursor
					.getColumnIndex("standardLeveId"));
			eLevelId = cursor.getString(cursor.getColumnIndex("eLevelId"));
			selection = "standardLeveId ='" + standardLeveId
					+ "'  AND eLevelId ='" + eLevelId + "' ";

			Cursor cursorStandard = cr.query(
					QPIPhoneProvider.INSPECT_STANDARD_URI, null, selection,
					null, null);
			if (cursorStandard != null && cursorStandard.getCount() > 0) {
				cursorStandard.moveToFirst();
				deviceTask
						.setStandardDetail(cursorStandard.getString(cursorStandard
								.getColumnIndex("standardDetail")));
				deviceTask.setExtendedCol(cursorStandard.getString(cursorStandard
						.getColumnIndex("extendedCol")));
				deviceTask.setStandardId(cursorStandard.getString(cursorStandard
						.getColumnIndex("standardId")));
			}
			cursorStandard.close();
		}
		cursor.close();
	}

	/**
	 * Same steps as applyStandardToRecord, but fills an InspectDeviceRecord. Unlike applyStandard,
	 * both levels come from one joined row, and the task row must have userId equal to the current
	 * user rather than matching currId or the helper flag.
	 */
	public static void applyStandardToEquipment(boolean bIsSecondTask,
			InspectDeviceRecord deviceTask, Context context) {

		String permission = "di";
		ContentResolver cr = context.getContentResolver();
		String selection = "it.userId ='"
				+ QPIApplication.getPreference("userId", "")
				+ "'  AND it.cycle <>'0'  AND it.taskId ='"
				+ deviceTask.getTaskId() + "'  AND "
				+ permission + ".userId ='"
				+ QPIApplication.getPreference("userId", "") + "'  AND "
				+ permission + ".deviceId ='"
				+ deviceTask.getDeviceId() + "' ";

		String[] projection = new String[] { "it.taskId", "it.standardLeveId",
				permission + ".deviceId", permission + ".eLevelId" };
		String underTabs = "equipment_infor " + permission
				+ " INNER JOIN inspect_task it  ON (it.deviceId = "
				+ permission + ".deviceId) ";
		Cursor cursor = cr.query(QPIPhoneProvider.INSPECT_INFOR_TASK_URI,
				projection, selection, new String[] { underTabs }, null);

		String standardLeveId = "";
		String eLevelId = "";
		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();
			standardLeveId = cursor.getString(cursor
					.getColumnIndex("standardLeveId"));
			eLevelId = cursor.getString(cursor.getColumnIndex("eLevelId"));
			selection = "standardLeveId ='" + standardLeveId
					+ "'  AND eLevelId ='" + eLevelId + "' ";

			Cursor cursorStandard = cr.query(
					QPIPhoneProvider.INSPECT_STANDARD_URI, null, selection,
					null, null);
			if (cursorStandard != null && cursorStandard.getCount() > 0) {
				cursorStandard.moveToFirst();
				deviceTask
						.setStandardDetail(cursorStandard.getString(cursorStandard
								.getColumnIndex("standardDetail")));
				deviceTask.setExtendedCol(cursorStandard.getString(cursorStandard
						.getColumnIndex("extendedCol")));
				deviceTask.setStandardId(cursorStandard.getString(cursorStandard
						.getColumnIndex("standardId")));
			}
			cursorStandard.close();
		}
		cursor.close();
	}
	
	/**
	 * Non-lenient parsing rejects out-of-range fields such as an hour of 25.
	 * DateFormat.parse(String) only needs a valid prefix, so trailing text after the seconds is
	 * accepted.
	 */
	public static boolean isTimeOfDay(String sTimeOfDay) {
		boolean bIsTimeOfDay = true;
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		try {
			format.setLenient(false);
			format.parse(sTimeOfDay);
		} catch (ParseException e) {
			bIsTimeOfDay = false;
		}
		return bIsTimeOfDay;
	}

	/**
	 * Same check with the full "yyyy-MM-dd HH:mm:ss" pattern. formatSubmitTime relies on it.
	 */
	public static boolean isDateTime(String sDateTime) {
		boolean bIsDateTime = true;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			format.setLenient(false);
			format.parse(sDateTime);
		} catch (ParseException e) {
			bIsDateTime = false;
		}
		return bIsDateTime;
	}

	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" value into "MM-dd HH:mm", dropping the year and the seconds.
	 * Input that fails isDateTime is returned unchanged.
	 */
	public static String formatSubmitTime(String sDateTimeOftskDetail) {
		if (isDateTime(sDateTimeOftskDetail)) {
			SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm");
			SimpleDateFormat fmtOrig = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			try {
				sDateTimeOftskDetail = fmt.format(fmtOrig
						.parse(sDateTimeOftskDetail));
			} catch (ParseException transfromExc) {
				// Fallback: keeps the text after the first '-' and before the last ':', which
				// gives the same month-day-hour-minute part.
				sDateTimeOftskDetail = sDateTimeOftskDetail.trim();
				sDateTimeOftskDetail = sDateTimeOftskDetail.substring(
						sDateTimeOftskDetail.indexOf("-") + 1,
						sDateTimeOftskDetail.lastIndexOf(":"));
			}
		}
		return sDateTimeOftskDetail;
	}

	/**
	 * Strict "yyyy-MM-dd" check. Because trailing text is ignored, a full date-time string also
	 * passes.
	 */
	public static boolean isDate(String sDateTimeOftskDetail) {
		boolean bRet = true;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			format.setLenient(false);
			format.parse(sDateTimeOftskDetail);
		} catch (ParseException e) {
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * Counts the listed device ids after cutting a trailing comma, so "7,8,9," counts as 3, and
	 * hands the count to countRecordsMatch. A null list gives 0, which makes the result false.
	 */
	public static boolean checkDeviceCountMatches(InspectTask task, Context c) {
		int ncount = 0;
		String deviceIds = task.getDeviceIds();
		if (!AppUtils.isEmpty(deviceIds)
				&& (deviceIds.length() - 1) == deviceIds.lastIndexOf(",")) {
			deviceIds = deviceIds.substring(0, deviceIds.lastIndexOf(","));
		}
		if (deviceIds != null && deviceIds.split(",") != null) {
			ncount = deviceIds.split(",").length;
		}

		return countRecordsMatch(ncount, task, c);
	}
	
	/**
	 * True only when the number of equipment_record rows for the task equals ncount exactly, so
	 * extra records also give false. No query is made when ncount is 0 or less. A null cursor
	 * counts as 0 rows.
	 */
	public static boolean countRecordsMatch(int ncount, InspectTask task, Context c) {
		boolean bsucc = false;
		String selection;
		if (ncount > 0) {
			selection = "taskId ='"
					+ task.getTaskId() + "' ";
			// Type "2" tasks count only records inside the current window, from finalTime to
			// nextDealTime.
			if ("2".equals(task.getTaskType())) {
				selection += " AND submitTime >='" + task.getFinalTime()
						+ "'  AND submitTime <='" + task.getNextDealTime()	+ "' ";
			}
			
			Cursor cursor = c.getContentResolver().query(
					QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, selection,
					null, null);
			if ((cursor != null ? cursor.getCount():0) == (ncount)) {
				bsucc = true;
			}

			if (cursor != null) {
				cursor.close();
				cursor = null;
			}

		}

		return bsucc;
	}
	
	/**
	 * Completion check that counts only devices having a standard for the task's level.
	 */
	public static boolean isTaskCompleted(InspectTask task,Context c) {
		return isCompletionReached(task, c, true);
	}
	
	/**
	 * Counts the qualifying devices (sunAmount) and the records submitted for them
	 * (checkedAmount), then compares the percentage with the task's sample rate. When
	 * isNeedStadard is false, every listed device qualifies.
	 */
	public static boolean isCompletionReached(InspectTask task, Context c, boolean isNeedStadard) {
		mSunAmount = 0;
		mCheckedAmount = 0;
		int mExpectCount = task.getStandardSampleRate();
		int sunAmount = 0;
		int checkedAmount = 0;
		
		String deviceIds = task.getDeviceIds();
		String selection;
		if (!AppUtils.isEmpty(deviceIds)
				&& (deviceIds.length() - 1) == deviceIds.lastIndexOf(",")) {
			deviceIds = deviceIds.substring(0, deviceIds.lastIndexOf(","));
		}
		// This selection closes one extra parenthesis and leaves "group by(deviceId" open. It only
		// forms valid SQL when the provider wraps the selection in parentheses. The grouping makes
		// each device id appear once.
		selection = "userId ='"+ QPIApplication.getPreference("userId", "")+ "'  AND deviceId in (" + deviceIds + "))"+" group by(deviceId";

		Cursor cursor = c.getContentResolver().query(
				QPIPhoneProvider.EQUIPMENT_INFOR_URI, null, selection,
				null, null);
		String leveId = task.getStandardLeveId();
		if (cursor != null) {
			StringBuffer sctDeviceIds = new StringBuffer();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
				String deviceLeveId = cursor.getString(cursor.getColumnIndex("eLevelId"));
				if(isNeedStadard){
					// A device counts only if a standard row exists for the task's standardLeveId
					// and this device's eLevelId.
					selection = "standardLeveId ='"+ leveId + "'  AND eLevelId ='" + cursor.getString(cursor.getColumnIndex("eLevelId")) + "' ";
					Cursor cursorStandard = c.getContentResolver().query(QPIPhoneProvider.INSPECT_STANDARD_URI, null, selection, null, null);
					if (cursorStandard != null && cursorStandard.getCount() > 0) {
						sunAmount ++;
						if(sctDeviceIds.length() != 0) {
							sctDeviceIds.append("," + deviceId);
						} else {
							sctDeviceIds.append(deviceId);
						}
					}
					cursorStandard.close();
				} else {
					sunAmount ++;
					if(sctDeviceIds.length() != 0) {
						sctDeviceIds.append("," + deviceId);
					} else {
						sctDeviceIds.append(deviceId);
					}
				}
				cursor.moveToNext();
			}
			cursor.close();
			
			// The record query runs only when at least one device qualified. Otherwise
			// checkedAmount stays 0.
			if(sctDeviceIds.length() != 0) {
				selection = "taskId ='"
						+ task.getTaskId() + "'  AND deviceId IN(" + sctDeviceIds.toString()+") ";
				if ("2".equals(task.getTaskType())) {
				selection += " AND submitTime >='" + task.getFinalTime()
						+ "'  AND submitTime <='" + task.getNextDealTime()	+ "' ";
				}
			
				Cursor cursorRecord = c.getContentResolver().query(
				QPIPhoneProvider.EQUIPMENT_RECORD_URI, null, selection,
					null, null);
			if ((cursorRecord != null ? cursorRecord.getCount():0)>=1) {
				// This counts record rows, not distinct devices, so several records for one device
				// each add to the total.
				checkedAmount = cursorRecord.getCount();
			}

			if (cursorRecord != null) {
				cursorRecord.close();
				cursorRecord = null;
				}
			}
		}

		boolean isGood = false;
		// The value stays -1 when no device qualified or no record was found. In that case it is
		// only logged and isGood stays false.
		int nCompPercent = -1;
		if(sunAmount != 0 && checkedAmount >= 1){
			// The cast truncates. For example, 2 checked out of 3 gives 66, which fails a sample
			// rate of 70 and passes one of 66.
			nCompPercent = (int) ((double)checkedAmount/sunAmount * 100);
			isGood =  nCompPercent >= mExpectCount;
		}
		
		NoticeLogger.info("taskId:" + task.getTaskId() +"完成："+ nCompPercent +"标准："+ mExpectCount);
		// The static fields are written only here, after both counts are final.
		mSunAmount = sunAmount;
		mCheckedAmount = checkedAmount;
		return isGood;
	}
	
	/**
	 * Returns the deviceId of the first equipment_infor row with this number, or "" when none
	 * matches. String.valueOf turns a null number into the text "null" before escaping.
	 */
	public static String findDeviceIdByNumber(String deviceNumber, Context cntx){
		String strDeviceId = "";
		String selection = "deviceNumber =" + DatabaseUtils.sqlEscapeString(String.valueOf(deviceNumber));
		Cursor devcur = cntx.getContentResolver().query(QPIPhoneProvider.EQUIPMENT_INFOR_URI, new String[]{"deviceId"}, selection, null, null);
		if(devcur != null&&devcur.moveToFirst()){
			strDeviceId = devcur.getString(devcur.getColumnIndex("deviceId"));
		}
		if(devcur != null && !devcur.isClosed()){
			devcur.close();
			}
		return strDeviceId;
	}
	
	/**
	 * Loads one device for the current user by its number, with the standard and the latest joined
	 * record fields. Returns null when the number is not found. The LEFT JOIN keeps a device that
	 * has no records; its record columns then read as null.
	 */
	public static InspectDeviceRecord loadEquipmentRecord(String deviceNumber, Context cntx, String taskId) {
		InspectDeviceRecord inspectDevice = null;
		String selection = "info.deviceNumber ="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(deviceNumber)) + " ";
		selection +=" and info.userId ='"+ QPIApplication.getPreference("userId", "") + "' ";
		String underTabs ="";
		underTabs += "equipment_infor" + " info LEFT JOIN " + "equipment_record record "
					 +" ON (info.deviceId = record.deviceId"
					 + (AppUtils.isEmpty(taskId) ? "" : (" AND  record.taskId ="+ DatabaseUtils.sqlEscapeString(taskId) + " "))+") ";
		// 先查某设备近期的 设备运行状态，以及对应的任务Id
		String[] projection = new String[] { "info.*", "record.taskId", "record.submitTime", "record.recordId", "record.extendedResult", 
				"record.deviceStateId", "record.deviceStateName","record.roadId" };
		// There is no ordering, so with several joined records the first row the provider returns
		// supplies the record fields.
		Cursor devcur = cntx.getContentResolver().query(QPIPhoneProvider.INSPECT_INFOR_RECORD_URI, projection, selection, new String[] {underTabs}, null);
		if (devcur != null && devcur.moveToFirst()) {
			String taskidqueryid = "";
			inspectDevice = new InspectDeviceRecord();
			// Only the exact empty string makes the taskId come from the joined record. Any other
			// value, null included, is used as given.
			if ("".equals(taskId)) {
				taskidqueryid = devcur.getString(devcur.getColumnIndex("taskId"));
			} else {
				taskidqueryid = taskId;
			}
			inspectDevice.setTaskId(taskidqueryid);
			inspectDevice.setEquipName(devcur.getString(devcur.getColumnIndex("deviceName")));
			inspectDevice.setDeviceId(devcur.getString(devcur.getColumnIndex("deviceId")));
			inspectDevice.setDeviceNumber(devcur.getString(devcur.getColumnIndex("deviceNumber")));
			inspectDevice.setBuildLocation(devcur.getString(devcur.getColumnIndex("buildingLocations")));
			//查询标准
			applyStandard(inspectDevice, cntx);
			
			inspectDevice.setDeviceStateId(devcur.getString(devcur.getColumnIndex("deviceStateId")));
			inspectDevice.setDeviceStateName(devcur.getString(devcur.getColumnIndex("deviceStateName")));
			inspectDevice.setSubmitTime(devcur.getString(devcur.getColumnIndex("submitTime")));
			inspectDevice.setRecordId(devcur.getString(devcur.getColumnIndex("recordId")));
			inspectDevice.setExtendResult(devcur.getString(devcur.getColumnIndex("extendedResult")));
		}
		if(devcur != null && !devcur.isClosed()){
			devcur.close();
		}
		return inspectDevice;
	}
	
	/**
	 * Runs only when the record count equals the device count and no road row exists yet for the
	 * task. It inserts one road row and then marks the task handled. The existence check keeps
	 * repeated calls from inserting duplicates.
	 */
	public static void createRoadAndUpdateTask(InspectTask task, Context c) {
		if(checkDeviceCountMatches(task,c)){
				String selection = "taskId ='"
					+ task.getTaskId() + "' ";
				Cursor cur = c.getContentResolver().query(
						QPIPhoneProvider.INSPECT_ROAD_URI, null, selection,
					null, null);
			// A null cursor skips both the insert and the update.
			if (cur != null && cur.getCount() < 1 ) {
					// The road id comes from the newest record inside the task's window.
					String roadId = findRoadId(task.getTaskId(),task.getFinalTime(),task.getNextDealTime(),c);
				ContentValues vls = new ContentValues();
				Date time = new Date();
				String subTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
				String userId = QPIApplication.getPreference("userId", "");
				vls.put("roadId", roadId);
				vls.put("userId", userId);
				vls.put("taskId", task.getTaskId());
				vls.put("taskType", task.getTaskType());
				vls.put("inspectDetail", "");
				vls.put("taskState", "1");
				vls.put("isSyncStatus", "0");
				vls.put("sub_time", subTime);
					c.getContentResolver().insert(QPIPhoneProvider.INSPECT_ROAD_URI, vls);
				
				ContentValues values = new ContentValues();
				values.put("handleTime", subTime);
				// 如果任务类型是2 则更新下次处理时间
				if ("2".equals(task.getTaskType())) {
					values.put("taskState", "0");
					// Type "2" tasks go back to state "0" with nextTime set one interval after
					// this handle time. Other types are set to state "1", both in the table and on
					// the in-memory task.
					values.put("nextTime", computeNextTime(subTime,
							task.getIntervalType(), task.getIntervalNum()));
				} else {
					values.put("taskState", "1");
					task.setTaskState("1");
				}
				selection = "userId ='" + userId + "'  AND taskId ='"
						+ task.getTaskId() + "' AND cycle<>'0'";
					c.getContentResolver().update(
							QPIPhoneProvider.INSPECT_TASK_URI, values, selection,
					null);
				}
	
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
	}
	
	/**
	 * 计算下次处理时间
	 */
	public static String computeNextTime(String finalTime, String intervalType, String interval) {
		// Returns "" when finalTime does not parse, and an empty interval counts as 1. For
		// example, type "2" with interval "1.5" adds 1.5 × 3,600,000 = 5,400,000 ms, which is 90
		// minutes. An unknown type adds 0, so the input time comes back reformatted. A non-numeric
		// interval makes Double.parseDouble throw NumberFormatException out of this method.
		String nextTime = "";
		Date finalDate = AppUtils.parseDate(finalTime, "yyyy-MM-dd HH:mm:ss");
		if (finalDate==null) {
			return nextTime;
		}
		long finalValue = finalDate.getTime();
		if (AppUtils.isEmpty(interval)) {
			interval = "1";
		}
		double duration = Double.parseDouble(interval);
		long nextDelta = 0;
		if ("1".equals(intervalType)) {
			// 天
			nextDelta = (long) (24*duration*60*60*1000);
		} else if ("2".equals(intervalType)) {
			// 小时
			nextDelta = (long) (60*duration*60*1000);
		} else if ("3".equals(intervalType)) {
			// 月，一个月这里按30天计算
			nextDelta = (long) (30*duration*24*60*60*1000);
		} else if ("4".equals(intervalType)) {
			// 周，一周按7天算
			nextDelta = (long) (7*duration*24*60*60*1000);
		} else if ("5".equals(intervalType)) {
			// 分钟
			nextDelta = (long) (60*duration*1000);
		}
		nextTime = AppUtils.formatMillis(finalValue+nextDelta, "yyyy-MM-dd HH:mm:ss");
		return nextTime;
	}
	
	/**
	 * Type "2" tasks sort first, ordered by nextDealTime and then by finalTime as text. Other
	 * tasks are ordered by endTime: a bare time of day gets today's date in front, and a date
	 * counts as ending at 23:59:59. Any exception, such as a null field, is printed and the pair
	 * is treated as equal.
	 */
	static Comparator<InspectTask> comParator = new Comparator<InspectTask>() {
		@Override
		public int compare(InspectTask task1, InspectTask task2) {
			int result = 0;
			try {
				String taskType1 = task1.getTaskType();
				if (!taskType1.equals(task2.getTaskType())) {
					if ("2".equals(taskType1)) {
						return -1;
					} else {
						return 1;
					}
				} else {
					if ("2".equals(taskType1)) {
						result = task1.getNextDealTime().compareTo(task2.getNextDealTime());
						if (result==0) {
							result = task1.getFinalTime().compareTo(task2.getFinalTime());
						}
						return result;
					} else {
						String date1 = task1.getEndTime();
						String date2 = task2.getEndTime();
						Date today = new Date();
						String pattern = "yyyy-MM-dd";
						if (isTimeOfDay(date1)) {
							date1 = new SimpleDateFormat(pattern).format(today)+" "+date1;
						} else if (isDate(date1)) {
							date1 = date1+" 23:59:59"; 
						}
						if (isTimeOfDay(date2)) {
							date2 = new SimpleDateFormat(pattern).format(today)+" "+date2;
						} else if (isDate(date2)) {
							date2 = date2+" 23:59:59"; 
						}
						result = date1.compareToIgnoreCase(date2);
						return result;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	};
	
	/**
	 * Loads the tasks open to the current user, keeps those whose device list contains the scanned
	 * id, and sorts them with comParator. The first one opens in InspectScanEquipListActivity if
	 * any of its devices has a standard. Otherwise a toast explains why nothing opened.
	 */
	public static void openTaskForScan(String deviceId, Context context) {
		String selection = " ( currId ='" + QPIApplication.getPreference("userId", "")
				// 增加协查人员标识
				+ "' or helpUserFlag ='1')  AND ( taskState in(0,1,4)  or ( taskState ='2'  AND taskCategory ='2' ) ) " +
				"AND cycle <>'0'  AND taskCategory in(1,2) ";
		NoticeLogger.info("selection:"+selection);

		List<InspectTask> listTask = new ArrayList<InspectTask>();
		Cursor cur = context.getContentResolver().query(
				QPIPhoneProvider.INSPECT_TASK_URI, null, selection,
				null,null);
		if(cur != null){
			for (cur.moveToFirst();!cur.isAfterLast();cur.moveToNext()) {
				InspectTask task = new InspectTask();
				task.setTaskId(cur.getString(cur.getColumnIndex("taskId")));
				task.setTaskType(cur.getString(cur.getColumnIndex("taskType")));
				task.setIntervalNum(cur.getString(cur.getColumnIndex("intervalNum")));
				task.setIntervalType(cur.getString(cur.getColumnIndex("intervalType")));
				task.setTaskCategory(cur.getInt(cur.getColumnIndex("taskCategory")));
				task.setStandardSampleRate(cur.getInt(cur.getColumnIndex("sampleRate")));
				task.setStandardLeveId(cur.getString(cur.getColumnIndex("standardLeveId")));
				// handleTime and nextTime become the window bounds that type "2" record counts
				// use.
				task.setFinalTime(cur.getString(cur.getColumnIndex("handleTime")));
				task.setNextDealTime(cur.getString(cur.getColumnIndex("nextTime")));
				task.setStandardSampleRate(cur.getInt(cur.getColumnIndex("sampleRate")));
				task.setDeviceIds((cur.getString(cur.getColumnIndex("deviceId"))));
				listTask.add(task);
			}
			cur.close();
		}
		
		List<InspectTask> listTaskFit = new ArrayList<InspectTask>();
		for (InspectTask task : listTask) {
			String deviceIds = task.getDeviceIds();
			if (deviceIds!=null && containsDeviceId(deviceIds, deviceId)) {
				listTaskFit.add(task);
			}
		}
		if(listTaskFit.size()<1){
			Toast.makeText(context, context.getString(R.string.not_the_right_inspect_task), Toast.LENGTH_SHORT)
			.show();
		} else {
			Collections.sort(listTaskFit, comParator);
			InspectTask task = listTaskFit.get(0);
			if (task == null) {
				Toast.makeText(context, context.getString(R.string.equip_nostask), Toast.LENGTH_SHORT).show();
			} else {
				if (InspectTaskUtils.hasStandardForDevices(task,context)) {
					Intent iintent = new Intent(context, InspectScanEquipListActivity.class);
					iintent.putExtra("mTaskId", task.getTaskId());
					context.startActivity(iintent);
				} else {
					Toast.makeText(context, context.getString(R.string.equip_no_standard), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Each piece is trimmed before an exact comparison, so "12" does not match "112" and spaces
	 * around commas are tolerated. The deviceId argument itself is not trimmed.
	 */
	private static boolean containsDeviceId(String deviceIds, String deviceId) {
		for (String id : deviceIds.split(",")) {
			if (id.trim().equals(deviceId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Calls isTaskCompleted only for its side effect on the counters; its boolean result is
	 * ignored. With a non-empty device list, the task is finished when every counted record
	 * matches the device count. Otherwise the task's scan flag decides.
	 */
	public static boolean isTaskFinished(Context context,InspectTask inspectTask,List<InspectDeviceRecord> listDeviceTask){
		boolean finished = false;
		isTaskCompleted(inspectTask, context);
		boolean isAllChecked  = mCheckedAmount == mSunAmount;
		if(listDeviceTask!=null && listDeviceTask.size()>0){
			finished = isAllChecked?true:false;
		}else{
			finished = inspectTask.getIsScan() == 1? true:false;
		}
		return finished;
		
	}
	/**
	 * True when the checked count equals the device count, including when both are 0 because no
	 * device qualified.
	 */
	public static boolean isAllChecked(InspectTask inspectTask, Context c, boolean isNeedStadard) {
		boolean result = false;
		isCompletionReached(inspectTask,c,isNeedStadard);
		if(mCheckedAmount == mSunAmount){
			result = true;
		}
		return result;
	}
	
	/**
	 * Value from the most recent isCompletionReached call, or 0 before any call.
	 */
	public static int getSunAmount(){
		return mSunAmount;
	}
	
	public static int getCheckedAmount(){
		return mCheckedAmount;
	}
	

}
