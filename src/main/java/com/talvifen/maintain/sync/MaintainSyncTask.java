/*
 * Downloads several lookup tables for the maintenance module from an HTTP server and replaces the
 * matching rows in the app's content provider. Most download methods take the same path: post a
 * "0%" progress message to the UI thread, fetch an XML stream with HttpUtil, and parse it with the
 * shared XmlParseTool. They then queue a delete of the old rows followed by one insert per parsed
 * item, and apply the whole list with a single applyBatch call. Some tables also send a stored
 * version to the server and save the version of the received data after the batch is applied. The
 * user id read at construction scopes several requests and deletes, and the shouldStop flag set by
 * onSyncComplete makes later downloads on the same instance skip their writes.
 */
package com.talvifen.maintain.sync;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.talvifen.application.QPIApplication;
import com.talvifen.data.VersionStore;
import com.talvifen.data.net.SyncCallback;
import com.talvifen.model.ActionInfo;
import com.talvifen.model.Cate;
import com.talvifen.model.FilterCondition;
import com.talvifen.model.SatisfactionItem;
import com.talvifen.model.ServiceItem;
import com.talvifen.model.UserInfo2;
import com.talvifen.model.WorkflowDefinition;
import com.talvifen.net.HttpUtil;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.useraction.UserActionLog;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements SyncCallback so the sync layer can signal completion through onSyncComplete; the
 * download methods block on network I/O and report progress only through runOnUiThread.
 */
public class MaintainSyncTask implements SyncCallback {

	protected List<String> mOrderIDs;
	protected List<String> mRecordIDs;
	protected List<String> qpiTaskAttachmentIDs;
	/**
	 * Taken from the context in the constructor; every batch goes to the provider authority passed
	 * to applyBatch.
	 */
	private ContentResolver mContentResolver;

	private Context mContext;
	private Activity mActivity;
	/**
	 * Volatile so that a true written by onSyncComplete on another thread is seen by the loops and
	 * by the checks before applyBatch; nothing in this class sets it back to false.
	 */
	private volatile boolean shouldStop = false;
	private MessageRunnable.MessageListener2 mListener;
	/**
	 * One parser instance is shared by all downloads of this task.
	 */
	private XmlParseTool mXMLParseTool = new XmlParseTool();

	/**
	 * Both values are read once from QPIApplication.sharedPreferences in the constructor,
	 * defaulting to an empty string, so an existing instance does not see a later change of user.
	 */
	private String mUserAccount;
	private String mUserId;

	public MaintainSyncTask(Context context, MessageRunnable.MessageListener2 listener) {
		mContext = context;
		// Progress messages need runOnUiThread, so they are only posted when the context is an
		// Activity; with any other context the downloads run without progress messages.
		if (mContext instanceof Activity) {
			mActivity = (Activity) mContext;
		}
		mListener = listener;
		SharedPreferences sp = QPIApplication.sharedPreferences;
		mUserAccount = sp.getString("userAccount", "");
		mUserId = sp.getString("userId", "");
		mContentResolver = mContext.getContentResolver();
		mOrderIDs = new ArrayList<String>();
	}
	
