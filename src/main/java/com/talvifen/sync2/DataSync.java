/*
 * Keeps a phone's local content-provider tables in step with a sync server over HTTP, and fetches
 * and checks app updates. Most sync methods build a list of ContentProviderOperation entries and
 * apply it with applyBatch once all server pages are read, so the database changes only after the
 * whole download succeeds. Paged downloads keep their position through a version token.
 * getSyncVersion or getTemplateSyncVersion reads that token and inserts a default row when none
 * exists; saveSyncVersion or saveTemplateSyncVersion writes it back with an update, so the get
 * call must come first. Progress and result messages reach the listener through MessageRunnable on
 * the UI thread, but only when the object was built with an Activity.
 */
package com.talvifen.sync2;

import com.talvifen.net.ServerAddress;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.AreaInfo;
import com.talvifen.model.DownloadInfo;
import com.talvifen.model.PatrolRecord;
import com.talvifen.model.PositionInfo;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.UserHistory;
import com.talvifen.model.UserInfo;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.ConfigManager;
import com.talvifen.util.AppConstants;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.talvifen.sync.BasicDataSyncer;
import com.selnedor.util.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DataSync {
	
	public static int RESULT_OK = 0;
	public static int RESULT_FAILED = 1;
	public static int RESULT_SERVER_FAILED = 2;
	public static int RESULT_OTHER_ERROR = 3;
	
	//授权状态
	public static String DO_NOT_AUTHORIZED="0";
	/**
	 * String values stored in the doAuthorize column of project and area rows. syncProjects and
	 * syncAreas insert every row as DO_NOT_AUTHORIZED, and syncProjectAuthorization later switches
	 * rows between the two values.
	 */
	public static String DO_AUTHORIZED="1";
	
	/**
	 * Receives every MessageRunnable this class posts and is handed to BasicDataSyncer.
	 * checkAppVersion also treats a null listener as a sign that no screen is waiting, which lets
	 * it skip downloads on non-Wifi networks.
	 */
	private MessageRunnable.MessageListener2 listener = null;
	private Context mContext = null;
	/**
	 * Non-null only when the constructor's context is an Activity; each UI message is guarded by a
	 * null check on this field, so a non-Activity context syncs silently.
	 */
	private Activity activity = null;
	/**
	 * Credentials are read from shared preferences once, in the constructor, so later changes to
	 * those preferences need a new DataSync instance.
	 */
	private String mUserAccount = null;
	private String mPassword = null;
	private XmlParseTool xmlParseTool = null;
	private ContentResolver contentResolver = null;
	private String mUserName = null; // 当前登录的用户名
	/**
	 * Starts as the stored userId, or "" when none is stored, and is overwritten by syncUserLogin
	 * when the server returns the logged-in account. It keys the rows of every per-user table
	 * written by the other methods.
	 */
	private String mUserId = null;

	private boolean doSubmitTimeChangeRecordFinished = true;
	
	private int retryTimes = 0;
	
	
	public DataSync(Context context, MessageRunnable.MessageListener2 listener) {
		this.mContext = context;		
		// Keeps a typed reference only for Activity contexts, because runOnUiThread is needed to
		// deliver messages to the listener.
		if (mContext instanceof Activity) {
			this.activity = (Activity) mContext;
		} else {
			this.activity = null;
		}
		this.listener = listener;
		mUserAccount = QPIApplication.sharedPreferences.getString("userAccount", null);
		mPassword = QPIApplication.sharedPreferences.getString("password", null);
		xmlParseTool = new XmlParseTool();
		contentResolver = mContext.getContentResolver();
		mUserName = QPIApplication.sharedPreferences.getString("userName", "");
		mUserId = QPIApplication.sharedPreferences.getString("userId", "");
	}

	/**
	 * 用户登录
	 * @param operations
	 * @return 是否登录成功
	 * @throws XmlPullParserException 
	 * @throws IOException 
	 */
	public boolean syncUserLogin(ArrayList<ContentProviderOperation> operations) throws IOException, XmlPullParserException {

		boolean success = false;

		if(activity!=null){
			activity.runOnUiThread(new MessageRunnable(48,"0%",null,listener));
		}
		// Defaults to -1; only a value above 2 switches the progress text from the fixed 50% and
		// 100% to AppUtils.getClampedPercent.
		int syncUserDataCount = QPIApplication.sharedPreferences.getInt("syncUserDataCount", -1);
		// Account and password are passed through Uri.encode so characters such as & or = cannot
		// break the query string.
		String url = "http://203.0.113.10:5902/qpi/sync_SyncDailyTask_terminalUserLoginTI.do?" + 
				"userAccount" + "=" + Uri.encode(mUserAccount) + 
				"&" + "password" + "=" + Uri.encode(mPassword);
		String url2 = url + "&version=" + String.valueOf(com.selnedor.util.AppUtils.getVersionCode(mContext)) +
				"&platform=1";
		InputStream inputStream = XmlParseTool.openUrlStream(url2, true);
		List<UserInfo> userInfoList = new ArrayList<UserInfo>();
		
		// Fills userInfoList as a side effect and returns the server's status code; the code is
		// consulted only when the list comes back empty.
		String loginStatus=xmlParseTool.parseLoginResult(inputStream, userInfoList);
		
		if(inputStream!=null){
			inputStream.close();
		}
				
		// A non-empty user list is treated as a successful login; an empty one falls through to
		// the status-code mapping at the end.
		if (null != userInfoList && userInfoList.size() != 0) {
			String initRolesUrl = "http://203.0.113.10:5902/qpi/"
					+ "rest/mtainTaskInfo/findMtainUserProjectResult?userId="
					+ userInfoList.get(0).getUserid();
			String result = new ApiClient()
					.httpGet(initRolesUrl, false);
			
			// Falls back to "0" whenever the role request or the JSON parse fails, for example
			// when the response lacks an isManager key, so a failed request never blocks the
			// login.
			String isManager="0";
			
			try {
				JSONObject object = new JSONObject(result);
				isManager = object.getString("isManager");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			for (UserInfo userInfo : userInfoList) {
				
				String userAccount = userInfo.getUserAccount();
				
				// Only the entry whose account matches the one that logged in is written. The
				// batch below is still applied on every iteration, including ones that add
				// nothing.
				if(mUserAccount.equals(userAccount)){//确保返回结果与当前登录账号一致
					ContentValues userInfoCV = new ContentValues();
												
					userInfoCV.put("userAccount", userAccount);
					userInfoCV.put("userName", userInfo.getUserName());
					userInfoCV.put("password", userInfo.getPassword());
					userInfoCV.put("active", 1);
					userInfoCV.put("status", userInfo.getStatus());
					mUserId = userInfo.getUserid();
					userInfoCV.put("userId", mUserId);
					userInfoCV.put("projectName", userInfo.getProjectName());
					userInfoCV.put("projectId", userInfo.getProjectId());
					
					ArrayList<ProjectInfo> projectInfos=userInfo.getProjects();
					// Stores all project ids as one comma-terminated string; for example, projects
					// A and B give "A,B,".
					if(projectInfos!=null && projectInfos.size()>0){
						//记录当前用户的所有项目
						String projectIds="";
						for (ProjectInfo projectInfo : projectInfos) {
							projectIds+=projectInfo.getProjectId()+",";
						}
						userInfoCV.put("projectIds", projectIds);
					}
					
					userInfoCV.put("projectName", userInfo.getProjectName());
					userInfoCV.put("conPhone", userInfo.getConPhone());
					userInfoCV.put("address", userInfo.getAddress());
					userInfoCV.put("departId", userInfo.getDepartId());
					userInfoCV.put("departName", userInfo.getDepartName());					
					String permission = userInfo.getPermission(); // 用户权限
					userInfoCV.put("userPermission", permission);
				
					SharedPreferences.Editor editor = QPIApplication.sharedPreferences.edit();
					// Removes the key when the permission is empty, so an earlier user's
					// permission does not survive into this session.
					if (AppUtils.isEmpty(permission)) {
						editor.remove("permission");
					} else {
						editor.putString("permission", permission);
					}
					editor.putString("userRole", userInfo.getUserRole());
					editor.putString("taskReceiveTypes", userInfo.getReceiveTypes());
					editor.putString("isMaintainMan", userInfo.getIsMaintainMan());
					editor.putString("isManager", isManager);
					editor.commit();
					
					userInfoCV.put("userArea", userInfo.getArea());
					userInfoCV.put("userRoleCode", userInfo.getUserRole());
					userInfoCV.put("receiveTypes", userInfo.getReceiveTypes());
					userInfoCV.put("isMaintainMan", userInfo.getIsMaintainMan());
					userInfoCV.put("isManager", isManager);
					userInfoCV.put("loginStatus", "1");
					userInfoCV.put("lastLoginTime", userInfo.getLastLoginTime());
					userInfoCV.put("faceId", userInfo.getFaceId());
					userInfoCV.put("faceRegTime", userInfo.getFaceRegTime());
					
					// Delete then insert replaces this user's row. The update that follows sets
					// loginStatus to 0 on every other user row, which leaves this user as the only
					// row marked "1".
					operations.add(ContentProviderOperation
							.newDelete(QPIPhoneProvider.USERS_URI)
							.withSelection("userId" + "=?", 
									new String[] { String.valueOf(mUserId) }).build());
					
					operations.add(ContentProviderOperation
							.newInsert(QPIPhoneProvider.USERS_URI)
							.withValues(userInfoCV).build());
					operations.add(ContentProviderOperation
							.newUpdate(QPIPhoneProvider.USERS_URI)
							.withSelection("userId" + "!=?", 
									new String[] { String.valueOf(mUserId) }).withValue("loginStatus", "0").build());
					
					// Position rows for this user are cleared before the new ones are queued, so
					// positions dropped on the server disappear locally.
					operations.add(ContentProviderOperation
							.newDelete(QPIPhoneProvider.POSITION_URI)
							.withSelection("positionUserId" + "=?", 
									new String[] { String.valueOf(mUserId) }).build());
					final ArrayList<PositionInfo> positionlist = userInfo.getPositions();
					if (positionlist != null && positionlist.size() > 0) {
						// 用 positionAreas 中相同 id 的数据填充岗位信息
						for (int i = 0; i < positionlist.size(); i++) {
							String positionId = positionlist.get(i).getPositionId();
							if (userInfo.getAreas() == null) { // 如果positionAreas为空
								continue;
							}
							for (int j = 0; j < userInfo.getAreas().size(); j++) {
								String positionAreaId = userInfo.getAreas().get(j).getPositionId();
								
								if (positionId.equals(positionAreaId)){
									positionlist.get(i).setAreaId(userInfo.getAreas().get(j).getAreaId());
									break;
								}
							}
						}
						for (PositionInfo positionInfo : positionlist) {
							ContentValues positionContentValues = new ContentValues();
							positionContentValues.put("positionId", positionInfo.getPositionId());
							positionContentValues.put("positionTitle", positionInfo.getPositionTitle());
							positionContentValues.put("positionUserId", mUserId);						
							positionContentValues.put("projectId", positionInfo.getProjectId());
							positionContentValues.put("areaId", positionInfo.getAreaId());
							operations.add(ContentProviderOperation
									.newInsert(QPIPhoneProvider.POSITION_URI)
									.withValues(positionContentValues).build());
						}
					}
				
					// 保存系统设置数据
					// 用户登录成功,则全量更新本地系统设置数据

					int sysSettingStart = operations.size();
					// Full refresh: this delete clears the whole settings table. If the server
					// sends no setting JSON, only the delete runs and the table ends up empty.
					operations.add(ContentProviderOperation
							.newDelete(QPIPhoneProvider.SYS_SETTING_TABLE_URI)
							.build());
					String systemSettingJsonString = userInfo.getSystemSetting();
					if(!AppUtils.isEmpty(systemSettingJsonString)){
						try {
							// JSONObject.getString throws when a key is missing, so a single
							// incomplete setting sends control to the catch below.
							JSONArray systemSettingArr = new JSONArray(systemSettingJsonString);
							for (int i = 0; i < systemSettingArr.length(); i++) {
								JSONObject obj = systemSettingArr.getJSONObject(i);
								ContentValues sysCV = new ContentValues();
								sysCV.put("settingId", obj.getString("settingId"));
								sysCV.put("settingName", obj.getString("settingLabel"));
								sysCV.put("settingState", obj.getString("state"));
								sysCV.put("operator", obj.getString("operator"));
								sysCV.put("operatorDate", obj.getString("operateDate"));
								operations.add(ContentProviderOperation
										.newInsert(QPIPhoneProvider.SYS_SETTING_TABLE_URI)
										.withValues(sysCV).build());
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Drops the delete and every insert queued since sysSettingStart, so a
							// malformed settings payload leaves the existing settings in place
							// while the user and position operations queued earlier still apply.
							operations.subList(sysSettingStart, operations.size()).clear();
						}
						
					}
					
				}	
				
				// Clearing the list after a successful batch keeps the next iteration and
				// syncRelationUsers from replaying operations that were already applied. A
				// provider failure returns false immediately.
				try {
					contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone",
							operations);
					operations.clear();
				} catch (RemoteException e) {
					e.printStackTrace();
					return false;
				} catch (OperationApplicationException e) {
					e.printStackTrace();
					return false;
				}
				// Runs after the batch so the settings just written are the ones loaded.
				ConfigManager.loadSettings(mContext); // 加载应用设置参数
			}

			// mUserId is still empty only when no returned entry matched the account and no userId
			// was stored before.
			if (AppUtils.isEmpty(mUserId)) {
				if (null!=activity) {
					activity.runOnUiThread(new MessageRunnable(53,null,null,listener));
				}
			} else {
				if (null!=activity) {
					String percentStr="50%";
					// Worked example: with syncUserDataCount at 4, the two progress points come
					// from getClampedPercent(4,1) and getClampedPercent(4,2) rather than the fixed
					// 50% and 100%.
					if(syncUserDataCount>2){
						percentStr=AppUtils.getClampedPercent(syncUserDataCount,1);
					}
					activity.runOnUiThread(new MessageRunnable(48,percentStr,null,listener));
				}
				
				// Appends colleague operations to the caller's list without applying them, so the
				// caller must apply that list for the colleagues to be saved.
				syncRelationUsers(operations);
				
				if (null!=activity) {
					String percentStr="100%";
					if(syncUserDataCount>2){
						percentStr=AppUtils.getClampedPercent(syncUserDataCount,2);
					}
					activity.runOnUiThread(new MessageRunnable(48,percentStr,null,listener));
				}
				
				success = true;
			}
		} else {
			
			// 按服务器返回的登录结果码通知界面
			int msg = -1;
			// Maps each server status to a UI message. Statuses "0", "1" and "2" share one
			// message; "75" is matched through String.valueOf; any other status leaves msg at -1,
			// and no message is sent.
			if ("0".equals(loginStatus)) {
				msg = 53;
			} else if ("1".equals(loginStatus)) {
				msg = 53;
			} else if ("2".equals(loginStatus)) {
				msg = 53;
			} else if ("3".equals(loginStatus)) {
				msg = 404;
			} else if ("4".equals(loginStatus)) {
				msg = 69;
			} else if ("5".equals(loginStatus)) {
				msg = 68;
			} else if (String.valueOf(75).equals(loginStatus)) {
				msg = 75;
			} else if ("7".equals(loginStatus)) {
				msg = 129; 
			}
			if (activity != null && msg != -1) {
				activity.runOnUiThread(new MessageRunnable(msg,null,null,listener));
			}
		}
		return success;
	}
	
	/**
	 * Replaces the current user's colleague rows with the server's list while carrying over each
	 * colleague's stored historyTime. All operations are appended to the caller's list, and
	 * nothing is applied here.
	 */
	public void syncRelationUsers(
			ArrayList<ContentProviderOperation> operations) throws IOException,
			XmlPullParserException {
		ArrayList<UserHistory> userHistoryList = new ArrayList<UserHistory>();
		ArrayList<String> userAccountList = new ArrayList<String>();
		// Only rows with a historyTime are read, so cursor.getString(1) below is non-null; rows
		// whose value is "0" are then skipped and lose their time.
		String where = " " + "userId" + " = ? AND "
				+ "historyTime" + " IS NOT NULL";
		Cursor cursor = contentResolver.query(QPIPhoneProvider.COLLEAGUE_URI,
				new String[] { "userAccount",
						"historyTime" }, where, new String[] { String.valueOf(mUserId) },
				null);
		// An empty or null cursor leaves both lists empty, so no historyTime is carried into the
		// new rows.
		if (null != cursor && 0 != cursor.getCount()) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				if (!cursor.getString(1).equals("0")) {
					UserHistory historyUser = new UserHistory();
					historyUser.setUserAccount(cursor.getString(0));
					historyUser.setHistoryTime(cursor.getString(1));
					userAccountList.add(cursor.getString(0));
					userHistoryList.add(historyUser);
				}
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		String url = "http://203.0.113.10:5902/qpi/"
				+ "sync_SyncDailyTask_getRelationUsersTI.do" + "?"
				+ "userAccount" + "=" + Uri.encode(mUserAccount);
		InputStream inputStream = XmlParseTool.openUrlStream(url, true);

		List<UserHistory> userList = xmlParseTool.parseProjectUsers(inputStream);

		if (inputStream != null) {
			inputStream.close();
		}

		// The delete is queued before the inserts, so within the batch the old rows are removed
		// before the fresh list goes in.
		operations.add(ContentProviderOperation
				.newDelete(QPIPhoneProvider.COLLEAGUE_URI)
				.withSelection("userId" + "=?",
						new String[] { mUserId }).build());
		for (UserHistory userInfo : userList) {
			ContentValues data = new ContentValues();

			data.put("userAccount",
					userInfo.getUserAccount());
			// Only accounts found in the earlier query get a historyTime; new colleagues are
			// inserted without that column.
			if (userAccountList.contains(userInfo.getUserAccount())) {
				data.put("historyTime",
						findHistoryTime(userHistoryList,
								userInfo.getUserAccount()));
			}
			data.put("userName",
					userInfo.getUserName());
			data.put("userId", mUserId);
			data.put("colleagueUserId",
					userInfo.getColleagueUserId());
			data.put("relationship",
					userInfo.getRelationship());
			data.put("projectName",
					userInfo.getProjectName());
			data.put("projectId",
					userInfo.getProjectId());

			operations.add(ContentProviderOperation
					.newInsert(QPIPhoneProvider.COLLEAGUE_URI)
					.withValues(data).build());
		}
	}
	
	/**
	 * Linear scan returning the first matching account's time, or "" when the account is absent.
	 */
	public String findHistoryTime(ArrayList<UserHistory> userHistories,
			String userAccount) {
		String historyTime = "";

		for (UserHistory userHistory : userHistories) {
			if (userHistory.getUserAccount().equals(userAccount)) {
				historyTime = userHistory.getHistoryTime();
				break;
			}
		}

		return historyTime;
	}
	
	/**
	 * 获取项目信息
	 * @throws Exception 
	 */
	public void syncProjects() throws Exception {
		
		boolean hasNext = false;
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		int index = 1;
		// getSyncVersion inserts a default version row when none exists, which gives the
		// saveSyncVersion update at the end a row to change.
		String version = getSyncVersion("projectVersion" + mUserId, contentResolver);
		// Each pass asks for one page; the first element of the reply carries the next startIndex,
		// hasNext and the newest version.
		do {
			String url = "http://203.0.113.10:5902/qpi/sync_SyncDailyTask_getProjectListTI.do?"
					+ "version=" + version + "&startIndex=" + index + "&" + "userId"
					+ "=" + mUserId;
			InputStream projectListIn = XmlParseTool.openUrlStream(url, true);
			List<ProjectInfo> projectList = xmlParseTool.parseProjects(projectListIn);
			projectListIn.close();
			if (null != projectList && projectList.size() > 0) {
				// The user's project rows are deleted only when the first page has data, so an
				// empty first reply keeps the local projects unchanged.
				if (index == 1) {
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newDelete(QPIPhoneProvider.PROJECT_TABLE_URI)
							.withSelection("userId" + "=?",
									new String[] { mUserId });
					operations.add(builder.build());
				}
				ProjectInfo info = projectList.get(0);
				index = info.getStartIndex();
				hasNext = info.hasNext();
				version = info.getVersion();
				// A returned startIndex of 1 would request the first page again, so it stops the
				// loop even when the server reports hasNext.
				if (1 == index) {
					hasNext = false;
				}
				for (ProjectInfo projectInfo : projectList) {
					ContentValues projectCV = new ContentValues();
					projectCV.put("projectName",
							projectInfo.getProjectName());
					projectCV.put("projectId",
							projectInfo.getProjectId());
					projectCV.put("projectBeaconAddress",
							projectInfo.getBeaconAddress());
					projectCV.put("projectProperty",
							projectInfo.getProperty());
					projectCV.put("projectArea",
							projectInfo.getArea());
					projectCV.put("projectCode",
							projectInfo.getProjectCode());
					projectCV.put("projectAreaId",
							projectInfo.getAreaId());
					projectCV.put("userId",
							mUserId);
					// Every project starts unauthorized; syncProjectAuthorization, called at the
					// end, switches the authorized ones.
					projectCV.put("doAuthorize", 
							DO_NOT_AUTHORIZED);
					projectCV.put("projectCenterPoint", 
							projectInfo.getCenterPoint());
					projectCV.put("projectRailPoints", 
							projectInfo.getRailPoints());
					projectCV.put("isFaceVerify", projectInfo.isFaceVerify() ? "1" : "0");
					operations.add(ContentProviderOperation
							.newInsert(QPIPhoneProvider.PROJECT_TABLE_URI)
							.withValues(projectCV).build());
				}
			} else {
				hasNext = false;
			}
		} while (hasNext);
		// An empty version from the server is replaced with the same default that getSyncVersion
		// inserts, so the stored token is never empty.
		if (AppUtils.isEmpty(version)) {
			version = "20120408000000000";
		}
		// The batch runs only after all pages are read, so an exception while paging leaves the
		// table untouched and the version unchanged.
		contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
		saveSyncVersion("projectVersion" + mUserId, 
				version, contentResolver);
		// Must run after the batch, because it updates the project rows inserted above.
		syncProjectAuthorization(); // 同步项目授权情况
	}
	
	/**
	 * 检查并下载版本更新
	 * 
	 * 无网络时通知界面；非Wifi网络下、没有监听者且不是由通知引起时不下载，只返回状态。
	 * 
	 * @param isFromNotificaton 是否直接点击通知引起的升级
	 * @return 下载的版本路径
	 */
	public String checkAppVersion(boolean isFromNotificaton) {
		// Stays null unless an APK is downloaded, verified and opened.
		String file = null;
		if (activity != null) {
			activity.runOnUiThread(new MessageRunnable(50, null, null, listener));
		}
		final int oldAppVersion = com.selnedor.util.AppUtils.getVersionCode(mContext);
		// The last server version recorded by an earlier check; it defaults to the installed
		// version code, so with no record the two compare equal.
		final int appVersionFromServer = com.selnedor.util.AppUtils.getIntPref(mContext, "system_version_on_service", oldAppVersion);// 本地记录的服务器版本
		String url = "http://203.0.113.10:5902/qpi/sync_SyncBasicData_checkAppVersionTI.do?userId="
				+ QPIApplication.getPreference("userId", "") + "&version=" + oldAppVersion + "&platform=1";
		ApiClient client = new ApiClient();
		
		String result = null;
		try {
			// Network errors are swallowed; a null result sends control to the offline branch,
			// which relies on locally stored data.
			result = client.httpGet(url,true);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		if (result != null) {
			Bundle bundle = client.parseVersionInfo(result);
			int newVersion = bundle.getInt("version");
			final String downloadUrl = bundle.getString("androidUrl");
			boolean isNeedUpdate = bundle.getBoolean("isNeedUpdate", false);
			Log.i("", "服务器版本：" + newVersion);
			Log.i("", "本地版本：" + oldAppVersion);
			if (isNeedUpdate) { // 服务器返回需要更新
				// The new version is recorded before any download, so a later check with no
				// connection can still compare it against the installed version.
				com.selnedor.util.AppUtils.putIntPref(mContext, "system_version_on_service", newVersion);
				com.selnedor.util.AppUtils.putBooleanPref(mContext, "has_new_version", true);
				if (AppUtils.isEmpty(downloadUrl)) {
					AppUtils.sendVersionUpdateStatus(mContext, -1, 0);
					return file;
				} else if (!AppUtils.isNetworkConnected(mContext)) {
					if (activity != null) {
						activity.runOnUiThread(new MessageRunnable(33, null, null, listener));
					}
					AppUtils.sendVersionUpdateStatus(mContext, 3, 1);
					return file;
				} else if (!AppUtils.isWifiConnected(mContext) && listener==null && !isFromNotificaton) {
					AppUtils.sendVersionUpdateStatus(mContext, 3, 2);
					return file;
				}
				AppUtils.sendVersionUpdateStatus(mContext, 3, 0);
				HttpClient downloadClient = new DefaultHttpClient();
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				try {
					HttpGet get = new HttpGet(ServerAddress.resolve(downloadUrl));
					HttpResponse response = downloadClient.execute(get);
					String apkPath = null;
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity entity = response.getEntity();
						// HttpEntity reports a negative length when the size is unknown; the clamp
						// below then keeps the UI percentage at 0.
						float totalLen = entity.getContentLength();
						is = entity.getContent();
						if (is != null) {
							File filePath = new File(AppConstants.FILE_DIR);
							if (!filePath.exists()) {
								filePath.mkdirs();
							}
							File filePathDownload = new File(AppConstants.FILE_DOWNLOAD_DIR);
							if (!filePathDownload.exists()) {
								filePathDownload.mkdirs();
							}
							// The download always reuses one fixed file name, and any earlier file
							// is deleted first, so only the newest APK is kept.
							File files = new File(AppConstants.FILE_DOWNLOAD_DIR, "qpi_new_version.apk");
							if (files.exists()) {
								files.delete();
							}
							apkPath = files.getAbsolutePath();
							Log.i("", "路径：" + files.getAbsolutePath());
							fileOutputStream = new FileOutputStream(files);
							byte[] buffer = new byte[1024];
							int hasRead = 0;
							float len = 0;
							while ((hasRead = is.read(buffer)) != -1) {
								fileOutputStream.write(buffer, 0, hasRead);
								len += hasRead;
								if (activity != null) {
									// Worked example: 512 bytes read of 2048 gives (int)(100 * 512
									// / 2048) = 25, and the text "25%" goes to the listener along
									// with the APK path.
									int percent = (int) (100.0F * len / totalLen);
									percent = percent < 0 ? 0 : percent > 100 ? 100 : percent;
									activity.runOnUiThread(new MessageRunnable(121,
											percent + "%", apkPath, listener));
								}
								AppUtils.sendVersionUpdateStatus(mContext, 1,
										(int) (100.0F * len / totalLen));
							}
						}
					} else {
						AppUtils.sendVersionUpdateStatus(mContext, -1, 0);
						return file;
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}

					if (apkPath != null && !TextUtils.isEmpty(apkPath)) {
						// A file whose signatures do not match the installed app is deleted and
						// never opened, so only a matching APK reaches the installer.
						if (!isSignedAsInstalledApp(apkPath)) {
							new File(apkPath).delete();
							AppUtils.sendVersionUpdateStatus(mContext, -1, 0);
							return file;
						}
						AppUtils.openFile(apkPath, mContext);
						AppUtils.sendVersionUpdateStatus(mContext, 2, 0);
						file = apkPath;
					}
				} catch (Exception e) {
					AppUtils.sendVersionUpdateStatus(mContext, -1, 0);
					return file;
				} finally {
					// Runs on every exit, including the early returns above, so both streams are
					// closed and the client's connections are shut down each time.
					AppUtils.closeQuietly(is);
					AppUtils.closeQuietly(fileOutputStream);
					downloadClient.getConnectionManager().shutdown();
				}
			} else {
				AppUtils.sendVersionUpdateStatus(mContext, 0, 0);
			}
		} else { // 请求失败时按本地记录的服务器版本处理
			Log.i("", "本地记录版本："	+ appVersionFromServer);
			Log.i("", "本地版本：" + oldAppVersion);
			boolean fileExit = false;
			// With no server reply, a previously downloaded APK is reused only when the recorded
			// server version is newer and the file passes the same signature check.
			if (appVersionFromServer > oldAppVersion) {
				fileExit = AppUtils.fileExists(AppConstants.FILE_DOWNLOAD_DIR, "qpi_new_version.apk")
						&& isSignedAsInstalledApp(AppConstants.FILE_DOWNLOAD_DIR + "qpi_new_version.apk");
			}
			
			if (fileExit) {
				AppUtils.openFile(AppConstants.FILE_DOWNLOAD_DIR+"qpi_new_version.apk", mContext);
				AppUtils.sendVersionUpdateStatus(mContext, 4, 0);
			} else {
				// Equal versions report up to date; any other case without a usable file reports a
				// different status.
				if (appVersionFromServer == oldAppVersion) {// 本地记录版本与本地版本相等
					AppUtils.sendVersionUpdateStatus(mContext, 0, 0);
				} else {
					AppUtils.sendVersionUpdateStatus(mContext, 5, 0);
				}
			}
		}
		return file;
	}
	
	/**
	 * Returns true only when the archive names this app's package and its set of signatures equals
	 * the installed app's set. Sets make the order irrelevant. Any missing data or exception gives
	 * false.
	 */
	public boolean isSignedAsInstalledApp(String apkPath) {
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed == null || installed.signatures == null
					|| !mContext.getPackageName().equals(archive.packageName)) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 下载最新版本
	 * 
	 * @return 下载的文件路径，失败时为null
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public String downloadLatestVersion() throws IOException,
			XmlPullParserException {
		String downloadPath = null;

		if (activity != null) {
			activity.runOnUiThread(new MessageRunnable(50,null,null,listener));
		}

		XmlParseTool parseTool = new XmlParseTool();
		String url = "http://203.0.113.10:5902/qpi/"
				+ "sync_SyncDailyTask_getLatestVersionTI.do?version=1.0";
		// Unlike the other requests, this one reads plain XML, and the client version is fixed in
		// the URL.
		InputStream in = XmlParseTool.openUrlStream(url, false);
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(in, "utf-8");
		int eventType = parser.getEventType();
		String demo = "";
		String resultCode = "";
		// Walks the whole document and keeps the text of the result and downloadURL tags; if a tag
		// appears more than once, the last value wins.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("result")) {
					resultCode = parser.nextText();
				} else if (parser.getName().equals(
						"downloadURL")) {
					demo = parser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			eventType = parser.next();
		}

		// The server's "hasNotVersion" result ends the method with null before the network check
		// and any file work.
		if (resultCode.equals("hasNotVersion")) {
			downloadPath = null;
		} else {
			if (!AppUtils.isNetworkConnected(mContext)) { // 设备处于非网络连接状态
				if (activity != null) {
					activity.runOnUiThread(new MessageRunnable(33,null,null,listener));
				}
				downloadPath = null;
			} else {
				if (TextUtils.isEmpty(demo)) {
					downloadPath = null;
				} else {
					String suffix = "";
					String newName = "";
					if (!TextUtils.isEmpty(demo)) {
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyyMMdd_HHmmss");
						// The URL must contain a dot; the suffix is taken from its last one, so
						// ".../client.apk" yields ".apk" for the timestamped file name.
						suffix = demo.substring(demo.lastIndexOf("."));
						newName = dateFormat.format(new Date()) + suffix;
					}
					
					File dir = new File(AppConstants.FILE_DOWNLOAD_DIR);
					// Clears the whole download directory, including the APK that checkAppVersion
					// stores there, before recreating it empty.
					if (dir.isDirectory()) {
						AppUtils.deleteRecursively(dir);
					}
					dir = new File(AppConstants.FILE_DOWNLOAD_DIR);
					if (!dir.isDirectory()) {
						dir.mkdirs();
					}
					
					downloadPath = AppConstants.FILE_DOWNLOAD_DIR + File.separator + newName;
					File downloadfile = new File(downloadPath);
					if (!downloadfile.exists()) {
						boolean isContinue = true;
						int ConnectionCount = 0;
						// 断点续传，失败时最多重试两次
						while (isContinue) {
							// Requests the range from the current file length. A retry after a
							// partial transfer therefore resumes where the previous attempt
							// stopped instead of starting again.
							DownloadInfo entity = parseTool.downloadRange(
									demo, "" + downloadfile.length());

							// A reply with neither a total length nor a start position counts as a
							// failed connection and uses up one retry without writing anything.
							if (TextUtils.isEmpty(entity.getTotalLength())
									&& TextUtils.isEmpty(entity.getStartPosition())) {
								// Retry trace: failures with ConnectionCount at 0 and 1 retry,
								// while the third failure, at 2, deletes the file, nulls the path
								// and ends the loop.
								if (ConnectionCount > 1) {
									downloadfile.delete();
									downloadPath = null;
									isContinue = false;
								}
								ConnectionCount++;
								continue;
							}

							InputStream inputStream = entity.getInputStream();
							RandomAccessFile threadfile = new RandomAccessFile(
									downloadfile, "rw");
							try {
							byte[] buffer = new byte[1024];
							float len = 0;
							float totalLen = 0;
							try {
								totalLen = Float.valueOf(entity.getTotalLength());
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Writes at the start position the server reports, so resumed bytes
							// land after the ones already on disk.
							threadfile.seek(Long.valueOf(entity.getStartPosition()));
							int hasRead;
							while ((hasRead = inputStream.read(buffer)) != -1) {
								threadfile.write(buffer, 0, hasRead);
								len += (float) hasRead;
								if (activity != null) {
									// The percentage counts only this attempt's bytes against the
									// total, so a resumed transfer can show a lower figure than
									// the share already on disk.
									int percent = (int) (100.0F * len
											/ totalLen);
									percent = percent < 0 ? 0
											: percent > 100 ? 100 : percent;
									activity.runOnUiThread(new MessageRunnable(121
											,percent+"%",downloadPath,listener));
								}
							}

							} finally {
								inputStream.close();
								threadfile.close();
							}

							long fileLength = downloadfile.length();
							// The download is complete only when the server's total is non-zero
							// and equals the file size on disk; otherwise the attempt counts as a
							// failure.
							if (!entity.getTotalLength().equals("0")
									&& Long.valueOf(entity.getTotalLength()) == fileLength) {
								isContinue = false;
							} else {
								if (ConnectionCount > 1) {
									downloadfile.delete();
									downloadPath = null;
									isContinue = false;
								}
								ConnectionCount++;
							}
						}

					}
					
					// A zero-byte file is removed and reported as no download.
					if (downloadfile.exists() && 0 == downloadfile.length()) {
						downloadfile.delete();
						downloadPath = null;
					}

					if (downloadPath != null && !TextUtils.isEmpty(downloadPath)) {
						if (activity != null) {
							activity.runOnUiThread(new MessageRunnable(51,
									null,downloadPath,listener));
						}
					} else {
						downloadPath = null;
					}

				}
			}

		}

		return downloadPath;
	}
	
	/**
	 * 获取区域列表
	 * 
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public void syncAreas() throws OperationApplicationException,
			RemoteException, IOException, XmlPullParserException {

		String url = "http://203.0.113.10:5902/qpi/"
				+ "sync_SyncDailyTask_getAreaListTI.do?userId=" + mUserId;
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// The per-user area version keys the paging, with the same insert-default behavior as in
		// syncProjects.
		String version = getSyncVersion("areaVersion" + mUserId,
				this.contentResolver);
		boolean hasNext = false;
		int startIndex = 1;
		do {
			Map<String, String> params = new HashMap<String, String>();
			params.put("version", version);
			params.put("startIndex", String.valueOf(startIndex));
			// Paging parameters are sent as form fields rather than in the URL.
			InputStream inputStream = xmlParseTool.postForm(url, params, true);
			ArrayList<AreaInfo> areaInfoList = xmlParseTool.getAreas(inputStream);
			if (inputStream != null) {
				inputStream.close();
			}
			if (areaInfoList != null && areaInfoList.size() > 0) {
				// Old area rows are deleted only when the first page has data; an empty first
				// reply keeps them.
				if (1 == startIndex) {
					operations.add(ContentProviderOperation
							.newDelete(QPIPhoneProvider.AREA_URI)
							.withSelection("userId" + "=?",
									new String[] { mUserId }).build());
				}
				AreaInfo areaInfo = areaInfoList.get(0);
				// Paging continues for as long as the first element of each page reports hasNext.
				startIndex = areaInfo.getStartIndex();
				version = areaInfo.getVersion();
				hasNext = areaInfo.hasNext();
				for (AreaInfo info : areaInfoList) {
					ContentValues area = new ContentValues();
					area.put("areaId", info.getAreaId());
					area.put("areaName", info.getAreaName());
					area.put("areaCode", info.getAreaCode());
					area.put("doAuthorize",
							DO_NOT_AUTHORIZED); // 不做授权
					area.put("userId",
							mUserId);
					operations.add(ContentProviderOperation
							.newInsert(QPIPhoneProvider.AREA_URI)
							.withValues(area).build());
				}
			} else {
				hasNext = false;
			}
		} while (hasNext);

		ContentResolver cr = mContext.getContentResolver();
		// The version is saved only after the batch succeeds, so a failed apply makes the next run
		// request the same changes again.
		cr.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);

		if (AppUtils.isEmpty(version)) {
			version = "20120408000000000";
		}
		saveSyncVersion("areaVersion" + mUserId, version, cr);
	}
	
	/**
	 * 同步项目授权情况
	 */
	private void syncProjectAuthorization() throws Exception {
		// Always starts from the default version rather than a stored one, so every run reads the
		// whole authorization list from the start.
		String version = "20120408000000000";
		boolean hasNext = false;
		BasicDataSyncer basicSyncer = new BasicDataSyncer(mContext, listener);
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		if (activity != null) {
			activity.runOnUiThread(new MessageRunnable(
					97,"0%",null,listener));
		}
		do {
			ArrayList<ProjectInfo> projectList = basicSyncer
					.fetchProjects(version);
			if (null != projectList && projectList.size() > 0) {
				ProjectInfo projectInfo = projectList.get(0);
				version = projectInfo.getVersion();
				// Any non-empty page keeps the loop going; it ends only when fetchProjects returns
				// null or an empty list.
				hasNext = true;
				for (ProjectInfo project : projectList) {
					String projectId = project.getProjectId();
					
					String operation = project.getOperation();
					ContentValues data = null;
					String areaId = project.getAreaId();
					// Operations "a" and "u" grant authorization and "d" revokes it; any other
					// value queues nothing.
					if("a".equals(operation)||"u".equals(operation)){ //被添加授权或更新
						data=new ContentValues();
						data.put("doAuthorize", DO_AUTHORIZED);
					}else if("d".equals(operation)){//取消授权
						data=new ContentValues();
						data.put("doAuthorize", DO_NOT_AUTHORIZED);
					}
					if (data != null) {
						operations
								.add(ContentProviderOperation
										.newUpdate(QPIPhoneProvider.PROJECT_TABLE_URI)
										.withValues(data)
										.withSelection("userId" + "= ? AND "
												+ "projectId" +
												"= ? ",
												new String[] { String.valueOf(mUserId),
														String.valueOf(projectId) }).build());
						// The same value is written to the area row named by the project's areaId,
						// so a project and its area change together.
						operations.add(ContentProviderOperation
										.newUpdate(QPIPhoneProvider.AREA_URI)
										.withValues(data)
										.withSelection(
												"userId"
														+ "=? AND "
														+"areaId"+"= ?",
												new String[] { String.valueOf(mUserId),
														String.valueOf(areaId) }).build());
					}
				}
			} else {
				hasNext = false;
			}
		} while (hasNext);
		
		// Applied in one batch after all pages, then the listener gets the final progress.
		contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
		if (activity != null) {
			activity.runOnUiThread(new MessageRunnable(
					97,"100%",null,listener));
		}
	}

	/**
	 * 返回某项数据的同步版本号，没有记录时插入默认版本号。
	 * 
	 * @param col
	 * @param contentResolver
	 * @return 同步版本号
	 */
	public static String getSyncVersion(String col,
			ContentResolver contentResolver) {
		// Rows are keyed by type and by the account stored in preferences, not by mUserId.
		String version = "";
		String userAccount = QPIApplication.getPreference(
				"userAccount", "");
		String[] whereCondition = new String[] { col, userAccount };

		Cursor cursor = contentResolver.query(QPIPhoneProvider.QPI_VERSION_URI,
				new String[] { "version" },
				"type" + "=? AND "
						+ "userAccount" + "=?",
				whereCondition, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			version = cursor.getString(cursor
					.getColumnIndex("version"));
		} else {
			// With no row, a default row is inserted and its version returned; this is what allows
			// saveSyncVersion to work through update alone.
			ContentValues versionCV = new ContentValues();
			versionCV.put("type", 
					whereCondition[0]);
			versionCV.put("userAccount", 
					whereCondition[1]);
			versionCV.put("version", "20120408000000000");
			contentResolver.insert(QPIPhoneProvider.QPI_VERSION_URI, versionCV);
			version = "20120408000000000";
		}
		if (cursor != null) {
			cursor.close();
		}
		return version;
	}

	/**
	 * Same as getSyncVersion, with qpiStandardTemplateId as a third key, so each template or
	 * project keeps its own version.
	 */
	public static String getTemplateSyncVersion(String col,
			String templateId, ContentResolver contentResolver) {
		String version = "";
		String userAccount = QPIApplication.getPreference(
				"userAccount", "");
		String[] whereCondition = new String[] { col, userAccount, templateId };
		Cursor cursor = contentResolver.query(QPIPhoneProvider.QPI_VERSION_URI,
				new String[] { "version" },
				"type" + "=? AND "
						+ "userAccount" + "=? AND "
						+ "qpiStandardTemplateId" + "=?",
				whereCondition, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			version = cursor.getString(cursor
					.getColumnIndex("version"));
		} else {
			ContentValues versionCV = new ContentValues();
			versionCV.put("type", whereCondition[0]);
			versionCV.put("userAccount", whereCondition[1]);
			versionCV.put("version", "20120408000000000");
			versionCV.put("qpiStandardTemplateId", templateId);
			contentResolver.insert(QPIPhoneProvider.QPI_VERSION_URI, versionCV);
			version = "20120408000000000";
		}
		if (cursor != null) {
			cursor.close();
		}
		return version;
	}

	/**
	 * Updates the existing row only; if getSyncVersion was never called for this type and account,
	 * nothing is written.
	 */
	public static void saveSyncVersion(String col, String version,
			ContentResolver contentResolver) {
		String userAccount = QPIApplication.getPreference(
				"userAccount", "");
		String[] whereCondition = new String[] { col, userAccount };
		ContentValues versionCV = new ContentValues();
		versionCV.put("version", version);
		contentResolver.update(QPIPhoneProvider.QPI_VERSION_URI, versionCV,
				"type" + "=? AND "
						+ "userAccount" + "=?", whereCondition);
	}

	/**
	 * Update-only counterpart of getTemplateSyncVersion, using the same three-part key.
	 */
	public static void saveTemplateSyncVersion(String col, String templateId,
			String version, ContentResolver contentResolver) {
		String userAccount = QPIApplication.getPreference(
				"userAccount", "");
		String[] whereCondition = new String[] { col, userAccount, templateId };
		ContentValues versionCV = new ContentValues();
		versionCV.put("version", version);
		contentResolver.update(QPIPhoneProvider.QPI_VERSION_URI, versionCV,
				"type" + "=? AND "
						+ "userAccount" + "=? AND "
						+ "qpiStandardTemplateId" + "=?",
				whereCondition);
	}

	/**
	 * syncPatrolAddresses
	 * 
	 * @param projectId
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 */
	public void syncPatrolAddresses(String projectId) throws OperationApplicationException,
			RemoteException {
		
		if (activity != null) {
			activity.runOnUiThread(new MessageRunnable(
					130, "0%", null, listener));
		}
		
		String url = "http://203.0.113.10:5902/qpi/"
				+ "sync_SyncBasicData_downloadPartrolAddressInfoListTI.do";
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// Patrol-address versions are stored per project under the type "18", through the
		// template-version row.
		String version = getTemplateSyncVersion("18",
				projectId, contentResolver);
		int progress = 0;
		// The value saved at the end; if no page returns data it stays at the default, and that
		// default is what gets stored.
		String tmpVersion = "20120408000000000";
		// Ids already added or updated in this run, across all pages, so a repeated id is written
		// only once.
		List<String> addressIdList = new ArrayList<String>();
		boolean hasNext = true;
		String startIndex = "1";

		do {
			Map<String, String> params = new HashMap<String, String>();
			params.put("projectId", projectId);
			params.put("version", version);
			params.put("startIndex", startIndex);
			InputStream inputStream = xmlParseTool.postForm(url, params, true);
			ArrayList<PatrolRecord> addressInofs = xmlParseTool
					.parsePatrolAddresses2(inputStream);
			AppUtils.closeQuietly(inputStream);
			if (addressInofs != null && addressInofs.size() > 0) {
				PatrolRecord info = addressInofs.get(0);
				// Integer.valueOf throws NumberFormatException if the total is not numeric, which
				// aborts the whole sync before any batch is applied.
				int addressCount = Integer.valueOf(info.getTotalCount());
				startIndex = info.getStartIndex();
				tmpVersion = info.getVersion();
				// Paging stops when the next startIndex is empty or "-1".
				hasNext = AppUtils.isEmpty(startIndex) ? false : startIndex
						.equals("-1") ? false : true;

				for (PatrolRecord patrolingRecord : addressInofs) {
					ContentValues cv = new ContentValues();
					String devicePatrolId = patrolingRecord.getDevicePatrolId();
					String operate = patrolingRecord.getOperation();

					// The first non-delete record for an id wins. Delete records are not added to
					// the list, so a later record for the same id is still inserted after the
					// queued delete.
					if (addressIdList.contains(devicePatrolId)) { // 已经处理过了
						continue;
					} else {
						if ("d".equals(operate)) {
							operations
									.add(ContentProviderOperation
											.newDelete(
													QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI)
											.withSelection(
													"devicePartrolId"
															+ "=? AND "
															+ "userId"
															+ "=?",
													new String[] {
															devicePatrolId,
															mUserId })
											.build());
							continue;
						}
					}

					String whereCondition = "devicePartrolId"
							+ "=? AND " + "userId"
							+ "=?";
					// Insert or update is chosen from the database as it was before this run,
					// since queued operations are not visible yet; the id list is what prevents a
					// second insert within the run.
					Cursor cursor = contentResolver.query(
							QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI, null,
							whereCondition, new String[] { devicePatrolId,
									mUserId }, null);
					String flag = "";
					if (null != cursor) {
						if (cursor.moveToFirst()) {
							flag = "u";
						} else {
							flag = "a";
						}
						cursor.close();
					} else {
						flag = "a";
					}

					cv.put("userName",
							patrolingRecord.getUserName());
					cv.put("submitTime",
							patrolingRecord.getSubmitTime());
					cv.put("devicePartrolName",
							patrolingRecord.getDevicePatrolName());
					cv.put("devicePatrolLocation",
							patrolingRecord.getDevicePatrolLocation());
					cv.put("buildingDetailId",
							patrolingRecord.getBuildingDetailId());
					cv.put("projectId",
							patrolingRecord.getProjectId());
		
					addressIdList.add(devicePatrolId);
					if ("a".equals(flag)) {
						cv.put("userId",
								mUserId);
						cv.put("devicePartrolId",
								devicePatrolId);
						operations
								.add(ContentProviderOperation
										.newInsert(
												QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI)
										.withValues(cv).build());
					} else if ("u".equals(flag)) {
						operations
								.add(ContentProviderOperation
										.newUpdate(
												QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI)
										.withValues(cv)
										.withSelection(
												"devicePartrolId"
														+ "=? AND "
														+ "userId"
														+ "=?",
												new String[] { devicePatrolId,
														mUserId }).build());
					}

					progress++;
					if (activity != null) {
						// Keeps the total at least equal to the count processed, so the percentage
						// cannot pass 100; for example, a reported total of 10 with 12 processed
						// becomes 12 of 12.
						if (addressCount < progress) {
							addressCount = progress;
						}
						
						activity.runOnUiThread(new MessageRunnable(
								130, 
								AppUtils.getPercent(addressCount, progress), null, listener));
					}
				}

			} else {
				hasNext = false;
			}

		} while (hasNext);

		// Changes are applied before the version is saved, so a failed batch leaves the old
		// version in place for the next run.
		contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);

		saveTemplateSyncVersion("18", projectId,
				tmpVersion, contentResolver);
		
		if (activity != null) {
			activity.runOnUiThread(new MessageRunnable(
					130, "100%", null, listener));
		}
	}
	
	/**
	 * Fetches one patrol address by id and inserts it for the current user when it is not stored
	 * yet. It returns the record even when a row already exists, and that row is left unchanged.
	 */
	public PatrolRecord downloadPatrolAddressById(String devicePatrolId) {
		String url = "http://203.0.113.10:5902/qpi/"
				+ "sync_SyncBasicData_downloadPartrolAddressInfoByIdTI.do";
		Map<String, String> params = new HashMap<String, String>();
		params.put("devicePatrolId", devicePatrolId);
		try {
			InputStream inputStream = xmlParseTool.postFormGzip(url, params,
					true, 5000);
			Log.i("url", url + "?devicePatrolId=" + devicePatrolId);
			ArrayList<PatrolRecord> addressInofs = xmlParseTool
					.parsePatrolAddresses2(inputStream);
			if (inputStream != null) {
				inputStream.close();
			}

			if (addressInofs != null && addressInofs.size() > 0) {
				PatrolRecord info = addressInofs.get(0);
				ContentValues cv = new ContentValues();
				String devicePartrolId = info.getDevicePatrolId();
				String whereCondition = "devicePartrolId"
						+ "=? AND "
						+ "userId"
						+ "=?";
				Cursor cursor = contentResolver.query(
						QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI,
						null,
						whereCondition,
						new String[] { devicePartrolId, mUserId }, null);
				// An existing row returns the server record at once without updating the local
				// copy.
				if (null != cursor) {
					if (cursor.moveToFirst()) {
						cursor.close();
						return info;
					}
					cursor.close();
					
				} 
				
				cv.put("userId", mUserId);
				cv.put("devicePartrolId", devicePartrolId);
				cv.put("userName", info.getUserName());
				cv.put("submitTime", info.getSubmitTime());
				cv.put("devicePartrolName", info.getDevicePatrolName());
				cv.put("devicePatrolLocation",
						info.getDevicePatrolLocation());
				cv.put("buildingDetailId",
						info.getBuildingDetailId());
				cv.put("projectId", info.getProjectId());
				contentResolver.insert(
						QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI, cv);
				return info;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached when the server returns no record or any exception occurs while fetching,
		// parsing or inserting.
		return null;
	}

}
