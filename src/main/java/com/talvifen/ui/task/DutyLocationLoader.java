/*
 * Loads, off the main thread, the duty locations scanned in a time range (or today's scans when
 * either bound is empty) and counts how many matching tasks each location appears in.
 * doInBackground gets scan records from TaskLocationDao, builds an IN filter from their checkpoint
 * ids and queries the task duty-location provider. onPostExecute then hands the scan list, the set
 * of location names and the name-to-PatrolPoint map to the listener. These collections are fields
 * filled in the background and read on the main thread afterwards. setCancel skips the work if set
 * before doInBackground starts, and suppresses the callback if set before onPostExecute.
 */
package com.talvifen.ui.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.PatrolPoint;
import com.talvifen.model.ScanRecord;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.checkpoint.TaskLocationDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DutyLocationLoader extends AsyncTask<Void, Integer, Boolean> {

	private LocationLoadListener listener;
	private Context mContext;
	private TaskLocationDao checkPointUtil;
	private List<ScanRecord> list;
	/**
	 * Null until doInBackground creates them. If the task is cancelled before it starts, they stay
	 * null and no callback is made.
	 */
	private Set<String> locationList = null;
	/**
	 * Keyed by location name, not id, so two ids sharing one name merge into a single entry.
	 */
	private Map<String, PatrolPoint> locationMap = null;
	private Map<String, String> scanTimeMap = null;
	private String order = "desc";
	private boolean isCancel = false;
	private String startTime;
	private String endTime;

	public interface LocationLoadListener {
		public void onLocationsLoaded(List<ScanRecord> list, Set<String> locationList, Map<String, PatrolPoint> locationMap);
	}

	public DutyLocationLoader(Context context, LocationLoadListener listener, String startTime, String endTime, String order) {
		super();
		this.mContext = context;
		this.listener = listener;
		this.startTime = startTime;
		this.endTime = endTime;
		this.order = order;
		this.checkPointUtil = new TaskLocationDao(mContext);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		if (isCancel()) {
			return false;
		}
		locationList = new HashSet<String>();
		locationMap = new HashMap<String, PatrolPoint>();
		scanTimeMap = new HashMap<String, String>();
		// A range query needs both bounds. Otherwise today's scans are used, and order only
		// matters in the range case.
		if (!AppUtils.isEmpty(startTime) && !AppUtils.isEmpty(endTime)) {
			list = checkPointUtil.queryCheckPointScans(startTime, endTime, order);
		} else {
			list = checkPointUtil.getTodayScans();
		}
		// Returning early leaves the sets empty but non-null. The listener is still called,
		// because the result is not checked after the task.
		if (list == null || list.size() == 0) {
			return false;
		}
		StringBuffer buffer = new StringBuffer();
		// A later record overwrites an earlier one for the same checkpoint, so the scan time kept
		// is the one last in list order. Ids are appended back to back: a, b, c become 'a''b''c'.
		for (ScanRecord record : list) {
			scanTimeMap.put(record.getCheckPointId(), record.getScanTime());
			buffer.append("'").append(record.getCheckPointId()).append("'");
		}
		String userId = QPIApplication.getPreference("userId", "");
		String userAccount = QPIApplication.getPreference("userAccount", "");
		StringBuffer whereBuffer = new StringBuffer("qpi_duty_location.userId='" + userId + "'").append(" AND ");
		whereBuffer.append("qpi_duty_location.dutyLocationId").append(" IN (")
				.append(buffer.toString().replace("''", "','").toString()).append(")");
		whereBuffer.append(" AND qpi_task.userAccount = '" + userAccount.replace("'", "''") + "'");
		whereBuffer.append(" AND qpi_task.taskFrom='0'");
		whereBuffer.append(" AND qpi_task.status IN ( '1' , '3' )");
		whereBuffer.append(" AND (qpi_task.taskCloseStatus NOT IN ( '1','2') OR qpi_task.taskCloseStatus IS NULL )");
		StringBuffer orderbyBuffer = new StringBuffer("qpi_task").append(".").append("status").append(" ASC, ")
				.append("qpi_task").append(".").append("endTime").append(" asc");
		Cursor cursor = mContext.getContentResolver().query(QPIPhoneProvider.TASK_DUTY_LOCATION_URI, null, whereBuffer.toString(), null,
				orderbyBuffer.toString());
		if (cursor == null) {
			return false;
		} else if (cursor.getCount() <= 0) {
			cursor.close();
			return false;
		}

		// 取得数据
		try {
		cursor.moveToFirst();
		do {
			String locationId = cursor.getString(cursor.getColumnIndex("dutyLocationId"));
			String locationName = cursor.getString(cursor.getColumnIndex("dutyLocationName"));
			String selectStaffs = cursor.getString(cursor.getColumnIndex("taskDevicePatrAddrIds"));
			// The commas on both sides make the match exact: id 12 matches ",12@06," but not
			// ",112@06,", so only tasks whose list holds this exact entry are counted.
			if (selectStaffs != null && selectStaffs.contains("," + locationId + "@06,")) {
				// The first matching row for a name creates the point with quantity 1, and each
				// further matching row adds 1. For example, three task rows for one location give
				// 3.
				if (!locationList.contains(locationName)) {
					PatrolPoint user = new PatrolPoint();
					user.setDutyLocationId(locationId);
					user.setDutyLocationName(locationName);
					// 第一次该点位的任务量为1
					user.setTaskQuantity(1);
					// 扫描时间
					user.setScanTime(scanTimeMap.get(locationId));
					locationList.add(locationName);
					locationMap.put(locationName, user);
				} else {
					// 该点位不是第一次，则直接累加
					PatrolPoint user = locationMap.get(locationName);
					if (user != null) {
						// 该点位不是第一次，则直接累加任务量
						user.setTaskQuantity(user.getTaskQuantity() + 1);
						locationMap.put(locationName, user);
					}
				}
			}
		} while (cursor.moveToNext());
		} finally {
		cursor.close();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The Boolean result is not consulted; only the cancel flag decides whether the listener
		// runs.
		if (!isCancel()) {
			listener.onLocationsLoaded(list, locationList, locationMap);
		}
	}


	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

}