	// update repair users
	public boolean downloadRepairUsers() {
		// The first MessageRunnable argument is the message code this method reports under and the
		// string is the progress text; here the same code is used for the "100%" message at both
		// exits that return true.
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(48, "0%", null, mListener));
		}
		UserActionLog.log("WXGL", "Sync", "开始：下载维修跟进人");
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		// The delete goes first in the list so the inserts appended after it are not removed; it
		// is only queued, so if the fetch or parse fails the method returns before applyBatch and
		// the local rows stay as they were.
		operationList.add(ContentProviderOperation.newDelete(QPIPhoneProvider.USER_URI)
				.withSelection("dbUserId=?", new String[] { mUserId }).build());
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("http://203.0.113.10:5902/qpi/page/app/");
		urlBuilder.append("sync_SyncMaintainTask_downloadMaintainUserTI.do");
		urlBuilder.append("?userId=");
		urlBuilder.append(mUserId);
		String taskUrl = urlBuilder.toString();
		Log.i("load repair users url:", taskUrl);
		List<UserInfo2> users = null;
		// Catching Exception as well as IOException also turns parser errors into a false return.
		// The stream is closed in finally even when parsing throws, and a null stream leaves users
		// null, which is handled like an empty result below.
		try {
			InputStream in = HttpUtil.fetchStream(taskUrl);
			if (in != null) {
				try {
					users = mXMLParseTool.parseUsers(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// A missing or empty list counts as success: the queued delete is dropped, so existing
		// rows remain and progress jumps to 100%.
		if (users == null || users.size() < 1) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new MessageRunnable(48, "100%", null,
                        mListener));
            }
			return true;
		}
		for (UserInfo2 u : users) {
			// Stopping inside the loop returns false without touching the database, because
			// nothing has been applied yet.
			if (shouldStop) {
				return false;
			}
			ContentValues task = new ContentValues();
			task.put("userId", u.getUserId());
			task.put("userAccount", u.getUserAccount());
			task.put("userName", u.getUserName());
			task.put("userType", u.getUserType());
			task.put("projectId", u.getProjectId());
			task.put("projectName", u.getProjectName());
			
			task.put("specialtyOne", u.getSpecialtyOne());
			task.put("specialtyTwo", u.getSpecialtyTwo());
			task.put("specialtyThree", u.getSpecialtyThree());
			task.put("certificate", u.getCertificate());
			task.put("team", u.getTeam());
			
			task.put("lastCheckType", u.getLastCheckType());
			task.put("workState", u.getWorkState());
			
			task.put("professions", u.getProfessions());
			task.put("supportCategorys", u.getSupportCategorys());

			// dbUserId tags each row with the current user, matching the delete selection above,
			// so only this user's copies are replaced.
			task.put("dbUserId", mUserId);
			operationList.add(ContentProviderOperation.newInsert(QPIPhoneProvider.USER_URI).withValues(task).build());
		}
		try {
			// If the stop flag is set after the loop, the batch is skipped and the method still
			// logs, posts 100% and returns true.
			if (!shouldStop) {
				mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operationList);
			}
			UserActionLog.log("WXGL", "Sync", "结束：下载维修跟进人");
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return false;
		}
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(48, "100%", null,
					mListener));
		}
		return true;
	}
	
	/**
	 * Replaces the whole workflow definition table, since the delete has no selection. The version
	 * stored under key "6" is sent with the request; after the batch is applied, the version of
	 * the first parsed definition becomes the new stored value, and the versions of the other
	 * definitions are not kept.
	 */
	public boolean downloadFlowDefinitions() {
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(79, "0%",
					null, mListener));
		}
		UserActionLog.log("WXGL", "Sync", "开始：下载维修流程表");
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		operationList.add(ContentProviderOperation.newDelete(QPIPhoneProvider.DEFINITION_URI).build());
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("http://203.0.113.10:5902/qpi/page/app/");
		urlBuilder.append("sync_SyncMaintainTask_downloadMaintainFlowTI.do");
		urlBuilder.append("?version=");
		urlBuilder.append(VersionStore.getVersion("6", mContentResolver));
		String taskUrl = urlBuilder.toString();
		Log.i("load users definition:", taskUrl);
		List<WorkflowDefinition> users = null;
		try {
			InputStream in = HttpUtil.fetchStream(taskUrl);
			if (in != null) {
				try {
					users = mXMLParseTool.parseFlowDefinitions(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		}
		if (users == null || users.size() < 1) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new MessageRunnable(79, "100%",
                        null,
                        mListener));
            }
			return true;
		}
		String version = users.get(0).getVersion();
		for (WorkflowDefinition u : users) {
			if (shouldStop) {
				return false;
			}
			ContentValues task = new ContentValues();
			String id = u.getDefinitionId();
			task.put("definitionName", u.getDefinitionName());
			task.put("subAction", u.getSubAction());
			task.put("operName", u.getOperName());
			task.put("isStart", u.getIsStart());
			task.put("isEnd", u.getIsEnd());
			task.put("isFollow", u.getIsFollow());
			task.put("isReject", u.getIsReject());
			task.put("extendColum", u.getExtendColum());
			task.put("definitionId", id);
			operationList.add(ContentProviderOperation.newInsert(QPIPhoneProvider.DEFINITION_URI).withValues(task)
					.build());
		}
		try {
			// The version is saved inside the same guard as applyBatch and only after it returns.
			// If the batch throws, the old version stays stored and is sent again on the next run.
			if (!shouldStop) {
				mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operationList);
				VersionStore.setVersion("6", version, mContentResolver);
			}
			UserActionLog.log("WXGL", "Sync", "结束：下载维修流程表");
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return false;
		}
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(79, "100%",
					null,
					mListener));
		}
		return true;
	}

	/**
	 * Runs the two category downloads in order; && skips the project download when the category
	 * download returns false, so the result is true only when both succeed.
	 */
	public boolean downloadCategoryData() {
		return downloadCategories() && downloadCategoryProjects();
	}

	// update categories
	public boolean downloadCategories() {
		// The category download is paged, and the pages are collected into one batch, so rows from
		// every page are written together or not at all.
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(80, "0%", null, mListener));
		}
		UserActionLog.log("WXGL", "Sync", "开始：下载维修种类表");
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("http://203.0.113.10:5902/qpi/page/app/");
		urlBuilder.append("sync_SyncMaintainTask_downloadMaintainCateTI.do");
		urlBuilder.append("?version=");
		urlBuilder.append(VersionStore.getVersion("7", mContentResolver));
		urlBuilder.append("&userId=");
		urlBuilder.append(mUserId);
		// The 400 requested here must match the 400 compared against each page's size below,
		// because a full page is what makes the loop request another one.
		urlBuilder.append("&perSize=400");
		// prefix holds every query parameter except the page number, which is appended anew for
		// each request; the version sent is the one stored under key "7".
		String prefix = urlBuilder.toString();
		String version = "";
		boolean result = false;
		int page = 1;
		// reset for each page: a page without a stream fails the download
		List<Cate> cates = null;
		while (true) {
			cates = null;
			urlBuilder = new StringBuilder(prefix);
			urlBuilder.append("&pageNum=");
			urlBuilder.append(page);
			String url = urlBuilder.toString();
			Log.i("load cate url:", url);
			try {
				InputStream in = HttpUtil.fetchStream(url);
				if (in != null) {
					try {
						cates = mXMLParseTool.parseCates(in);
					} finally {
						in.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return false;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			}
			// On the first page, a missing or empty result ends the method successfully with
			// nothing queued. Otherwise the delete of this user's categories is queued once, ahead
			// of every insert, so it cannot remove the new rows.
			if (page == 1) {
				if (cates == null || cates.size() < 1) {
	                if (mActivity != null) {
	                    mActivity.runOnUiThread(new MessageRunnable(80, "100%",
	                            null, mListener));
	                }
					return true;
				}
				operationList.add(ContentProviderOperation.newDelete(QPIPhoneProvider.CATE_URI)
						.withSelection("userId=?", new String[] { mUserId }).build());
			}
			// From the second page on, a null list (no stream) fails the whole download, and
			// nothing queued so far is applied.
			if (cates == null) {
				return false;
			}
			// An empty later page means the previous page was exactly full. Example: 800
			// categories come as pages of 400 and 400; both are full, so page 3 is requested,
			// returns an empty list, and the loop ends with result true.
			if (cates.size() == 0) {
				result = true;
				break;
			}
			// Overwritten on every non-empty page, so the version saved at the end is the
			// lastVersion of the first row on the last non-empty page.
			version = cates.get(0).getLastVersion();
			String id;
			for (Cate c : cates) {
				ContentValues task = new ContentValues();
				id = c.getCateId();
				task.put("cateName", c.getCateName());
				task.put("cateParentId", c.getCateParentId());
				task.put("cateId", id);
				task.put("manHour", c.getManHour());
				task.put("labourCost", c.getLabourCost());
				task.put("materialCost", c.getMaterialCost());
				task.put("supportCategory", c.getSupportCategory());
				task.put("specialtyId", c.getSpecialtyId());
				task.put("specialtyName", c.getSpecialtyName());
				task.put("professional", c.getProfessional());
				task.put("userId", mUserId);
				operationList.add(ContentProviderOperation.newInsert(QPIPhoneProvider.CATE_URI).withValues(task)
						.build());
			}
			page++;
			// A short page is the last one. Example: 850 categories arrive as pages of 400, 400
			// and 50; after the third, 50 is not 400, so the loop ends after three requests.
			if (cates.size() != 400) {
				result = true;
				break;
			}
		}
		try {
			// All pages go in one batch with the version update after it, so a batch failure on
			// any page leaves the stored version "7" unchanged.
			if (!shouldStop) {
				mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operationList);
				VersionStore.setVersion("7", version, mContentResolver);
			}
			UserActionLog.log("WXGL", "Sync", "结束：下载维修种类表");
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return false;
		}
		// The two category downloads share message code 80: after its batch this one reports 50%,
		// and downloadCategoryProjects reports 100% under the same code.
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(80, "50%", null,
					mListener));
		}
		return result;
	}

	// update categories projects
	public boolean downloadCategoryProjects() {
		// Uses the same paging rules as downloadCategories against the category-project table,
		// with its version stored under "cateProjectVersion". It posts no "0%" message of its own;
		// called through downloadCategoryData, it follows the category download that reports under
		// the same code.
		UserActionLog.log("WXGL", "Sync", "开始：下载维修种类项目表");
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("http://203.0.113.10:5902/qpi/page/app/");
		urlBuilder.append("sync_SyncMaintainTask_downloadMaintainProjectCateTI.do");
		urlBuilder.append("?version=");
		urlBuilder.append(VersionStore.getVersion("cateProjectVersion", mContentResolver));
		urlBuilder.append("&userId=");
		urlBuilder.append(mUserId);
		urlBuilder.append("&perSize=400");
		String prefix = urlBuilder.toString();
		String version = "";
		boolean result = false;
		int page = 1;
		// reset for each page: a page without a stream fails the download
		List<Cate> cates = null;
		while (true) {
			cates = null;
			// The single catch for Exception below turns any URL, fetch or parse error on any page
			// into a false return.
			try {
				urlBuilder = new StringBuilder(prefix);
				urlBuilder.append("&pageNum=");
				urlBuilder.append(page);
				String url = urlBuilder.toString();
				Log.i("load cate project url:", url);
				InputStream in = HttpUtil.fetchStream(url);
				if (in != null) {
					try {
						cates = mXMLParseTool.parseCates(in);
					} finally {
						in.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			if (page == 1) {
				if (cates == null || cates.size() < 1) {
	                if (mActivity != null) {
	                    mActivity.runOnUiThread(new MessageRunnable(80, "100%",
	                            null, mListener));
	                }
					return true;
				}
				operationList
						.add(ContentProviderOperation.newDelete(QPIPhoneProvider.CATE_WITH_PROJECT_URI)
								.withSelection("userId=?",
										new String[] { mUserId }).build());
			}
			if (cates == null) {
				return false;
			}
			if (cates.size() == 0) {
				result = true;
				break;
			}
			// As in downloadCategories, the saved version comes from the first row of the last
			// non-empty page.
			version = cates.get(0).getLastVersion();
			for (Cate c : cates) {
				// Each row pairs a category with a project and its costs, tagged with userId so
				// the delete above only removes this user's pairs.
				ContentValues task = new ContentValues();
				task.put("cateId", c.getCateId());
				task.put("projectId", c.getProjectId());
				task.put("manHour", c.getManHour());
				task.put("labourCost", c.getLabourCost());
				task.put("materialCost", c.getMaterialCost());
				task.put("userId", mUserId);
				operationList.add(ContentProviderOperation.newInsert(QPIPhoneProvider.CATE_WITH_PROJECT_URI)
						.withValues(task).build());
			}
			page++;
			if (cates.size() != 400) {
				result = true;
				break;
			}
		}
		try {
			if (!shouldStop) {
				mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operationList);
				VersionStore.setVersion("cateProjectVersion", version, mContentResolver);
			}
			UserActionLog.log("WXGL", "Sync", "结束：下载维修种类项目表");
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return false;
		}
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(80, "100%", null,
					mListener));
		}
		return result;
	}
	
	// update service categories
	public boolean downloadServiceCategories() {
		// The service category list is fetched without any version or user parameter, and the
		// whole table is replaced, since the delete has no selection.
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(95, "0%", null, mListener));
		}
		UserActionLog.log("WXGL", "Sync", "开始：下载维修类别表");
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		operationList.add(ContentProviderOperation.newDelete(QPIPhoneProvider.SERVICE_URI).build());
		String taskUrl = "http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_downloadMaintainServiceCateInfoTI.do";
		Log.i("load service url:", taskUrl);
		List<ServiceItem> items = null;
		try {
			InputStream in = HttpUtil.fetchStream(taskUrl);
			if (in != null) {
				try {
					items = mXMLParseTool.parseServiceCates(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		}
		// A missing or empty list returns true without applying the queued delete, so the existing
		// services remain.
		if (items == null || items.size() < 1) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new MessageRunnable(95, "100%",
                        null, mListener));
			}
			return true;
		}
		for (ServiceItem item : items) {
			if (shouldStop) {
				return false;
			}
			ContentValues task = new ContentValues();
			task.put("serviceId", item.getServiceId());
			task.put("serviceName", item.getServiceName());
			task.put("serviceCode", item.getServiceCode());
			operationList.add(ContentProviderOperation.newInsert(QPIPhoneProvider.SERVICE_URI).withValues(task).build());
		}
		try {
			if (!shouldStop) {
				mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operationList);
			}
			UserActionLog.log("WXGL", "Sync", "结束：下载维修类别表");
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return false;
		}
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(95, "100%", null,
					mListener));
		}
		return true;
	}

	// update satisfaction levels
	public boolean downloadSatisfactionLevels() {
		// Satisfaction levels come from a dictionary endpoint and are read with parseTaskSources,
		// which returns SatisfactionItem objects here. The table is replaced wholesale, and no
		// version is stored for it.
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(106, "0%",
					null, mListener));
		}
		UserActionLog.log("WXGL", "Sync", "开始：下载维修满意度表");
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		operationList.add(ContentProviderOperation.newDelete(QPIPhoneProvider.SATISFACTION_URI).build());
		String taskUrl = "http://203.0.113.10:5902/qpi/page/app/sync_SyncCommonData_getDictDetailInfoTI.do?dictCode=satisfyLevel";
		Log.i("load satisfaction url:", taskUrl);
		List<SatisfactionItem> items = null;
		try {
			InputStream in = HttpUtil.fetchStream(taskUrl);
			if (in != null) {
				try {
					items = mXMLParseTool.parseTaskSources(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		}
		if (items == null || items.size() < 1) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new MessageRunnable(106,
                        "100%",
                        null, mListener));
            }
			return true;
		}
		// The stop flag is checked for every item, so stopping midway returns false before any row
		// is written.
		for (SatisfactionItem item : items) {
			if (shouldStop) {
				return false;
			}
			ContentValues task = new ContentValues();
			task.put("satisfactionId", item.getSatisfactionId());
			task.put("satisfactionName", item.getSatisfactionName());
			operationList.add(ContentProviderOperation.newInsert(QPIPhoneProvider.SATISFACTION_URI).withValues(task)
					.build());
		}
		try {
			if (!shouldStop) {
				mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operationList);
			}
			UserActionLog.log("WXGL", "Sync", "结束：下载维修满意度表");
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return false;
		}
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(106, "100%",
					null, mListener));
		}
		return true;
	}

	// update actions
	public boolean downloadActions() {
		// Follows the same shape as downloadFlowDefinitions with version key "8": the stored
		// version is sent, and the first action's version is saved only after the batch is
		// applied.
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(84, "0%", null,
					mListener));
		}
		UserActionLog.log("WXGL", "Sync", "开始：下载维修操作表");
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		operationList.add(ContentProviderOperation.newDelete(QPIPhoneProvider.ACTION_URI).build());
		String taskUrl = "http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_downloadMaintainActionTI.do?version="
				+ VersionStore.getVersion("8", mContentResolver);
		Log.i("load action url:", taskUrl);
		List<ActionInfo> items = null;
		try {
			InputStream in = HttpUtil.fetchStream(taskUrl);
			if (in != null) {
				try {
					items = mXMLParseTool.parseSubActions(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		}
		if (items == null || items.size() < 1) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new MessageRunnable(84, "100%",
                        null,
                        mListener));
            }
			return true;
		}
		// Taken from the first action only, before the loop, so it is ready to be stored once the
		// batch succeeds.
		String version = items.get(0).getVersion();
		for (ActionInfo item : items) {
			if (shouldStop) {
				return false;
			}
			ContentValues task = new ContentValues();
			String id = item.getActionId();
			task.put("actionName", item.getActionName());
			task.put("resultStatus", item.getResultStatus());
			task.put("isReject", item.getIsReject());
			task.put("isRecieve", item.getIsRecieve());
			task.put("actionId", id);
			task.put("isCancel", item.getIsCancel());
			task.put("isComplete", item.getIsComplete());
			operationList.add(ContentProviderOperation.newInsert(QPIPhoneProvider.ACTION_URI).withValues(task).build());
		}
		try {
			if (!shouldStop) {
				mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operationList);
				VersionStore.setVersion("8", version, mContentResolver);
			}
			UserActionLog.log("WXGL", "Sync", "结束：下载维修操作表");
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return false;
		}
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(84, "100%", null,
					mListener));
		}
		return true;
	}
	
	/**
	 * Every return in this method is true: a fetch or parse exception returns true, and a batch
	 * exception is caught, after which 100% is posted and true returned, so a caller chaining on
	 * the result always continues. The stop flag is checked only before applyBatch, not inside the
	 * loop.
	 */
	public boolean downloadUserConditions() {
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(134,
					"0%", null, mListener));
		}
		UserActionLog.log("WXGL", "Sync", "开始：下载遗留问题选项");
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		// Only this user's conditions are deleted, matching the userId put on each inserted row.
		operationList.add(ContentProviderOperation.newDelete(QPIPhoneProvider.USER_CONDITION_URI)
				.withSelection("userId=?", new String[] { mUserId }).build());
		String taskUrl = "http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_downloadWarningLevelTI.do?userId=" + mUserId;
		Log.i("load user condition url:", taskUrl);
		List<FilterCondition> conditions = null;
		try {
			InputStream in = HttpUtil.fetchStream(taskUrl);
			if (in != null) {
				try {
					conditions = mXMLParseTool.parseWarningLevels(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		// A missing or empty list keeps the existing conditions, since the queued delete is never
		// applied.
		if (conditions == null || conditions.size() < 1) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new MessageRunnable(134, "100%",
                        null, mListener));
            }
			return true;
		}
		for (FilterCondition c : conditions) {
			ContentValues values = new ContentValues();
			values.put("userId", mUserId);
			values.put("condition", c.getCondition());
			values.put("conditionGroup", c.getConditionGroup());
			values.put("conditionSort", c.getConditionSort());
			values.put("conditionType", c.getConditionType());
			operationList.add(ContentProviderOperation.newInsert(QPIPhoneProvider.USER_CONDITION_URI).withValues(values)
					.build());
		}
		try {
			if (!shouldStop) {
				mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone", operationList);
			}
			UserActionLog.log("WXGL", "Sync", "结束：下载遗留问题选项");
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			// ignored
		}
		
		if (mActivity != null) {
			mActivity.runOnUiThread(new MessageRunnable(134,
					"100%", null, mListener));
		}
		return true;
	}

	/**
	 * Sets the stop flag. A download already running stops at its next check, returning false
	 * inside a loop or skipping its batch, and any download started later on this instance also
	 * skips its writes because the flag is never cleared.
	 */
	@Override
	public void onSyncComplete() {
		shouldStop = true;
	}
}
