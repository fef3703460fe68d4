package com.talvifen.verification.data.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.net.SyncCallback;
import com.talvifen.model.PatrolPoint;
import com.talvifen.model.QpiDetail;
import com.talvifen.model.RuleQuery;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The download half of a full QPI sync (FullSyncTask): check standards, verification topics,
 * tasks and duty locations into the provider. TaskSyncManager is the upload half.
 */
public class TaskDownloadManager implements SyncCallback {

	private static final String TAG = "TaskDownloadManager";
	private static final String QPI = "http://203.0.113.10:5902/qpi/";
	private static final String AUTHORITY = "com.talvifen.provider.qpiprovider.phone";

	private final ContentResolver contentResolver;
	private final XmlParseTool xmlParseTool = new XmlParseTool();
	private final DataSyncTask taskDownloader;
	private final String mUserId;
	private final String mUserAccount;
	private volatile boolean shouldStop = false;

	public TaskDownloadManager(Context context, MessageRunnable.MessageListener2 listener) {
		this.contentResolver = context.getContentResolver();
		this.taskDownloader = new DataSyncTask(context, listener);
		this.mUserId = QPIApplication.getPreference("userId", "");
		this.mUserAccount = QPIApplication.getPreference("userAccount", "");
	}

	@Override
	public void onSyncComplete() {
		shouldStop = true;
		taskDownloader.onSyncComplete();
	}

	/** Replaces the user's check standards (qpi_list). */
	public boolean downloadStandards() {
		try {
			InputStream is = XmlParseTool.openUrlStream(QPI + "sync_SyncDailyTask_getQpiListTI.do?userId=" + mUserId, true);
			if (is == null) {
				return false;
			}
			List<QpiDetail> items;
			try {
				items = xmlParseTool.parseQpiItems(is);
			} finally {
				is.close();
			}
			if (items == null || shouldStop) {
				return false;
			}
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newDelete(QPIPhoneProvider.QPI_LIST_URI)
					.withSelection("userId=?", new String[] { mUserId }).build());
			for (QpiDetail item : items) {
				ops.add(ContentProviderOperation.newInsert(QPIPhoneProvider.QPI_LIST_URI)
						.withValue("qpiId", item.getQpiId())
						.withValue("qpiCode", item.getQpiCode())
						.withValue("domain", item.getDomain())
						.withValue("category", item.getCategory())
						.withValue("score", item.getScore())
						.withValue("range", item.getRange())
						.withValue("contentDesc", item.getContentDesc())
						.withValue("checkMethod", item.getCheckMethod())
						.withValue("investigate", item.getInvestigate())
						.withValue("masterInvestigate", item.getMasterInvestigate())
						.withValue("qpiproperty", item.getQpiproperty())
						.withValue("categorySubdivesion", item.getCategorySubdivesion())
						.withValue("delFlag", item.getDelFlag())
						.withValue("qpiStandardTemplateId", item.getStandardTemplateId())
						.withValue("companyScore", item.getEvalScore())
						.withValue("checkPoints", item.getCheckPoints())
						.withValue("userId", mUserId).build());
			}
			contentResolver.applyBatch(AUTHORITY, ops);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "downloadStandards", e);
			return false;
		}
	}

	/** Replaces the verification topics (company_task) and their standard templates (company_standard_table). */
	public boolean downloadVerifyTopics() {
		try {
			InputStream is = XmlParseTool.openUrlStream(QPI + "sync_SyncDailyTask_getCheckThemeListTI.do?userId=" + mUserId, true);
			if (is == null) {
				return false;
			}
			ArrayList<RuleQuery> topics;
			try {
				topics = xmlParseTool.parseCheckThemes(is);
			} finally {
				is.close();
			}
			if (topics == null || shouldStop) {
				return false;
			}
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newDelete(QPIPhoneProvider.COMPANY_TASK_URI)
					.withSelection("companyTaskCurrentUserId=?", new String[] { mUserId }).build());
			for (RuleQuery topic : topics) {
				ops.add(ContentProviderOperation.newInsert(QPIPhoneProvider.COMPANY_TASK_URI)
						.withValue("companyTaskId", topic.getRuleId())
						.withValue("companyTaskTitle", topic.getTitle())
						.withValue("companyTaskContent", topic.getDetail())
						.withValue("companyTaskCurrentUserId", mUserId)
						.withValue("companyTaskUserId", topic.getUserId())
						.withValue("companyTaskStatus", topic.getState())
						.withValue("companyTaskStartDate", topic.getStartDate())
						.withValue("companyTaskEndDate", topic.getEndDate()).build());
				ops.add(ContentProviderOperation.newDelete(QPIPhoneProvider.COMPANY_STANDARD_URI)
						.withSelection("companyTaskId=?", new String[] { topic.getRuleId() }).build());
				List<String> projectIds = topic.getProjectIds();
				List<String> templateIds = topic.getStandardTemplateIds();
				for (int i = 0; projectIds != null && templateIds != null && i < projectIds.size() && i < templateIds.size(); i++) {
					ops.add(ContentProviderOperation.newInsert(QPIPhoneProvider.COMPANY_STANDARD_URI)
							.withValue("companyTaskId", topic.getRuleId())
							.withValue("projectId", projectIds.get(i))
							.withValue("qpiStandardTemplateId", templateIds.get(i)).build());
				}
			}
			contentResolver.applyBatch(AUTHORITY, ops);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "downloadVerifyTopics", e);
			return false;
		}
	}

	/** Tasks of the given statuses (comma list) with their details. */
	public boolean downloadTasks(String statuses) {
		return !shouldStop && taskDownloader.syncTasks(statuses);
	}

	/** Replaces the user's duty locations (qpi_duty_location), the check points with their beacons. */
	public boolean downloadDutyLocations() {
		try {
			InputStream is = XmlParseTool.openUrlStream(QPI + "sync_SyncDailyTask_getDutyLocationListTI.do?userId=" + mUserId, true);
			if (is == null) {
				return false;
			}
			List<PatrolPoint> points;
			try {
				points = xmlParseTool.parseRelationInfos(is);
			} finally {
				is.close();
			}
			if (points == null || shouldStop) {
				return false;
			}
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newDelete(QPIPhoneProvider.QPI_DUTY_LOCATION_URI)
					.withSelection("userId=?", new String[] { mUserId }).build());
			for (PatrolPoint point : points) {
				ops.add(ContentProviderOperation.newInsert(QPIPhoneProvider.QPI_DUTY_LOCATION_URI)
						.withValue("relationId", point.getRelationId())
						.withValue("userId", mUserId)
						.withValue("userAccount", mUserAccount)
						.withValue("dutyLocationId", point.getDutyLocationId())
						.withValue("dutyLocationName", point.getDutyLocationName())
						.withValue("qpiId", point.getQpiId())
						.withValue("positionId", point.getPositionId())
						.withValue("projectId", point.getProjectId())
						.withValue("latitude", point.getLatitude())
						.withValue("longitude", point.getLongitude())
						.withValue("locationDetail", point.getLocationDetial())
						.withValue("checkPointBeaconAddress", point.getCheckPointBeaconAddress()).build());
			}
			contentResolver.applyBatch(AUTHORITY, ops);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "downloadDutyLocations", e);
			return false;
		}
	}
}
