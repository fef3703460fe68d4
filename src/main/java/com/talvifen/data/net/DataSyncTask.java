/*
 * Downloads a user's login record, colleagues, areas, projects, project authorizations, sign-in
 * types, sign-in status and attendance areas from a remote HTTP server, parses the replies (mostly
 * XML, JSON for the manager flags) and writes them into tables of the app's content provider. The
 * bulk syncs collect ContentProviderOperations in a list and hand the whole list to one applyBatch
 * call, so a user's old rows are deleted and the new rows inserted in the same batch; the
 * sign-type and sign-area syncs write row by row instead. Progress and error codes reach the UI as
 * MessageRunnable posts on the Activity's UI thread, and only when the constructor's context is an
 * Activity. The account and user id come from preferences; syncUserLogin replaces mUserId with the
 * server's id, and every later sync builds its URL and rows from that id, which is why syncAll
 * runs login, then areas, then projects. onSyncComplete sets a volatile flag that the colleague
 * and area loops check before writing anything.
 */
package com.talvifen.data.net;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.AreaInfo;
import com.talvifen.model.DeviceInfo;
import com.talvifen.model.PositionInfo;
import com.talvifen.model.UserHistory;
import com.talvifen.model.PositionArea;
import com.talvifen.model.UserInfo;
import com.talvifen.model.SignArea;
import com.talvifen.model.SignRecord2;
import com.talvifen.model.SignType;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.ConfigManager;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.talvifen.net.HttpUtil;
import com.talvifen.data.VersionStore;
import com.talvifen.useraction.UserActionLog;
import com.selnedor.util.ApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 同步数据的任务类，同步登录，同步项目，同步同事关系
 */
public class DataSyncTask implements SyncCallback {

	/**
	 * Value of the doAuthorize column: area and project rows are inserted with DO_NOT_AUTHORIZED,
	 * and syncAuthorizedProjects switches them to DO_AUTHORIZED or back.
	 */
	public static final String DO_AUTHORIZED = "1";
	public static final String DO_NOT_AUTHORIZED = "0";

	/**
	 * Read from preferences once, in the constructor; an empty default makes the account
	 * comparison in syncUserLogin match nothing unless the server also returns an empty account.
	 */
	private String mUserAccount = null;
	/**
	 * Starts as the stored preference and is overwritten by syncUserLogin with the id of the
	 * matching server record, so later syncs on this instance use the fresh id.
	 */
	private String mUserId = null;

	private ContentResolver contentResolver = null;
	private Context mContext;
	private XmlParseTool xmlParseTool = null;
	/**
	 * Receives every progress and error code that this class posts through MessageRunnable.
	 */
	private MessageRunnable.MessageListener2 listener = null;

	/**
	 * Stays null for a non-Activity context; every UI post checks it first, so a sync started from
	 * a plain Context runs without progress messages.
	 */
	private Activity activity = null;

	// set from outside to stop a running sync
	private volatile boolean shouldStop = false;

	/**
	 * Preferences are read here and not again, so a change to the stored account after
	 * construction is not seen by this instance.
	 */
	public DataSyncTask(Context context,
			MessageRunnable.MessageListener2 listener) {
		this.mContext = context;
		mUserAccount = QPIApplication.getPreference("userAccount", "");
		mUserId = QPIApplication.getPreference("userId", "");
		xmlParseTool = new XmlParseTool();
		contentResolver = mContext.getContentResolver();
		if (context instanceof Activity) {
			activity = (Activity) context;
		} else {
			activity = null;
		}

		this.listener = listener;
	}

