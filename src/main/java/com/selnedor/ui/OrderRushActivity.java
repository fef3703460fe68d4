/*
 * Shows order-rush messages stored on the device in a pull-to-refresh list and lets the user grab
 * or ignore each one. A background message service and this screen exchange broadcasts, so new or
 * deleted messages update the list while it is open. messageList and mTaskIdList are kept
 * index-parallel: every reload rebuilds both, and the receiver and removeMessage edit them
 * together. Grabbing posts to the server on a background task; when the server accepts, the local
 * repair order and record rows are updated, the order detail screen opens and a shared new-task
 * counter is raised. initViews, run from onCreate, must come before loadMessages in onResume,
 * since it builds the helper, lists and adapter and registers the receiver that onDestroy
 * unregisters.
 */
package com.selnedor.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.maintain.sync.MaintainSyncTask;
import com.talvifen.maintain.ui.OrderDetailActivity;
import com.talvifen.maintain.ui.QPIMaintainActivity;
import com.talvifen.model.CheckableItem;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.model.ChatMessage;
import com.selnedor.model.ContactItem;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.selnedor.util.ApiClient;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class OrderRushActivity extends BaseActivity implements OnClickListener, OnTouchListener {

	private Button btnLeft;// 返回上一页的按钮
	private Button btnRight;// 跳到维修界面

	private TaskListAdapter chatAdapter;
	private ArrayList<ChatMessage> messageList;

	private PullToRefreshListView mPullListView;
	private ListView chatListview;
	

	/**
	 * offset is the index of the first loaded message among all stored order_rush_message rows and
	 * count is their total, so the list shows the window from offset up to count.
	 */
	private int offset = 0;
	private int count = 0;

	private String myAccount;
	private String contactName;

	private DatabaseHelper sqliteManage;
	/**
	 * True until the first loadMessages finishes; it forces the window to the newest 12 messages
	 * and scrolls to the bottom once.
	 */
	private boolean isFirstLoad;

	private XmlParseTool mXmlParseTool;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Blocks a second grab request while one is in flight; grabTask clears it in onPostExecute
	 * whatever the outcome.
	 */
	private boolean isRushing = false; 
	
	private ApiClient mParseTool;
	private String mUserId;
	private String mUserName;
	private String mUserAccount;
	
	//问题类型的数据
	private ArrayList<CheckableItem> mRespondTypes;
	//弹出对话框选择的位置
	private int mRespondTypeSelectedPosition = -1;
	//维修反馈类型的对话框
	private AlertDialog.Builder mRespondTypeBuilder;
	//标记没关闭的水漂任务记录对应的ID，把它收集起来
	private ArrayList<String> mTaskIdList;
	
	/**
	 * Computed once in onCreate by checkSignIn and used only to allow or refuse the sync button.
	 */
	private boolean isSignInSuccess;

	/**
	 * A delete broadcast reloads the current window; a new-message broadcast drops any entry with
	 * the same task id and appends the new one, so a repeated task moves to the bottom instead of
	 * appearing twice.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("message_delete_action".equals(intent.getAction())) {
				loadMessages();
			} else if ("new_order_rush_action".equals(intent.getAction())) {
				//接收到新消息
				ChatMessage chatMessage = (ChatMessage) intent.getSerializableExtra("message");
				// The same index is removed from both lists, which only works because they share
				// indexes: if task A sits at index 3, both index-3 entries go and the new message
				// lands last.
				int findIndex = mTaskIdList.indexOf(chatMessage.getTaskId());
				if (findIndex > -1) {
					mTaskIdList.remove(findIndex);
					messageList.remove(findIndex);
				}
				mTaskIdList.add(chatMessage.getTaskId());
				messageList.add(chatMessage);
				chatAdapter.notifyDataSetChanged();
				Toast.makeText(mContext, R.string.receive_new_task, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		NoticeLogger.info("OrderRushActivity onCreate");
		initViews();
		// Set after initViews but before onResume, so the first loadMessages sees it as true.
		isFirstLoad = true;
		isSignInSuccess = checkSignIn();
		syncDefinitionsIfEmpty();
	}

	private Context mContext;

	@SuppressWarnings("deprecation")
	private void initViews() {
		mContext = this;
		mRespondTypes = new ArrayList<CheckableItem>();
		Intent intent = getIntent();
		// This account selects the helper's database and is passed on to the service and the
		// detail screen.
		myAccount = intent.getStringExtra("my_account_key");
		ContactItem contactItem = (ContactItem) intent.getSerializableExtra("friend_name_key");
		if (contactItem != null) {
			contactName = contactItem.getContactName();
		}
		sqliteManage = new DatabaseHelper(this, myAccount);
		mXmlParseTool = new XmlParseTool();
		mParseTool = new ApiClient();
		
		// User fields default to empty when absent; the id is sent in server requests and used in
		// every provider query on repair orders.
		mUserId = QPIApplication.sharedPreferences.getString("userId", "");
		mUserName = QPIApplication.sharedPreferences.getString("userName", "");
		mUserAccount = QPIApplication.sharedPreferences.getString("userAccount", "");
		
		findViewById(R.id.view_main).setBackgroundColor(getResources().getColor(R.color.project_list_view_bg_color));
		findViewById(R.id.llTextChat).setVisibility(View.GONE);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.order_rush_title);
		btnLeft = (Button) findViewById(R.id.btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);

		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.msg_list_btn_task);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);

		Button btnMid = (Button) findViewById(R.id.btnMid);
		btnMid.setBackgroundResource(R.drawable.btn_sync_bg);
		btnMid.setVisibility(View.VISIBLE);
		btnMid.setOnClickListener(this);

		mPullListView = (PullToRefreshListView) findViewById(R.id.chatListview);
		chatListview = mPullListView.getRefreshableView();
		// 设置滑动监听--用于隐藏软键盘
		chatListview.setOnTouchListener(this);
		chatListview.setDivider(null);
		chatListview.setSelector(R.color.transparent);

		// 设置下拉刷新--刷新加载历史数据的监听
		mPullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				NoticeLogger.info("onPullDownToRefresh");
				loadHistoryMessages();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});
		// The adapter keeps a reference to this same list, so the screen updates by clearing and
		// refilling messageList and calling notifyDataSetChanged; assigning a new list would
		// detach it from the adapter.
		if (messageList == null) {
			messageList = new ArrayList<ChatMessage>();
		}
		mTaskIdList = new ArrayList<String>();
		if (chatAdapter == null) {
			NoticeLogger.info("new adapter 执行");
			chatAdapter = new TaskListAdapter(OrderRushActivity.this, messageList);
		}
		chatListview.setAdapter(chatAdapter);
		
		chatListview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getView stores the parsed task id as the tag of tvCode; it is empty when the
				// message body failed to parse, and then the tap does nothing.
				TaskListAdapter.TaskViewHolder vh = (TaskListAdapter.TaskViewHolder) view.getTag();
				TextView tvCode = vh.tvCode;
				String taskId = (String) tvCode.getTag();
				if (!com.selnedor.util.AppUtils.isBlank(taskId)) {
					Intent intent = new Intent(mContext, OrderDetailActivity.class);
					intent.setAction("ACTION_FROM_ORDER_RUSH");
					intent.putExtra("repairOrderId", taskId);
					intent.putExtra("messageId", "" + messageList.get(position).getMsgId());
					intent.putExtra("my_account_key", myAccount);
					startActivity(intent);
					sqliteManage.markMessageRead("" + messageList.get(position).getMsgId());
				}
				
			}
		});

		// The same service action is used again to pass a messageId when grabbing and to stop the
		// service in onDestroy.
		Intent serviceIntent = new Intent(this, MessageService.class);
		serviceIntent.setAction("MessageService");
		serviceIntent.putExtra("my_account_key", myAccount);
		startService(serviceIntent);
		IntentFilter filter = new IntentFilter();
		filter.addAction("new_order_rush_action");
		filter.addAction("message_delete_action");
		registerReceiver(mReceiver, filter);
	}

	// 每次加载12条，最底部从后面开始
	private void loadHistoryMessages() {
		// Moves the window back by 12 and reloads it from the database. Example: count 30 and
		// offset 18 give offset 6 and 24 loaded rows; preCount was 12, so the selection is
		// 30-6-12-1 = 11, the last of the older rows, leaving the previous top row just below. At
		// offset 0 it reloads the same set.
		count = sqliteManage.countChatMessagesByType("order_rush_message");
		// 记录加载之前的总数目
		int preCount = messageList.size();
		offset = offset - 12;
		offset = offset > 0 ? offset : 0;
		messageList.clear();
		sqliteManage.loadChatMessagesByType(messageList, "order_rush_message", offset, count - offset);
		mTaskIdList.clear();
		for (int i = 0; i < messageList.size(); i++) {
			mTaskIdList.add(messageList.get(i).getTaskId());
		}
		chatAdapter.notifyDataSetChanged();
		// 定位到新加载的最后一条
		chatListview.setSelection(count - offset - preCount - 1);
		// 加载完成刷新
		mPullListView.onPullDownRefreshComplete();
	}

	/**
	 * Reloads the current window. On the first load, or when deletions pushed offset to count or
	 * past it, the window resets to the newest 12; otherwise history loaded earlier stays.
	 * Example: count 5 gives offset -7, clamped to 0, loading all 5.
	 */
	private void loadMessages() {
		messageList.clear();
		count = sqliteManage.countChatMessagesByType("order_rush_message");
		NoticeLogger.info("count:" + count);
		// 如果是第一次加载，或者消息已被删到起始位置之前
		if (isFirstLoad || offset >= count) {
			offset = count - 12;
		}
		offset = offset > 0 ? offset : 0;
		NoticeLogger.info("offset:" + offset);
		sqliteManage.loadChatMessagesByType(messageList, "order_rush_message", offset, count - offset);
		mTaskIdList.clear();
		for (int i = 0; i < messageList.size(); i++) {
			mTaskIdList.add(messageList.get(i).getTaskId());
		}

		chatAdapter.notifyDataSetChanged();

		if (messageList.size() > 0) {
			// 第一次加载滚动最后一条数据
			if (isFirstLoad && chatAdapter.getCount() != 0) {
				chatListview.setSelection(chatAdapter.getCount() - 1);
			}
		} else {
			Toast.makeText(mContext, R.string.order_rush_list_empty, Toast.LENGTH_SHORT).show();
		}

		if (isFirstLoad) {
			isFirstLoad = false;
		}
	}
	
	
	/**
	 * One listener is made per button on each getView, carrying the row's message and the task id
	 * parsed from its body.
	 */
	class TaskActionListener implements OnClickListener {

		private ChatMessage message;
		private String taskId;

		public TaskActionListener(ChatMessage message, String taskId) {
			this.message = message;
			this.taskId = taskId;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_task_list_item_qualified:
				// The service receives the messageId before the request is sent; isRushing ignores
				// further taps until the result arrives.
				if (!isRushing) {
					isRushing = true;
					
					Intent serviceIntent = new Intent(OrderRushActivity.this, MessageService.class);
					serviceIntent.setAction("MessageService");
					serviceIntent.putExtra("my_account_key", myAccount);
					serviceIntent.putExtra("messageId", "" + message.getMsgId());
					startService(serviceIntent);
					
					grabTask(message, taskId);
				}
				break;
			case R.id.btn_task_list_item_rectification:
				// Ignoring deletes the message locally and passes true so the helper also updates
				// the server.
				removeMessage(message, true);
				break;
			default:
				break;
			}
		}
	}

	// 数据清除
	private void removeMessage(ChatMessage message, boolean needUpdateOnServer) {
		sqliteManage.deleteChatMessage("" + message.getMsgId(), needUpdateOnServer);
		messageList.remove(message);
		mTaskIdList.remove(message.getTaskId());
		chatAdapter.notifyDataSetChanged();
	}

	/**
	 * 向服务端提交抢单请求，成功后更新本地数据
	 */
	private void grabTask(final ChatMessage message, final String mRepairOrderId) {
		new AsyncTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				mProgressDialog = new ProgressDialog(OrderRushActivity.this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setTitle("获取数据");
				mProgressDialog.setMessage("请稍候···");
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setCancelable(true);
				mProgressDialog.show();
			}

			@Override
			protected String doInBackground(String... params) {
				// The task id goes out as receiptsId; the XML response is turned into a JSON
				// string, and any IO, state or parse error leaves result null, which shows the
				// failure toast.
				Map<String, String> urlParams = new HashMap<String, String>();
				// 获取当前登录人的用户id
				urlParams.put("userId", mUserId);
				urlParams.put("receiptsId", mRepairOrderId);
				String url = "http://203.0.113.10:5902/qpi/sync_SyncMaintainTask_getTaskTI.do";
				String result = null;
				try {
					InputStream inputStream = AppUtils.httpPost(url, urlParams);
					result = mXmlParseTool.parseResultToJson(inputStream);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// The dialog is dismissed only while the activity is still running.
				if (!isFinishing()) {
					mProgressDialog.dismiss();
				}
				// Cleared before the result is read so a failed grab still allows another attempt.
				isRushing = false;
				if (AppUtils.isEmpty(result)) {
					Toast.makeText(getApplicationContext(), getString(R.string.order_rush_failure), Toast.LENGTH_LONG)
							.show();
				} else {
					// 解析返回结果，1表示成功，2表示失败
					int resultCode = 0;
					String comment = "";
					try {
						JSONObject jsonObj = new JSONObject(result);
						resultCode = jsonObj.getInt("result");
						comment = jsonObj.getString("comment");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (!AppUtils.isEmpty(comment)) {
						Toast.makeText(getApplicationContext(), comment, Toast.LENGTH_LONG).show();
					}
					switch (resultCode) {
					case 1:
						//修改本地数据库
						//获取下一个状态
						String definitionName = getString(R.string.wait_to_take_order);
						Cursor cursorStatus = getContentResolver().query(QPIPhoneProvider.DEFINITION_URI, null, "definitionId=?", new String[]{String.valueOf(1)}, null);
						if (cursorStatus != null) {
							if (cursorStatus.moveToFirst()) {
								definitionName = cursorStatus.getString(cursorStatus.getColumnIndex("definitionName"));
							}
							cursorStatus.close();
						}
						// Marks the order as taken by this user: status 0, receiptState 1, the new
						// status name and operate flow, matched on order id and current user.
						ContentValues values = new ContentValues();
						values.put("status", 0);
						values.put("receiptState", "1");
						values.put("definitionName", definitionName);
						values.put("taskOperateFlow", "<1><9>");
						values.put("currId", mUserId);
						values.put("currUserId", mUserId);
						getContentResolver().update(QPIPhoneProvider.REPAIR_ORDER_URI, values, "repairOrderId=? AND currUserId=?", new String[]{mRepairOrderId, mUserId});
						
						//修改关联的维修记录
						String repairRecordId = null;
						// Rows are sorted by submitDate descending and only the first is read, so
						// the newest repair record of the order is the one reassigned to this
						// user.
						Cursor cursorRepairRecord = getContentResolver().query(QPIPhoneProvider.REPAIR_RECORD_URI, new String[]{"repairRecordId"}, "repairOrderId=? AND currUserId=?", new String[]{mRepairOrderId, mUserId}, "submitDate desc");
						if (cursorRepairRecord != null) {
							if (cursorRepairRecord.moveToFirst()) {
								repairRecordId = cursorRepairRecord.getString(0);
							}
							cursorRepairRecord.close();
						}
						ContentValues values1 = new ContentValues();
						values1.put("status", 0);
						values1.put("currUserId", mUserId);
						values1.put("followId", mUserId);
						values1.put("followName", mUserName);
						getContentResolver().update(QPIPhoneProvider.REPAIR_RECORD_URI, values1, "repairRecordId=? AND currUserId=?", new String[]{repairRecordId, mUserId});
						
						if (!com.selnedor.util.AppUtils.isBlank(mRepairOrderId)) {
							Intent intent = new Intent(mContext, OrderDetailActivity.class);
							intent.putExtra("repairOrderId", mRepairOrderId);
							intent.putExtra("messageId", "" + message.getMsgId());
							intent.putExtra("my_account_key", myAccount);
							startActivity(intent);
						}
						
						// Passes false because the server already recorded the grab.
						removeMessage(message, false);
						
						//需要弹框提示我有新的维修任务需要处理
						SharedPreferences settings = QPIApplication.sharedPreferences;
						int mTaskNum = settings.getInt(AppConstants.MAINTAIN_TASK_NUM, 0);
						SharedPreferences.Editor editor = settings.edit();
						mTaskNum += 1;
						editor.putInt(AppConstants.MAINTAIN_TASK_NUM, mTaskNum);
						editor.putBoolean(AppConstants.NEW_MAINTAN_TASK, true);
						editor.commit();
						Intent intent = new Intent("new_maintain_task_action");
						sendBroadcast(intent);
						break;
					case 2:
						// 删除数据
						removeMessage(message, true);
						break;

					default:
						break;
					}
				}
			}
		}.execute();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void syncDefinitionsIfEmpty() {
		Cursor cursor = getContentResolver().query(QPIPhoneProvider.DEFINITION_URI, null, null, null, null);
		int maintainTypeCount = 0;
		if (cursor != null) {
			maintainTypeCount = cursor.getCount();
			cursor.close();
		}
		if (maintainTypeCount <= 0) {//如果没有具体类型就去同步下来
			new AsyncTask<Void, Void, Void>() {
				private ProgressDialog mProgressDialog;
				@Override
				protected void onPreExecute() {
					mProgressDialog = AppUtils.showProgressDialogById(OrderRushActivity.this, -1, R.string.syc_in_progress, true, false, mProgressDialog);
					mProgressDialog.show();
				}

				@Override
				protected Void doInBackground(Void... arg0) {
					MaintainSyncTask mSyncTask = new MaintainSyncTask(OrderRushActivity.this, null);
					mSyncTask.downloadActions();
					mSyncTask.downloadFlowDefinitions();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (!isFinishing()) {
						mProgressDialog.dismiss();
					}
					//刷新了本地数据库，去刷新视图
					chatAdapter.notifyDataSetChanged();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	
	
	
	//同步一下水漂消息(同步消息并更新视图)
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void syncTaskMessages() {
		new AsyncTask<Void, Void, String>() {
			private ProgressDialog mProgressDialog;
			@Override
			protected void onPreExecute() {
				mProgressDialog = AppUtils.showProgressDialogById(OrderRushActivity.this, -1, R.string.syc_in_progress, true, false, mProgressDialog);
				mProgressDialog.show();
				messageList.clear();
				mTaskIdList.clear();
				chatAdapter.notifyDataSetChanged();
			}

			@Override
			protected String doInBackground(Void... arg0) {
				String result = "";
				sqliteManage.deleteOrderRushMessages(AppUtils.getCurrentTime(), null);
				// call net api 
				String url = "http://203.0.113.10:5902/qpi/rest/mtainTaskInfo/grabUserTasksMessages?userId="+mUserId;
				try {
					result = mParseTool.httpGet(url, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (!isFinishing()) {
					mProgressDialog.dismiss();
				}
				//刷新了本地数据库，去刷新视图
				chatAdapter.notifyDataSetChanged();
				//解析result
				if (!AppUtils.isEmpty(result)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String msg = jsonObject.getString("msg");//获取消息状态
						if (!AppUtils.isEmpty(result)) {
							Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onResume() {
		// Reloads on every return to the screen, such as after the detail screen marks a message
		// read; the offset is kept unless it has reached count.
		super.onResume();
		loadMessages();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Intent serviceIntent = new Intent(this, MessageService.class);
		serviceIntent.setAction("MessageService");
		stopService(serviceIntent);
		unregisterReceiver(mReceiver);
		sqliteManage.close();
	}

	@Override
	public void onClick(View v) {
		// Back finishes with RESULT_OK; the right button opens the maintenance screen with a slide
		// animation without finishing; the middle button syncs only when sign-in succeeded.
		if (v == btnLeft) {
			com.selnedor.util.AppUtils.hideKeyboard(mContext, v);
			setResult(RESULT_OK);
			finish();
		} else if (v == btnRight) {
			Intent intent = new Intent(this, QPIMaintainActivity.class);
			intent.putExtra("isfromchatlist", "true");
			startActivity(intent);
			com.selnedor.util.AppUtils.hideKeyboard(this, v);
			setResult(RESULT_OK);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else if (v.getId() == R.id.btnMid) {
			if (!isSignInSuccess) {
				Toast.makeText(mContext, R.string.sign_in_first, Toast.LENGTH_LONG).show();
			} else {
				syncTaskMessages();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the list still scroll and receive item clicks after the keyboard is
		// hidden.
		if (v == chatListview) {
			com.selnedor.util.AppUtils.hideKeyboard(mContext, v);
		}
		return false;
	}

	/**
	 * Reads the activity's messageList directly, so it needs no data of its own beyond that
	 * reference.
	 */
	private class TaskListAdapter extends BaseAdapter {
		public TaskListAdapter(Context context, ArrayList<ChatMessage> list) {
			super();
			this.context = context;
			this.mData = list;
		}
		private Context context;
		private ArrayList<ChatMessage> mData;
		
		@Override
		public int getCount() {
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
			View view = convertView;
			ChatMessage chatMessage = mData.get(position);
			TaskViewHolder vh = null;
			// Child views are found once per inflated row and kept in the holder; the unread icon
			// and multi-line description are set up only at inflation.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.main_task_list_item, parent, false);
				vh = new TaskViewHolder();
				vh.tvCode = (TextView) view.findViewById(R.id.tv_task_list_item_QPINumber);
				vh.tvChatDate = (TextView) view.findViewById(R.id.tv_task_list_item_left);
				vh.v_LeftLine = view.findViewById(R.id.v_task_list_item_vertical_line_left);
				vh.tvValue = (TextView) view.findViewById(R.id.tv_task_list_item_middle);
				vh.tvRate = (TextView) view.findViewById(R.id.tv_task_list_item_right);
				vh.tvCategoryDescription = (TextView) view.findViewById(R.id.tv_task_list_item_Title);
				vh.btnQualified = (Button) view.findViewById(R.id.btn_task_list_item_qualified);
				vh.btnRectification = (Button) view.findViewById(R.id.btn_task_list_item_rectification);
				vh.readState = (ImageView) view.findViewById(R.id.iv_task_list_drift_status);

				LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				vh.readState.setLayoutParams(param);
				vh.readState.setImageResource(R.drawable.unread);

				view.setTag(vh);

				vh.tvCategoryDescription.setSingleLine(false);
				LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) vh.tvCategoryDescription
						.getLayoutParams();
				layoutParam.height = LayoutParams.WRAP_CONTENT;
				vh.tvCategoryDescription.setLayoutParams(layoutParam);
			} else {
				vh = (TaskViewHolder) convertView.getTag();
			}

			vh.tvCode.setText(getString(R.string.order_rush_remind));
			vh.tvChatDate.setVisibility(View.VISIBLE);
			String createDate = chatMessage.getDate();
			// Keeps two characters before the first colon and five in all: "09:30:15" has its
			// colon at 2, so start is 0 and the text becomes "09:30".
			if (createDate != null && createDate.contains(":")) {
				int start = createDate.indexOf(":") - 2;
				createDate = createDate.substring(start, start + 5);

			}
			vh.tvChatDate.setText(createDate);
			vh.v_LeftLine.setVisibility(View.VISIBLE);
			String tvValueStr = "";
			String tvRateStr = "";
			String tvCategoryDescritionStr = "";
			String mTaskId = "";
			try {
				// The body is JSON with categoryName, projectName, taskDesc and taskId; a missing
				// key throws, keeping fields read so far and leaving the rest empty, so taskId
				// stays "" and the row cannot be grabbed meaningfully or opened.
				String msg = chatMessage.getMsg();
				JSONObject jsonObj = new JSONObject(msg);
				tvValueStr = jsonObj.getString("categoryName");
				tvRateStr = jsonObj.getString("projectName");
				tvCategoryDescritionStr = getString(R.string.task_desc) + jsonObj.getString("taskDesc");
				mTaskId = jsonObj.getString("taskId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			vh.tvCode.setTag(mTaskId);
			
			vh.tvValue.setText(tvValueStr);
			vh.tvRate.setText(tvRateStr);
			// New listeners on every bind make a recycled row act on the message it now shows.
			vh.btnQualified.setOnClickListener(new TaskActionListener(chatMessage, mTaskId));
			vh.btnRectification.setOnClickListener(new TaskActionListener(chatMessage, mTaskId));

			vh.btnQualified.setText(R.string.order_rush);
			vh.btnRectification.setText(R.string.ignore);

			//消息的状态从数据库获取
			if ("flag_unread".equals(chatMessage.getFlag())) {
				vh.readState.setVisibility(View.VISIBLE);
			} else {
				vh.readState.setVisibility(View.GONE);
			}
			// Looks up this user's repair order for the task on the UI thread for each row and,
			// when found, prefixes its location on a line of its own before the description.
			Cursor cursor = context.getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_URI, null, "repairOrderId=? AND currUserId=?", new String[]{mTaskId, mUserId}, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String location = cursor.getString(cursor.getColumnIndex("location"));
					tvCategoryDescritionStr = getString(R.string.build_location_with_point) + location + "\n" + tvCategoryDescritionStr;
				}
				cursor.close();
			}
			vh.tvCategoryDescription.setText(tvCategoryDescritionStr);

			return view;
		}

		class TaskViewHolder {
			public TextView tvChatDate;// 对话的日期
			public TextView tvValue;
			public TextView tvRate;
			public ImageView readState; // 消息阅读状态
			public TextView tvCategoryDescription;
			public TextView tvCode;
			public View v_LeftLine;
			public Button btnQualified, btnRectification;

		}
	}
	
	/**
	 * Reads the sign row for the current account. It returns true only when signIn is not 2 and
	 * isSuccess is 1; no row leaves both at -1 and returns false. Example: signIn 1 and isSuccess
	 * 1 give true, signIn 2 gives false whatever isSuccess holds.
	 */
	private boolean checkSignIn() {
		int mSignIn = -1;
		int mSignInSuccess = -1;

		String selection = "userAccount = ?";
		Cursor cursor = getContentResolver().query(
				QPIPhoneProvider.SIGN_URI, null, selection, new String[]{mUserAccount}, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mSignIn = cursor.getInt(cursor.getColumnIndex("signIn"));
				mSignInSuccess = cursor.getInt(cursor
						.getColumnIndex("isSuccess"));
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		if (mSignIn == -1 || mSignInSuccess == -1) {
			
			return false;

		} else {

			if (mSignIn == 2) {
				return false;
			}else{
				if (mSignInSuccess == 1) {
					return true;
				} else if (mSignInSuccess == 0) {
					
					return false;
				}
			}
		}
		return false;
	}
}
