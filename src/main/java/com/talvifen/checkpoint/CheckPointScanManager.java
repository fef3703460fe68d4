/*
 * Saves each checkpoint scan as a new row through the app's content provider and, when the device
 * is online, uploads that row on a background HTTP thread. It also maps numeric track-type codes
 * to short display labels. The context, resolver and user details are captured once in the
 * constructor and shared by later calls.
 */
package com.talvifen.checkpoint;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.DataSyncTask2;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.ThreadPools;
import com.talvifen.util.AppUtils;

public class CheckPointScanManager {

	/**
	 * Created on the first getInstance call; the constructor is public, so callers can also build
	 * separate instances.
	 */
	private static CheckPointScanManager instance = null;

	public static final String LOCUS_TYPE_EQUIPMENT_INSPECT = "1";
	public static final String LOCUS_TYPE_EQUIPMENT_SAFE = "2";

	private Context mContext;
	private ContentResolver contentResolver;
	private String userId;
	private String userName;
	private String userAccount;

	public static CheckPointScanManager getInstance() {
		if (instance == null) {
			instance = new CheckPointScanManager();
		}
		return instance;
	}

	public CheckPointScanManager() {
		super();
		// Preferences are read once here; userId is read again on each save so it follows the
		// current user.
		mContext = QPIApplication.getContext();
		userId = QPIApplication.getPreference("userId", "");
		userName = QPIApplication.getPreference("userName", "");
		userAccount = QPIApplication.getPreference("userAccount", "");
		contentResolver = mContext.getContentResolver();
	}

	public String saveScanRecord(String projectId, int locusType, String checkPointId, String locationDetail) {
		ContentValues values = new ContentValues();
		// The same generated id is written into the row, handed to the background sync and
		// returned, so all three refer to one record.
		final String recordId = AppUtils.generateUniqueId();
		userId = QPIApplication.getPreference("userId", "");
		values.put("userId", userId);
		values.put("checkPointRecordId", recordId);
		values.put("checkPointScanTime", AppUtils.getCurrentTime());
		values.put("checkPonitProjectId", projectId);
		values.put("checkPonitLocusType", locusType);
		values.put("checkPointId", checkPointId);
		values.put("locationDetail", locationDetail);
		QPIApplication app = QPIApplication.getInstance();
		// Location may be null before any fix arrives; it is then stored as an empty string
		// instead of null.
		values.put("checkPontScanLongitude", app.getLongitude() == null ? "" : app.getLongitude());
		values.put("checkPontScanLatitude", app.getLatitude() == null ? "" : app.getLatitude());
		// Each new row starts with sync set to "0".
		values.put("sync", "0");
		contentResolver.insert(QPIPhoneProvider.CHECK_POINT_SCAN_TABLE_URI, values);
		// Upload the new record right away when a network is available
		if (AppUtils.isNetworkConnected(mContext)) {
			// Runs off the caller's thread; recordId is final so the anonymous Runnable can
			// capture it.
			ThreadPools.HTTP_THREAD_POOL.execute(new Runnable() {
				@Override
				public void run() {
					new DataSyncTask2(mContext, null).syncCheckPoints(null, recordId);
				}
			});
		}
		// Returns right after queuing the upload, without waiting for it to finish.
		return recordId;
	}
	
	public static final int LOCUS_TYPE_SIGN = 1;
	public static final int LOCUS_TYPE_MAINTAIN = 2;
	public static final int LOCUS_TYPE_HECHA_POIT = 3;
	public static final int LOCUS_TYPE_XUNJIAN_TASK = 4;
	public static final int LOCUS_TYPE_SIGN_OUT = 5;
	public static final int LOCUS_TYPE_XUNLUO_RECORD = 6;
	public static final int LOCUS_TYPE_SHEBEI_POIT = 7;
	public static final int LOCUS_TYPE_PROBLEM_TRACE = 8;
	public static final int LOCUS_TYPE_WEIBAO_TASK = 9;
	public static final int LOCUS_TYPE_HECHA_RECORD = 10;
	
	/**
	 * Several codes share a label: 3 and 7 return the same text, and 2, 4, 6, 8, 9 and 10 all
	 * return another. An unlisted code such as 0 or 11 returns an empty string.
	 */
	public String getLocusTypeLabel(int locusType) {
		String result = "";
		switch (locusType) {
		case LOCUS_TYPE_SIGN:
			result = "签到";
			break;
		case LOCUS_TYPE_MAINTAIN:
			result = "完成";
			break;
		case LOCUS_TYPE_HECHA_POIT:
			result = "扫描";
			break;
		case LOCUS_TYPE_XUNJIAN_TASK:
			result = "完成";
			break;
		case LOCUS_TYPE_SIGN_OUT:
			result = "签退";
			break;
		case LOCUS_TYPE_XUNLUO_RECORD:
			result = "完成";
			break;
		case LOCUS_TYPE_SHEBEI_POIT:
			result = "扫描";
			break;
		case LOCUS_TYPE_PROBLEM_TRACE:
			result = "完成";
			break;
		case LOCUS_TYPE_WEIBAO_TASK:
			result = "完成";
			break;
		case LOCUS_TYPE_HECHA_RECORD:
			result = "完成";
			break;

		default:
			break;
		}
		return result;
	}
}
