/*
 * Shows one maintenance work order with its record history, fault-code knowledge, helper list and
 * spare-parts panel, and lets the current user act on it. Orders opened with the "ACTION_FROM_WEB"
 * action are fetched from the server through LoadOrderTask and then LoadRecordsTask. All other
 * orders are read from the local provider through LoadLocalOrderTask and then LoadRecordListTask.
 * Both paths end in bindOrderDetail and, unless the screen is read-only, in LoadDefinitionTask and
 * LoadActionsTask, which fill the buttons through updateOperButtons. Pull-to-refresh starts a sync
 * whose status codes arrive in onMessage, and action screens report back through onActivityResult,
 * which may replace the shared mRepairOrder.
 */
package com.talvifen.maintain.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.equipment.record.asserts.ui.AssertRecordActivity;
import com.talvifen.maintain.sync.MaintainOrderSyncTask;
import com.talvifen.maintain.sync.MaintainSyncTool;
import com.talvifen.model.ActionInfo;
import com.talvifen.model.CheckableItem;
import com.talvifen.model.DutyKnowledge;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.RepairOrder;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.model.UserInfo2;
import com.talvifen.model.WorkflowDefinition;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshView;
import com.talvifen.storehouse.sync.StoreHouseSyncTool;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.customviews.MessageDialog;
import com.talvifen.ui.customviews.RepairRecordLayout;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.ConfigManager;
import com.talvifen.util.MessageRunnable;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.MessageService;
import com.selnedor.util.DatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 工单详细处理类。
 * 
 */
@SuppressLint("NewApi")
public class OrderDetailActivity extends BaseFlingActivity implements View.OnClickListener, MessageRunnable.MessageListener2 {

	/**
	 * Request code for the parts chooser; its result replaces mGoodInfos and rewrites the local
	 * store-good order row.
	 */
	private static final int REQUEST_REPAIR_MATERIAL = 1;

	/**
	 * Request code whose result carries a "peopleOrderList" string, which SaveHelpUsersTask writes
	 * to the order row.
	 */
	private static final int RESULT_SUBIMIT = 2;

	private boolean mViewOnly = false; // 进入工单详细界面是否只读标志，如果只读则不加载动作列表。
	private String mRepairOrderId;
	private List<OrderFollow> mRepairRecords;
	private LinearLayout mLlRecord;
	private List<ActionInfo> mActions;
	private PopupWindow mPopupWindow;
	private LinearLayout mLlOper;
	private TextView mTvOper1;
	private TextView mTvOper2;
	private TextView mTvOper3;
	private TextView mTvOper4;
	private RepairOrder mRepairOrder;

	private String mUserId;
	private String mUserName;

	private String peopleOrderList = "";
	private ScrollView mScrollView;
	private int mRespondTypeSelectedPosition = -1;
	/**
	 * Guards rushOrder against double taps: onClick sets it before each call, and handleRushResult
	 * clears it whatever the outcome.
	 */
	private boolean isRushing = false;

	private TextView mTvTitle;
	private View mCodeLayout;
	private TextView mTvCode;
	/**
	 * Holds two entries filled by LoadKnowledgeTask: "showKnow" with the first three knowledge
	 * comments and "allKnow" with all of them.
	 */
	private HashMap<String, String> mKnowMap;
	private View mKnowLayout;
	private TextView mTvKnow;
	private ImageView mIvArrow;
	private Handler mChildHandler;
	/**
	 * Read once in onCreate from ConfigManager; when false, LoadActionsTask drops the action whose
	 * name equals the dispose_order string.
	 */
	private boolean isMaintainTaskDisposeEnabled;
	private LinearLayout mLlCheckDetail;

	private TextView mRepairMaterialText;// 维修材料文本
	private ListView mMaterialListView;// 物品列表view

	private XmlParseTool xmlParseTool;

	/**
	 * Raw goodsInfo JSON from the local store-good order row, set by loadShortGoods and parsed by
	 * loadMaterials; it keeps its old value when no row exists.
	 */
	private String mGoodInfor;

	private MaterialAdapter mMaterialAdapter;// 配件adapter
	/**
	 * The same list object is handed to MaterialAdapter, so the activity edits it in place and
	 * then calls notifyDataSetChanged.
	 */
	private List<StoreGoodInfor> mGoodInfos;// 配件集合
	/**
	 * Keyed by storeId + srgId joined as one string, so "H1" and "S7" give "H1S7"; the value is
	 * the chosen quantity, and a zero or missing value marks the entry for pruneGoods.
	 */
	private Map<String, Integer> mMaterialNumberMap;// 配件使用数量

	/**
	 * Holds the action with id "3", found by LoadActionsTask or looked up by name in
	 * addShortMaterialAction; it is added to and removed from mActions as parts stock changes.
	 */
	private ActionInfo mShortMaterialAction;// 缺料上报

	private DatabaseHelper mSQLiteManage;

	/**
	 * Set when the user confirms a parts submission and cleared at the end of submitMaterials, so
	 * a second confirmation is ignored while an upload is running.
	 */
	private boolean isUploadGoodsOrder;

	private String mAction;

	/**
	 * JSON array of {"srgId": ...} objects, rebuilt on every parts-chooser result and passed as
	 * "srgArray" when an order is finished through the out-of-contract prompt; "[]" is sent while
	 * it is null.
	 */
	private JSONArray srgObject;

	private String myAccount;
	private String msgId;
	private PullToRefreshView mPullToRefreshView;
	private ProgressDialog mProgressDialog;
	private Context mContext;
	private LinearLayout peopelLayout;
	private TextView mPeopleName;

	private String mModuleType;

	/**
	 * Mirrors the ALREADY_SYN_MAINTAIN_TASK preference; when true, onResume loads the order
	 * directly, otherwise the first load comes from the automatic pull-to-refresh sync.
	 */
	private boolean alreaySyn;

	private Dialog mRespondTypeDialog;
	private ArrayList<CheckableItem> mRespondTypes;

	/**
	 * Helpers parsed from the order's helpUserInfo JSON and rebuilt on each bindOrderDetail call;
	 * entries of type "1" are left out.
	 */
	private List<UserInfo2> mUserSelectedList;

	private String isDispatchCenter;
	private String isRepairer;
	private String isManager;

	/**
	 * Becomes true after a successful rush or when an action screen reports "isModified"; finish
	 * passes it back to the caller.
	 */
	private boolean isModified;
	/**
	 * mShortGoodIds, mShortGoodNumbers and mShortGoodInfos are parallel lists filled together by
	 * loadShortGoods. One index holds the houseId + srgId key, the available count and the raw
	 * JSON of a single short item, so any removal must hit all three lists at that index.
	 */
	private List<String> mShortGoodIds;
	private List<Integer> mShortGoodNumbers;
	private List<String> mShortGoodInfos;
	private View mRepairMaterialLayout;
	private View mRepairMaterialArrowView;
	private View mRepairMaterialContentView;
	private View mRepairMaterialButtonView;
	private AlertDialog mRepairMaterialDialog;
	private View mRepairPersonCallView;

	/**
	 * Set in onDestroy; async callbacks check it before showing or dismissing dialogs on this
	 * activity.
	 */
	private boolean isDestroyed;
	private boolean isServiceStarted;

	/**
	 * 监听消息删除广播。
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("message_delete_action".equals(action)) {
				// The order is treated as gone when the message that opened it has been removed
				// from the chat database; with an empty msgId the check is skipped, so screens not
				// opened from a message never close here.
				if (!AppUtils.isEmpty(msgId) && !mSQLiteManage.isChatMessageExist(msgId)) {
					Toast.makeText(OrderDetailActivity.this, R.string.order_rush_timeout, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}
	};

	/**
	 * Server-path record loader: it fetches the order's records, fills in state names and flags
	 * from the local definition table, sorts them and hands them to bindOrderDetail. Any caught
	 * exception leaves mLoadedRecords null, and onPostExecute then keeps the previous
	 * mRepairRecords.
	 */
	private class LoadRecordsTask extends AsyncTask<Void, Void, Void> {

		private List<OrderFollow> mLoadedRecords;

