/*
 * Pulls basic data (authorized projects, their buildings and patrol locations) from a server
 * through form posts, turns the parsed results into ContentProviderOperation lists for the phone
 * provider, and pushes locally unsynced locations back up. syncAll collects location operations
 * first, then pages through projects by version and gathers building and location operations for
 * each into one list. It then appends a version-row update and applies everything in a single
 * applyBatch. The collect methods only append operations; nothing reaches the provider until a
 * caller applies the list. Progress messages go through MessageRunnable on the UI thread, and only
 * when the context is an Activity.
 */
package com.talvifen.sync;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.SyncCallback;
import com.talvifen.model.LocationInfo;
import com.talvifen.model.PatrolLocation;
import com.talvifen.model.ProjectInfo;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.talvifen.sync2.DataSync;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BasicDataSyncer implements SyncCallback {
	private Context context = null;
	private String mUserId = null;

	private XmlParseTool xmlParseTool = null;
	private ContentResolver contentResolver = null;

	private String mUserAccount = null;
	/**
	 * Set only when the supplied Context is an Activity; every progress message checks it first,
	 * so a non-Activity context syncs without progress updates.
	 */
	private Activity activity = null;
	private MessageRunnable.MessageListener2 listener = null;

	/**
	 * Reads the user id and account from preferences once, with empty-string defaults, so a later
	 * change to those preferences is not seen by this instance.
	 */
	public BasicDataSyncer(Context context, MessageRunnable.MessageListener2 listener) {
		this.context = context;
		this.contentResolver = this.context.getContentResolver();
		this.xmlParseTool = new XmlParseTool();
		this.mUserId = QPIApplication.getPreference("userId", "");
		this.mUserAccount = QPIApplication.getPreference("userAccount",
				"");
		if (this.context instanceof Activity) {
			this.activity = (Activity) this.context;
		}
		this.listener = listener;
	}

	/**
	 * Throws on any network, parse or batch failure; because operations are only applied at the
	 * end, a failure before applyBatch leaves the provider rows untouched by this run.
	 */
	public void syncAll() throws Exception {
		ArrayList<ProjectInfo> projectInfos = null;
		String version = "";
		// Starting version for the project paging loop, read from the provider; each non-empty
		// page replaces it.
		version = DataSync.getSyncVersion("", contentResolver);
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		if (activity != null) {
			MessageRunnable messageRunnable = new MessageRunnable(99, "0%", null,
					listener);
			activity.runOnUiThread(messageRunnable);
		}

		// 查询地址数据,此时传空projectId
		collectLocationOps("", "", operations);
		// Repeats fetchProjects until a page comes back null or empty; e.g. pages of 3, 2 and then
		// 0 projects make three requests in total.
		boolean isCount = true;
		do {
			projectInfos = fetchProjects(version);
			if (projectInfos != null && projectInfos.size() > 0) {
				// Only the first project's version is carried forward, both to the next request
				// and to the final version-row update.
				version = projectInfos.get(0).getVersion();
				for (ProjectInfo projectInfo : projectInfos) {
					String projectId = projectInfo.getProjectId();
					String operateBehavior = projectInfo.getOperateBehavior();
					collectBuildingOps(projectId, operateBehavior, operations);
					if ("".equals(operateBehavior)) {
						collectLocationOps(projectId, operateBehavior, operations);
					}
				}
			} else {
				isCount = false;
			}
		} while (isCount);

		if (activity != null) {
			MessageRunnable messageRunnable = new MessageRunnable(99, "100%", null,
					listener);
			activity.runOnUiThread(messageRunnable);
		}

		// Cleared so that the next syncAll starts with an empty id list; collectLocationOps
		// recreates it lazily.
		locationIds = null;
		String[] selectionArgs = { mUserAccount, "13" };
		ContentValues values = new ContentValues();
		values.put("version", version);
		ContentProviderOperation op = null;
		// Appended last, so within the batch this version update runs after all the building and
		// location operations collected above.
		op = ContentProviderOperation
				.newUpdate(QPIPhoneProvider.QPI_VERSION_URI)
				.withValues(values)
				.withSelection("userAccount=? AND type=?",
						selectionArgs).build();
		operations.add(op);
		contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
	}

	/**
	 * Unlike syncAll, this catches and logs every failure. A failure while collecting still
	 * applies whatever operations were gathered before it, and the 100% message is posted even
	 * when the batch failed.
	 */
	public void syncProjectBuildings(String projectId) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		if (activity != null) {
			MessageRunnable messageRunnable = new MessageRunnable(98, "0%", null,
					listener);
			activity.runOnUiThread(messageRunnable);
		}
		try {
			collectBuildingOps(projectId, "", operations);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			contentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operations);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		} catch (OperationApplicationException e1) {
			e1.printStackTrace();
		}
		if (activity != null) {
			MessageRunnable messageRunnable = new MessageRunnable(98, "100%", null,
					listener);
			activity.runOnUiThread(messageRunnable);
		}
	}

	/**
	 * Posts the given version and the user id and returns whatever the parser yields; callers
	 * check the result for both null and empty.
	 */
	public ArrayList<ProjectInfo> fetchProjects(String version)
			throws Exception {
		InputStream is = null;
		ArrayList<ProjectInfo> projectInfos = new ArrayList<ProjectInfo>();
		Map<String, String> bodyParams = new HashMap<String, String>();
		bodyParams.put("version", version);
		bodyParams.put("userId", mUserId);

		is = xmlParseTool.postForm("http://203.0.113.10:5902/qpi/sync_SyncBasicData_getAuthProjectTI.do",
				bodyParams, true);
		projectInfos = xmlParseTool.getAuthorizedProjects(is);
		is.close();
		return projectInfos;
	}

	/**
	 * An empty operateBehavior queues a delete of this project's building rows for the user and
	 * clears the whole stored building-version map. Any other value looks up this project's last
	 * building version and posts it to fetch the building list.
	 */
	public void collectBuildingOps(String projectId, String operateBehavior,
			ArrayList<ContentProviderOperation> operations) throws Exception {
		InputStream is = null;
		if ("".equals(operateBehavior)) {
			operations
					.add(ContentProviderOperation
							.newDelete(QPIPhoneProvider.BUILDING_URI)
							.withSelection(
									"projectId=? AND userId=?",
									new String[] { projectId, mUserId }).build());
			QPIApplication.saveString("BUILDING_VERSION", "");
		} else {
			String version = "";

			String tmpVersion = QPIApplication.getPreference(
					"BUILDING_VERSION", "");
			// The stored value is a JSON object keyed by projectId. A missing or malformed value
			// leaves version empty, because the exception is swallowed. E.g. with stored
			// {"p1":"5"}, project p1 sends version 5 and any other project sends an empty version.
			try {
				JSONObject jsonObject = null;
				if (AppUtils.isEmpty(tmpVersion)) {
					jsonObject = new JSONObject();
				} else {
					jsonObject = new JSONObject(tmpVersion);
				}
				if (jsonObject.has(projectId)) {
					version = jsonObject.getString(projectId);
				}
			} catch (Exception e) {
			}
			Map<String, String> bodyParams = new HashMap<String, String>();
			bodyParams.put("projectId", projectId);
			bodyParams.put("version", version);
			bodyParams.put("userId", mUserId);

			is = xmlParseTool.postForm("http://203.0.113.10:5902/qpi/sync_SyncBasicData_getBuildingListTI.do",
					bodyParams, true);
			ArrayList<LocationInfo> buildingInfos = xmlParseTool
					.getBuildings(is);
			if (buildingInfos != null && buildingInfos.size() > 0) {
				if ("".equals(operateBehavior)) {
					try {
						JSONObject jsonObject = null;
						if (AppUtils.isEmpty(tmpVersion)) {
							jsonObject = new JSONObject();
						} else {
							jsonObject = new JSONObject(tmpVersion);
						}
						jsonObject.put(projectId, buildingInfos.get(0).getVersion());
						QPIApplication.saveString(
								"BUILDING_VERSION",
								jsonObject.toString());
					} catch (Exception e) {
					}
				}

				// Each building becomes one insert that carries the full hierarchy from area down
				// to room, stamped with the current user id and sync flag 1.
				for (LocationInfo locationInfo : buildingInfos) {
					ContentValues values = new ContentValues();
					values.put("areaId", locationInfo.getAreaId());
					values.put("areaName",
							locationInfo.getAreaName());
					values.put("projectId",
							locationInfo.getProjectId());
					values.put("projectName",
							locationInfo.getProjectName());
					values.put("compoundId",
							locationInfo.getCompoundId());
					values.put("compoundName",
							locationInfo.getCompoundName());
					values.put("streetId",
							locationInfo.getStreetId());
					values.put("streetName",
							locationInfo.getStreetName());
					values.put("blockId",
							locationInfo.getBlockId());
					values.put("blockName",
							locationInfo.getBlockName());
					values.put("unitId",
							locationInfo.getUnitId());
					values.put("unitName",
							locationInfo.getUnitName());
					values.put("floorId",
							locationInfo.getFloorId());
					values.put("floorName",
							locationInfo.getFloorName());
					values.put("roomId", locationInfo.getRoomId());
					values.put("roomName",
							locationInfo.getRoomName());
					values.put("userId", mUserId);
					values.put("sync", "1");

					ContentProviderOperation op = ContentProviderOperation
							.newInsert(QPIPhoneProvider.BUILDING_URI)
							.withValues(values).build();
					operations.add(op);
				}
				// Empties the parsed list once its inserts are queued.
				buildingInfos.removeAll(buildingInfos);
			}
		}
	}

	/**
	 * Ids already queued for insert. The list lives across collectLocationOps calls and is reset
	 * only at the end of syncAll, so within one sync an id is queued for insert at most once.
	 */
	private ArrayList<String> locationIds = null;
	/**
	 * Pages through the location list, posting the user id and a version. Each entry queues a
	 * delete, insert or update according to its operate value. When a page comes back empty, the
	 * version reached is queued as an update of the version row, and the method returns.
	 */
	public void collectLocationOps(String projectId, String operateBehavior,
			ArrayList<ContentProviderOperation> operations) throws Exception {
		if(locationIds == null){
			locationIds = new ArrayList<String>();
		}
		String version = "";
		String[] selectionArgs = { mUserAccount, "14" };
		if ("".equals(operateBehavior)) {
			// Starting version comes from the provider's sync-version record, the same call that
			// syncAll uses.
			version = DataSync.getSyncVersion("", contentResolver);
		} else if ("".equals(operateBehavior)) {
			operations
					.add(ContentProviderOperation
							.newDelete(QPIPhoneProvider.LOCATION_URI)
							.withSelection(
									"projectId=? AND userId=?",
									new String[] { projectId, mUserId }).build());
			return;
		}
		boolean isCount = true;
		InputStream is = null;
		ArrayList<PatrolLocation> patrolLocations = null;
		// keeps requesting with the latest version until the server returns no more entries
		do {
			Map<String, String> bodyParams = new HashMap<String, String>();
			bodyParams.put("userId", mUserId);
			if ("".equals(operateBehavior)) {
				bodyParams.put("version", version);
			} else if ("".equals(operateBehavior)) {
				isCount = false;
				bodyParams.put("projectId", projectId);
			}
			is = xmlParseTool
					.postForm("http://203.0.113.10:5902/qpi/sync_SyncBasicData_getLocationListTI.do",
							bodyParams, true);

			patrolLocations = xmlParseTool.getCheckPoints(is);
			if (patrolLocations != null && patrolLocations.size() > 0) {
				for (PatrolLocation patrolLocation : patrolLocations) {
					ContentValues values = new ContentValues();
					String locationId = patrolLocation.getLocationId();
					String operate = patrolLocation.getOperate();
					// A delete skips the rest of the loop body, so a deleted entry neither builds
					// values nor advances the version.
					if ("".equals(operate)) {
						operations
								.add(ContentProviderOperation
										.newDelete(QPIPhoneProvider.LOCATION_URI)
										.withSelection(
												"locationId=? AND userId=?",
												new String[] { locationId,
														mUserId }).build());
						continue;
					}
					values.put("locationId", locationId);
					values.put("locationName",
							patrolLocation.getLocationName());
					// Integer.valueOf throws on a non-numeric relative type, which aborts this
					// collection and, when called from syncAll, the whole sync.
					values.put("relativeType",
							Integer.valueOf(patrolLocation.getRelativeType()));
					values.put("buildingId",
							patrolLocation.getBuildingId());
					values.put("projectId",
							patrolLocation.getProjectId());
					values.put("locationDetail",
							patrolLocation.getLocationDetail());
					values.put("partrolAddressId",
							patrolLocation.getPatrolAddressId());
					values.put("sync", "1");
					// The version ends up as that of the last non-deleted entry in the page and is
					// sent with the next request.
					version = patrolLocation.getVersion();
					if ("".equals(operate)) {
						values.put("userId", mUserId);
						// Guards against inserting the same location twice when it appears in more
						// than one page or project during one sync.
						if(!locationIds.contains(locationId)){
							operations
									.add(ContentProviderOperation
											.newInsert(
													QPIPhoneProvider.LOCATION_URI)
											.withValues(values).build());
							locationIds.add(locationId);
						}
					} else if ("".equals(operate)) {
						operations
								.add(ContentProviderOperation
										.newUpdate(QPIPhoneProvider.LOCATION_URI)
										.withValues(values)
										.withSelection(
												"locationId=? AND userId=?",
												new String[] { locationId,
														mUserId }).build());
					}
				}
			} else {
				isCount = false;
			}
			// For an empty first page, the version written back is the one read at the start, so
			// the stored version is unchanged.
			if (!isCount) {

				if ("".equals(operateBehavior)) {
					ContentValues values = new ContentValues();
					values.put("version", version);
					ContentProviderOperation op = ContentProviderOperation
							.newUpdate(QPIPhoneProvider.QPI_VERSION_URI)
							.withValues(values)
							.withSelection(
									"userAccount=? AND type=?", selectionArgs)
							.build();
					operations.add(op);
				}
				break;
			}
		} while (true);
	}

	/**
	 * Uploads each location row with sync 0 for this user, one form post per row, and marks a row
	 * sync 1 when the server returns result code 1. After each pass it queries again. No rows, or
	 * a pass where every row succeeded, returns true. Otherwise it makes at most one more pass and
	 * returns false if that one also falls short.
	 */
	public boolean uploadUnsyncedLocations() {
		String[] selectionArgs = { "0", mUserId };
		boolean isSuccess = false;
		boolean isSync = true;
		int c = 0;
		do {
			int uploadCount = 0;
			Cursor cursor = contentResolver.query(QPIPhoneProvider.LOCATION_URI,
					null, "sync=? AND userId=?", selectionArgs, "");
			// A null cursor counts as zero rows, which ends the method with success.
			int count = cursor == null ? 0 : cursor.getCount();
			if (cursor != null && count > 0) {
				if (activity != null) {
					MessageRunnable messageRunnable = new MessageRunnable(100, "0%",
							null, listener);
					activity.runOnUiThread(messageRunnable);
				}
				cursor.moveToFirst();
				while (cursor != null && !cursor.isAfterLast()) {

					Map<String, String> bodyParams = new HashMap<String, String>();
					String locationId = cursor.getString(cursor
							.getColumnIndex("locationId"));
					bodyParams.put("locationId", locationId);

					String locationName = cursor.getString(cursor
							.getColumnIndex("locationName"));
					bodyParams.put("locationName", locationName);

					String detail = cursor.getString(cursor
							.getColumnIndex("locationDetail"));
					bodyParams.put("locationDetail", detail);

					String projectId = cursor.getString(cursor
							.getColumnIndex("projectId"));
					bodyParams.put("projectId", projectId);

					String buildingId = cursor.getString(cursor
							.getColumnIndex("buildingId"));
					bodyParams.put("buildingId", buildingId);

					// Read as a string from the relativeType column and sent under the key
					// relateType.
					String relateType = cursor.getString(cursor
							.getColumnIndex("relativeType"));
					bodyParams.put("relateType", relateType);

					String userId = cursor.getString(cursor
							.getColumnIndex("userId"));
					bodyParams.put("userId", userId);

					InputStream is = xmlParseTool.postForm(
							"http://203.0.113.10:5902/qpi/sync_SyncBasicData_uploadLocationTI.do",
							bodyParams, false);
					// Only code 1 counts as uploaded; any other code leaves the row at sync 0, so
					// the next pass selects it again.
					int resultCode = xmlParseTool.parseResultCode2(is);
					if (1 == resultCode) {
						uploadCount++;
						ContentValues values = new ContentValues();
						values.put("sync", "1");
						// Updated right away rather than batched, so rows that were uploaded stay
						// marked even if a later row fails.
						contentResolver.update(QPIPhoneProvider.LOCATION_URI,
								values, "locationId=? AND userId=?",
								new String[] { locationId, mUserId });

					}
					cursor.moveToNext();
				}
			}else{
				isSync = false;
			}
			if (cursor != null) {
				cursor.close();
			}
			if (!isSync) {
				isSuccess = true;
				break;
			}
			if (activity != null) {
				MessageRunnable messageRunnable = new MessageRunnable(100,
						"100%", null, listener);
				activity.runOnUiThread(messageRunnable);
			}

			// count is the size of this pass's query. E.g. 5 rows with 5 successes returns true,
			// while 5 rows with 3 successes starts another pass over the 2 remaining rows.
			if (count <= uploadCount) {
				isSuccess = true;
				break;
			} else {
				c++;
				if (c > 1) {
					break;
				}
			}
		} while (true);

		return isSuccess;
	}

	/**
	 * Written by onSyncComplete; volatile so that a write from another thread is visible to
	 * readers on other threads.
	 */
	private volatile boolean shouldStop = false;
	@Override
	public void onSyncComplete() {
		shouldStop = true;
	}

}
