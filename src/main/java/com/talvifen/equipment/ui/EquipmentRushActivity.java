/*
 * Lists inspection tasks that the user can claim. Rush messages of one type are loaded from a
 * local database into a list, sorted, filtered by system and rank, and each row is drawn from the
 * JSON body its message carries. A claim of one task or of a checked batch posts to the server on
 * a background task. On success the matching local task rows are marked as taken by the current
 * user and the used messages are deleted. A message service started during setup sends broadcasts
 * that either reload the list or append a new message, and a pull-to-refresh fetches messages from
 * the server; every reload rebuilds the list and clears all selections.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.CheckableItem;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.MessageDialog;
import com.talvifen.util.AppUtils;
import com.talvifen.util.JsonUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.model.ChatMessage;
import com.selnedor.model.ContactItem;
import com.selnedor.ui.EquipMsgService;
import com.selnedor.ui.PNBaseActivity;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity is its own click, touch and row-click listener; onClick tells the sources apart by
 * comparing the view against the stored header and filter views.
 */
public class EquipmentRushActivity extends PNBaseActivity implements
		OnClickListener ,OnTouchListener,AdapterView.OnItemClickListener {

	/**
	 * Renders messageList directly, so any change to that list needs notifyDataSetChanged before
	 * the rows change.
	 */
	private RushAdapter chatAdapter;
	private ListView chatListview;
	private int offset = 0;
	/**
	 * Number of stored rush messages; loadMessages passes it as the row limit so the whole table
	 * is read in one query.
	 */
	private int count;
	private String myAccount;
	private String contactName;
	private boolean isFirstLoad;
	private ArrayList<ChatMessage> messageList;
	private Context mContext;
	private Button btnLeft;
	private Button btnRight;
	private DatabaseHelper sqliteManage;
	private XmlParseTool xmlParseTool;
	private String mUserId;
	private ProgressDialog mProgressDialog;
	private PullToRefreshListView mPullListView;
	/**
	 * Set when a row's claim view is tapped and cleared when either grab task finishes, so only
	 * one single claim can start while a request is pending.
	 */
	private boolean isRushing = false;
	private String mUserName;
	private Dialog mRespondTypeDialog;
	private ArrayList<CheckableItem> mRespondTypes;
	private int mRespondTypeSelectedPosition = -1;
	/**
	 * Distinct non-empty system names from the loaded messages, followed by the catch-all entry;
	 * the system popup's adapter holds this same list object.
	 */
	private List<String> mListSystem = new ArrayList<>();
	private ListPopupWindow priorityListPopupWindow;
	private ListPopupWindow systemListPopupWindow;
	/**
	 * Checked state per message. loadMessages and filterMessages reset or remove entries, getView
	 * adds a false entry for any row that lacks one, and rushSelectedOrders reads the true ones.
	 */
	private Map<ChatMessage, Boolean> checkBoxMap = new HashMap<ChatMessage, Boolean>();
	private View mViewChooseAll;
	private View mViewSystem;
	private View mViewPriority;
	private TextView mTvChooseAll;
	private TextView mTvSystem;
	private TextView mTvPriority;
	private TextView mTvChooseAllLabel;
	private TextView mTvSystemLabel;
	private TextView mTvPriorityLabel;
	private boolean isChooseAll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before showLoading, which looks up views by id; isFirstLoad is
		// set only after the first load has already run inside showLoading.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		showLoading();
		isFirstLoad = true;
	}

	/**
	 * Does the whole setup in order: read the account and contact from the launching intent, wire
	 * the header buttons and filter views, attach the adapter, mark the contact's messages read,
	 * start the message service, register the receiver and finally load the list.
	 */
	private void showLoading() {
		mContext = this;
		mRespondTypes = new ArrayList<CheckableItem>();
		Intent intent = getIntent();
		myAccount = intent.getStringExtra("my_account_key");
		// The launching intent must carry a ContactItem under this key; without it getContactName
		// is called on null and setup fails.
		ContactItem contactItem = (ContactItem) intent
				.getSerializableExtra("friend_name_key");
		contactName = contactItem.getContactName();
		sqliteManage = new DatabaseHelper(EquipmentRushActivity.this,
				myAccount);
		xmlParseTool = new XmlParseTool();
		// Both values default to empty text; the id goes into every server request and into the
		// where clause of the local task updates.
		mUserId = QPIApplication.sharedPreferences.getString("userId", "");
		mUserName = QPIApplication.sharedPreferences.getString("userName", "");

		findViewById(R.id.view_main).setBackgroundColor(
				getResources().getColor(R.color.project_list_view_bg_color));
		findViewById(R.id.equiprushhead).setVisibility(View.VISIBLE);
		findViewById(R.id.llTextChat).setVisibility(View.GONE);
		// 修改沟通名称
		((TextView) findViewById(R.id.tvTitle))
				.setText(R.string.task_pool_of_xunjian);
		btnLeft = (Button) findViewById(R.id.btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		btnRight = (Button) findViewById(R.id.btnRight);
		// The right button becomes a full-height, wrap-width text button for the batch claim, with
		// 10dp of end padding converted to pixels.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		btnRight.setGravity(Gravity.CENTER);
		btnRight.setLayoutParams(lp);
		btnRight.setPadding(0, 0, AppUtils.dp2px(mContext,10.0F), 0);
		btnRight.setText(R.string.order_rush_together);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);

		mViewChooseAll = findViewById(R.id.ll_chooseall);
		mViewSystem = findViewById(R.id.ll_system);
		mViewPriority = findViewById(R.id.ll_priority);
		mViewChooseAll.setOnClickListener(this);
		mViewSystem.setOnClickListener(this);
		mViewPriority.setOnClickListener(this);

		mTvChooseAll = (TextView) findViewById(R.id.tv_chooseall);
		mTvSystem = (TextView) findViewById(R.id.tv_system);
		mTvPriority = (TextView) findViewById(R.id.tv_priority);
		mTvChooseAllLabel = (TextView) findViewById(R.id.tv_chooseall_check);
		mTvSystemLabel = (TextView) findViewById(R.id.tv_system_arrow);
		mTvPriorityLabel = (TextView) findViewById(R.id.tv_priority_arrow);

		mPullListView = ((PullToRefreshListView) findViewById(R.id.chatListview));
		chatListview = mPullListView.getRefreshableView();
		chatListview.setOnTouchListener(this);
		chatListview.setDivider(null);
		chatListview.setSelector(R.color.transparent);

		mPullListView.setPullRefreshEnabled(true);
		mPullListView.setPullLoadEnabled(false);
		// A pull resets the filter labels, the choose-all box and every selection before syncing.
		// Pull-up loading is turned off just above, so its callback stays empty.
		mPullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				isChooseAll = false;
				mTvChooseAllLabel.setBackgroundResource(R.drawable.checkbox_normal);
				mTvPriority.setText("全部");
				mTvSystem.setText(R.string.system);
				checkBoxMap.clear();

				new RefreshSyncTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});

		// The null checks keep a single list and a single adapter; the adapter holds a reference
		// to messageList, so the list has to exist first.
		if (messageList == null) {
			messageList = new ArrayList<ChatMessage>();
		}
		if (chatAdapter == null) {
			NoticeLogger.info("new adapter 执行");
			chatAdapter = new RushAdapter(this, messageList);
		}
		chatListview.setAdapter(chatAdapter);
		chatListview.setOnItemClickListener(this);
		// Flags the contact's unread messages as read, so opening this screen clears their unread
		// state.
		ContentValues values = new ContentValues();
		values.put("flag", "flag_read");
		sqliteManage.updateUnreadMessagesByContact(values, contactName);
		// The service gets the account so it can work with this user's messages; onDestroy stops
		// it with a matching class and action.
		Intent msgIntent = new Intent();
		msgIntent.setClass(EquipmentRushActivity.this, EquipMsgService.class);
		msgIntent.setAction(EquipMsgService.class.getSimpleName());
		msgIntent.putExtra("my_account_key", myAccount);
		startService(msgIntent);
		IntentFilter filter = new IntentFilter();
		// 新派单抢单更新广播
		filter.addAction("new_order_rush_action");
		// 删除聊天记录更新广播
		filter.addAction("message_delete_action");
		// 聊天更新广播
		filter.addAction("com.selnedor.ui.chatmessage");

		// Registered here and unregistered in onDestroy, so onDestroy relies on this setup having
		// run.
		registerReceiver(mReceiver, filter);
		loadMessages();
	}

	/**
	 * 从本地数据库重新加载抢单消息并刷新列表
	 */
	private void loadMessages() {

		// Everything derived from the list is reset together, so no stale selection or system name
		// survives a reload.
		messageList.clear();
		mListSystem.clear();
		checkBoxMap.clear();
		isChooseAll = false;
		mTvChooseAllLabel.setBackgroundResource(R.drawable.checkbox_normal);

		// 初始化聊天离线记录
		count = sqliteManage
				.countChatMessagesByType("inspect_task_rush_message");
		// Reads rows 0 through count, which is every stored rush message, into messageList, which
		// was cleared above.
		sqliteManage.loadChatMessagesByType(messageList, "inspect_task_rush_message",
				0, count);
		// Each message starts unchecked. Its JSON body supplies a system name that is added only
		// once; a body that is not valid JSON is logged and only misses out on the system list.
		for(int i=0;i<messageList.size();i++){
			checkBoxMap.put(messageList.get(i),false);
			// 筛选系统列表
			try {
				JSONObject jsonObject = new JSONObject(messageList.get(i).getMsg());
				String system = jsonObject.optString("system");
				if (!AppUtils.isEmpty(system) && !mListSystem.contains(system)) {
					mListSystem.add(system);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The catch-all entry goes last, after all real system names.
		mListSystem.add("全部");

		// 排序
		sortMessages();

		chatAdapter.notifyDataSetChanged();

		// An empty result shows a hint, but the adapter has already been told to draw the empty
		// list.
		if (messageList.size()<=0){
			Toast.makeText(mContext, R.string.order_rush_list_empty, Toast.LENGTH_SHORT).show();
		}

		if (isFirstLoad) {
			isFirstLoad = false;
		}
	}

	/**
	 * Orders messages by the fullEndDate text of their JSON bodies, compared as plain strings,
	 * then by inspectRank text when the end dates match. Rank "0" sorts before "1" and "2", which
	 * the rows show as A before B before C. A missing key compares as empty text and sorts first.
	 * A null message or a body that does not parse returns 0, so the stable sort keeps that pair
	 * in its current order.
	 */
	private Comparator<ChatMessage> compare = new Comparator<ChatMessage>() {

		@Override
		public int compare(ChatMessage lhs, ChatMessage rhs) {
			if (lhs == null || rhs == null) {
				return 0;
			}
			String mLhsAttribute = lhs.getMsg();
			String mRhsAttribute = rhs.getMsg();
			String mLhsEndDate = null;
			String mLhsRank = null;
			String mRhsEndDate = null;
			String mRhsRank = null;
			try {
				JSONObject jsonLhs = new JSONObject(mLhsAttribute);
				JSONObject jsonRhs = new JSONObject(mRhsAttribute);
				mLhsEndDate = jsonLhs.optString("fullEndDate");
				mLhsRank = jsonLhs.optString("inspectRank");

				mRhsEndDate = jsonRhs.optString("fullEndDate");
				mRhsRank = jsonRhs.optString("inspectRank");

				int rst = mLhsEndDate.compareTo(mRhsEndDate);
				int rstRank = mLhsRank.compareTo(mRhsRank);

				// 截止时间相同时按优先级排序
				if (rst == 0) {
					if (rstRank == 0) {
						return -rst;
					}
					return rstRank;
				}
				return rst;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return 0;
		}
	};

	/**
	 * Sorts in place; callers must notify the adapter afterwards.
	 */
	private void sortMessages() {
		Collections.sort(messageList, compare);
	}

	/**
	 * Claims a single task. The POST runs off the main thread with the user and task ids, and the
	 * response is decoded as UTF-8 text. A null stream or an IO or state error yields null, which
	 * onPostExecute treats as a failure.
	 */
	private void grabOrder(final ChatMessage message, final String taskId) {
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", mUserId);
				map.put("taskId", taskId);
				InputStream is;
				try {
					NoticeLogger.info("url:http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_grabOrderTI.do"
							+ "?userId=" + map.get("userId") + "&taskId="
							+ map.get("taskId"));
					is = AppUtils.httpPost("http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_grabOrderTI.do", map);
					if (is != null) {
						return new String(JsonUtils.readStreamToBytes(is), "UTF-8");
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				// This dialog can be cancelled, which only hides the spinner; the request keeps
				// running and onPostExecute still dismisses the dialog.
				mProgressDialog = new ProgressDialog(EquipmentRushActivity.this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setTitle("获取数据");
				mProgressDialog.setMessage("请稍候···");
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setCancelable(true);
				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				// isRushing is cleared before the reply is read, so every outcome, including
				// failure, allows the next single claim.
				mProgressDialog.dismiss();
				isRushing = false;
				NoticeLogger.info("result:" + result);

				if (!AppUtils.isEmpty(result)) {
					// resultCode stays 0 if the body lacks an integer result, and comment is
					// blanked if either key fails, so a malformed reply lands in the failure
					// branch.
					int resultCode = 0;
					String comment;
					try {
						JSONObject jsonResult = new JSONObject(result);
						resultCode = jsonResult.getInt("result");
						comment = jsonResult.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
						comment = "";
					}

					// Code 1 means this user got the task. The local task row for this task and
					// user is rewritten to belong to the current user, the detail screen opens
					// with the row read back through queryInspectTask, and the message is removed
					// with updateTask false.
					if (resultCode == 1) {
						// grab
						Toast.makeText(getApplicationContext(), comment,
								Toast.LENGTH_LONG).show();

						ContentValues values = new ContentValues();
						values.put("currId", mUserId);
						values.put("currName", mUserName);
						values.put("helpUserFlag", "1");
						values.put("isSyncStatus", "0");
						values.put("taskState", "0");
						getContentResolver().update(
								QPIPhoneProvider.INSPECT_TASK_URI, values,
								"taskId=? AND userId=?",
								new String[] { taskId, mUserId });

						// With a blank task id no detail screen opens, but the message is still
						// removed below.
						if (!com.selnedor.util.AppUtils.isBlank(taskId)) {
							Intent intent = new Intent(mContext, EquipmentInspectDetailActivity.class);
							intent.putExtra("inspectDetail",
									queryInspectTask(taskId));
							startActivity(intent);
						}
						removeMessage(message, false);
					} else if (resultCode == 2) {
						// grabbed
						Toast.makeText(getApplicationContext(), comment,
								Toast.LENGTH_LONG).show();
						// Code 2 means the task was already taken. The message is removed with
						// updateTask true, unlike the code 1 branch.
						removeMessage(message, true);
					} else {
						// Any other code, including 0 from a reply that would not parse, shows the
						// fixed failure text.
						Toast.makeText(getApplicationContext(), "抢单失败",
								Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(getApplicationContext(), "抢单失败",
							Toast.LENGTH_LONG).show();
				}
			}
		}.execute();

	}

	/**
	 * Filled in doInBackground of grabOrders and read again in its onPostExecute; as fields, both
	 * halves of the task see the same values, and each new batch resets them first.
	 */
	private StringBuffer taskIdsStr = new StringBuffer();
	private List<String> taskIds = new ArrayList<String>();
	private List<Integer> msgIds = new ArrayList<Integer>();

	/**
	 * Claims a batch. Every message id is collected for deletion, and task ids from the JSON
	 * bodies are deduplicated in first-seen order and joined with commas. For bodies carrying t1,
	 * t2 and t1, the request sends "t1,t2" while msgIds holds all three message ids. A body with
	 * no taskId or with invalid JSON still adds its message id.
	 */
	private void grabOrders(final List<ChatMessage> msgs) {
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {

				taskIdsStr = new StringBuffer();
				taskIds.clear();
				msgIds.clear();

				for (int i = 0; i < msgs.size(); i++) {
					msgIds.add(msgs.get(i).getMsgId());
					if (!AppUtils.isEmpty(msgs.get(i).getMsg())){
						try {
							JSONObject jsonObject = new JSONObject(msgs.get(i).getMsg());
							String taskId = jsonObject.optString("taskId");
							if (!AppUtils.isEmpty(taskId) && !taskIds.contains(taskId)){
								taskIds.add(taskId);
								if (taskIdsStr.length() > 0){
									taskIdsStr.append(",");
								}
								taskIdsStr.append(taskId);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", mUserId);
				map.put("taskIds", taskIdsStr.toString());
				InputStream is;
				try {
					NoticeLogger.info("url:http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_grabOrdersTI.do"
							+ "?userId=" + map.get("userId") + "&taskIds="
							+ map.get("taskIds"));
					is = AppUtils.httpPost("http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_grabOrdersTI.do", map);
					if (is != null) {
						return new String(JsonUtils.readStreamToBytes(is), "UTF-8");
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				mProgressDialog = new ProgressDialog(EquipmentRushActivity.this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setTitle("获取数据");
				mProgressDialog.setMessage("请稍候···");
				mProgressDialog.setIndeterminate(false);
				// Unlike the single claim, this dialog cannot be cancelled, so the screen stays
				// blocked until the batch reply arrives.
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				mProgressDialog.dismiss();
				isRushing = false;
				NoticeLogger.info("result:" + result);

				if (!AppUtils.isEmpty(result)) {
					// comment starts empty and failedTask is blanked on any JSON error. If result
					// parses but msg or taskIds is missing, resultCode is already set while
					// failedTask stays empty.
					int resultCode = 0;
					String comment = "";
					String failedTask;
					try {
						JSONObject jsonResult = new JSONObject(result);
						resultCode = jsonResult.getInt("result");
						comment = jsonResult.getString("msg");
						failedTask = jsonResult.getString("taskIds");
					} catch (JSONException e) {
						e.printStackTrace();
						failedTask = "";
					}

					if (resultCode == 1) {
						// grab

						if (!AppUtils.isEmpty(taskIdsStr.toString())){
							ContentValues values = new ContentValues();
							values.put("currId", mUserId);
							values.put("currName", mUserName);
							values.put("helpUserFlag", "1");
							values.put("isSyncStatus", "0");
							values.put("taskState", "0");
							// 每个taskId对应一个占位符
							StringBuilder placeholders = new StringBuilder();
							List<String> whereArgs = new ArrayList<String>();
							whereArgs.add(mUserId);
							for (String id : taskIds) {
								if (placeholders.length() > 0) {
									placeholders.append(",");
								}
								placeholders.append("?");
								whereArgs.add(id);
							}
							// For taskIds [t1, t2] this builds "userId=? AND taskId in(?,?)" with
							// the arguments [userId, t1, t2]; the user id goes first because its
							// placeholder comes first.
							String where = "userId=? AND taskId in(" + placeholders + ")";
							getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values, where,
									whereArgs.toArray(new String[0]));
						}
						// Every selected message is deleted, whichever tasks the server granted.
						// filterMessages then reloads from the database and applies the current
						// system and rank labels again.
						sqliteManage.deleteInspectRushMessagesByIds(msgIds,false);
						Toast.makeText(getApplicationContext(), comment, Toast.LENGTH_LONG).show();
						//刷新列表数据
						filterMessages();
					}
					else if (resultCode == 2) {
						// grabbed
						//先将已被抢单的taskId对应任务修改为抢单状态

						if (!AppUtils.isEmpty(failedTask)){
							ContentValues values = new ContentValues();
							values.put("currId", mUserId);
							values.put("currName", mUserName);
							values.put("helpUserFlag", "1");
							values.put("isSyncStatus", "0");
							values.put("taskState", "0");
							StringBuilder failedPlaceholders = new StringBuilder();
							List<String> failedArgs = new ArrayList<String>();
							failedArgs.add(mUserId);
							// The returned list is split on commas, and each part is trimmed and
							// stripped of one pair of surrounding single quotes. A reply of "'t3',
							// 't4'" gives the arguments [userId, t3, t4]; empty parts are skipped.
							for (String id : failedTask.split(",")) {
								String failedId = id.trim();
								if (failedId.length() > 1 && failedId.startsWith("'") && failedId.endsWith("'")) {
									failedId = failedId.substring(1, failedId.length() - 1);
								}
								if (failedId.length() == 0) {
									continue;
								}
								if (failedPlaceholders.length() > 0) {
									failedPlaceholders.append(",");
								}
								failedPlaceholders.append("?");
								failedArgs.add(failedId);
							}
							// If every part was empty no placeholder exists, and the update is not
							// run.
							if (failedPlaceholders.length() > 0) {
								String where = "userId=? AND taskId in(" + failedPlaceholders + ")";
								getContentResolver().update(QPIPhoneProvider.INSPECT_TASK_URI, values, where,
										failedArgs.toArray(new String[0]));
							}
						}

						//去掉已剩余的消息栏目中的grabbed信息
						Toast.makeText(getApplicationContext(), comment, Toast.LENGTH_LONG).show();
						// As in code 1, all selected message ids are deleted before the list is
						// reloaded.
						sqliteManage.deleteInspectRushMessagesByIds(msgIds,false);
						//刷新列表数据
						filterMessages();

					} else {
						// Any other code, including 0 after a parse error, shows the fixed batch
						// failure text and keeps the messages.
						Toast.makeText(getApplicationContext(), "批量领单失败",
								Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(getApplicationContext(), "批量领单失败",
							Toast.LENGTH_LONG).show();
				}
			}
		}.execute();

	}

	/**
	 * 从数据库查询该任务返回给对象
	 */
	private InspectTask queryInspectTask(String taskId) {
		// Only the first matching row is read. The method returns null when no row matches or no
		// cursor comes back, and the detail screen then receives a null extra.
		InspectTask inspectTask = null;

		String where = "taskId = ?";
		final Cursor cursor = getContentResolver().query(
				QPIPhoneProvider.INSPECT_TASK_URI, null, where, new String[] { taskId }, null);
		if (null != cursor && cursor.moveToFirst()) {
			inspectTask = new InspectTask();
			inspectTask.setTaskId(taskId);
			inspectTask.setTaskState(cursor.getString(cursor
					.getColumnIndex("taskState")));
			inspectTask.setStandardLeveId(cursor.getString(cursor
					.getColumnIndex("standardLeveId")));
			// The user name is taken from the stored preferences, not from the row.
			inspectTask.setUserName(QPIApplication.getPreference(
					"userName", ""));
			inspectTask.setStartTime(cursor.getString(cursor
					.getColumnIndex("startTime")));
			inspectTask.setEndTime(cursor.getString(cursor
					.getColumnIndex("endTime")));
			inspectTask.setIntervalType(cursor.getString(cursor
					.getColumnIndex("intervalType")));
			inspectTask.setIntervalNum(cursor.getString(cursor
					.getColumnIndex("intervalNum")));
			inspectTask.setCurrId(cursor.getString(cursor
					.getColumnIndex("currId")));
			inspectTask.setCurrName(cursor.getString(cursor
					.getColumnIndex("currName")));
			// task_source, sampleRate and taskCategory are read as integers; the other columns are
			// read as text.
			inspectTask
					.setTaskSource(cursor.getInt(cursor
							.getColumnIndex("task_source")));
			inspectTask.setProjectId(cursor.getString(cursor
					.getColumnIndex("projectId")));
			inspectTask.setDeviceIds(cursor.getString(cursor
					.getColumnIndex("deviceId")));
			inspectTask.setUserId(cursor.getString(cursor
					.getColumnIndex("userId")));
			inspectTask.setUserName(QPIApplication.getPreference(
					"userName", ""));
			inspectTask.setProjectName(cursor.getString(cursor
					.getColumnIndex("projectName")));
			inspectTask.setLocationId(cursor.getString(cursor
					.getColumnIndex("locationId")));
			inspectTask.setLocationName(cursor.getString(cursor
					.getColumnIndex("locationName")));
			inspectTask.setTaskType(cursor.getString(cursor
					.getColumnIndex("taskType")));
			inspectTask.setFinalTime(cursor.getString(cursor
					.getColumnIndex("handleTime")));
			inspectTask.setNextDealTime(cursor.getString(cursor
					.getColumnIndex("nextTime")));
			inspectTask.setStandardSampleRate(cursor.getInt(cursor
					.getColumnIndex("sampleRate")));
			inspectTask.setRuleName(cursor.getString(cursor.getColumnIndex("ruleName")));
			inspectTask.setTaskCategory(cursor.getInt(cursor.getColumnIndex("taskCategory")));
		}
		// The cursor is closed whether or not a row was read.
		if (null != cursor) {
			cursor.close();
		}
		return inspectTask;
	}

	/**
	 * 删除指定ID的任务
	 * 
	 * @param message
	 * @param updateTask
	 *            是否更新ID对应的任务
	 */
	private void removeMessage(ChatMessage message, boolean updateTask) {
		// Deletes the stored message by its id as text, then drops it from the list and the
		// selection map, so the row and its checkbox state go together.
		sqliteManage.deleteInspectRushMessage(message.getMsgId() + "", updateTask);
		messageList.remove(message);
		chatAdapter.notifyDataSetChanged();
		checkBoxMap.remove(message);

	}

	/**
	 * Delete and chat broadcasts reload everything from the database. A new-order broadcast
	 * instead appends the message it carries, marks the contact read, adds the message unchecked,
	 * records its system name and sorts again.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("message_delete_action".equals(action)
					|| "com.selnedor.ui.chatmessage".equals(action)) {
				loadMessages();
			} else if ("new_order_rush_action".equals(action)) {
				// 更新联系人列表未读消息
				ContentValues values = new ContentValues();
				values.put("flag", "flag_read");
				sqliteManage.updateUnreadMessagesByContact(values, contactName);
				ChatMessage message = (ChatMessage) intent
						.getSerializableExtra("message");
				messageList.add(message);
				checkBoxMap.put(message,false);
				try {
					JSONObject object = new JSONObject(message.getMsg());
					String system = object.optString("system");
					if (!AppUtils.isEmpty(system) && !mListSystem.contains(system)) {
						// Names found here are appended after the catch-all entry that
						// loadMessages put last.
						mListSystem.add(system);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sortMessages();
				chatAdapter.notifyDataSetChanged();
				Toast.makeText(mContext, R.string.receive_new_task, Toast.LENGTH_SHORT).show();
			}
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the message service, removes the receiver registered in showLoading and closes the
		// database helper opened there.
		super.onDestroy();
		Intent msgIntent = new Intent();
		msgIntent.setClass(mContext, EquipMsgService.class);
		msgIntent.setAction(EquipMsgService.class.getSimpleName());
		stopService(msgIntent);
		unregisterReceiver(mReceiver);
		sqliteManage.close();
	}

	@Override
	public void onClick(View v) {
		// Back hides the keyboard and returns RESULT_OK to the caller.
		if (v == btnLeft) {
			com.selnedor.util.AppUtils.hideKeyboard(mContext, v);
			setResult(RESULT_OK);
			finish();
		} else if (v == btnRight) {
			rushSelectedOrders();
		} else if (v == mViewChooseAll) {
			// The toggle sets every message now in the map to the new state; after filterMessages
			// the map holds only the rows that passed the filters.
			isChooseAll = !isChooseAll;
			if (isChooseAll) {
				mTvChooseAllLabel.setBackgroundResource(R.drawable.checkbox_pressed);
				for (Entry<ChatMessage,Boolean> entry : checkBoxMap.entrySet()) {
					checkBoxMap.put(entry.getKey(),true);
				}
				chatAdapter.notifyDataSetChanged();
			} else {
				mTvChooseAllLabel.setBackgroundResource(R.drawable.checkbox_normal);
				for (Entry<ChatMessage,Boolean> entry : checkBoxMap.entrySet()) {
					checkBoxMap.put(entry.getKey(),false);
				}
				chatAdapter.notifyDataSetChanged();
			}
		} else if (v == mViewSystem) {
			showSystemPopup();
		} else if (v == mViewPriority) {
			showPriorityPopup();
		}
	}

	/**
	 * Collects checked messages in the map's iteration order. With none checked the user gets a
	 * hint; otherwise a confirmation dialog showing the count starts grabOrders.
	 */
	private void rushSelectedOrders() {
		final List<ChatMessage> orders = new ArrayList<ChatMessage>();
		for (Entry<ChatMessage,Boolean> entry : checkBoxMap.entrySet()) {
			if (entry.getValue()) {
				orders.add(entry.getKey());
			}
		}

		if (orders.size() == 0) {
			showToast(getString(R.string.order_rush_together_not_null));
		} else {
			new MessageDialog(mContext, getResources().getString(R.string.whether_order_rush_together,orders.size()), new OnClickListener() {
				@Override
				public void onClick(View v) {
					grabOrders(orders);
				}
			}).show();
		}

	}

	/**
	 * The chosen label text is the filter state: filterMessages reads mTvPriority back and maps A,
	 * B and C to ranks.
	 */
	@SuppressLint("NewApi")
	private void showPriorityPopup() {
		final List<String> items = new ArrayList<>();
		items.add("A");
		items.add("B");
		items.add("C");
		items.add("全部");
		priorityListPopupWindow = new ListPopupWindow(this);
		priorityListPopupWindow.setWidth(ListPopupWindow.MATCH_PARENT);
		priorityListPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
		priorityListPopupWindow.setModal(true);

		// Both popups hang from the header bar and span its width.
		priorityListPopupWindow.setAnchorView(findViewById(R.id.equiprushhead));
		final PopupItemAdapter popupItemAdapter = new PopupItemAdapter(EquipmentRushActivity.this, items);
		priorityListPopupWindow.setAdapter(popupItemAdapter);
		priorityListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mTvPriority.setText(items.get(position));
				filterMessages();
				priorityListPopupWindow.dismiss();
			}
		});
		priorityListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mTvPriorityLabel.setBackgroundResource(R.drawable.arrow_down2);
			}
		});
		// The arrow points up while the popup is open; the dismiss listener turns it back down.
		mTvPriorityLabel.setBackgroundResource(R.drawable.arrow_up2);
		priorityListPopupWindow.show();
	}

	@SuppressLint("NewApi")
	private void showSystemPopup() {
		systemListPopupWindow = new ListPopupWindow(this);
		systemListPopupWindow.setWidth(ListPopupWindow.MATCH_PARENT);
		systemListPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
		systemListPopupWindow.setModal(true);

		systemListPopupWindow.setAnchorView(findViewById(R.id.equiprushhead));
		// The adapter shares mListSystem, so names added by the receiver appear the next time the
		// popup opens.
		final PopupItemAdapter popupItemAdapter = new PopupItemAdapter(EquipmentRushActivity.this,mListSystem);
		systemListPopupWindow.setAdapter(popupItemAdapter);
		systemListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mTvSystem.setText(mListSystem.get(position));
				filterMessages();
				systemListPopupWindow.dismiss();
			}
		});
		systemListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mTvSystemLabel.setBackgroundResource(R.drawable.arrow_down2);
			}
		});
		mTvSystemLabel.setBackgroundResource(R.drawable.arrow_up2);
		systemListPopupWindow.show();
	}

	/**
	 * 根据筛选器过滤领单信息列表
	 */
	private void filterMessages() {
		// Starts from a fresh load, which also clears every checkbox and the choose-all state,
		// then narrows messageList by the two labels.
		loadMessages();
		String system = mTvSystem.getText().toString();
		String priority = mTvPriority.getText().toString();
		// The label letters map to the rank codes stored in inspectRank: A to "0", B to "1" and C
		// to "2". Any other label is kept as it is.
		if ("A".equals(priority)) {
			priority = "0";
		} else if ("B".equals(priority)) {
			priority = "1";
		} else if ("C".equals(priority)) {
			priority = "2";
		}
		// Walks backwards, so removing index i does not shift the rows still to be checked.
		for (int i = messageList.size()-1; i >= 0; i--) {
			ChatMessage message = messageList.get(i);
			try {
				JSONObject object = new JSONObject(message.getMsg());
				String systemItem = object.optString("system");
				String priorityItem = object.optString("inspectRank");
				// The system test runs first, and a message it removes is never tested for rank;
				// the placeholder and catch-all labels turn a filter off. With system label S and
				// priority B, a message with system S and rank "2" passes the first test and is
				// removed by the second.
				if (!"系统".equals(system) && !"全部".equals(system) && !systemItem.equals(system)) {
					messageList.remove(i);
					checkBoxMap.remove(message);
				} else if (!"优先级".equals(priority) && !"全部".equals(priority) && !priorityItem.equals(priority)) {
					messageList.remove(i);
					checkBoxMap.remove(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		chatAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false, so the list still scrolls and receives row clicks after the keyboard is
		// hidden.
		if (v == chatListview) {
			com.selnedor.util.AppUtils.hideKeyboard(mContext, v);
		}
		return false;
	}

	/**
	 * Draws one row per message from the fields of its JSON body, using a tag-stored holder so
	 * recycled rows skip the id lookups.
	 */
	class RushAdapter extends BaseAdapter {
		// 自定义的适配器
		private Context context;
		private ArrayList<ChatMessage> mData;

		public RushAdapter(Context context,ArrayList<ChatMessage> values) {
			this.context = context;
			this.mData = values;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RushItemHolder itemHolder = null;
			ChatMessage message = mData.get(position);
			if (convertView == null) {
				itemHolder = new RushItemHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.equipment_rush_item, parent, false);
				itemHolder.projectName = (TextView) convertView
						.findViewById(R.id.project_name);
				itemHolder.hengLine = (TextView) convertView
						.findViewById(R.id.heng_line);
				itemHolder.frequency = (TextView) convertView
						.findViewById(R.id.frequency);
				itemHolder.equipTime = (TextView) convertView
						.findViewById(R.id.equip_time);
				itemHolder.ruleName = (TextView) convertView
						.findViewById(R.id.rule_name);
				itemHolder.equiplocationName = (TextView) convertView
						.findViewById(R.id.location_name);
				itemHolder.equipSubmit = (TextView) convertView
						.findViewById(R.id.equip_submit);
				itemHolder.equipLook = (TextView) convertView
						.findViewById(R.id.equip_look);
				itemHolder.equipScan = (TextView) convertView
						.findViewById(R.id.equip_scan);
				itemHolder.equipRank = (TextView) convertView
						.findViewById(R.id.inspect_rank);
				itemHolder.checkbox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (RushItemHolder) convertView.getTag();
			}

			String intervalType = "";
			String intervalNum = "";
			String endTime = "";
			String locationName = "";
			String ruleName = "";
			String projectName = "";
			String rFrequency = "";
			String rTaskRank = "";
			String taskId = "";
			
			// getString throws on the first missing key, which leaves that key and every later one
			// at their empty defaults.
			try {
				JSONObject object = new JSONObject(message.getMsg());
				intervalType = object.getString("intervalType");
				intervalNum = object.getString("intervalNum");
				endTime = object.getString("endTime");
				locationName = object.getString("locationName");
				ruleName = object.getString("ruleName");
				projectName = object.getString("projectName");
				rTaskRank = object.getString("inspectRank");
				taskId = object.getString("taskId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Kept on the holder so onItemClick can read the task id back from the row's tag.
			itemHolder.taskId = taskId;
			// 设置频率
			if (!AppUtils.isEmpty(intervalType)) {
				itemHolder.hengLine.setVisibility(View.VISIBLE);
				if (AppUtils.isEmpty(intervalNum)) {
					intervalNum = "1";
				}
				if ("2".equals(intervalType)) {
					rFrequency = intervalNum
							+ EquipmentRushActivity.this.getString(R.string.hour_number);
				} else if ("1".equals(intervalType)) {
					rFrequency = intervalNum
							+ EquipmentRushActivity.this.getString(R.string.day_number);
				} else if ("4".equals(intervalType)) {
					rFrequency = intervalNum
							+ EquipmentRushActivity.this.getString(R.string.week_number);
				} else if ("3".equals(intervalType)) {
					rFrequency = intervalNum
							+ EquipmentRushActivity.this.getString(R.string.month_number);
				} else {
					rFrequency = "";
				}
				itemHolder.frequency.setText(rFrequency);
			} else {
				itemHolder.hengLine.setVisibility(View.GONE);
				itemHolder.frequency.setText("");
			}
			if (AppUtils.isEmpty(endTime)) {
				itemHolder.equipTime.setText("");
			} else if (InspectTaskUtils.isDateTime(endTime)) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat sdfTo = new SimpleDateFormat("MM-dd HH:mm");
				String time = "";
				try {
					time = sdfTo.format(sdf.parse(endTime));
				} catch (ParseException e) {
					// If parsing fails, the text after the first '-' up to the last ':' is kept,
					// which turns a value shaped like the input pattern into the "MM-dd HH:mm"
					// shape.
					endTime = endTime.trim();
					time = endTime
							.substring(endTime.indexOf("-") + 1,endTime.lastIndexOf(":"));
				}
				itemHolder.equipTime.setText(time);
			} else {
				itemHolder.equipTime.setText(endTime);
			}
			itemHolder.equiplocationName.setText(locationName);
			itemHolder.ruleName.setText(ruleName);
			itemHolder.projectName.setText(projectName);
			// The claim view and the skip view each get a listener bound to this row's message and
			// task id; the listener tells them apart by view id.
			itemHolder.equipLook.setOnClickListener(new RushClickListener(message, taskId));
			itemHolder.equipScan.setOnClickListener(new RushClickListener(message, taskId));

			itemHolder.checkbox.setVisibility(View.VISIBLE);
			// Without an entry, get would return null and unboxing it for setChecked would throw.
			if (!checkBoxMap.containsKey(message)){
				checkBoxMap.put(message,false);
			}
			itemHolder.checkbox.setChecked(checkBoxMap.get(message));
			itemHolder.checkbox.setOnClickListener(new RushClickListener(message,taskId));


			// Rank codes "0", "1" and "2" become A, B and C badges with their own colour and
			// background; an empty rank hides the badge.
			if (!AppUtils.isEmpty(rTaskRank)) {
				itemHolder.equipRank.setVisibility(View.VISIBLE);
				if ("0".equals(rTaskRank)) {
					itemHolder.equipRank.setText("A");
					itemHolder.equipRank.setTextColor(getResources().getColor(R.color.red));
					itemHolder.equipRank.setBackgroundResource(R.drawable.inspect_rank_a);
				} else if ("1".equals(rTaskRank)) {
					itemHolder.equipRank.setText("B");
					itemHolder.equipRank.setTextColor(getResources().getColor(R.color.yellow));
					itemHolder.equipRank.setBackgroundResource(R.drawable.inspect_rank_b);
				} else if ("2".equals(rTaskRank)) {
					itemHolder.equipRank.setText("C");
					itemHolder.equipRank.setTextColor(getResources().getColor(R.color.inspect_blue));
					itemHolder.equipRank.setBackgroundResource(R.drawable.inspect_rank_c);
				}
			} else {
				itemHolder.equipRank.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Holds the row's views and the task id of the message last bound to it.
		 */
		class RushItemHolder {
			TextView projectName;
			TextView ruleName;
			TextView equiplocationName;
			TextView equipTime;
			TextView equipSubmit;
			TextView equipRelay;
			TextView equipLook;
			TextView equipScan;
			TextView equipRank;
			TextView hengLine;
			TextView frequency;
			CheckBox checkbox;

			String taskId;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the detail screen in view-only mode with the task id and the message id as text; a
		// row with a blank task id does nothing.
		String taskId = ((RushAdapter.RushItemHolder) view.getTag()).taskId;
		if (!com.selnedor.util.AppUtils.isBlank(taskId)) {
			Intent intent = new Intent(mContext,
					EquipmentRushDetailActivity.class);
			intent.putExtra("taskId", taskId);
			intent.putExtra("messageId", messageList.get(position).getMsgId() + "");
			intent.putExtra("mViewOnly",true);
			startActivity(intent);
		}
	}

	/**
	 * 领单列表点击事件
	 */
	class RushClickListener implements OnClickListener {

		/**
		 * Captured per row in getView, so each listener acts on the message bound at the time it
		 * was created.
		 */
		private ChatMessage message;
		private String taskId;

		/**
		 * 构造方法
		 * 
		 * @param message
		 *            点击的对象
		 */
		public RushClickListener(ChatMessage message, String taskId) {
			super();
			this.message = message;
			this.taskId = taskId;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.equip_look:
				// Guarded by isRushing, so a second tap while a claim is pending is ignored; the
				// service is started with this message id before the claim request goes out.
				if (!isRushing) {
					isRushing = true;
					// 请求服务器数据
					Intent msgIntent = new Intent();
					msgIntent.setClass(EquipmentRushActivity.this,
							EquipMsgService.class);
					msgIntent.setAction(EquipMsgService.class.getSimpleName());
					msgIntent.putExtra("my_account_key", myAccount);
					msgIntent.putExtra("messageId", message.getMsgId() + "");
					startService(msgIntent);
					grabOrder(message, taskId);
				}
				break;
			case R.id.equip_scan:
				// Skip removes the message with updateTask true and sends no request to the
				// server.
				removeMessage(message, true);
				break;
			case R.id.checkbox:
				if (v instanceof CheckBox){
					CheckBox checkBox = (CheckBox) v;
					// Stores the box's new state and redraws, so recycled rows take it from the
					// map.
					checkBoxMap.put(message,checkBox.isChecked());
					chatAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows each string of the given list as a single-text row; it reads the list on every call,
	 * so changes to a shared list appear on the next redraw.
	 */
	class PopupItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<String> mItems;

		public PopupItemAdapter(Context context, List<String> items){
			mItems = items;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PopupItemHolder holder;
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.module_item, null);
				holder = new PopupItemHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				convertView.setTag(holder);
			} else {
				holder = (PopupItemHolder) convertView.getTag();
			}
			String str = mItems.get(position);
			holder.tvName.setText(str);
			return convertView;
		}

		class PopupItemHolder {
			TextView tvName;
		}
	}

	/**
	 * 异步请求同步抢单消息，返回服务器的JSON串
     */
	private class RefreshSyncTask extends AsyncTask<Void,Void,String>{

		@Override
		protected String doInBackground(Void... params) {
			// Fetches this user's rush messages and turns the response into JSON text. The local
			// rush-message table is cleared only after a stream was opened and parsed, so a failed
			// fetch keeps the stored messages.
			try{
				String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_getGrabTaskMessageForUserTI.do?userId=" + mUserId;
				NoticeLogger.info("url:" + url);
				InputStream is = XmlParseTool.openUrlStream(url, false);
				if (is == null) {
					return null;
				}
				String json = xmlParseTool.parseResultToJson(is);
				//清空抢单消息数据表
				sqliteManage.clearTable("inspect_task_rush_message");
				return json;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(EquipmentRushActivity.this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setTitle("请稍等");
			mProgressDialog.setMessage("正在同步···");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String comment = "";
			NoticeLogger.info("result:" + result);
			// The pull indicator and the dialog are ended before the result is read, whatever the
			// outcome.
			mPullListView.onPullDownRefreshComplete();
			mProgressDialog.dismiss();
			if (!AppUtils.isEmpty(result)) {
				int resultCode = 0;
				try {
					JSONObject jsonResult = new JSONObject(result);
					// This reply carries its text under comment, where the claim replies use msg.
					resultCode = jsonResult.getInt("result");
					comment = jsonResult.getString("comment");
				} catch (JSONException e) {
					e.printStackTrace();
					comment = "";
				}

				// Codes 1, 2 and 3 all show the server's comment; any other code, including 0
				// after a parse error, shows the fixed failure text.
				switch (resultCode) {
					case 1:
						Toast.makeText(getApplicationContext(), comment, Toast.LENGTH_LONG).show();
						break;
					case 2:
						Toast.makeText(getApplicationContext(), comment, Toast.LENGTH_LONG).show();
						break;
					case 3:
						Toast.makeText(getApplicationContext(), comment, Toast.LENGTH_LONG).show();
						break;
					default:
						Toast.makeText(getApplicationContext(), "同步失败", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "同步失败",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