	/**
	 * sync the login information
	 */
	public boolean syncUserLogin() {
		// The result becomes true only after the batch below is applied with a non-empty mUserId;
		// every other path leaves it false and posts an error code when an Activity is present.
		boolean isSuccess = false;

		// Posts 0% before any network work, and 100% is posted only after the batch is applied.
		if (activity != null) {
			activity.runOnUiThread(new MessageRunnable(
					48, "0%", null, listener));
		}
		UserActionLog.log("XMHC", "Sync", "开始：登陆校验");
		final String password = QPIApplication.getPreference("password", "");
		// The app's version code and a fixed platform value travel with the encoded credentials in
		// the query string.
		int versionCode = com.selnedor.util.AppUtils.getVersionCode(mContext);
		String url = "http://203.0.113.10:5902/qpi/" + "sync_SyncDailyTask_terminalUserLoginTI.do?userAccount="
				+ Uri.encode(mUserAccount)
				+ "&password="
				+ Uri.encode(password)
				+ "&version="
				+ String.valueOf(versionCode)
				+ "&platform=1";
		List<UserInfo> userInfos = new ArrayList<UserInfo>();
		InputStream inputStream = null;
		// Defaults to "0" so that a thrown fetch or a null stream, which leaves userInfos empty,
		// falls into the else branch and maps to error code 53.
		String resultType = "0";
		try {
			inputStream = HttpUtil.fetchStream(url);
			if (null != inputStream) {
				resultType = xmlParseTool.parseLoginResult(inputStream, userInfos);
				// The explicit close handles the normal path; closeQuietly in finally covers the
				// paths where fetching or parsing throws.
				inputStream.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			AppUtils.closeQuietly(inputStream);
		}

		// userInfos is never null here; the branch is taken only when the parser added at least
		// one record.
		if (userInfos != null && userInfos.size() != 0) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// 判断当前用户是否为管理员
			String isManager = "0";
			// The manager lookup uses the first record's id, which is not necessarily the record
			// whose account matches below.
			String url0 = "http://203.0.113.10:5902/qpi/"
					+ "rest/mtainTaskInfo/findMtainUserProjectResult?userId="
					+ userInfos.get(0).getUserid();
			try {
				String result = new ApiClient().httpGet(url0, false);
				JSONObject jsonObject = new JSONObject(result);
				isManager = jsonObject.getString("isManager");
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			} 
			// Only a record whose account equals mUserAccount exactly produces operations; if
			// several match, each appends its own set and mUserId ends as the last one's id.
			for (UserInfo user : userInfos) {
				String userAcc = user.getUserAccount();
				if (mUserAccount.equals(userAcc)) {
					ContentValues values = new ContentValues();
					values.put("userAccount", userAcc);
					values.put("userName",
							user.getUserName());
					values.put("password",
							user.getPassword());
					values.put("active", 1);
					values.put("status", user.getStatus());
					mUserId = user.getUserid();
					values.put("userId", mUserId);
					values.put("projectName",
							user.getProjectName());

					values.put("projectId",
							user.getProjectId());

					ArrayList<ProjectInfo> projects = user.getProjects();
					if (projects != null && projects.size() > 0) {
						// Builds a comma-terminated list, e.g. projects 7 and 9 give "7,9,"; with
						// no projects the column is not written at all.
						String projectIds = "";
						for (ProjectInfo pi : projects) {
							projectIds += pi.getProjectId() + ",";
						}
						values.put("projectIds", projectIds);
					}

					values.put("projectName",
							user.getProjectName());

					values.put("conPhone",
							user.getConPhone());

					values.put("address",
							user.getAddress());

					values.put("departId",
							user.getDepartId());

					values.put("departName",
							user.getDepartName());

					String userPermission = user.getPermission();
					values.put("userPermission", userPermission);

					// 设置permission，供权限判断使用
					SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
					// An empty permission removes the key instead of storing an empty string, so
					// readers fall back to their own default.
					if (AppUtils.isEmpty(userPermission)) {
						editor.remove("permission");
					} else {
						editor.putString("permission", userPermission);
					}
					editor.putString("userRole", user.getUserRole());
					editor.putString("taskReceiveTypes",
							user.getReceiveTypes());
					editor.putString("isMaintainMan",
							user.getIsMaintainMan());
					editor.putString("isManager", isManager);
					editor.commit();

					values.put("userArea",
							user.getArea());

					values.put("userRoleCode",
							user.getUserRole());

					values.put("receiveTypes",
							user.getReceiveTypes());
					
					values.put("isMaintainMan", user.getIsMaintainMan());
					values.put("isManager", isManager);

					values.put("loginStatus", "1");

					values.put("lastLoginTime",
							user.getLastLoginTime());

					values.put("faceId", user.getFaceId());
					values.put("faceRegTime", user.getFaceRegTime());

					// Order matters: delete this user's row, insert the fresh one with loginStatus
					// "1", then set "0" on all other users, leaving only this user marked logged
					// in after the batch.
					ops.add(ContentProviderOperation
							.newDelete(QPIPhoneProvider.USERS_URI)
							.withSelection("userId=?", new String[] { mUserId })
							.build());

					ops.add(ContentProviderOperation
							.newInsert(QPIPhoneProvider.USERS_URI)
							.withValues(values).build());

					ops.add(ContentProviderOperation
							.newUpdate(QPIPhoneProvider.USERS_URI)
							.withSelection("userId!=?", new String[] { mUserId })
							.withValue("loginStatus", "0")
							.build());

					// Positions of this user are cleared first so the inserts below replace the
					// list rather than add duplicates.
					ops.add(ContentProviderOperation
							.newDelete(QPIPhoneProvider.POSITION_URI)
							.withSelection("positionUserId=?", new String[] { mUserId })
							.build());

					ArrayList<PositionInfo> models = user.getPositions();
					if (models != null && models.size() > 0) {
						PositionArea mpositionArea = null;
						// Each position takes the areaId of the first area with the same
						// positionId; a position with no matching area keeps the areaId it already
						// had.
						for (int i = 0; i < models.size(); i++) {
							String positionId = models.get(i).getPositionId();
							if (user.getAreas() != null) {
								for (int j = 0; j < user.getAreas()
										.size(); j++) {
									if (positionId
											.equals(user.getAreas()
													.get(j).getPositionId())) {
										mpositionArea = user
												.getAreas().get(j);
										models.get(i)
												.setAreaId(mpositionArea.getAreaId());
										break;
									}

								}
							}
						}

						for (PositionInfo positionInfo : models) {
							values = new ContentValues();
							values.put("positionId",
									positionInfo.getPositionId());
							values.put("positionTitle",
									positionInfo.getPositionTitle());

							values.put("positionUserId",
									mUserId);

							values.put("projectId",
									positionInfo.getProjectId());

							values.put("areaId",
									positionInfo.getAreaId());
							ops.add(ContentProviderOperation
									.newInsert(QPIPhoneProvider.POSITION_URI)
									.withValues(values).build());
						}
					}

					// The delete has no selection, so the whole settings table is cleared, not
					// just this user's rows.
					ops.add(ContentProviderOperation
							.newDelete(
									QPIPhoneProvider.SYS_SETTING_TABLE_URI)
							.build());

					String settings = user.getSystemSetting();
					if (!AppUtils.isEmpty(settings)) {
						try {
							// Each array element must have settingId, settingLabel, state,
							// operator and operateDate; a missing key throws, the catch keeps the
							// inserts queued before it, drops the rest, and the delete above still
							// runs.
							JSONArray array = new JSONArray(settings);
							JSONObject object = null;
							for (int j = 0; j < array.length(); j++) {
								object = array.getJSONObject(j);
								values = new ContentValues();
								values.put("settingId",
										object.getString("settingId"));
								values.put("settingName",
										object.getString("settingLabel"));
								values.put("settingState",
										object.getString("state"));

								values.put("operator",
										object.getString("operator"));

								values.put("operatorDate",
										object.getString("operateDate"));

								ops.add(ContentProviderOperation
										.newInsert(
												QPIPhoneProvider.SYS_SETTING_TABLE_URI)
										.withValues(values).build());
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}
			}

			// No user id means no batch is applied and error 53 is posted, so the local tables
			// stay as they were.
			if (AppUtils.isEmpty(mUserId)) {
				if (activity != null) {
					activity.runOnUiThread(new MessageRunnable(
							53, null, null,
							listener));
				}
			} else {
				try {
					// All queued deletes, inserts and updates go to the provider in one call;
					// ConfigManager.loadSettings runs only after it returns.
					contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", ops);
					ConfigManager.loadSettings(mContext);
					if (activity != null) {
						activity.runOnUiThread(new MessageRunnable(
								48, "100%", null,
								listener));

					}
					UserActionLog.log("XMHC", "Sync", "结束：登陆校验");
					isSuccess = true;

					// Returns from inside the try, so the error post below is reached only when
					// applyBatch throws.
					return isSuccess;
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}

				if (activity != null) {
					activity.runOnUiThread(new MessageRunnable(
							53, null, null,
							listener));
				}
			}
		} else {

			// Maps the parser's result type to a message code: "0", "1" and "2" give 53, "3" gives
			// 404, "4" gives 69, "5" gives 68, "75" gives 75 and "7" gives 129; any other value
			// stays -1 and nothing is posted.
			int result = -1;

			if ("0".equals(resultType)) {
				result = 53;
			} else if ("1".equals(resultType)) {
				result = 53;
			} else if ("2".equals(resultType)) {
				result = 53;
			} else if ("3".equals(resultType)) {
				result = 404;
			} else if ("4".equals(resultType)) {
				result = 69;
			} else if ("5".equals(resultType)) {
				result = 68;
			} else if (String.valueOf(75).equals(
					resultType)) {
				result = 75;
			} else if ("7".equals(resultType)) {
				result = 129;
			}

			if (activity != null && result != -1) {
				activity.runOnUiThread(new MessageRunnable(result, null, null,
						listener));
			}
		}
		return isSuccess;
	}

	/**
	 * Sync colleagues related information
	 * 
	 */
	public boolean syncColleagues() {
		// Keeps each colleague's historyTime across a full refresh: existing times are saved by
		// account, the user's colleague rows are deleted, and the server list is inserted with
		// those times put back.
		boolean isSuccess = false;

		UserActionLog.log("XMHC", "Sync", "开始：获取同事关系表");
		Map<String, String> historyTimes = new HashMap<String, String>();
		String where = " userId = ? AND "
				+ "historyTime" + " IS NOT NULL";
		Cursor cursor = contentResolver.query(QPIPhoneProvider.COLLEAGUE_URI, new String[] {
				"userAccount", "historyTime" }, where, new String[] { mUserId }, null);
		// The SQL already excludes NULL times; rows whose time is "0" are skipped too, so those
		// colleagues come back without a historyTime.
		if (null != cursor && cursor.getCount() != 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String historyTime = cursor.getString(1);
				if (!historyTime.equals("0")) {
					historyTimes.put(cursor.getString(0),
							cursor.getString(1));
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		String url = "http://203.0.113.10:5902/qpi/" + "sync_SyncDailyTask_getRelationUsersTI.do?userAccount="
				+ Uri.encode(mUserAccount);
		InputStream mInputStream = null;
		List<UserHistory> users = null;
		try {
			mInputStream = HttpUtil.fetchStream(url);
			if (null != mInputStream) {
				users = xmlParseTool.parseProjectUsers(mInputStream);
				mInputStream.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// Any network or parse failure returns false before the table is touched.
			return isSuccess;
		} catch (IOException e) {
			e.printStackTrace();
			return isSuccess;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return isSuccess;
		} finally {
			AppUtils.closeQuietly(mInputStream);
		}
		// A null list, as when the fetch returns no stream, counts as success and leaves the table
		// alone; an empty list instead deletes all of this user's colleagues.
		if (null == users) {
			return true;
		}
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation deleteOperation = ContentProviderOperation
				.newDelete(QPIPhoneProvider.COLLEAGUE_URI)
				.withSelection("userId" + "=?",
						new String[] { mUserId }).build();
		operations.add(deleteOperation);
		for (UserHistory user : users) {
			// Checked once per colleague; the queued operations are dropped and true is returned,
			// so a stopped sync reports success with the table unchanged.
			if (shouldStop) {
				operations.clear();
				return true;
			}
			ContentValues values = new ContentValues();
			values.put("userAccount", user.getUserAccount());

			// Times are matched by userAccount, so a colleague whose account is new gets no time.
			if (historyTimes.containsKey(user.getUserAccount())) {
				values.put("historyTime",
						historyTimes.get(user.getUserAccount()));
			}

			values.put("userName", user.getUserName());
			values.put("userId", mUserId);
			values.put("colleagueUserId", user.getUserId());
			values.put("relationship", user.getRelationship());
			values.put("projectName", user.getProjectName());
			values.put("projectId", user.getProjectId());

			ContentProviderOperation insertOperation = ContentProviderOperation
					.newInsert(QPIPhoneProvider.COLLEAGUE_URI)
					.withValues(values).build();
			operations.add(insertOperation);
		}
		try {
			contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
			UserActionLog.log("XMHC", "Sync", "结束：获取同事关系表");
			isSuccess = true;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * 同步数据库中区域表数据
	 * 
	 */
	public boolean syncAreas() {
		// Downloads areas page by page: each POST sends the stored version and startIndex, and the
		// first record of each page carries the next startIndex, the new version and whether more
		// pages exist.
		boolean isSuccess = false;
		UserActionLog.log("XMHC", "Sync", "开始：下载区域");
		String tempUrl = "http://203.0.113.10:5902/qpi/"
				+ "sync_SyncDailyTask_getAreaListTI.do?userId=" + mUserId;
		// The version key is per user, e.g. user 42 uses "areaVersion42", so switching users does
		// not reuse another user's version.
		String tempVersionCode = "areaVersion" + mUserId;
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		String version = VersionStore.getVersion(tempVersionCode,
				contentResolver);
		int startIndex = 1;
		boolean hasMore = true;
		do {
			// Checked before each page; stopping discards everything queued and returns true
			// without writing.
			if (shouldStop) {
				operations.removeAll(operations);
				return true;
			}
			InputStream inputStream = null;
			Map<String, String> valuePairs = new HashMap<String, String>();
			valuePairs.put("version", version);
			valuePairs.put("startIndex", String.valueOf(startIndex));
			List<AreaInfo> infos = null;
			try {
				inputStream = HttpUtil.postForm(tempUrl, valuePairs);
				infos = xmlParseTool.getAreas(inputStream);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return isSuccess;
			} catch (IOException e) {
				e.printStackTrace();
				return isSuccess;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return isSuccess;
			} finally {
				AppUtils.closeQuietly(inputStream);
			}
			if (null != infos && infos.size() > 0) {
				
				// The delete is queued only when the first page has data, so an empty first reply
				// keeps the existing areas.
				if (1 == startIndex) {
					ContentProviderOperation deleteOperation = ContentProviderOperation
							.newDelete(QPIPhoneProvider.AREA_URI)
							.withSelection(
									"userId"
											+ "=?", new String[] { mUserId })
							.build();
					operations.add(deleteOperation);
				}

				AreaInfo temp = infos.get(0);
				// Example: requesting startIndex 1 returns records whose first has startIndex 51
				// and hasMore true, so the next POST asks for 51 with the version that page
				// returned.
				startIndex = temp.getStartIndex();
				version = temp.getVersion();
				hasMore = temp.hasMore();
				for (AreaInfo info : infos) {
					ContentValues value = new ContentValues();
					value.put("areaId", info.getAreaId());
					value.put("areaName", info.getAreaName());
					value.put("areaCode", info.getAreaCode());
					value.put("doAuthorize",
							DataSyncTask.DO_NOT_AUTHORIZED);
					value.put("userId",
							mUserId);
					ContentProviderOperation insertOperation = ContentProviderOperation
							.newInsert(QPIPhoneProvider.AREA_URI)
							.withValues(value).build();
					operations.add(insertOperation);
				}
			} else {
				// An empty page ends paging even if the previous page claimed more.
				hasMore = false;
			}
		} while (hasMore);
		try {
			contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
			// The version is stored only after the batch succeeds, so a failed batch is retried
			// from the old version next time.
			VersionStore.setVersion(tempVersionCode, version, contentResolver);
			UserActionLog.log("XMHC", "Sync", "结束：下载区域");
			isSuccess = true;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

		return isSuccess;
	}

	/**
	 * sync projects, then the authorized projects.
	 */
	public boolean syncProjects() {
		// Pages like syncAreas but through GET parameters, then calls syncAuthorizedProjects once
		// the project rows are committed.
		boolean isSuccess = false;
		UserActionLog.log("XMHC", "Sync", "开始：下载项目");
		String sTempUrl = null;
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Per-user version key, e.g. "projectVersion42".
		String version = VersionStore.getVersion("projectVersion" + mUserId, contentResolver);

		int startIndex = 1;

		boolean hasMore = true;
		do {
			sTempUrl = "http://203.0.113.10:5902/qpi/"
					+ "sync_SyncDailyTask_getProjectListTI.do" + "?version="
					+ version + "&startIndex=" + startIndex + "&userId="
					+ mUserId;
			InputStream inputStream = null;
			List<ProjectInfo> infos = null;
			try {
				inputStream = HttpUtil.fetchStream(sTempUrl);
				if (null != inputStream) {
					infos = xmlParseTool.parseProjects(inputStream);
					inputStream.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return isSuccess;
			} catch (IOException e) {
				e.printStackTrace();
				return isSuccess;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return isSuccess;
			} finally {
				AppUtils.closeQuietly(inputStream);
			}

			if (null != infos && infos.size() > 0) {
				
				if (startIndex == 1) {
					ContentProviderOperation deleteOperation = ContentProviderOperation.newDelete(QPIPhoneProvider.PROJECT_TABLE_URI)
					.withSelection("userId" + "=?", new String[] { mUserId }).build();
					operations.add(deleteOperation);
				}

				ProjectInfo temp = infos.get(0);
				startIndex = temp.getStartIndex();
				hasMore = temp.hasMore();
				version = temp.getVersion();
				// A page that points back to index 1 ends the loop regardless of hasMore, so the
				// first page is never requested a second time.
				if (startIndex == 1) {
					hasMore = false;
				}
				for (ProjectInfo info : infos) {
					ContentValues value = new ContentValues();
					value.put("projectName", info.getProjectName());
					value.put("projectId", info.getProjectId());
					value.put("projectBeaconAddress",
							info.getProjectBeaconAddress());
					value.put("projectProperty", info.getProjectProperty());
					value.put("projectArea", info.getProjectArea());
					value.put("projectCode", info.getProjectCode());
					value.put("projectAreaId", info.getProjectAreaId());
					value.put("userId", mUserId);
					value.put("doAuthorize", DataSyncTask.DO_NOT_AUTHORIZED);
					value.put("projectCenterPoint", info.getProjectCenterPoint());
					value.put("projectRailPoints", info.getProjectRailPoints());
					// The boolean is stored as "1" or "0".
					value.put("isFaceVerify",
							info.isFaceVerify() ? "1" : "0");
					ContentProviderOperation insertOperation = ContentProviderOperation
							.newInsert(QPIPhoneProvider.PROJECT_TABLE_URI)
							.withValues(value).build();
					operations.add(insertOperation);
				}
			} else {
				hasMore = false;
			}
		} while (hasMore);
		// An empty version is replaced by a fixed default before it is saved, so the next request
		// never sends an empty version.
		if (AppUtils.isEmpty(version)) {
			version = "20120408000000000";
		}
		try {
			contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
			VersionStore.setVersion("projectVersion" + mUserId, version, contentResolver); // 下载项目结束设置版本号
			UserActionLog.log("XMHC", "Sync", "结束：下载区域");
			isSuccess = true;
		} catch (RemoteException e) {
			e.printStackTrace();
			return isSuccess;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return isSuccess;
		}

		// 认证项目
		isSuccess = syncAuthorizedProjects();

		// The project rows are already committed at this point, so a false result here can come
		// from the authorization step alone.
		return isSuccess;
	}

	/**
	 * Applies per-project authorization changes: each page lists projects with an operation
	 * letter, and for each one the matching project row and area row get the same doAuthorize
	 * value.
	 */
	private boolean syncAuthorizedProjects() {
		UserActionLog.log("XMHC", "Sync", "开始：更新认证项目");
		// This version key is the constant "13" for every user, unlike the per-user keys of the
		// area and project syncs.
		String version = VersionStore.getVersion("13", contentResolver);
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		if (activity != null) {
			activity.runOnUiThread(new MessageRunnable(
					97, "0%", null,
					listener));
		}
		boolean hasMore = true;
		// Each non-empty page moves version to its first record's version and requests again; only
		// an empty or failed reply ends the loop.
		do {
			String url = "http://203.0.113.10:5902/qpi/"
					+ "sync_SyncBasicData_getAuthProjectTI.do" + "?userId="
					+ mUserId + "&version=" + version;
			InputStream mInputStream = null;
			ArrayList<ProjectInfo> results = null;
			try {
				mInputStream = HttpUtil.fetchStream(url);
				if (null != mInputStream) {
					results = xmlParseTool.getAuthorizedProjects(mInputStream);
					mInputStream.close();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return false;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				AppUtils.closeQuietly(mInputStream);
			}
			if (null == results || results.size() <= 0) {
				hasMore = false;
				// continue inside do-while jumps to the condition, which is now false, so the loop
				// exits and the batch is applied.
				continue;
			}
			ProjectInfo temp = results.get(0);
			version = temp.getVersion();
			for (ProjectInfo info : results) {
				ContentValues values = null;
				String projId = info.getProjectId();
				String operationBehavior = info.getOperationBehavior();
				String areaId = info.getProjectAreaId();
				// "a" and "u" set doAuthorize to "1", "d" sets it to "0", and any other letter
				// queues no update.
				if ("a"
						.equals(operationBehavior)
						|| "u"
								.equals(operationBehavior)) {
					values = new ContentValues();
					values.put("doAuthorize",
							DataSyncTask.DO_AUTHORIZED);
				} else if ("d"
						.equals(operationBehavior)) {
					values = new ContentValues();
					values.put("doAuthorize",
							DataSyncTask.DO_NOT_AUTHORIZED);
				}

				if (null != values) {
					// The user, project and area ids are placed straight into the selection string
					// with no arguments; the same values are then applied to the area whose id the
					// project carries.
					ContentProviderOperation updateOperation = ContentProviderOperation
							.newUpdate(QPIPhoneProvider.PROJECT_TABLE_URI)
							.withValues(values)
							.withSelection(
									"userId"
											+ "= '" + mUserId + "' AND "
											+ "projectId"
											+ "= '" + projId + "' ", null)
							.build();
					operations.add(updateOperation);

					updateOperation = ContentProviderOperation
							.newUpdate(QPIPhoneProvider.AREA_URI)
							.withValues(values)
							.withSelection(
									"userId"
											+ "='"
											+ mUserId
											+ "' AND "
											+ "areaId"
											+ "= '" + areaId + "'", null)
							.build();
					operations.add(updateOperation);
				}
			}
		} while (hasMore);

		try {
			contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
			// Saved only after the batch succeeds, like the other version keys.
			VersionStore.setVersion("13",
					version, contentResolver);
			UserActionLog.log("XMHC", "Sync", "结束：下载区域");
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return false;
		}
		// 100% is posted only on the success path; every failure returns false before this line.
		if (activity != null) {
			activity.runOnUiThread(new MessageRunnable(
					97, "100%",
					null, listener));
		}
		return true;
	}
	
	/**
	 * Posts the scanned code as deviceId with a 5000 limit passed to postForm; an IOException
	 * yields null, and other exceptions from the parser are not caught here.
	 */
	public DeviceInfo getMaintainDevice(String QRCode) {
		DeviceInfo deviceInfo = null;
		String url = "http://203.0.113.10:5902/qpi/" + "sync_SyncDevice_getMaintainDeviceTI.do";
		Map<String, String> valuePairs = new HashMap<String, String>();
		valuePairs.put("deviceId", QRCode);
		Log.i("url", url + "?deviceId=" + QRCode);
		InputStream mInputStream = null;
		try {
			mInputStream = HttpUtil.postForm(url, valuePairs, 5000);
			deviceInfo = xmlParseTool.parseDeviceInfo(mInputStream);
			if (null != mInputStream) {
				mInputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			deviceInfo = null;
		} finally {
			AppUtils.closeQuietly(mInputStream);
		}
		return deviceInfo;
	}
	
	//获取userId的项目领导和维修人员标识
	public void fetchManagerFlags() {
		// Stores the server's isManager, isRepairer and flag values (the last under
		// "isDispatchCenter"); an empty reply leaves the previous values in place.
		String url0 = "http://203.0.113.10:5902/qpi/"
				+ "rest/mtainTaskInfo/findMtainUserProjectResult?userId="
				+ mUserId;
		try {
			String result = new ApiClient().httpGet(url0, false);
			if(!AppUtils.isEmpty(result)){
				JSONObject jsonObject = new JSONObject(result);
				QPIApplication.saveString("isManager", AppUtils.getJsonStringOrEmpty(jsonObject, "isManager"));
				QPIApplication.saveString("isRepairer", AppUtils.getJsonStringOrEmpty(jsonObject, "isRepairer"));
				QPIApplication.saveString("isDispatchCenter", AppUtils.getJsonStringOrEmpty(jsonObject, "flag"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	// sync signIntypes
	public void syncSignTypes() {
		// A null stream returns at once; a non-empty list clears the whole sign-type table and
		// inserts rows one at a time, while an empty list keeps the old rows.
		String url = "http://203.0.113.10:5902/qpi/"
				+ "sync_SyncCommonData_getDictDetailInfoTI.do?"
				+ "dictCode=signInType";
		InputStream inputStream = null;
		List<SignType> mTyps = null;
		try {
			inputStream = HttpUtil.fetchStream(url);
			if (inputStream != null) {
				mTyps = xmlParseTool.parseTaskSourceDetails(inputStream);
				if (inputStream != null) {
					inputStream.close();
				}
			} else {
				return;
			}
			if (null != mTyps && mTyps.size() > 0) {

				contentResolver.delete(QPIPhoneProvider.SIGN_TYPE_URI, null,
						null);
				for (SignType s : mTyps) {
					ContentValues values = new ContentValues();
					values.put("signTypeId", s.getId());
					values.put("signTypeName", s.getName());
					contentResolver.insert(QPIPhoneProvider.SIGN_TYPE_URI,
							values);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			AppUtils.closeQuietly(inputStream);
		}

	}

	/**
	 * Returns the parsed record whatever its status, or null when the fetch fails; only status "1"
	 * writes to the sign table.
	 */
	public SignRecord2 syncLandingSignStatus() {
		String url = "http://203.0.113.10:5902/qpi/"
				+ "sync_SyncDailyTask_getLandingSignStatuTI.do?" + "userId="
				+ mUserId;
		InputStream mInputStream = null;
		SignRecord2 record = null;
		try {

			mInputStream = HttpUtil.fetchStream(url);
			if (mInputStream != null) {
				record = xmlParseTool.parseSignInInfo(mInputStream);
				if (mInputStream != null) {
					mInputStream.close();
				}
			}
			if (null != record) {
				ContentValues values = new ContentValues();
				if ("1".equals(record.getStatus())) {
					values.put("signTime", record.getSignTime());
					values.put("signAddress", record.getSignAddress());
					values.put("signProjectId",
							record.getSignProjectId());
					values.put("signProjectName",
							record.getSignProjectName());
					values.put("coordinateX", record.getCoordinateX());
					values.put("coordinateY", record.getCoordinateY());
					// A non-numeric signIn is left out of the values, so the stored column keeps
					// its old value on update.
					try {
						values.put("signIn",
								Integer.parseInt(record.getSignIn()));
					} catch (NumberFormatException nfe) {
					}
					String selection = "userAccount" + " = ?";
					String[] selectionArgs = new String[] { mUserAccount };
					Cursor cursor = contentResolver.query(
							QPIPhoneProvider.SIGN_URI, null, selection, selectionArgs,
							null);
					if (null != cursor && cursor.getCount() != 0) {
						// isSuccess is taken from the last row the provider returns, since no sort
						// order is given.
						cursor.moveToLast();
						record.setIsSuccess(cursor.getInt(cursor
								.getColumnIndex("isSuccess")));
						// The update hits every row of this account, not just the last one read.
						contentResolver.update(QPIPhoneProvider.SIGN_URI,
								values, selection, selectionArgs);
					} else {
						// A first record for the account is inserted with isSuccess "1", and the
						// returned record is marked the same way.
						values.put("userAccount", mUserAccount);
						values.put("isSuccess", "1");
						record.setIsSuccess(1);
						contentResolver.insert(QPIPhoneProvider.SIGN_URI, values);
					}
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AppUtils.closeQuietly(mInputStream);
		}
		return record;
	}

	// sync signAreas
	public void syncSignAreas() {
		// A null list leaves the table alone; any non-null list, even an empty one, deletes this
		// user's sign areas before inserting the new ones one by one.
		String url = "http://203.0.113.10:5902/qpi/"
				+ "sync_SyncDailyTask_getAttendanceAreasByUserIdTI.do?userId="
				+ mUserId;
		List<SignArea> areas = null;
		InputStream inputStream = null;
		try {

			inputStream = HttpUtil.fetchStream(url);
			if (null != inputStream) {
				areas = xmlParseTool.parseAttendanceAreas(inputStream);
				inputStream.close();
			}

			if (null != areas) {
				String where = "userId" + "=?";
				contentResolver.delete(QPIPhoneProvider.SIGN_AREA_URI, where,
						new String[] { mUserId });
				for (SignArea s : areas) {
					ContentValues values = new ContentValues();
					values.put("userId", mUserId);
					values.put("signAreaId",
							s.getSignAreaId());
					values.put("signAreaName", s.getSignAreaName());
					values.put("signAreaPoints", s.getSignAreaPoints());
					values.put("projectId", s.getProjectId());

					contentResolver.insert(QPIPhoneProvider.SIGN_AREA_URI,
							values);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			AppUtils.closeQuietly(inputStream);
		}

	}

	/**
	 * Runs login, then areas, then projects, stopping at the first failure; the already-synced
	 * flag is saved only after all three succeed, and when nothing needs to run it returns true.
	 */
	public boolean syncAll(boolean isSync) {
		boolean isSuccess = true;
		// 本次操作为同步或尚未同步过基础数据时：同步用户信息、区域、项目
		if (isSync || !QPIApplication.getBoolean(AppConstants.ALREADY_SYN_BASE_DATA, false)) {
			// sync the user information
			if (!syncUserLogin()) {
				isSuccess = false;

			} else {
				//sync all the areas

				if (syncAreas()) {
					// sync all projects.
					if (!syncProjects()) {

						isSuccess = false;
					} else {
						QPIApplication.saveBoolean(AppConstants.ALREADY_SYN_BASE_DATA, true);
					}
				}else{
					isSuccess = false;
				}

			}
		}
		return isSuccess;
	}

	/**
	 * The flag is never cleared, so after this call later syncColleagues or syncAreas calls on the
	 * same instance stop at their first check and return true without writing.
	 */
	@Override
	public void onSyncComplete() {
		this.shouldStop = true;
	}
}
