/*
 * Uploads the current user's locally stored data to a remote HTTP service and records the outcome
 * in the app's content provider. syncCheckPoints sends unsynced checkpoint scans one at a time and
 * marks each accepted row as synced. modifyUserInfo posts face registration fields, and punchCard
 * submits a clock-in or clock-out, maps the reply to a numeric status and replaces the stored sign
 * record. Each method reads the XML reply through XmlParseTool and retries a bounded number of
 * times, and only syncCheckPoints checks the stop flag set by onSyncComplete.
 */
package com.talvifen.data.net;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.talvifen.application.QPIApplication;
import com.talvifen.checkpoint.CheckPointScanManager;
import com.talvifen.model.SignRecord;
import com.talvifen.model.SignRecord2;
import com.talvifen.net.HttpUtil;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class DataSyncTask2 implements SyncCallback {

	private String mUserAccount = null;
	private String mUserId = null;
	private ContentResolver contentResolver = null;
	private XmlParseTool xmlParseTool = null;
	private MessageRunnable.MessageListener2 listener = null;
	private Context mContext;

	/**
	 * Nothing here clears it, so once onSyncComplete has run, every later syncCheckPoints call on
	 * this instance returns false without querying.
	 */
	private volatile boolean shouldStop = false;

	private Activity activity = null;

	public DataSyncTask2(Context context, MessageRunnable.MessageListener2 listener) {
		mContext = context;
		mUserAccount = QPIApplication.getPreference("userAccount", "");
		mUserId = QPIApplication.getPreference("userId", "");
		contentResolver = mContext.getContentResolver();
		xmlParseTool = new XmlParseTool();
		if (mContext instanceof Activity) {
			activity = (Activity) mContext;
		} else {
			activity = null;
		}
		this.listener = listener;
	}

	public boolean syncCheckPoints() {
		return syncCheckPoints(null, null);
	}

	/**
	 * Returns true when no unsynced rows match or every row in one pass is accepted, and false
	 * when stopped or when rows remain after the retries. With null or empty filters, all of the
	 * user's unsynced scans are sent. Each pass queries again, so rows already marked synced are
	 * not resent.
	 */
	public boolean syncCheckPoints(String checkPointType, String recordId) {
		boolean syncSuccess = false;
		int tryTimes = 0;
		boolean needRetry = false;
		// Retry trace: failing passes move tryTimes 0→1, 1→2 and 2→3; a fourth failing pass finds
		// tryTimes at 3, clears needRetry and breaks, so at most four passes run.
		while (!shouldStop) {
			String userClause = "userId=? AND sync='0'";
			List<String> selectionArgs = new ArrayList<>();
			selectionArgs.add(String.valueOf(mUserId));
			if (!AppUtils.isEmpty(checkPointType)) {
				userClause += " AND checkPonitLocusType=?";
				selectionArgs.add(checkPointType);
			}
			if (!AppUtils.isEmpty(recordId)) {
				userClause += " AND checkPointRecordId=?";
				selectionArgs.add(recordId);
			}
			// Oldest scans first, so the server receives them in scan-time order.
			Cursor cursor = contentResolver.query(QPIPhoneProvider.CHECK_POINT_SCAN_TABLE_URI, null, userClause, selectionArgs.toArray(new String[0]), "checkPointScanTime ASC ");
			if (cursor != null) {
				cursor.moveToFirst();
				int count = cursor.getCount();
				if (count == 0) {
					cursor.close();
					return true;
				}
				int flag = 0;
				while (!cursor.isAfterLast()) {
					// The stop flag is checked before each row, so an interrupt closes the cursor
					// and returns false, and rows not yet sent stay unsynced for a later call.
					if (!shouldStop) {
						Map<String, String> params = new HashMap<>();
						params.put("userId", mUserId);
						String _id = cursor.getString(cursor.getColumnIndex("_id"));
						String checkPointId = cursor.getString(cursor.getColumnIndex("checkPointId"));
						// A blank checkpoint id is sent as a null locusId.
						if (com.selnedor.util.AppUtils.isBlank(checkPointId)) {
							params.put("locusId", null);
						} else {
							params.put("locusId", checkPointId);
						}
						params.put("id", cursor.getString(cursor.getColumnIndex("checkPointRecordId")));
						params.put("longitude", cursor.getString(cursor.getColumnIndex("checkPontScanLongitude")));
						params.put("latitude", cursor.getString(cursor.getColumnIndex("checkPontScanLatitude")));
						params.put("scanTime", cursor.getString(cursor.getColumnIndex("checkPointScanTime")));
						params.put("projectId", cursor.getString(cursor.getColumnIndex("checkPonitProjectId")));
						params.put("context", cursor.getString(cursor.getColumnIndex("locationDetail")));
						String locusType = cursor.getString(cursor.getColumnIndex("checkPonitLocusType"));
						params.put("locusType", locusType);
						// Integer.valueOf throws NumberFormatException for a null or non-numeric
						// type, so such rows fall back to a fixed action label.
						try {
							params.put("action", CheckPointScanManager.getInstance().getLocusTypeLabel(Integer.valueOf(locusType)));
						} catch (NumberFormatException e) {
							params.put("action", "完成");
						}
						// postResult stays 0 when the request or the parse throws, so a network
						// error leaves the row unsynced for the next pass.
						int postResult = 0;
						InputStream inputStream = null;
						try {
							inputStream = HttpUtil.postForm("http://203.0.113.10:5902/qpi/sync_SyncBasicData_savePartrolAddressRecordTI.do", params);
							postResult = xmlParseTool.parseIntTag(inputStream, "result");
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							AppUtils.closeQuietly(inputStream);
						}
						if (postResult == 1) {
							ContentValues contentValues = new ContentValues();
							contentValues.put("sync", "1");
							String whereClause = BaseColumns._ID + "= " + _id;
							contentResolver.update(QPIPhoneProvider.CHECK_POINT_SCAN_TABLE_URI, contentValues, whereClause, null);
							flag++;
						}
					} else {
						cursor.close();
						return false;
					}
					cursor.moveToNext();
				}
				cursor.close();
				// Example: with 5 pending rows and 4 accepted, flag 4 < count 5, so the pass
				// counts as failed and a retry queries for the one row left.
				if (flag >= count) {
					return true;
				}
				if (tryTimes >= 3) {
					needRetry = false;
				} else {
					needRetry = true;
					tryTimes++;
				}
			}
			// without a cursor the previous retry decision is kept
			if (!needRetry) {
				break;
			}
		}
		return syncSuccess;
	}

	/**
	 * Posts the user id plus faceId and faceRegTime when param contains them; other keys are
	 * ignored. Returns as soon as the reply's result tag is 1, otherwise tries again until tryTime
	 * reaches 3, so it makes up to four requests, and the caller is not told whether any
	 * succeeded.
	 */
	public void modifyUserInfo(Map<String, String> param) {
		boolean tryAgain = true;
		int tryTime = 0;
		do {
			Map<String, String> params = new HashMap<>();
			params.put("userId", mUserId);
			if (param.containsKey("faceId")) {
				params.put("faceId", param.get("faceId"));
			}
			if (param.containsKey("faceRegTime")) {
				params.put("faceRegTime", param.get("faceRegTime"));
			}
			InputStream is = null;
			try {
				is = HttpUtil.postForm("http://203.0.113.10:5902/qpi/sync_SyncDailyTask_modifyUserInfoTI.do", params);
				int result = xmlParseTool.parseIntTag(is, "result");
				if (result == 1) {
					return;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				AppUtils.closeQuietly(is);
			}
			if (tryTime >= 3) {
				tryAgain = false;
			} else {
				tryAgain = true;
				tryTime++;
			}
		} while (tryAgain);
	}

	/**
	 * Posts a clock-in (signIn "1") or a clock-out and returns a SignRecord whose flag encodes the
	 * outcome. On a usable reply, server flag 1, 0, 2 or 3 maps to 11, 12, 16, 19 for clock-in and
	 * to 13, 14, 17, 20 for clock-out, and unknown values count as 0. Each failed attempt sets 12
	 * or 14; after four failures the flag becomes 18 for clock-in or 15 for clock-out.
	 */
	public SignRecord punchCard(SignRecord2 signRecord2) {
		boolean needSubmitAgain = true;
		int tryTimes = 0;
		SignRecord signRecord = new SignRecord();
		do {
			Map<String, String> params = new HashMap<>();
			params.put("userAccount", mUserAccount);
			params.put("coordinateX", AppUtils.nullToEmpty(signRecord2.getCoordinateX()));
			params.put("coordinateY", AppUtils.nullToEmpty(signRecord2.getCoordinateY()));
			params.put("checkType", AppUtils.nullToEmpty(signRecord2.getSignIn()));
			//签到提交时间
			params.put("submitTime", signRecord2.getSignTime());
			params.put("punchShape", AppUtils.nullToEmpty(signRecord2.getSignTypeId()));
			//签到工程ID
			params.put("projectId", signRecord2.getProjectId());
			//签到位置与工程位置的距离
			params.put("projectDistance", "");
			//签到工程名称
			params.put("projectName", signRecord2.getProjectName());
			//签到备注
			params.put("comment", "");
			//上下班状态
			params.put("workInOutType", AppUtils.nullToEmpty(signRecord2.getWorkInOutType()));
			//任务类型状态
			params.put("acceptTaskType", signRecord2.getAcceptTaskType());
			InputStream is = null;
			try {
				is = HttpUtil.postForm("http://203.0.113.10:5902/qpi/sync_SyncUserPunchCard_userPunchCardTI.do", params);
				Bundle bundle = xmlParseTool.parsePunchCard(is);
				// A null or empty bundle counts as a failed attempt and goes on to the retry count
				// below.
				if (bundle != null && bundle.size() > 0) {
					String flag = bundle.getString("flag");
                    signRecord.setSignInId(bundle.getString("signInId"));
					signRecord.setBuildLocation(bundle.getString("buildLocation"));
                    signRecord.setCheckTime(bundle.getString("checkTime"));
					if ("1".equals(signRecord2.getSignIn())) {
						if ("1".equals(flag)) {
							signRecord.setFlag(11);
						} else if ("0".equals(flag)) {
							signRecord.setFlag(12);
						} else if ("2".equals(flag)) {
							signRecord.setFlag(16);
						} else if ("3".equals(flag)) {
							signRecord.setFlag(19);
						} else {
							signRecord.setFlag(12);
						}
					} else {
						if ("1".equals(flag)) {
							signRecord.setFlag(13);
						} else if ("0".equals(flag)) {
							signRecord.setFlag(14);
						} else if ("2".equals(flag)) {
							signRecord.setFlag(17);
						} else if ("3".equals(flag)) {
							signRecord.setFlag(20);
						} else {
							signRecord.setFlag(14);
						}
					}
					// The account's stored sign rows are deleted before the new one is inserted,
					// so after a successful punch this is the account's only row here.
					String whereClause = "userAccount = ?";
					contentResolver.delete(QPIPhoneProvider.SIGN_URI, whereClause, new String[] { String.valueOf(mUserAccount) });

					ContentValues cv = new ContentValues();
					cv.put("userAccount", mUserAccount);//用户名
					cv.put("coordinateX", signRecord2.getCoordinateX());
					cv.put("coordinateY", signRecord2.getCoordinateY());
					cv.put("signTime", signRecord2.getSignTime());//签到时间
					cv.put("signAddress", signRecord2.getSignAddress());//签到地点
					cv.put("signTypeId", signRecord2.getSignTypeId());//签到类型
					cv.put("signProjectId", signRecord2.getProjectId());//签到工程ID
					cv.put("signProjectName", signRecord2.getProjectName());//签到工程名称
					cv.put("signComment", "");//签到备注
					// Integer.parseInt requires signIn to be a numeric string at this point.
					cv.put("signIn", Integer.parseInt(signRecord2.getSignIn()));//签到/签退
					cv.put("isSuccess", "1");//签到成功
					contentResolver.insert(QPIPhoneProvider.SIGN_URI, cv);
					// past the retry limit: ends the loop and keeps the flag set above
					tryTimes = 5;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} finally {
				AppUtils.closeQuietly(is);
			}
			// Example: three failures raise tryTimes to 3; on the fourth failure it is already 3,
			// so the loop ends and the check below replaces the flag with 18 or 15.
			if (tryTimes >= 3) {
				needSubmitAgain = false;
			} else {
				needSubmitAgain = true;
				tryTimes++;
				if ("1".equals(signRecord2.getSignIn())) {
					signRecord.setFlag(12);
				} else {
					signRecord.setFlag(14);
				}
			}
			if (!needSubmitAgain) {
				if (tryTimes == 3) {
					if ("1".equals(signRecord2.getSignIn())) {
						//打卡签到提交三次失败
						signRecord.setFlag(18);
					} else {
						//打卡签退提交三次失败
						signRecord.setFlag(15);
					}
				}
			}
		} while (needSubmitAgain);
		return signRecord;
	}

	/**
	 * Lets whatever calls onSyncComplete stop a running syncCheckPoints before its next row.
	 */
	@Override
	public void onSyncComplete() {
		shouldStop = true;
	}
}