		@Override
		protected Void doInBackground(Void... params) {
			MaintainSyncTool syncTool = new MaintainSyncTool(OrderDetailActivity.this, OrderDetailActivity.this);
			List<OrderFollow> records;
			try {
				records = syncTool.loadRepairRecords(mRepairOrderId);
				if (records != null) {
					for (int i = 0; i < records.size(); i++) {
						OrderFollow r = records.get(i);
						// Each record's receiptState is looked up as a definitionId; a record with
						// no matching definition keeps the names and flags the server gave it.
						Cursor definitionCursor = getContentResolver().query(QPIPhoneProvider.DEFINITION_URI, null,
								"definitionId=?", new String[] { r.getReceiptState() }, null);
						if (definitionCursor != null) {
							if (definitionCursor.moveToFirst()) {
								r.setDefinitionName(definitionCursor.getString(definitionCursor.getColumnIndex("definitionName")));
								r.setStateName(definitionCursor.getString(definitionCursor.getColumnIndex("definitionName")));
								r.setIsStart(definitionCursor.getInt(definitionCursor.getColumnIndex("isStart")));
								// The receive and reject flags come from the record's own actionId
								// ("2" and "10"), not from the definition row.
								r.setIsRecieve("2".equals(r.getActionId()) ? 1 : 0);
								r.setIsComplete(definitionCursor.getInt(definitionCursor.getColumnIndex("isEnd")));
								r.setIsReject("10".equals(r.getActionId()) ? 1 : 0);
							}
							definitionCursor.close();
						}
					}
					// 按照记录时间排序。
					Collections.sort(records, new Comparator() {

						@Override
						public int compare(Object o1, Object o2) {
							return compareRecords((OrderFollow) o1, (OrderFollow) o2);
						}

						public int compareRecords(OrderFollow r1, OrderFollow r2) {
							// Dates are compared as strings, so the order is chronological only
							// for a fixed-width format such as "yyyy-MM-dd HH:mm:ss"; a null
							// record or date compares equal and stays where the stable sort leaves
							// it.
							if (null == r1 || null == r2 || r1.getSubmitDate() == null || r2.getSubmitDate() == null)
								return 0;
							return (r1.getSubmitDate()).compareTo(r2.getSubmitDate());
						}
					});
					// 置顶首次记录
					for (int i = 0; i < records.size(); i++) {
						// Moves the first record with isStart == 1 to index 0 and stops. Example:
						// sorted [A(0), B(1), C(1)] becomes [B, A, C]; if index 0 already starts
						// the order, nothing moves. Breaking right after the remove and add keeps
						// the loop off the shifted list.
						OrderFollow orderFollow = records.get(i);
						if (0 == i) {
							if (orderFollow.getIsStart() == 1) {
								// 第一条记录已经是首次记录了，直接跳出
								break;
							}
						} else {
							if (orderFollow.getIsStart() == 1) {
								// 不是第一条记录，则移到第一位
								records.remove(orderFollow);
								records.add(0, orderFollow);
								break;
							}
						}
					}

					mLoadedRecords = records;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The progress dialog was opened by LoadOrderTask.onPreExecute; it is closed here
			// because this step ends a successful server load.
			if (!isDestroyed && mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mPullToRefreshView.onHeaderRefreshComplete(AppUtils.getCurrentTime());
			if (mLoadedRecords != null) {
				// The list is cleared and refilled rather than reassigned, because this same
				// object is read by bindOrderDetail, onClick and the popup.
				mRepairRecords.clear();
				mRepairRecords.addAll(mLoadedRecords);
			}
			// 显示工单主要信息
			bindOrderDetail();
		}
	}

	/**
	 * Server-path order loader: the first order returned for mRepairOrderId replaces mRepairOrder,
	 * and only then are the records and actions requested.
	 */
	private class LoadOrderTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			MaintainSyncTool syncTool = new MaintainSyncTool(OrderDetailActivity.this, OrderDetailActivity.this);
			try {
				List<RepairOrder> result = syncTool.loadRepairOrders(mRepairOrderId);
				// An empty result or a caught exception leaves mRepairOrder as it was, so a failed
				// refresh after an earlier load still starts the follow-up loads with the old
				// order.
				if (result != null && result.size() > 0) {
					mRepairOrder = result.get(0);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// On success the dialog stays open until LoadRecordsTask finishes; on failure it is
			// closed here together with the refresh header.
			if (null != mRepairOrder) {
				// 加载工单记录
				new LoadRecordsTask().execute();
				// 非只读且非班组任务管理时加载可用操作
				if (!mViewOnly && !"ACTION_TEAM_TASK_MANAGE".equals(mModuleType)) {
					// Actions are skipped for read-only views and for the team-task-manage module,
					// where updateOperLayoutVisibility hides the bar anyway.
					new LoadDefinitionTask().execute();
				}
			} else {
				if (!isDestroyed && mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				mPullToRefreshView.onHeaderRefreshComplete(AppUtils.getCurrentTime());
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// isFinishing is checked as well, because a dialog cannot be shown on a window that is
			// closing.
			if (!isDestroyed && !isFinishing()) {
				mProgressDialog = AppUtils.showProgressDialogById(mContext, -1, R.string.syc_in_progress, true, false,
						mProgressDialog);
			}
		}

	}

	/**
	 * Finds the workflow definition for the order's current receiptState and reads its
	 * comma-separated "subAction" list, which LoadActionsTask turns into buttons.
	 */
	private class LoadDefinitionTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			String where = "";
			// With no receiptState the selection stays empty, and the provider is asked for every
			// definition row.
			if (mRepairOrder != null && !AppUtils.isEmpty(mRepairOrder.getReceiptState())) {
				// 查询当前的definition
				where = " qpi_definition.definitionId = '" + mRepairOrder.getReceiptState() + "'";
			}
			Cursor definitionCursor = getContentResolver().query(QPIPhoneProvider.DEFINITION_URI, null, where, null,
					null);
			return definitionCursor;
		}

		@Override
		protected void onPostExecute(Cursor definitionCursor) {
			super.onPostExecute(definitionCursor);
			// If several rows match, subAction ends up holding the last row's value.
			definitionCursor.moveToFirst();
			String subAction = null;
			// 根据definition获取对应的actionId
			while (!definitionCursor.isAfterLast()) {
				subAction = definitionCursor.getString(definitionCursor.getColumnIndex("subAction"));
				definitionCursor.moveToNext();
			}
			definitionCursor.close();
			// 根据actionId获取操作
			mActions.clear();
			// mActions is emptied just above, so a stale list never survives a state change; order
			// state "9" shows no actions, whatever its definition lists.
			if ("9".equals(mRepairOrder.getReceiptState())) {
				// 状态为9时没有操作
				mLlOper.setVisibility(View.GONE);
			} else if (!AppUtils.isEmpty(subAction)) {
				// The thread-pool executor lets this run alongside the record loaders instead of
				// queueing behind them on the serial executor.
				new LoadActionsTask(subAction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			} else {
				// In the rush flow, updateOperButtons can still show the rush button even though
				// no workflow actions exist.
				mLlOper.setVisibility(View.GONE);
				// 根据操作列表的状况，设置可见性
				if ("ACTION_FROM_ORDER_RUSH".equals(mAction)) {
					updateOperButtons();
				}
			}
		}
	}

	/**
	 * Loads one ActionInfo for each id in the definition's subAction string and filters them for
	 * the current module and roles; the result replaces mActions on the UI thread.
	 */
	private class LoadActionsTask extends AsyncTask<Void, Void, Cursor> {

		private String mSubAction;
		private List<ActionInfo> mLoadedActions = new ArrayList<ActionInfo>();

		public LoadActionsTask(String subAction) {
			mSubAction = subAction;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			mLoadedActions.clear();
			if (mSubAction != null) {
				// Example: "2,3,9" gives three queries, one per id; ids with no row in the action
				// table add nothing.
				String[] actionId = mSubAction.split(",");
				for (int i = 0; i < actionId.length; i++) {
					Cursor actionCursor = getContentResolver().query(QPIPhoneProvider.ACTION_URI, null,
							"qpi_action.actionId = '" + actionId[i] + "'", null, null);
					if (actionCursor != null) {
						if (actionCursor.moveToFirst()) {
							ActionInfo action = new ActionInfo();
							action.setActionId(actionCursor.getString(actionCursor.getColumnIndex("actionId")));
							action.setActionName(actionCursor.getString(actionCursor.getColumnIndex("actionName")));
							action.setResultStatus(actionCursor.getString(actionCursor.getColumnIndex("resultStatus")));
							action.setIsReject(actionCursor.getInt(actionCursor.getColumnIndex("isReject")));
							action.setIsRecieve(actionCursor.getInt(actionCursor.getColumnIndex("isRecieve")));
							action.setIsComplete(actionCursor.getInt(actionCursor.getColumnIndex("isComplete")));
							action.setIsCancel(actionCursor.getInt(actionCursor.getColumnIndex("isCancel")));
							// Because && binds tighter than ||, this reads: outside the task-pool
							// module every action passes, and inside it only action "9" passes,
							// and only for a dispatch-center or manager user.
							if (!"ACTION_TASK_POOL".equals(mModuleType)
									|| ("1".equals(isDispatchCenter) || "1".equals(isManager))
									&& "9".equals(action.getActionId())) {
								// The dispose action is matched by display name against the
								// dispose_order string, so this depends on the action table using
								// that exact text.
								if (!isMaintainTaskDisposeEnabled
										&& getString(R.string.dispose_order).equals(action.getActionName())) {
									// The cursor is closed before continue, because the close
									// below is skipped for this iteration.
									actionCursor.close();
									continue;
								}
								if ("3".equals(action.getActionId())) {
									// Keeping the id "3" action lets later parts results add it
									// back or remove it without another query.
									mShortMaterialAction = action;
									mLoadedActions.add(action);
								} else {
									mLoadedActions.add(action);
								}
							}
						}
						actionCursor.close();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			super.onPostExecute(result);
			// mActions is replaced on the UI thread, so the list read by onClick does not change
			// under it.
			mActions.clear();
			mActions.addAll(mLoadedActions);
			// 根据操作列表的状况，设置可见性
			updateOperButtons();
		}
	}

	class LoadKnowledgeTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			Cursor kcursor = null;
			// Without a fault code the cursor stays null, and onPostExecute hides the knowledge
			// row.
			if (null != mRepairOrder && !AppUtils.isEmpty(mRepairOrder.getFcodeId())) {
				String where = "knowledge_base.fcodeId = '" + mRepairOrder.getFcodeId() + "'";

				kcursor = getContentResolver().query(QPIPhoneProvider.KNOWLEDGE_BASE_URI, null, where, null, null);
			}
			return kcursor;
		}

		@Override
		protected void onPostExecute(Cursor kcursor) {
			super.onPostExecute(kcursor);

			List<DutyKnowledge> mKnows = new ArrayList<DutyKnowledge>();
			if (null != kcursor) {
				kcursor.moveToFirst();
				while (!kcursor.isAfterLast()) {
					DutyKnowledge k = new DutyKnowledge();
					k.setComment(kcursor.getString(kcursor.getColumnIndex("comment")));
					k.setKnowId(kcursor.getString(kcursor.getColumnIndex("know_id")));
					k.setCodeId(kcursor.getString(kcursor.getColumnIndex("fcodeId")));
					mKnows.add(k);
					kcursor.moveToNext();
				}
				kcursor.close();
			}
			if (mKnows.size() > 0) {
				String showStr = "";
				mKnowLayout.setVisibility(View.VISIBLE);
				String allStr = "";
				// Example with comments "a", "b", "c", "d": showStr becomes "a;\nb;\nc;" (indices
				// 0 to 2) and allStr becomes "a;b;c;d;".
				for (int i = 0; i < mKnows.size(); i++) {
					DutyKnowledge k = mKnows.get(i);
					String str = k.getComment();
					allStr = allStr + str + ";";
					if (i <= 2) {
						if (i > 0) {
							showStr += "\n";
						}
						showStr += str + ";";
					}
				}

				mKnowMap.put("showKnow", showStr);
				mKnowMap.put("allKnow", allStr);
				mTvKnow.setText(mKnowMap.get("showKnow"));
				if (mKnows.size() > 3) {
					mIvArrow.setVisibility(View.VISIBLE);
					// Splitting allStr on ";" recovers the comments as dialog items, e.g. ["a",
					// "b", "c", "d"]; a comment that itself holds ";" shows up as several items.
					final String[] options = allStr.split(";");
					mKnowLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(mContext).setTitle(R.string.back)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setItems(options, new DialogInterface.OnClickListener() {

										// The items are only for reading; tapping one closes the
										// list dialog and does nothing else.
										@Override
										public void onClick(DialogInterface dialogInterface, int position) {

										}
									}).setNegativeButton(R.string.cancel, null).create().show();
						}
					});
				} else {
					mIvArrow.setVisibility(View.GONE);
				}
			} else {
				mKnowLayout.setVisibility(View.GONE);
				mTvKnow.setText("");
			}
		}

	}

	/**
	 * Local-path order loader: it refreshes the short-goods lists, reads this user's copy of the
	 * order from the provider and then starts the record and definition loads.
	 */
	private class LoadLocalOrderTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			// 加载维修配件信息
			loadShortGoods();
			// Every local query on this order also filters by currUserId, matching how the rows
			// are updated elsewhere in this class.
			String where = "qpi_repair_order.currUserId = ?";
			String[] whereArgs = new String[] { mUserId };
			if (mRepairOrderId != null) {
				where += " AND qpi_repair_order.repairOrderId = ?";
				whereArgs = new String[] { mUserId, mRepairOrderId };
			}
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_AND_DEFINITION_URI,
					null, where, whereArgs, null);

			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			if (null != cursor) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// A new RepairOrder is made for each row, so with several rows the last one
					// wins; an empty cursor leaves the previous mRepairOrder in place.
					mRepairOrder = new RepairOrder();
					mRepairOrder.initFromCursor(cursor);
					cursor.moveToNext();
				}
				cursor.close();
				if (null != mRepairOrder) {
					new LoadRecordListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
					if (!mViewOnly) {
						new LoadDefinitionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
					}
				}
			}
		}

	}

	private class LoadRecordListTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			String where = "";
			String[] whereArgs = null;
			// With no order id the selection is empty, and every joined row is returned.
			if (mRepairOrderId != null) {
				// 查询条件，用以查询相应的工单的信息。
				where = " qpi_repair_record.repairOrderId = ?"
						+ " and qpi_repair_order.currUserId = ?" + " and qpi_repair_record.currUserId = ?";
				whereArgs = new String[] { mRepairOrderId, mUserId, mUserId };
			}
			Cursor cursor = getContentResolver().query(
					QPIPhoneProvider.REPAIR_ORDER_AND_RECORD_AND_DEFINITION_AND_ACTION_URI, null, where, whereArgs,
					"qpi_repair_record.submitDate asc");
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			// removeAll on itself empties the list while keeping the same object that the rest of
			// the class holds.
			mRepairRecords.removeAll(mRepairRecords);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				OrderFollow r = new OrderFollow();
				r.setRepairOrderId(cursor.getString(cursor.getColumnIndex("repairOrderId")));
				r.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
				r.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
				r.setFollowId(cursor.getString(cursor.getColumnIndex("followId")));
				r.setFollowName(cursor.getString(cursor.getColumnIndex("followName")));
				r.setSubmitDate(cursor.getString(cursor.getColumnIndex("submitDate")));
				r.setExtendInfo(cursor.getString(cursor.getColumnIndex("extendInfo")));
				r.setTotalMoney(cursor.getString(cursor.getColumnIndex("totalMoney")));
				r.setReceiptState(cursor.getString(cursor.getColumnIndex("receiptState")));
				r.setDefinitionName(cursor.getString(cursor.getColumnIndex("definitionName")));
				r.setStateName(cursor.getString(cursor.getColumnIndex("definitionName")));
				r.setCateId(cursor.getString(cursor.getColumnIndex("cateId")));
				r.setCateName(cursor.getString(cursor.getColumnIndex("cateName")));
				r.setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
				r.setProjectName(cursor.getString(cursor.getColumnIndex("projectName")));
				r.setSubFlow(cursor.getString(cursor.getColumnIndex("subAction")));
				r.setSortNum(cursor.getInt(cursor.getColumnIndex("sortNum")));
				r.setActionId(cursor.getString(cursor.getColumnIndex("actionId")));
				r.setActionName(cursor.getString(cursor.getColumnIndex("actionName")));
				r.setIsStart(cursor.getInt(cursor.getColumnIndex("isStart")));
				r.setSecondCateId(cursor.getString(cursor.getColumnIndex("secondCateId")));
				r.setSecondCateName(cursor.getString(cursor.getColumnIndex("secondCateName")));
				r.setThirdCateId(cursor.getString(cursor.getColumnIndex("thirdCateId")));
				r.setThirdCateName(cursor.getString(cursor.getColumnIndex("thirdCateName")));
				r.setCateNumber(cursor.getString(cursor.getColumnIndex("cateNumber")));
				r.setAttachments(cursor.getString(cursor.getColumnIndex("attachments")));
				r.setRecordId(cursor.getString(cursor.getColumnIndex("repairRecordId")));
				r.setRecordDesc(cursor.getString(cursor.getColumnIndex("recordDesc")));
				r.setIsRecieve(cursor.getInt(cursor.getColumnIndex("isRecieve")));
				r.setHelpUserIds(cursor.getString(cursor.getColumnIndex("helpUserIds")));
				r.setMoreCateIds(cursor.getString(cursor.getColumnIndex("moreCateIds")));
				r.setSatisfactionId(cursor.getString(cursor.getColumnIndex("satisfactionId")));
				r.setSatisfactionName(cursor.getString(cursor.getColumnIndex("satisfactionName")));
				r.setGuidance(cursor.getString(cursor.getColumnIndex("guidance")));
				r.setRespondTypeId(cursor.getString(cursor.getColumnIndex("respondTypeId")));
				r.setRespondTypeName(cursor.getString(cursor.getColumnIndex("respondTypeName")));
				r.setRemarkId(cursor.getString(cursor.getColumnIndex("remarkId")));
				r.setRemarkName(cursor.getString(cursor.getColumnIndex("remarkName")));
				r.setRejectReasonId(cursor.getString(cursor.getColumnIndex("rejectReasonId")));
				r.setRejectReasonName(cursor.getString(cursor.getColumnIndex("rejectReasonName")));
				r.setIsComplete(cursor.getInt(cursor.getColumnIndex("isComplete")));
				r.setIsReject(cursor.getInt(cursor.getColumnIndex("isReject")));
				r.setLacMaterialType(cursor.getString(cursor.getColumnIndex("lacMateralName")));
				r.setPayTypeId(cursor.getString(cursor.getColumnIndex("payTypeId")));
				boolean isAdd = false;
				// A start record moves to the front when the current head is not one. Example:
				// rows X(0), Y(1), Z(0) give [X], then [Y, X], then [Y, X, Z]; a start record that
				// arrives first, or into an empty list, is appended normally.
				if (1 == r.getIsStart() && mRepairRecords.size() > 0
						&& 1 != mRepairRecords.get(0).getIsStart()) {
					isAdd = true;
				}
				if (isAdd) {
					mRepairRecords.add(0, r);
				} else {
					mRepairRecords.add(r);
				}
				cursor.moveToNext();
			}
			cursor.close();

			// 显示工单主要信息
			bindOrderDetail();
		}

	}

	// 工单指令的初始化界面
	private void initViews() {
		// Looks up the views, reads the signed-in user's id and name from shared preferences and
		// wires up pull-to-refresh. It must run after onCreate has read mAction and mViewOnly,
		// which decide whether the sync button is shown.
		mTvTitle = ((TextView) findViewById(R.id.tvTitle));
		if (mTvTitle != null) {
			mTvTitle.setText(R.string.task_detail);
		}
		mUserId = QPIApplication.sharedPreferences.getString("userId", "");
		mUserName = QPIApplication.sharedPreferences.getString("userName", "");
		mRepairRecords = new ArrayList<OrderFollow>();
		mActions = new ArrayList<ActionInfo>();
		xmlParseTool = new XmlParseTool();
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.btn_sync_bg);
		if (mViewOnly || "ACTION_FROM_WEB".equals(mAction)) {
			btnRight.setVisibility(View.GONE);
		} else {
			btnRight.setVisibility(View.VISIBLE);
		}
		mRepairMaterialText = (TextView) findViewById(R.id.tvRepairMaterial);
		mRepairMaterialLayout = findViewById(R.id.repairMaterialLayout);
		mLlCheckDetail = (LinearLayout) findViewById(R.id.llCheckDetail);
		mLlCheckDetail.setOnClickListener(this);
		mLlRecord = (LinearLayout) findViewById(R.id.record_layout);
		mLlOper = (LinearLayout) findViewById(R.id.llOpers);
		mTvOper1 = (TextView) findViewById(R.id.tvOper1);
		mTvOper2 = (TextView) findViewById(R.id.tvOper2);
		mTvOper3 = (TextView) findViewById(R.id.tvOper3);
		mTvOper4 = (TextView) findViewById(R.id.tvOper4);
		mScrollView = (ScrollView) findViewById(R.id.ScrollView);

		// 初始化物品列表以及输入面板
		mMaterialListView = (ListView) findViewById(R.id.list_material);
		mRepairMaterialContentView = findViewById(R.id.view_repair_material);
		mRepairMaterialArrowView = findViewById(R.id.ibRepairMaterial);
		mRepairMaterialButtonView = findViewById(R.id.button_repair_material);

		// 添加配件点击事件
		findViewById(R.id.view_repair_material_add).setOnClickListener(this);
		findViewById(R.id.view_repair_material_confirm).setOnClickListener(this);
		mRepairPersonCallView = findViewById(R.id.ivCall);
		mRepairPersonCallView.setOnClickListener(this);

		mPeopleName = (TextView) findViewById(R.id.tvPeopleDetail);
		peopelLayout = (LinearLayout) findViewById(R.id.taskPeopleLayout);
		peopelLayout.setClickable(false);
		final SharedPreferences sharedPreferences = QPIApplication.sharedPreferences;
		alreaySyn = sharedPreferences.getBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, false);

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.PullToRefreshView);
		mPullToRefreshView.setHeadViewBackground(R.drawable.project_qpi_person_bg);
		mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				// The 300 ms delay lets the refresh header appear before work starts; the synced
				// flag is read again because a background sync may have finished since initViews
				// ran.
				mPullToRefreshView.postDelayed(new Runnable() {
					@Override
					public void run() {
						alreaySyn = sharedPreferences.getBoolean(AppConstants.ALREADY_SYN_MAINTAIN_TASK, false);
						if (!alreaySyn) {
							// A sync that is already running is not started a second time; the
							// header is closed with a toast instead.
							if (sharedPreferences.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false)) {
								Toast.makeText(mContext, R.string.sync_in_background, Toast.LENGTH_SHORT).show();
								mPullToRefreshView.onHeaderRefreshComplete();
							} else {
								syncFromServer();
							}
						} else {
							// Once local data has been synced, orders on the web path only need a
							// server reload, not a full sync.
							if ("ACTION_FROM_WEB".equals(mAction)) {
								reloadOrder();
							} else {
								if (sharedPreferences.getBoolean("IS_SYNC_MAINTAIN_IN_PROGRESS", false)) {
									Toast.makeText(mContext, R.string.sync_in_background, Toast.LENGTH_SHORT).show();
									mPullToRefreshView.onHeaderRefreshComplete();
								} else {
									syncFromServer();
								}
							}
						}
					}
				}, 300);
			}
		});
		// The first visit before any sync starts a sync automatically; later visits load from
		// onResume instead.
		if (!alreaySyn) {
			// 进入页面后自动触发刷新，开始读取数据
			mPullToRefreshView.startHeaderRefresh(true, 300);
		}

		// Only header refresh is used; the footer listener just closes any footer refresh at once.
		mPullToRefreshView.setFootViewEnabled(false);
		mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				mPullToRefreshView.onFooterRefreshComplete();
			}
		});

		mCodeLayout = findViewById(R.id.faultCodeLayout);
		mTvCode = (TextView) findViewById(R.id.tvFaultCode);
		mKnowLayout = findViewById(R.id.knowLayout);
		mTvKnow = (TextView) findViewById(R.id.tvKnow);
		mIvArrow = (ImageView) findViewById(R.id.ivArrow);
		mKnowMap = new HashMap<String, String>();

	}

	/**
	 * Opens the scanner; onActivityResult handles request code 409 and turns a matching scan into
	 * an asset-record screen for this order.
	 */
	public void onBtnMidClicked(View view) {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 409);

	}

	// 显示工单信息的方法
	private void bindOrderDetail() {
		// Fills the header fields, parts panel, fault-code row, helper list and record list from
		// mRepairOrder and mRepairRecords. Both record loaders call it only after mRepairOrder has
		// been set, and each call rebuilds the record views and the helper list from scratch.
		TextView tvLocation = (TextView) findViewById(R.id.tvDetailLocation);
		tvLocation.setText(mRepairOrder.getLocation());

		TextView tvCate = (TextView) findViewById(R.id.tvCate);
		tvCate.setText(mRepairOrder.getCateName());

		TextView tvTaskDetail = (TextView) findViewById(R.id.tvTaskDetail);
		tvTaskDetail.setText(mRepairOrder.getTaskDesc());

		TextView tvRepairPerson = (TextView) findViewById(R.id.tvRepairPerson);
		tvRepairPerson.setText(mRepairOrder.getFinder());

		findViewById(R.id.detailLocationLayout).setOnClickListener(this);
		findViewById(R.id.cateLayout).setOnClickListener(this);
		findViewById(R.id.taskDetailLayout).setOnClickListener(this);

		// Here an empty user id never counts as mine, whereas updateOperLayoutVisibility treats an
		// empty order holder as mine.
		final boolean isMine = !AppUtils.isEmpty(mUserId) && mUserId.equals(mRepairOrder.getCurrId());

		// 判断工单是否需要配件信息
		boolean isNeedShowMaterialInfo = !"ACTION_FROM_WEB".equals(mAction) && isMine;
		if (isNeedShowMaterialInfo) {
			// Example: a non-web order held by this user in state "2" shows the parts panel and
			// starts loadMaterials; the same order in state "4" hides the panel.
			isNeedShowMaterialInfo = "2".equals(mRepairOrder.getReceiptState());
		}

		if (isNeedShowMaterialInfo) {
			mRepairMaterialLayout.setVisibility(View.VISIBLE);
			loadMaterials();
		} else {
			mRepairMaterialLayout.setVisibility(View.GONE);
			mRepairMaterialContentView.setVisibility(View.GONE);
		}

		if (!AppUtils.isEmpty(mRepairOrder.getFcodeId())) {
			mCodeLayout.setVisibility(View.VISIBLE);
			mTvCode.setText(mRepairOrder.getFcodeName());
			// The knowledge lookup runs on the thread pool so it does not wait behind the serial
			// record loaders.
			new LoadKnowledgeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mCodeLayout.setVisibility(View.GONE);
		}

		// 设置联系报修人信息
		if (AppUtils.isEmpty(mRepairOrder.getConPhone())) {
			mRepairPersonCallView.setVisibility(View.GONE);
		} else {
			mRepairPersonCallView.setVisibility(View.VISIBLE);
		}

		peopelLayout.setVisibility(View.GONE);
		if (!"ACTION_FROM_WEB".equals(mAction)) {
			String peopleName = "";
			mUserSelectedList.clear();
			if (!AppUtils.isEmpty(mRepairOrder.getHelpUserInfo())) {
				String json = mRepairOrder.getHelpUserInfo();
				try {
					JSONArray jsonArray = new JSONArray(json);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						String user = object.getString("userName");
						// getString throws when a key is missing, so one malformed entry stops the
						// loop and leaves only the helpers parsed before it.
						if("1".equals(object.getString("type"))){
							// type为1的人员不显示
							continue;
						}
						peopleName += user + ";";
						UserInfo2 userItem = new UserInfo2();
						userItem.setUserId(object.getString("userId"));
						userItem.setUserName(user);
						// The rate is converted with AppUtils.yuanToFen before it is stored on the
						// helper.
						userItem.setRate(AppUtils.yuanToFen(object.getString("rate")));
						mUserSelectedList.add(userItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (!AppUtils.isEmpty(peopleName)) {
				mPeopleName.setText(peopleName);
				peopelLayout.setVisibility(View.VISIBLE);
			} else {
				peopelLayout.setVisibility(View.GONE);
			}
		} else {
			peopelLayout.setVisibility(View.GONE);
		}

		// 显示工单记录
		mLlRecord.removeAllViews();
		for (int i = 0; i < mRepairRecords.size(); i++) {
			OrderFollow r = mRepairRecords.get(i);
			// Each record gets a fresh layout, its index, the message id as its tag and the whole
			// order, so the record view knows its position and where it came from.
			RepairRecordLayout recordLayout = (RepairRecordLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.order_detail_layout, null);
			recordLayout.setPositon(i);
			recordLayout.setTag(msgId);
			recordLayout.setRepairOrder(mRepairOrder);
			recordLayout.setContent(r);
			mLlRecord.addView(recordLayout);
		}

		// 滚轴到底部
		scrollToBottom();
	}

	private void updateOperLayoutVisibility() {
		// Rush-flow orders show the bar unless the screen is read-only; updateOperButtons may
		// still hide it when another user holds the order.
		if ("ACTION_FROM_ORDER_RUSH".equals(mAction)) {
			// 判断是否是抢单工单
			if (mViewOnly) {
				mLlOper.setVisibility(View.GONE);
			} else {
				mLlOper.setVisibility(View.VISIBLE);
			}
		} else {
			if ("ACTION_TEAM_TASK_MANAGE".equals(mModuleType)) {
				mLlOper.setVisibility(View.GONE);
			} else if ("ACTION_FROM_WEB".equals(mAction)) {
				// In the web task pool, only unaccepted orders (state "0") show actions, and only
				// to a repairer, a dispatch-center user or a manager.
				if ("ACTION_TASK_POOL".equals(mModuleType) && "0".equals(mRepairOrder.getReceiptState())) {
					if (!AppUtils.isEmpty(isRepairer) || "1".equals(isDispatchCenter) || "1".equals(isManager)) {
						mLlOper.setVisibility(View.VISIBLE);
					} else {
						mLlOper.setVisibility(View.GONE);
					}
				} else {
					mLlOper.setVisibility(View.GONE);
				}
			} else {
				// Example: a currId of "" or one equal to mUserId counts as mine; the bar then
				// also needs a writable view and at least one loaded action.
				boolean isMine = AppUtils.isEmpty(mRepairOrder.getCurrId()) || mRepairOrder.getCurrId().equals(mUserId);
				if (isMine && !mViewOnly && mActions.size() > 0) {
					// 显示底部操作布局
					mLlOper.setVisibility(View.VISIBLE);
				} else {
					mLlOper.setVisibility(View.GONE);
				}
			}
		}
	}

	// 隐藏所有的按钮，再根据操作列表显示
	private void updateOperButtons() {
		// Resets all four buttons, then fills them with rush buttons for unaccepted orders and
		// with mActions in order. Buttons 1 to 3 show actions 0 to 2, and button 4 shows action 3
		// when exactly four exist, otherwise "more". Example: six actions give button 4 the label
		// "more", whose popup lists actions 3, 4 and 5.
		updateOperLayoutVisibility();
		mTvOper1.setVisibility(View.GONE);
		mTvOper2.setVisibility(View.GONE);
		mTvOper3.setVisibility(View.GONE);
		mTvOper4.setVisibility(View.GONE);
		// 判断是否是抢单工单，如果是且目前状态未接单，则显示抢单按钮
		if ("ACTION_FROM_ORDER_RUSH".equals(mAction)) {
			// The rush button gets no tag, so onClick recognises it by mAction and the receipt
			// state rather than by its tag.
			if ("0".equals(mRepairOrder.getReceiptState())) {
				mTvOper1.setVisibility(View.VISIBLE);
				mTvOper1.setText(R.string.order_rush);
				mTvOper1.setOnClickListener(this);
				return ;
			} else {
				// After acceptance, a rush-flow order keeps its bar only for the user who now
				// holds it.
				if (AppUtils.isEmpty(mUserId) || !mUserId.equals(mRepairOrder.getCurrId())) {
					mLlOper.setVisibility(View.GONE);
					return ;
				}
			}
		}

		if ("ACTION_FROM_WEB".equals(mAction) && "ACTION_TASK_POOL".equals(mModuleType)) {
			if ("0".equals(mRepairOrder.getReceiptState())
					&& !AppUtils.isEmpty(isRepairer)) {
				// Button 2 is used so that onClick can tell the pool rush apart from the others;
				// an action loaded at index 1 later overwrites this text and sets a tag.
				mTvOper2.setVisibility(View.VISIBLE);
				mTvOper2.setText(R.string.order_rush);
				mTvOper2.setOnClickListener(this);
			}
		}

		if (mActions.size() == 0) {
			// 没有可用操作
			return;
		}
		for (int i = 0; i < mActions.size(); i++) {
			if (i == 0) {
				mTvOper1.setVisibility(View.VISIBLE);
				mTvOper1.setText(mActions.get(i).getActionName());
				mTvOper1.setTag(mActions.get(i));
				mTvOper1.setOnClickListener(this);
			} else if (i == 1) {
				mTvOper2.setVisibility(View.VISIBLE);
				mTvOper2.setText(mActions.get(i).getActionName());
				mTvOper2.setTag(mActions.get(i));
				mTvOper2.setOnClickListener(this);
			} else if (i == 2) {
				mTvOper3.setVisibility(View.VISIBLE);
				mTvOper3.setText(mActions.get(i).getActionName());
				mTvOper3.setTag(mActions.get(i));
				mTvOper3.setOnClickListener(this);
			} else if (i == 3) {
				mTvOper4.setVisibility(View.VISIBLE);
				if (mActions.size() == 4) {
					mTvOper4.setText(mActions.get(i).getActionName());
					mTvOper4.setTag(mActions.get(i));
					mTvOper4.setBackgroundDrawable(getResources().getDrawable(R.drawable.content_normal));
				} else {
					// The "more" string as tag marks this button for showMoreActions in onClick.
					mTvOper4.setText(getString(R.string.more));
					mTvOper4.setTag(getString(R.string.more));
					mTvOper4.setBackgroundDrawable(getResources().getDrawable(R.drawable.content_normal));
				}
				mTvOper4.setOnClickListener(this);
			}
		}
	}

	/**
	 * Posting defers the scroll to a later turn of the main message loop, after bindOrderDetail
	 * has added the record views.
	 */
	private void scrollToBottom() {
		Handler handler = new Handler();
		handler.post(new Runnable() {

			@Override
			public void run() {
				mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	// 点击刷新按钮时触发的方法。
	public void onBtnRightClicked(View v) {
		// Starts the header refresh, which runs the same listener as a pull gesture.
		mPullToRefreshView.startHeaderRefresh(true, 300);
	}

	/**
	 * 重新加载工单信息。
	 */
	private void reloadOrder() {
		// 隐藏底部操作布局
		mLlOper.setVisibility(View.GONE);
		new LoadOrderTask().execute();
	}

	/**
	 * 从服务器同步数据。
	 */
	public void syncFromServer() {
		// The sync runs on a plain thread; results come back through onMessage because this
		// activity is passed in as the listener.
		MaintainOrderSyncTask maintainOrderSyncTask = new MaintainOrderSyncTask(this, mRepairOrderId,this);
		new Thread(maintainOrderSyncTask).start();
	}

	/**
	 * 重新加载本地工单信息。
	 */
	private void loadLocalOrder() {
		// 隐藏底部操作布局
		mLlOper.setVisibility(View.GONE);
		// The bar is hidden first so stale buttons cannot be tapped while the order reloads; the
		// definition and action loads show it again.
		new LoadLocalOrderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	/**
	 * Reads the launch extras before initViews, because initViews and both load paths branch on
	 * mAction, mViewOnly and mModuleType.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		mContext = this;

		Intent intent = getIntent();
		mAction = intent.getAction();
		mRepairOrderId = intent.getStringExtra("repairOrderId");
		mViewOnly = intent.getBooleanExtra("mViewOnly", false);
		myAccount = intent.getStringExtra("my_account_key");
		msgId = intent.getStringExtra("messageId");
		mModuleType = intent.getStringExtra("moduleType");
		isDispatchCenter = getIntent().getStringExtra("isDispatchCenter");
		isRepairer = getIntent().getStringExtra("isRepairer");
		isManager = getIntent().getStringExtra("isManager");
		// The chat database is opened for the account, so the receiver and the rush flow can check
		// and delete the message that opened this screen.
		mSQLiteManage = new DatabaseHelper(this, myAccount);
		mRespondTypes = new ArrayList<CheckableItem>();
		mGoodInfos = new ArrayList<StoreGoodInfor>();// 物品集合
		mMaterialNumberMap = new HashMap<String, Integer>();// 物品的实际使用数量集合

		mShortGoodIds = new ArrayList<String>();
		mShortGoodNumbers = new ArrayList<Integer>();
		mShortGoodInfos = new ArrayList<String>();

		mUserSelectedList = new ArrayList<UserInfo2>();
		isMaintainTaskDisposeEnabled = ConfigManager.getInstance().isMaintainTaskDisposeEnabled();

		// 初始化界面
		initViews();

		// Only orders off the web path record the access time, listen for message deletion and get
		// checkedFlag "1"; onDestroy unregisters under the same condition.
		if (!"ACTION_FROM_WEB".equals(mAction)) {
			new MaintainSyncTool(this).saveAccessTimeAsync(mRepairOrderId, mUserId);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("message_delete_action");
			registerReceiver(mReceiver, intentFilter);
			ContentResolver contentResolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put("checkedFlag", "1");
			String where = "repairOrderId = ? AND currUserId = ?";
			contentResolver.update(QPIPhoneProvider.REPAIR_ORDER_URI, values, where,
					new String[] { mRepairOrderId, mUserId });
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Loading here also covers returning from action screens, so a synced order is reloaded
		// each time the screen comes back into view.
		if (alreaySyn) {
			// 如果已经同步本地工单信息
			if ("ACTION_FROM_WEB".equals(mAction)) {
				reloadOrder();
			} else {
				// 从本地数据库获取工单信息
				loadLocalOrder();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Async callbacks that finish after this point skip their dialog work.
		isDestroyed = true;
		if (!"ACTION_FROM_WEB".equals(mAction)) {
			unregisterReceiver(mReceiver);
		}
	}

	@Override
	public void onClick(View view) {
		// Dispatches by view identity first and by id second; the action buttons carry their
		// ActionInfo as a tag set in updateOperButtons.
		int id = view.getId();
		// 判断点击的按钮，并进行相应的处理
		if (view == mLlCheckDetail) {
			if (mRepairRecords.size() == 0) {
				return;
			}
			// Index 0 is the start record, since both record loaders move it to the front.
			OrderFollow r = mRepairRecords.get(0);
			String recpitState = r.getReceiptState();
			Intent intent = new Intent(this, RecordDetailActivity.class);
			intent.putExtra("state", recpitState);
			intent.putExtra("repairOrderId", r.getRepairOrderId());
			intent.putExtra("submitDate", r.getSubmitDate());
			intent.putExtra("repairRecord", r);
			startActivity(intent);
		} else if (id == R.id.detailLocationLayout || id == R.id.cateLayout || id == R.id.taskDetailLayout) {
			OrderFollow r = new OrderFollow();
			r.setRepairOrderId(mRepairOrderId);
			Intent intent = new Intent(mContext, StartOrderDetailActivity.class);
			if ("ACTION_FROM_WEB".equals(mAction)) {
				intent.setAction("ACTION_FROM_WEB");
				intent.putExtra("repairOrder", mRepairOrder);
			}
			intent.putExtra("repairRecord", r);
			intent.putExtra("viewOnly", true);
			intent.putExtra("messageId", msgId);
			mContext.startActivity(intent);
		} else if (id == R.id.repairMaterialLayout) {
			// The choice dialog is built once and reused; its three items choose parts (request
			// REQUEST_REPAIR_MATERIAL), self-supplied parts ("2") or no parts needed ("3").
			if (mRepairMaterialDialog == null) {
				String[] items = getResources().getStringArray(R.array.repair_material);
				mRepairMaterialDialog = new AlertDialog.Builder(mContext).setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// 所需要配件
							case 0:
								Intent intent = new Intent(mContext, ChooseMaterialStoreActivity.class);
								intent.setAction("fromWeb");
								intent.putParcelableArrayListExtra("selectGoods", (ArrayList<StoreGoodInfor>) mGoodInfos);
								intent.putExtra("repairOrderId", mRepairOrderId);
								intent.putExtra("projectId", mRepairOrder.getProjectId());
								startActivityForResult(intent, REQUEST_REPAIR_MATERIAL);
								break;
							case 1:
								// 自采配件
								setMaterialUsage("2");
								break;
							case 2:
								// 无需配件
								setMaterialUsage("3");
								break;
							default:
								break;
						}
					}
				}).create();
			}
			mRepairMaterialDialog.show();
		} else if (id == R.id.view_repair_material_add) {
			Intent intent = new Intent(mContext, ChooseMaterialStoreActivity.class);
			intent.setAction("fromWeb");
			intent.putParcelableArrayListExtra("selectGoods", (ArrayList<StoreGoodInfor>) mGoodInfos);
			intent.putExtra("repairOrderId", mRepairOrderId);
			intent.putExtra("projectId", mRepairOrder.getProjectId());
			startActivityForResult(intent, REQUEST_REPAIR_MATERIAL);
		} else if (id == R.id.view_repair_material_confirm) {
			if (AppUtils.checkNetworkOrPrompt(mContext)) {
				// 判断数量是否为0
				int originLength = mGoodInfos.size();
				// Zero-quantity goods are dropped before the prompt; if any were dropped, the
				// local order row is rewritten at once so it matches the list.
				pruneGoods(null);
				final int length = mGoodInfos.size();
				if (originLength != length) {
					updateGoodsOrder(mRepairOrderId, null);
				}

				// 询问是否确认提交
				new MessageDialog(this, getString(R.string.confirm_before_commit), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// isUploadGoodsOrder stays set until submitMaterials finishes, so repeated
						// confirmations start only one upload.
						if (!isUploadGoodsOrder) {
							isUploadGoodsOrder = true;
							submitMaterials();
						}
					}
				}).show();

			}
		} else if (view == mTvOper1 || view == mTvOper2 || view == mTvOper3) {
			// In the web task pool, button 2 on an unaccepted order is the rush button, so it
			// bypasses the tag handling below.
			if ("ACTION_FROM_WEB".equals(mAction) && "ACTION_TASK_POOL".equals(mModuleType)
					&& "0".equals(mRepairOrder.getReceiptState()) && view == mTvOper2) {
				if (!isRushing) {// 防止多次点击
					isRushing = true;
					rushOrder();
				}
				return;
			}
			if ("ACTION_FROM_ORDER_RUSH".equals(mAction)) {
				// "抢单"按钮的处理逻辑
				if ("0".equals(mRepairOrder.getReceiptState())) {
					if (!isRushing) {// 防止多次点击
						isRushing = true;
						// 启动消息服务。
						Intent serviceIntent = new Intent(mContext, MessageService.class);
						serviceIntent.setAction("MessageService");
						serviceIntent.putExtra("my_account_key", myAccount);
						serviceIntent.putExtra("messageId", msgId);
						// The message service is started with the account and message id before
						// the rush request is sent.
						startService(serviceIntent);
						rushOrder();
					}
					return;
				}
			}
			final ActionInfo action = (ActionInfo) view.getTag();
			// Completing actions go to OrderFinishActivity and all others go to AutoFormActivity;
			// both use request code 13 and pass the newest record's sortNum.
			if (action.getIsComplete() == 1) {
				// 开启合同外工单配置时，先询问该工单是否是合同外工单
				if (ConfigManager.getInstance().isMaintainTaskOutOfContract()) {
					MessageDialog messageDialog = new MessageDialog(mContext, getString(R.string.whether_contact_task),
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// This listener completes the order as out of contract through
									// UploadRecordTask, without opening the finish screen.
									UploadRecordTask uploadRecordTask = new UploadRecordTask();
									uploadRecordTask.execute();

								}
							}, new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// 判断是否需要对配件进行操作
									if (mRepairMaterialContentView.getVisibility() == View.VISIBLE
											&& mRepairMaterialButtonView.getVisibility() == View.VISIBLE) {
										// The content view and confirm button are both visible
										// while chosen parts have not yet been submitted, and the
										// finish screen stays blocked until they are.
										Toast.makeText(mContext, getString(R.string.confirm_repair_material_number), Toast.LENGTH_SHORT).show();
									} else if (mRepairRecords.size() != 0) {
										// The newest record supplies projectId and sortNum, since
										// records are held oldest first after the start record.
										OrderFollow r = mRepairRecords.get(mRepairRecords.size() - 1);
										Intent intent = new Intent(OrderDetailActivity.this, OrderFinishActivity.class);
										intent.setAction(mAction);
										intent.putExtra("action", action);
										intent.putExtra("srgArray", srgObject != null ? srgObject.toString() : "[]");
										intent.putExtra("repairOrder", mRepairOrder);
										intent.putExtra("projectId", r.getProjectId());
										intent.putExtra("sortNum", r.getSortNum());
										startActivityForResult(intent, 13);
									}
								}
							});
					messageDialog.setButtonTexts("是", "否");
					messageDialog.show();
				} else {
					// 判断是否需要对配件进行操作
					if (action.getIsComplete() == 1
							&& mRepairMaterialContentView.getVisibility() == View.VISIBLE
							&& mRepairMaterialButtonView.getVisibility() == View.VISIBLE) {
						Toast.makeText(mContext, getString(R.string.confirm_repair_material_number), Toast.LENGTH_SHORT).show();
					} else if (mRepairRecords.size() != 0) {
						OrderFollow r = mRepairRecords.get(mRepairRecords.size() - 1);
						Intent intent = new Intent(this, OrderFinishActivity.class);
						intent.setAction(mAction);
						intent.putExtra("action", action);
						intent.putExtra("repairOrder", mRepairOrder);
						intent.putExtra("projectId", r.getProjectId());
						intent.putExtra("sortNum", r.getSortNum());
						startActivityForResult(intent, 13);
					}
				}

			} else {
				ActionInfo actionInfo = (ActionInfo) view.getTag();
				// 判断是否需要先确认配件数量
				if (actionInfo.getIsComplete() == 1 && "2".equals(mRepairOrder.getReceiptState())
						&& !"3".equals(actionInfo.getActionId())
						&& mRepairMaterialContentView.getVisibility() == View.VISIBLE
						&& mRepairMaterialButtonView.getVisibility() == View.VISIBLE) {
					Toast.makeText(mContext, getString(R.string.confirm_repair_material_number), Toast.LENGTH_SHORT).show();
				} else if (mRepairRecords.size() != 0) {
					OrderFollow r = mRepairRecords.get(mRepairRecords.size() - 1);
					Intent intent = new Intent(this, AutoFormActivity.class);
					intent.setAction(mAction);
					intent.putExtra("action", actionInfo);
					intent.putExtra("repairOrder", mRepairOrder);
					// A projectId passed to this activity takes precedence over the order's own.
					intent.putExtra("projectId", getIntent().getStringExtra("projectId"));
					if (getIntent().getStringExtra("projectId") == null) {
						intent.putExtra("projectId", mRepairOrder.getProjectId());
					}
					intent.putExtra("sortNum", r.getSortNum());
					startActivityForResult(intent, 13);
				}
			}
		} else if (view == mTvOper4) {
			// Returns early with no records, because the newest record is read below.
			if (mRepairRecords.size() == 0) {
				return;
			}
			OrderFollow r = mRepairRecords.get(mRepairRecords.size() - 1);
			Object object = view.getTag();
			if (object instanceof WorkflowDefinition) {
				ActionInfo action = (ActionInfo) object;
				// 判断是否需要配件
				if (action.getIsComplete() == 1
						&& "2".equals(mRepairOrder.getReceiptState())
						&& !"3".equals(action.getActionId())
						&& mRepairMaterialContentView.getVisibility() == View.VISIBLE
						&& mRepairMaterialButtonView.getVisibility() == View.VISIBLE) {
					Toast.makeText(mContext, getString(R.string.confirm_repair_material_number), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(this, AutoFormActivity.class);
					intent.setAction(mAction);
					intent.putExtra("action", action);
					intent.putExtra("repairOrder", mRepairOrder);
					intent.putExtra("projectId", r.getProjectId());
					startActivityForResult(intent, 12);
				}
			} else {
				// The highlight is reset by the popup's dismiss listener.
				mTvOper4.setTextColor(getResources().getColor(R.color.btnset_hover));
				showMoreActions();
			}
		} else if (view == mRepairPersonCallView) {
			String mPhoneNumber = mRepairOrder.getConPhone();
			// The call icon is visible only when the order has a contact phone.
			AppUtils.dialPhone(mContext, mPhoneNumber);
		}
	}

	// 完成工单的方法
	private int completeOrder() {
		// Records an out-of-contract completion: it inserts a local record with state and action
		// "4" and status 1, moves the order to state "4" with its owner as holder, then uploads.
		// It runs on UploadRecordTask's background thread and returns the upload result code.
		String currentTime = AppUtils.formatMillis(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
		String recordId = AppUtils.generateUniqueId();
		ContentValues values = new ContentValues();
		values.put("repairOrderId", mRepairOrderId);
		values.put("repairRecordId", recordId);
		values.put("userId", mUserId);
		values.put("userName", mUserName);
		values.put("followId", mRepairOrder.getOwnerId());
		values.put("followName", mRepairOrder.getOwnerName());
		values.put("currUserId", mUserId);
		values.put("receiptState", "4");
		values.put("actionId", "4");
		values.put("actionName", "完成");
		// status 1 is the value uploadReceipt selects, so the record just inserted is the one
		// picked up below.
		values.put("status", 1);
		values.put("recordDesc", "合同外完成！");
		values.put("attachments", "0");
		values.put("submitDate", currentTime);
		getContentResolver().insert(QPIPhoneProvider.REPAIR_RECORD_URI, values);

		// 更新工单表中的状态。
		ContentValues recordValues = new ContentValues();
		recordValues.put("receiptState", "4");
		recordValues.put("currId", mRepairOrder.getOwnerId());
		getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, recordValues, "repairOrderId =? AND currUserId=?",
				new String[] { mRepairOrderId, mUserId });

		// 上传工单记录。
		int result = uploadReceipt();

		return result;
	}

	/**
	 * Sends one pending record of this order to the server and returns the parsed result code, or
	 * 0 when no row matches or the post throws IllegalStateException.
	 */
	public int uploadReceipt() {
		xmlParseTool = new XmlParseTool();
		StringBuffer where = new StringBuffer();
		// 使用状态是“未上传”且当前用户是本用户的工单。
		List<String> whereArgs = new ArrayList<String>();
		where.append("status").append("= '").append(1).append("' and ").append("currUserId").append("= ? ");
		whereArgs.add(mUserId);
		if (!AppUtils.isEmpty(mRepairOrderId)) {
			where.append(" AND repairOrderId=?");
			whereArgs.add(mRepairOrderId);
		}

		int reslut = 0;
		InputStream inputStream;
		// 上传服务器的工单与工单记录信息。
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_RECORD_URI, null, where.toString(),
				whereArgs.toArray(new String[whereArgs.size()]), null);
		if (cursor != null) {
			// Only the first matching row is sent, even when several records are pending.
			if (cursor.moveToFirst()) {
				Map<String, String> params = new HashMap<String, String>();
				String firstCateId = cursor.getString(cursor.getColumnIndex("firstCateId"));
				params.put("receiptsId", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("repairOrderId"))));
				params.put("recordId", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("repairRecordId"))));
				params.put("userId", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("userId"))));
				params.put("followId", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("followId"))));
				params.put("receiptState", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("receiptState"))));
				params.put("subActionId", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("actionId"))));
				params.put("submitDate", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("submitDate"))));
				params.put("extendInfo", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("extendInfo"))));
				params.put("recordDesc", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("recordDesc"))));
				params.put("secondCateId", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("secondCateId"))));
				params.put("thirdCateId", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("thirdCateId"))));
				params.put("cateNumber", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("cateNumber"))));
				params.put("moreCateIds", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("moreCateIds"))));
				params.put("satisfaction", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("satisfaction"))));
				params.put("guidance", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("guidance"))));
				params.put("helpUserIds", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("helpUserIds"))));
				params.put("stockConsume", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("stockConsume"))));
				params.put("remarkId", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("remarkId"))));
				params.put("lacMateralId", AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("lacMateralId"))));
				// Every record sent through this method is flagged as out of contract.
				params.put("isOutContract", "1");
				// firstCateId is left out entirely when empty, instead of being sent as "".
				if (!AppUtils.isEmpty(firstCateId)) params.put("firstCateId", firstCateId);

				try {
					inputStream = AppUtils.httpPost("http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_uploadReceiptsRecordTI.do", params);
					reslut = xmlParseTool.parseResultCode2(inputStream);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		return reslut;
	}

	/**
	 * Tries to take the order: the background step posts the user and order ids and turns the
	 * reply into a JSON string, and handleRushResult applies it on the UI thread.
	 */
	@SuppressWarnings("unchecked")
	private void rushOrder() {
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {
				return fetchRushResult((String[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleRushResult((String) result);
			}

			protected String fetchRushResult(String... params) {
				String jsonStr = null;
				Map<String, String> paramsNameValue = new HashMap<String, String>();
				paramsNameValue.put("userId", mUserId);
				paramsNameValue.put("receiptsId", mRepairOrderId);
				InputStream inputStream;
				try {
					inputStream = AppUtils.httpPost("http://203.0.113.10:5902/qpi/sync_SyncMaintainTask_getTaskTI.do", paramsNameValue);
					jsonStr = xmlParseTool.parseResultToJson(inputStream);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				return jsonStr;
			}

			@Override
			protected void onPreExecute() {
				// Button 1 stays disabled until the reply arrives, alongside the isRushing flag
				// set by onClick.
				mTvOper1.setEnabled(false);
				if (!isDestroyed) {
					mProgressDialog = new ProgressDialog(OrderDetailActivity.this);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setTitle("获取数据");
					mProgressDialog.setMessage("请稍候···");
					mProgressDialog.setIndeterminate(false);
					mProgressDialog.setCancelable(true);
					mProgressDialog.show();
				}
			}

			protected void handleRushResult(String result) {
				if (!isDestroyed && mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// isRushing is cleared on every outcome so the user can try again.
				isRushing = false;
				mTvOper1.setEnabled(true);
				if (AppUtils.isEmpty(result)) {
					Toast.makeText(getApplicationContext(), getString(R.string.order_rush_failure), Toast.LENGTH_LONG)
							.show();
					return;
				}

				// A reply that is not JSON, or that lacks "result", leaves value at 0 and comment
				// empty, so nothing further happens.
				int value = 0;
				String comment = "";
				try {
					JSONObject jsonObject = new JSONObject(result);
					value = jsonObject.getInt("result");
					comment = jsonObject.getString("comment");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (!AppUtils.isEmpty(comment)) {
					Toast.makeText(getApplicationContext(), comment, Toast.LENGTH_LONG).show();
				}

				// In the web task pool, result 1 or 2 only marks the order modified and reloads it
				// from the server; no local rows are written.
				if ("ACTION_FROM_WEB".equals(mAction) && "ACTION_TASK_POOL".equals(mModuleType)
						&& "0".equals(mRepairOrder.getReceiptState())) {
					// 结果为1或2时重新加载工单
					if (value == 1 || value == 2) {
						isModified = true;
						mLlOper.setVisibility(View.GONE);
						reloadOrder();
					}
					return;
				}

				switch (value) {
					case 1:
						mLlOper.setVisibility(View.GONE);

						// For result 1, the order row gets the name of definition "1", falling
						// back to the wait_to_take_order string when that definition is missing.
						String stateName = getString(R.string.wait_to_take_order);
						// 根据definitionID查询工单状态显示的名称
						Cursor cursor = getContentResolver().query(QPIPhoneProvider.DEFINITION_URI, null, "definitionId=?", new String[] { "1" }, null);
						if (cursor != null) {
							stateName = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("definitionName")) : stateName;
							cursor.close();
						}
						// 修改所有的数据的状态
						ContentValues orderValues = new ContentValues();
						orderValues.put("status", 0);
						orderValues.put("receiptState", "1");
						orderValues.put("definitionName", stateName);
						orderValues.put("taskOperateFlow", "<1><9>");
						orderValues.put("currId", mUserId);
						orderValues.put("currUserId", mUserId);
						getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, orderValues,
								"repairOrderId=? AND currUserId=?", new String[] { mRepairOrderId, mUserId });
						// The newest record is reassigned to this user as follower, so the local
						// history matches the new holder.
						OrderFollow lastRecord = mRepairRecords.get(mRepairRecords.size() - 1);
						// 更改上一条记录为未上传状态
						ContentValues lastRecordValues = new ContentValues();
						lastRecordValues.put("status", 0);
						lastRecordValues.put("currUserId", mUserId);
						lastRecordValues.put("followId", mUserId);
						lastRecordValues.put("followName", mUserName);
						getContentResolver().update(QPIPhoneProvider.REPAIR_RECORD_URI, lastRecordValues,
								"repairRecordId=? AND currUserId=?", new String[] { lastRecord.getRecordId(), mUserId });
						// 更新消息记录。
						updateMessageState(false);
						// 更新待处理工单数量
						final SharedPreferences settings = QPIApplication.sharedPreferences;
						// The pending-order count goes up by one and the new-order flag is set;
						// the broadcast then lets other screens refresh.
						int maintainNum = settings.getInt(AppConstants.MAINTAIN_TASK_NUM, 0);
						SharedPreferences.Editor edit = settings.edit();
						edit.putInt(AppConstants.MAINTAIN_TASK_NUM, maintainNum + 1);
						edit.putBoolean(AppConstants.NEW_MAINTAN_TASK, true);
						edit.commit();
						Intent intent = new Intent("new_maintain_task_action");
						sendBroadcast(intent);
						// 加载该工单
						if ("ACTION_FROM_WEB".equals(mAction)) {
							reloadOrder();
						} else {
							loadLocalOrder();
						}
						break;
					case 2:
						// Result 2 deletes the originating message with the cleared flag and
						// closes the screen.
						mLlOper.setVisibility(View.GONE);
						// 更新消息记录。
						updateMessageState(true);
						finish();
						break;
				}
			}

		}.execute(new String[] {});

	}

	/**
	 * Deletes the message that opened this screen, passing the flag through to deleteChatMessage
	 * unchanged.
	 */
	private void updateMessageState(boolean isCleared) {
		// 更新消息记录。
		mSQLiteManage.deleteChatMessage(msgId, isCleared);
	}

	/**
	 * Lists the actions from index 3 onward in a popup anchored to button 4, since buttons 1 to 3
	 * already show actions 0 to 2.
	 */
	private void showMoreActions() {
		ArrayList<ActionInfo> infos = new ArrayList<ActionInfo>();
		int size = mActions.size() - 3;
		for (int i = 0; i < size; i++) {
			ActionInfo action = mActions.get(i + 3);
			infos.add(action);
		}
		LinearLayout container = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.btnset, null);
		ActionPopupAdapter adapter = new ActionPopupAdapter(this, infos);
		ListView lvDialog = (ListView) container.findViewById(R.id.lv_dialog);
		lvDialog.setAdapter(adapter);
		mPopupWindow = new PopupWindow(container, -2, -2);
		// An empty background drawable is set so that touches outside the popup dismiss it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setWidth(mTvOper4.getWidth());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setContentView(container);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mTvOper4.setTextColor(getResources().getColor(android.R.color.black));
			}
		});
		int[] outLocation = new int[2];
		mTvOper4.getLocationOnScreen(outLocation);
		// The popup is placed from the bottom-right corner, shifted by a quarter of button 4's
		// on-screen x position and raised by the button's height.
		mPopupWindow.showAtLocation(mTvOper4, Gravity.RIGHT | Gravity.BOTTOM, -outLocation[0] / 4, mTvOper4.getHeight());
		lvDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The row view's tag holds the ActionInfo; the newest record supplies projectId,
				// and request code 11 routes the result through onActivityResult like the other
				// action screens.
				OrderFollow r = mRepairRecords.get(mRepairRecords.size() - 1);
				// 弹出的操作小窗口的监听器
				ActionInfo a = (ActionInfo) view.getTag();
				Intent intent = new Intent(OrderDetailActivity.this, AutoFormActivity.class);
				intent.setAction(mAction);
				intent.putExtra("action", a);
				intent.putExtra("repairOrder", mRepairOrder);
				intent.putExtra("projectId", r.getProjectId());
				startActivityForResult(intent, 11);
				mPopupWindow.dismiss();
				mPopupWindow = null;
			}

		});

	}

	/**
	 * Runs completeOrder off the UI thread, reports the upload result, then finishes with the
	 * order as RESULT_OK whether or not the upload succeeded.
	 */
	private class UploadRecordTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			int result = completeOrder();
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (!isFinishing()) {
				mProgressDialog.dismiss();
			}

			// Only code 1 counts as success; 0 covers both a missing pending row and a failed
			// post.
			if (result == 1) {
				Toast.makeText(mContext, "该条数据上传成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, "该条数据上传失败", Toast.LENGTH_SHORT).show();
			}
			Intent intent = new Intent();
			intent.putExtra("repairOrder", mRepairOrder);
			setResult(RESULT_OK, intent);
			finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isFinishing()) {
				mProgressDialog = AppUtils.showProgressDialogById(mContext, R.string.please_wait_for_a_sec,
						R.string.please_wait_for_a_sec, true, false, mProgressDialog);
			}
		}
	}

	/**
	 * 将缺料上报操作加入操作列表。
	 */
	private void addShortMaterialAction() {
		// The action is cached after the first lookup; otherwise the action table is searched by
		// the short_material display name.
		if (null == mShortMaterialAction) {
			Cursor actionCursor = getContentResolver().query(QPIPhoneProvider.ACTION_URI, null,
					"actionName='" + getString(R.string.short_material) + "'", null, null);
			if (actionCursor != null) {
				if (actionCursor.moveToFirst()) {
					mShortMaterialAction = new ActionInfo();
					mShortMaterialAction.setActionId(actionCursor.getString(actionCursor.getColumnIndex("actionId")));
					mShortMaterialAction.setActionName(actionCursor.getString(actionCursor.getColumnIndex("actionName")));
					mShortMaterialAction.setResultStatus(actionCursor.getString(actionCursor.getColumnIndex("resultStatus")));
					mShortMaterialAction.setIsReject(actionCursor.getInt(actionCursor.getColumnIndex("isReject")));
					mShortMaterialAction.setIsRecieve(actionCursor.getInt(actionCursor.getColumnIndex("isRecieve")));
					mShortMaterialAction.setIsComplete(actionCursor.getInt(actionCursor.getColumnIndex("isComplete")));
					mShortMaterialAction.setIsCancel(actionCursor.getInt(actionCursor.getColumnIndex("isCancel")));
				}
				actionCursor.close();
			}
		}
		if (null != mShortMaterialAction) {
			// Inserted at index 0 so it takes button 1 after updateOperButtons; callers check
			// mActions.contains first, so it is not added twice.
			mActions.add(0, mShortMaterialAction);
		}
	}

	/**
	 * Handles results only on RESULT_OK; a cancelled screen leaves everything unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 只有返回状态码为OK时才执行
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == 11 || requestCode == 12 || requestCode == 13) {
				if (data != null) {
					// The action screen hands back its updated order, which replaces mRepairOrder
					// before onResume reloads.
					mRepairOrder = (RepairOrder) data.getSerializableExtra("repairOrder");
					if (data.getBooleanExtra("isModified", false)) {
						isModified = true;
						if ("ACTION_FROM_WEB".equals(mAction)) {
							// 返回工单信息并结束界面。
							setResult(Activity.RESULT_OK, data);
							// super.finish skips this class's finish override, so the result just
							// set is not replaced with getIntent().
							super.finish();
						}
					}
				} else {
					// 通知刷新工单数目
					sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));
					finish();
				}
			} else if (RESULT_SUBIMIT == requestCode) {
				// data is read directly here, so this request needs a result intent carrying
				// "peopleOrderList".
				peopleOrderList = (String) data.getExtras().get("peopleOrderList");
				new SaveHelpUsersTask(peopleOrderList).execute();
			} else if (REQUEST_REPAIR_MATERIAL == requestCode) {
				// 加载维修配件信息
				loadShortGoods();

				// Short goods are reloaded before the null check, so availability follows the
				// stored row even when no selection came back.
				if (null == data) {
					return;
				}

				// 将返回的配件集合增加到本地集合中
				mGoodInfos.clear();
				ArrayList<StoreGoodInfor> arrayList = data.getParcelableArrayListExtra("selectGoods");
				if (null != arrayList) {
					mGoodInfos.addAll(arrayList);
				}

				if (mMaterialAdapter == null) {
					mMaterialAdapter = new MaterialAdapter(this, mGoodInfos);
					mMaterialListView.setAdapter(mMaterialAdapter);
				} else {
					mMaterialAdapter.notifyDataSetChanged();
				}

				// 将物品数量信息加入
				for (StoreGoodInfor storeGoodInfor : mGoodInfos) {
					// Newly chosen goods start at quantity 1, and keys already present keep their
					// quantity. Example: if H1S1 is at 3 and the chooser adds H2S2, the map gains
					// H2S2 = 1 and H1S1 stays 3.
					if (!mMaterialNumberMap.containsKey(storeGoodInfor.getStoreId() + storeGoodInfor.getSrgId())) {
						mMaterialNumberMap.put(storeGoodInfor.getStoreId() + storeGoodInfor.getSrgId(), 1);
					}
				}

				// 每次变换都动态更新记录数据
				srgObject = new JSONArray();
				for (int i = 0; i < mGoodInfos.size(); i++) {
					StoreGoodInfor infor = mGoodInfos.get(i);
					JSONObject object = new JSONObject();
					try {
						object.put("srgId", infor.getSrgId());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					srgObject.put(object);
				}

				if (mGoodInfos.size() == 0) {
					mRepairMaterialLayout.setOnClickListener(this);
					mRepairMaterialArrowView.setVisibility(View.VISIBLE);
					mRepairMaterialContentView.setVisibility(View.GONE);
					// With no goods, the row goes back to the choice dialog and shows the stored
					// usage label, and the short-material action is dropped.
					mRepairMaterialText.setText(materialStateLabel(mRepairOrder.getRepairMaterial()));

					// 本地移除缺料上报流程
					if (mActions.contains(mShortMaterialAction)) {
						mActions.remove(mShortMaterialAction);
						updateOperButtons();
					}

				} else {
					mRepairMaterialLayout.setOnClickListener(null);
					mRepairMaterialArrowView.setVisibility(View.GONE);
					mRepairMaterialContentView.setVisibility(View.VISIBLE);
					mRepairMaterialText.setText(mGoodInfos.size() + getString(R.string.piece_unit_name));
				}

				Cursor cursor = getContentResolver().query(QPIPhoneProvider.STORE_GOOD_ORDER_URI, null, "taskId=? AND userId=?",
						new String[] { mRepairOrderId, mUserId }, null);
				// The store-good row is updated when one exists for this order and user and
				// inserted otherwise, so each order keeps a single row.
				boolean hasGoodRecord = false;
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						hasGoodRecord = true;
					}
					cursor.close();
				}
				if (hasGoodRecord) {
					updateGoodsOrder(mRepairOrderId, null);
				} else {
					insertGoodsOrder(null);
				}

			} else if (409 == requestCode) {
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("barcoderesult");
				// Only scans containing this fixed prefix are used; the device code is what
				// remains after the prefix is removed, and an empty remainder is rejected.
				String pattern = "http://m.device.example/?sn=";
				if (!AppUtils.isEmpty(scanResult) && scanResult.contains(pattern)) {
					String qr_code = scanResult.replace(pattern, "");
					if (AppUtils.isEmpty(qr_code)) {
						Toast.makeText(this, R.string.device_code_is_empty, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, AssertRecordActivity.class);
					intent.putExtra("MAINTAIN_ID", mRepairOrderId);
					intent.putExtra("SHOULD_EDIT", true);
					intent.putExtra("qr_code", qr_code);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Reads the order's store-good row: goodsInfo goes to mGoodInfor for loadMaterials, and
	 * shortIds is split into the three parallel short lists. With no row, the lists end up empty
	 * but mGoodInfor keeps its previous value.
	 */
	private void loadShortGoods() {
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.STORE_GOOD_ORDER_URI, null, "taskId=? AND userId=?",
				new String[] { mRepairOrderId, mUserId }, null);
		String shortIds = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mGoodInfor = cursor.getString(cursor.getColumnIndex("goodsInfo"));
				shortIds = cursor.getString(cursor.getColumnIndex("shortIds"));
			}
			cursor.close();
		}
		mShortGoodIds.clear();
		mShortGoodNumbers.clear();
		mShortGoodInfos.clear();
		if (!AppUtils.isEmpty(shortIds)) {
			try {
				JSONArray jsonArray = new JSONArray(shortIds);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String goodId = jsonObject.getString("goodId");
					String availNumber = jsonObject.getString("availNumber");
					String houseId = jsonObject.getString("houseId");
					String srgId = jsonObject.getString("srgId");
					mShortGoodIds.add(houseId + srgId);
					// An empty availNumber counts as 0.
					mShortGoodNumbers.add(AppUtils.isEmpty(availNumber) ? 0 : Integer.valueOf(availNumber));
					mShortGoodInfos.add(jsonObject.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds the parts list from mGoodInfor: it parses the JSON, looks up store names, joins
	 * each srgId to its goods data and makes one entry for each store holding that srgId. Results
	 * are built in private collections and swapped into the shared ones on the UI thread.
	 */
	private void loadMaterials() {
		new AsyncTask<Void, Void, Void>() {

			private final Map<String, Integer> numberMap = new HashMap<String, Integer>();
			private final List<StoreGoodInfor> goodInfos = new ArrayList<StoreGoodInfor>();

			@Override
			protected Void doInBackground(Void... params) {
				// 从本地数据库加载配件信息
				if (!AppUtils.isEmpty(mGoodInfor)) {
					List<String> srgIds = new ArrayList<String>();
					List<String> houseIds = new ArrayList<String>();
					Map<String, List<String>> houseMap = new HashMap<String, List<String>>();
					Map<String, StoreGoodInfor> storeMap = new HashMap<String, StoreGoodInfor>();

					try {
						JSONArray jsonArray = new JSONArray(mGoodInfor);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String goodId = jsonObject.getString("goodId");
							String srgId = jsonObject.getString("srgId");
							String number = jsonObject.getString("number");
							String houseId = jsonObject.getString("houseId");
							// Quantities are keyed by houseId + srgId, the same key used by
							// mMaterialNumberMap and the short lists.
							numberMap.put(houseId + srgId, Integer.valueOf(number));

							// Example: entries (S1, H1, 2) and (S1, H2, 1) give houseMap S1 → [H1,
							// H2] and numberMap H1S1 → 2, H2S1 → 1, and later two list entries for
							// S1.
							List<String> houseIdList = houseMap.get(srgId);
							if (null == houseIdList) {
								houseIdList = new ArrayList<String>();
							}
							houseIdList.add(houseId);
							houseMap.put(srgId, houseIdList);
							if (!srgIds.contains(srgId)) {
								srgIds.add(srgId);
							}
							if (!houseIds.contains(houseId)) {
								houseIds.add(houseId);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (houseIds.size() > 0) {
						// Store names for all house ids are loaded in one query and kept in
						// storeMap by storeId.
						Cursor storeCursor = getContentResolver().query(QPIPhoneProvider.STORE_PROJECT_GOOD_URI, null,
								"storeId IN (" + AppUtils.joinQuoted(houseIds) + ")", null, null);
						if (storeCursor != null) {
							storeCursor.moveToPosition(-1);
							while (storeCursor.moveToNext()) {
								StoreGoodInfor storeGoodInfor = new StoreGoodInfor();
								String storeId = storeCursor.getString(storeCursor.getColumnIndex("storeId"));
								storeGoodInfor.setStoreId(storeId);
								storeGoodInfor.setStoreName(storeCursor.getString(storeCursor.getColumnIndex("storeName")));
								storeMap.put(storeId, storeGoodInfor);
							}
							storeCursor.close();
						}
					}

					String[] projection = { "inventory_good.*", "project_good.price", "project_good.srgId" };
					StringBuilder sql = new StringBuilder();
					// The join text is passed as the first selection argument with a null
					// selection, so the provider for this URI builds the query from it; GROUP BY
					// srgId yields one row per srgId.
					sql.append("project_good LEFT JOIN inventory_good")
							.append(" ON (project_good.goodId = inventory_good.goodId) ")
							.append(" WHERE project_good.srgId IN (" + AppUtils.joinQuoted(srgIds) + ")")
							.append("and inventory_good.goodId IS NOT NULL ")
							.append(" GROUP BY project_good.srgId");

					Cursor cursor = getContentResolver().query(QPIPhoneProvider.STORE_INVENTORY_PROJECT_GOOD_URI,
							projection, null, new String[] { sql.toString() }, null);
					if (cursor != null) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							// 赋值操作，赋值到对象当中
							StoreGoodInfor entity = new StoreGoodInfor();

							String goodId = cursor.getString(cursor.getColumnIndex("goodId"));
							entity.setGoodId(goodId);
							String goodNo = cursor.getString(cursor.getColumnIndex("goodNo"));
							entity.setGoodNo(goodNo);
							String goodName = cursor.getString(cursor.getColumnIndex("goodName"));
							entity.setGoodName(goodName);
							String categoryId = cursor.getString(cursor.getColumnIndex("categoryId"));
							entity.setCategoryId(categoryId);
							String categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
							entity.setCategoryName(categoryName);
							String place = cursor.getString(cursor.getColumnIndex("place"));
							entity.setPlace(place);
							String standard = cursor.getString(cursor.getColumnIndex("standard"));
							entity.setStandard(standard);
							String comments = cursor.getString(cursor.getColumnIndex("comments"));
							entity.setComments(comments);
							String unit = cursor.getString(cursor.getColumnIndex("unit"));
							entity.setUnit(unit);

							String price = cursor.getString(cursor.getColumnIndex("price"));
							entity.setPrice(price);
							String srgId = cursor.getString(cursor.getColumnIndex("srgId"));
							entity.setSrgId(srgId);

							// The cursor advances here, before the continue below, so a skipped
							// row cannot stall the loop.
							cursor.moveToNext();

							List<String> houseIdList = houseMap.get(srgId);
							if (houseIdList.size() > 0) {
								// When the first store for an srgId is missing from storeMap, the
								// whole srgId is skipped, including its other stores.
								if (!storeMap.containsKey(houseIdList.get(0))) {
									continue;
								}
								entity.setStoreId(houseIdList.get(0));
								entity.setStoreName(storeMap.get(houseIdList.get(0)).getStoreName());

								if (mShortGoodIds.size() > 0) {
									int index = mShortGoodIds.indexOf(entity.getStoreId() + srgId);
									if (index > -1) {
										// Short items get their available count, so the adapter
										// can flag quantities above stock.
										entity.setAvailNumber(mShortGoodNumbers.get(index) + "");
									}
								}
							}

							goodInfos.add(entity);
							// Each further store for the same srgId gets its own copy with that
							// store's id and name; unknown stores are skipped.
							for (int i = 1; i < houseIdList.size(); i++) {
								StoreGoodInfor storeGoodInfor = storeMap.get(houseIdList.get(i));
								if (storeGoodInfor == null) {
									continue;
								}
								StoreGoodInfor copy = new StoreGoodInfor();
								copy.setGoodId(goodId);
								copy.setGoodNo(goodNo);
								copy.setGoodName(goodName);
								copy.setCategoryId(categoryId);
								copy.setCategoryName(categoryName);
								copy.setPlace(place);
								copy.setStandard(standard);
								copy.setComments(comments);
								copy.setUnit(unit);
								copy.setPrice(price);
								copy.setStoreId(storeGoodInfor.getStoreId());
								copy.setStoreName(storeGoodInfor.getStoreName());
								copy.setSrgId(srgId);

								if (mShortGoodIds.size() > 0) {
									int index = mShortGoodIds.indexOf(copy.getStoreId() + srgId);
									if (index > -1) {
										copy.setAvailNumber(mShortGoodNumbers.get(index) + "");
									}
								}

								goodInfos.add(copy);
							}

						}
						cursor.close();
					}
				}
				return null;
			}


			@Override
			protected void onPostExecute(Void result) {
				// Swapping the results in during one UI-thread step means the adapter never sees a
				// half-built list.
				mMaterialNumberMap.clear();
				mMaterialNumberMap.putAll(numberMap);
				mGoodInfos.clear();
				mGoodInfos.addAll(goodInfos);
				if (mGoodInfos.size() > 0) {
					// The sync state is checked only when the adapter is first created; once the
					// row has isSyncStatus "1", the list is read-only and the confirm button is
					// hidden.
					if (mMaterialAdapter == null) {
						mMaterialAdapter = new MaterialAdapter(OrderDetailActivity.this, mGoodInfos);

						// 判断是否已经上传服务器
						boolean isSync = false;
						Cursor cur = getContentResolver().query(QPIPhoneProvider.STORE_GOOD_ORDER_URI, null, "taskId=? AND userId=?",
								new String[] { mRepairOrderId, mUserId }, null);
						if (cur != null) {
							if (cur.moveToFirst()) {
								isSync = "1".equals(cur.getString(cur.getColumnIndex("isSyncStatus")));
							}
							cur.close();
						}
						if (isSync) {
							mMaterialAdapter.setCanModified(false);
							mRepairMaterialButtonView.setVisibility(View.GONE);
						}
						mMaterialListView.setAdapter(mMaterialAdapter);
					} else {
						mMaterialAdapter.notifyDataSetChanged();
					}
					mRepairMaterialText.setText(mGoodInfos.size() + getString(R.string.piece_unit_name));
					mRepairMaterialContentView.setVisibility(View.VISIBLE);

					mRepairMaterialLayout.setOnClickListener(null);
					mRepairMaterialArrowView.setVisibility(View.GONE);
				} else {
					// 没有配件时显示配件使用情况
					if (AppUtils.isEmpty(mRepairOrder.getRepairMaterial())) {
						mRepairMaterialText.setText("");
					} else {
						mRepairMaterialText.setText(materialStateLabel(mRepairOrder.getRepairMaterial()));
					}
					mRepairMaterialContentView.setVisibility(View.GONE);
					mRepairMaterialLayout.setOnClickListener(OrderDetailActivity.this);
					mRepairMaterialArrowView.setVisibility(View.VISIBLE);
				}
			}
		}.execute();
	}

	/**
	 * Submits the chosen parts in two server steps: it marks material usage "1" for the order,
	 * then uploads store orders. Result 1 locks the list, result 2 marks short items and adds the
	 * short-material action, and any other result shows a failure toast.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void submitMaterials() {
		mProgressDialog = AppUtils.showProgressDialogById(mContext, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
		new AsyncTask<Void, Void, Void>() {

			private int result;
			private String shortIds;

			@Override
			protected Void doInBackground(Void... params) {
				// The store upload runs only after the usage call returns "1"; otherwise result
				// stays 0.
				String resultStr = uploadMaterialUsage("1");
				if ("1".equals(resultStr)) {
					mRepairOrder.setRepairMaterial("1");
					// 更新配件使用情况
					updateRepairMaterial("1");
					StoreHouseSyncTool storeHouseSyncTool = new StoreHouseSyncTool(mContext, null);

					try {
						String status = storeHouseSyncTool.uploadStoreOrders("");

						try {
							JSONObject jsonObject = new JSONObject(status);
							// If the status is not valid JSON, result keeps its default 0, which
							// the UI step reports as a failure.
							result = jsonObject.getInt("result");
							shortIds = jsonObject.getString("shortIds");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (result > 0) {
							ContentValues cv = new ContentValues();
							if (result == 1) {
								// 服务器同步到仓库成功，更新同步状态
								cv.put("isSyncStatus", "1");
							} else if (result == 2) {
								// Result 2 stores the server's shortIds on the row, so
								// loadShortGoods can restore the availability marks later.
								cv.put("shortIds", shortIds);
							}
							getContentResolver().update(QPIPhoneProvider.STORE_GOOD_ORDER_URI, cv,
									"taskId=? AND userId=?",
									new String[] { mRepairOrderId, mUserId });
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				} else {
					result = 0;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// this.result is the field set in the background; the parameter named result is
				// always null.
				if (this.result == 1) {
					// 配件信息已上传，不能再修改
					mMaterialAdapter.setCanModified(false);
					mMaterialAdapter.notifyDataSetChanged();
					mRepairMaterialButtonView.setVisibility(View.GONE);
					if (mActions.contains(mShortMaterialAction)) {
						mActions.remove(mShortMaterialAction);
						updateOperButtons();
					}
				} else if (this.result == 2) {
					// 标记缺货数量，并加入缺料上报操作
					List<String> shortIdList = new ArrayList<String>();
					List<Integer> shortNmberList = new ArrayList<Integer>();
					try {
						JSONArray jsonArray = new JSONArray(shortIds);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String goodId = jsonObject.getString("goodId");
							String availNumber = jsonObject.getString("availNumber");
							String houseId = jsonObject.getString("houseId");
							String srgId = jsonObject.getString("srgId");
							shortIdList.add(houseId + srgId);
							shortNmberList.add(AppUtils.isEmpty(availNumber) ? 0 : Integer.valueOf(availNumber));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Each entry whose houseId + srgId key appears in the reply gets that
					// available count, and the adapter then warns where the chosen quantity
					// exceeds it.
					for (StoreGoodInfor entity : mGoodInfos) {
						int index = shortIdList.indexOf(entity.getStoreId() + entity.getSrgId());
						if (index > -1) {
							entity.setAvailNumber(shortNmberList.get(index) + "");
						}
					}
					mMaterialAdapter.notifyDataSetChanged();

					if (!mActions.contains(mShortMaterialAction)) {
						// 本地加载缺料上报流程
						addShortMaterialAction();
						updateOperButtons();
					}
				} else {
					Toast.makeText(OrderDetailActivity.this, R.string.submit_fail, Toast.LENGTH_SHORT).show();
				}
				// Cleared on every outcome so the user can confirm again.
				isUploadGoodsOrder = false;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}

	/**
	 * Serialises the parts list as goodsInfo JSON in the format loadMaterials parses, one object
	 * per entry with goodId, number, houseId and srgId. It first prunes zero quantities, sparing
	 * the srgId being edited.
	 */
	private String buildGoodsJson(String exceptSrgId) {
		// 从集合中移除不需要的数据
		pruneGoods(exceptSrgId);

		JSONArray list = new JSONArray();
		for (int i = 0; i < mGoodInfos.size(); i++) {
			StoreGoodInfor infor = mGoodInfos.get(i);
			Integer number = mMaterialNumberMap.get(infor.getStoreId() + infor.getSrgId());
			JSONObject object = new JSONObject();
			try {
				object.put("goodId", infor.getGoodId());
				// number comes from mMaterialNumberMap under storeId + srgId; a missing entry
				// leaves the name out, because JSONObject.put with a null value removes it.
				object.put("number", number);
				object.put("houseId", infor.getStoreId());
				object.put("srgId", infor.getSrgId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			list.put(object);
		}
		return list.toString();
	}

	/**
	 * Rebuilds the shortIds JSON from the raw strings in mShortGoodInfos; pruneGoods changes only
	 * the goods list and quantity map, while short entries are removed by onLimitReached or
	 * replaced by loadShortGoods.
	 */
	private String buildShortGoodsJson(String exceptSrgId) {
		pruneGoods(exceptSrgId);
		JSONArray list = new JSONArray();
		for (int i = 0; i < mShortGoodInfos.size(); i++) {
			String record = mShortGoodInfos.get(i);
			try {
				JSONObject object = new JSONObject(record);
				list.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list.toString();
	}

	/**
	 * Creates the store-good row for this order with isSyncStatus "0" and a fresh orderId;
	 * shortIds is not written here.
	 */
	private void insertGoodsOrder(String exceptSrgId) {
		ContentValues cv = new ContentValues();
		cv.put("goodsInfo", buildGoodsJson(exceptSrgId));
		cv.put("userId", mUserId);
		cv.put("userName", mUserName);
		cv.put("orderId", AppUtils.generateUniqueId());
		cv.put("taskId", mRepairOrderId);
		cv.put("projectId", mRepairOrder.getProjectId());
		cv.put("submitTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		cv.put("comments", "");
		cv.put("otherGoods", "");
		cv.put("isSyncStatus", "0");
		cv.put("storeId", "");
		cv.put("orderState", getResources().getString(R.string.please_material_text));
		getContentResolver().insert(QPIPhoneProvider.STORE_GOOD_ORDER_URI, cv);
	}

	/**
	 * Rewrites the goods and short lists and resets isSyncStatus to "0", so any edit returns the
	 * row to the unsynced, editable state.
	 */
	private void updateGoodsOrder(String id, String exceptSrgId) {
		ContentValues cv = new ContentValues();
		cv.put("goodsInfo", buildGoodsJson(exceptSrgId));
		cv.put("shortIds", buildShortGoodsJson(exceptSrgId));
		cv.put("submitTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		cv.put("isSyncStatus", "0");
		getContentResolver().update(QPIPhoneProvider.STORE_GOOD_ORDER_URI, cv, "taskId=? AND userId=?",
				new String[] { id, mUserId });
	}

	/**
	 * Maps the stored material-usage code to a label: "2" gives self-supplied, "3" gives not
	 * needed, and "1" or any other value gives an empty string.
	 */
	private String materialStateLabel(String materialState) {
		String label = "";
		if ("1".equals(materialState)) {
			label = "";
		} else if ("2".equals(materialState)) {
			label = getString(R.string.self_support_material);
		} else if ("3".equals(materialState)) {
			label = getString(R.string.not_need_material);
		}
		return label;
	}

	/**
	 * Shows each chosen part with a quantity stepper while editable, or as a plain number once
	 * submitted; edits go straight to mMaterialNumberMap and the local row.
	 */
	class MaterialAdapter extends BaseAdapter {

		private Context mContext;
		private List<StoreGoodInfor> goodInfos;
		private boolean isCanModified = true;

		public MaterialAdapter(Context context, List<StoreGoodInfor> infos) {
			mContext = context;
			// The list is held by reference, so it is the activity's own mGoodInfos.
			goodInfos = infos;
		}

		public void setCanModified(boolean canModified) {
			isCanModified = canModified;
		}

		@Override
		public int getCount() {
			return goodInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return goodInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.view_order_finish_service_item, null);
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				holder.numberVariateView = (NumberVariateView) convertView.findViewById(R.id.numberVariateView);
				holder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
				holder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);
				convertView.setTag(holder);
				holder.numberVariateView.setMaxLength(4);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 判断是否可以进行操作
			if (isCanModified) {
				holder.numberVariateView.setVisibility(View.VISIBLE);
				holder.numberText.setVisibility(View.GONE);
			} else {
				holder.numberVariateView.setVisibility(View.GONE);
				holder.numberText.setVisibility(View.VISIBLE);
			}

			final StoreGoodInfor entity = goodInfos.get(position);

			boolean isOutOfStorage = false;// 判断库存是否不足
			// The stock warning applies only while the list is editable and an available count is
			// known. Example: available "2" with 3 chosen shows it; with 2 chosen it does not.
			if (isCanModified && !AppUtils.isEmpty(entity.getAvailNumber())) {
				int number = Integer.valueOf(entity.getAvailNumber());
				Integer materialNumber = mMaterialNumberMap.get(entity.getStoreId() + entity.getSrgId());
				if (materialNumber == null) {
					materialNumber = 0;
				}
				isOutOfStorage = number < materialNumber;
			}

			if (isOutOfStorage) {
				holder.descriptionText.setVisibility(View.VISIBLE);
			} else {
				holder.descriptionText.setVisibility(View.GONE);
			}

			// The label is the name, then the standard when present, then the price in brackets;
			// name "Valve", standard "DN20" and price "15" give "ValveDN20(￥15)".
			holder.nameText.setText(entity.getGoodName() + (AppUtils.isEmpty(entity.getStandard()) ? "" : entity.getStandard()) + "(￥" + entity.getPrice() + ")");

			holder.numberText.setText(mMaterialNumberMap.get(entity.getStoreId() + entity.getSrgId()) + "");

			Integer materialNumber = mMaterialNumberMap.get(entity.getStoreId() + entity.getSrgId());
			if (materialNumber == null) {
				materialNumber = 0;
			}
			holder.numberVariateView.setNumber(materialNumber);
			holder.numberVariateView.setOnNumberVariateListener(new NumberVariateView.NumberVariateListener() {
				@Override
				public void onValueChanged(int number) {
					Integer materialNumber = mMaterialNumberMap.get(entity.getStoreId() + entity.getSrgId());
					if (materialNumber == null) {
						materialNumber = 0;
					}
					// The edited srgId is passed as the exception, so pruneGoods keeps this entry
					// even at quantity 0.
					mMaterialNumberMap.put(entity.getStoreId() + entity.getSrgId(), number);
					updateGoodsOrder(mRepairOrderId, entity.getSrgId());

					if (mGoodInfos.size() == 0) {
						mRepairMaterialLayout.setOnClickListener(OrderDetailActivity.this);
						mRepairMaterialArrowView.setVisibility(View.VISIBLE);
						mRepairMaterialContentView.setVisibility(View.GONE);
						mRepairMaterialText.setText(materialStateLabel(mRepairOrder.getRepairMaterial()));
						if (mActions.contains(mShortMaterialAction)) {
							mActions.remove(mShortMaterialAction);
							updateOperButtons();
						}
					} else {
						mRepairMaterialText.setText(mGoodInfos.size() + getString(R.string.piece_unit_name));
					}
				}

				@Override
				public void onLimitReached(boolean isMinimum) {
					// At the stepper's minimum, the entry is removed from the list, the quantity
					// map and the short lists, and the row is rewritten; position is the one
					// captured when this row was bound.
					if (isMinimum) {
						// 减到最小值时，去除该物品
						mGoodInfos.remove(position);
						// 去除对应的物品数量信息
						Integer materialNumber = mMaterialNumberMap.get(entity.getStoreId() + entity.getSrgId());
						if (materialNumber == null) {
							materialNumber = 0;
						}
						mMaterialNumberMap.remove(entity.getStoreId() + entity.getSrgId());
						mMaterialAdapter.notifyDataSetChanged();

						// The same index is removed from all three short lists to keep them
						// aligned.
						int index = mShortGoodIds.indexOf(entity.getStoreId() + entity.getSrgId());
						if (index > -1) {
							mShortGoodIds.remove(index);
							mShortGoodNumbers.remove(index);
							mShortGoodInfos.remove(index);
						}
						// 更新
						updateGoodsOrder(mRepairOrderId, null);

						if (mGoodInfos.size() == 0) {
							mRepairMaterialLayout.setOnClickListener(OrderDetailActivity.this);
							mRepairMaterialArrowView.setVisibility(View.VISIBLE);
							mRepairMaterialContentView.setVisibility(View.GONE);
							mRepairMaterialText.setText(materialStateLabel(mRepairOrder.getRepairMaterial()));
							if (mActions.contains(mShortMaterialAction)) {
								mActions.remove(mShortMaterialAction);
								updateOperButtons();
							}
						} else {
							mRepairMaterialText.setText(mGoodInfos.size() + getString(R.string.piece_unit_name));
						}
					}
				}

				@Override
				public void onAdd() {
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView nameText;
			NumberVariateView numberVariateView;
			TextView numberText;
			TextView descriptionText;
		}
	}

	/**
	 * Returns the order and isModified to the caller as RESULT_OK. When another user's order has
	 * been completed here, it opens the maintenance main screen instead; the "maintainOrderRecord"
	 * action skips that check.
	 */
	@Override
	public void finish() {
		if ("maintainOrderRecord".equals(mAction)) {
		} else if (mRepairOrder != null) {
			// An empty currId counts as mine, as in updateOperLayoutVisibility.
			boolean isMine = AppUtils.isEmpty(mRepairOrder.getCurrId()) || mRepairOrder.getCurrId().equals(mUserId);
			if (!isMine && isModified && "4".equals(mRepairOrder.getReceiptState())) {
				// 非本人的工单被完成后，直接返回维修主界面。
				Intent intent = new Intent(mContext, QPIMaintainActivity.class);
				intent.putExtra("activity_index", 12);
				startActivity(intent);
				super.finish();
				return;
			}
		}
		Intent intent = getIntent();
		intent.putExtra("repairOrder", mRepairOrder);
		intent.putExtra("isModified", isModified);
		setResult(Activity.RESULT_OK, intent);
		super.finish();
	}

	/**
	 * Writes the returned helper string to helpUserInfo and resets isUpdated to 0 for this order
	 * and user; the returned row count is not used.
	 */
	private class SaveHelpUsersTask extends AsyncTask<Void, Void, Integer> {

		private String mResult;

		public SaveHelpUsersTask(String result) {
			mResult = result;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			ContentValues values = new ContentValues();
			values.put("helpUserInfo", mResult);
			values.put("isUpdated", 0);
			return getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, values,
					"repairOrderId = ? AND currUserId=?", new String[] { mRepairOrderId, mUserId });
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Handles status codes reported by the sync classes this activity registers with. Each handled
	 * code closes the refresh header; the account-error codes also log out and close the screen,
	 * and code 52 broadcasts refresh actions and then reloads the order.
	 */
	@Override
	public void onMessage(int status, String msg, Object object) {
		switch (status) {
			case 31:
				mPullToRefreshView.onHeaderRefreshComplete();
				if (!isDestroyed) {
					// The new sync handler is kept in mChildHandler and is created only while the
					// activity is alive.
					mChildHandler = AppUtils.createSyncHandler(this, this);
				}
				break;
			case 33:
				Toast.makeText(this, R.string.cannot_connect_to_the_server, Toast.LENGTH_SHORT).show();
				mPullToRefreshView.onHeaderRefreshComplete();
				if (!isDestroyed) {
					AppUtils.checkWifiOrPrompt(this);
				}
				break;
			case 75:
				mPullToRefreshView.onHeaderRefreshComplete();
				if (!isDestroyed) {
					AppUtils.showTimeErrorDialog(this);
				}
				break;
			case 70:
				Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
				mPullToRefreshView.onHeaderRefreshComplete();
				break;
			case 404:
				Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
				mPullToRefreshView.onHeaderRefreshComplete();
				logout();
				setResult(405);
				finish();
				break;
			case 53:
				Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
				mPullToRefreshView.onHeaderRefreshComplete();
				logout();
				setResult(405);
				finish();
				break;
			case 68:
				Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
				mPullToRefreshView.onHeaderRefreshComplete();
				logout();
				setResult(405);
				finish();
				break;
			case 69:
				Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
				mPullToRefreshView.onHeaderRefreshComplete();
				logout();
				setResult(405);
				finish();
				break;
			case 52:
				Toast.makeText(mContext, R.string.syc_successfully, Toast.LENGTH_SHORT).show();
				mPullToRefreshView.onHeaderRefreshComplete(AppUtils.getCurrentTime());
				sendBroadcast(new Intent("new_maintain_task_action"));
				sendBroadcast(new Intent("new_maintain_task_action"));
				sendBroadcast(new Intent("REFRESH_TASK_NUMBER_ACTION"));
				if ("ACTION_FROM_WEB".equals(mAction)) {
					reloadOrder();
				} else {
					loadLocalOrder();
				}
				break;
			case 63:
				mPullToRefreshView.onHeaderRefreshComplete();
				startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
				setResult(405);
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * 移除数量小于1的配件，exceptSrgId对应的配件除外。
	 */
	private void pruneGoods(String exceptSrgId) {
		// Drops every entry whose quantity is missing or below 1, except entries whose srgId
		// equals exceptSrgId; a null exceptSrgId drops them all. The scan runs only when the map
		// holds a 0 or null value, and walking from the end lets entries be removed without
		// skipping the next one. Example: {H1S1: 0, H1S2: 2} with exceptSrgId "S1" removes
		// nothing, and with null it removes S1.
		if (mMaterialNumberMap.containsValue(null) || mMaterialNumberMap.containsValue(0)) {
			int count = mGoodInfos.size();
			for (int i = mGoodInfos.size() - 1; i > -1; --i) {
				StoreGoodInfor goodInfor = mGoodInfos.get(i);
				Integer sumNumber = mMaterialNumberMap.get(goodInfor.getStoreId() + goodInfor.getSrgId());
				if (null == sumNumber) {
					sumNumber = 0;
				}
				if (sumNumber < 1) {
					// 排除新加入的物品。
					if (!goodInfor.getSrgId().equals(exceptSrgId)) {
						mMaterialNumberMap.remove(goodInfor.getStoreId() + goodInfor.getSrgId());
						mGoodInfos.remove(goodInfor);
					}
				}
			}
			// The adapter is notified only when something was removed.
			if (count != mGoodInfos.size()) {
				mMaterialAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Stores the usage code in the repairMaterial column of this user's local order row.
	 */
	private void updateRepairMaterial(String repairMaterial) {
		ContentValues values = new ContentValues();
		values.put("repairMaterial", repairMaterial);
		getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, values, "currUserId=? AND repairOrderId=?",
				new String[] { mUserId, mRepairOrderId });
	}

	/**
	 * After a network check, sends a self-supplied or no-parts choice to the server; on reply "1"
	 * it stores the choice locally and in mRepairOrder and updates the label.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setMaterialUsage(final String materialState) {
		if (AppUtils.checkNetworkOrPrompt(mContext)) {
			// 提交配件信息
			new AsyncTask<Void, Void, Void>() {

				private String resultStr;
				// This progress dialog belongs to the background job itself and is separate from
				// the activity field of the same name.
				private ProgressDialog mProgressDialog;

				@Override
				protected void onPreExecute() {
					if (!isFinishing()) {
						mProgressDialog = AppUtils.showProgressDialogById(mContext, -1, R.string.please_wait_for_a_sec, true, false,
								mProgressDialog);
					}
				}


				@Override
				protected Void doInBackground(Void... params) {
					resultStr = uploadMaterialUsage(materialState);
					if ("1".equals(resultStr)) {
						// 更新配件使用情况
						updateRepairMaterial(materialState);
						// The choice is set only after the server accepts it, so the label and the
						// local row never show an unconfirmed choice.
						mRepairOrder.setRepairMaterial(materialState);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mProgressDialog.dismiss();
					if ("1".equals(resultStr)) {
						mRepairMaterialText.setText(materialStateLabel(materialState));
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		}
	}

	/**
	 * 上传配件使用情况。
	 * 
	 * @return 服务器返回的结果
	 */
	private String uploadMaterialUsage(String materialState) {
		// Posts the order id and usage code and returns the parsed result text; callers treat "1"
		// as success, and a caught exception returns "".
		String result = "";
		final String mURL = "http://203.0.113.10:5902/qpi/page/app/sync_SyncMaintainTask_uploadifUseMaterialTI.do";
		Map<String, String> params = new HashMap<String, String>();
		params.put("taskId", mRepairOrderId);
		params.put("ifUseMaterial", materialState);
		InputStream inputStream;
		try {
			inputStream = AppUtils.httpPost(mURL, params);
			XmlParseTool xmlTool = new XmlParseTool();
			result = xmlTool.parseResultText2(inputStream);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return result;
	}

}
