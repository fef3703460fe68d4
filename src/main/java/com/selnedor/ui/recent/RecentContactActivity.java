/*
 * Shows the signed-in account's recent conversations as a list read from the local database, and
 * sends each tap to the matching chat or work screen. A worker thread fills mRecentContacts_temp,
 * then the UI thread copies it into mRecentContacts, the list the adapter draws from; onResume,
 * clearing data and several broadcasts all start this reload. Taps pick a screen from text in the
 * contact name, long presses delete one conversation, and the clear button resets the account
 * database. Connection-state callbacks change the title, and barcode scan results decide which
 * screen opens next.
 */
package com.selnedor.ui.recent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.equipment.ui.EquipmentRushOnlineActivity;
import com.talvifen.equipment.ui.InspectMainActivity;
import com.talvifen.model.Module;
import com.talvifen.pn.R;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.ui.customviews.MessageDialog;
import com.talvifen.verification.distribution.activity.QPIPaiFaMessageActivity;
import com.selnedor.model.CloseTaskApproval;
import com.selnedor.model.ContactItem;
import com.selnedor.openfire.PushServiceReceiver;
import com.selnedor.openfire.XmppHelper;
import com.selnedor.openfire.xmpp.StateCallback;
import com.selnedor.ui.ChatActivity;
import com.selnedor.ui.LeaveApproveActivity;
import com.selnedor.ui.OrderRushActivity;
import com.selnedor.ui.TaskApproveActivity;
import com.selnedor.ui.contact.ContactActivity;
import com.selnedor.ui.customviews.TalviFenListView;
import com.selnedor.ui.customviews.NoOpTouchListener;
import com.selnedor.ui.customviews.TitleImageAdapter;
import com.selnedor.ui.customviews.ViewHolderFactory;
import com.selnedor.ui.customviews.ViewHolderFactory.ItemViewHolder;
import com.selnedor.ui.homepage.TestActivity;
import com.selnedor.util.AppUtils;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.DateUtils;
import com.selnedor.util.NoticeLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Presence;

public class RecentContactActivity extends BaseActivity implements View.OnClickListener,
					           AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, StateCallback,
						   TalviFenListView.OnLoadMoreListener{
	
	/**
	 * Intent extra keys shared with the screens started from here, so a receiving screen must read
	 * the same key strings.
	 */
	public final static String FRIEND_ACCOUNT_KEY = "friend_name_key";
	public final static String MY_ACCOUNT_KEY ="my_account_key";
	public final static String FRIEND_AVATAR_KEY ="friend_avatar_key";
	public final static String FRIEND_GROUP_KEY = "friend_group_key";
	public final static String MULTI_CHAT_KEY = "multi_chat_key";
	public final static String ROOM_NAME_KEY = "room_name_key";
	private String[] title;
	private ImageButton btSet = null;
	private ListView listView = null;
        private TextView tvTitle = null;
	private DatabaseHelper sqliteManage = null;
	/**
	 * Backing list handed to the adapter; it is changed in place and followed by
	 * notifyDataSetChanged, so it must never be replaced by a new list object.
	 */
	private ArrayList<ContactItem> mRecentContacts = null;
	/**
	 * Written by the loader's worker thread and read later on the UI thread when the result is
	 * copied into mRecentContacts.
	 */
	private ArrayList<ContactItem> mRecentContacts_temp = null;
	private RecentContactAdapter mAdapter = null;
	private SharedPreferences sharedPreferences = null;
	private String myAccount = null;
	private String avatarPath = null;
	private ChatRefreshReceiver receiver = null;
	/**
	 * Holds the last value passed to onStateChanged; -1 until the first callback.
	 */
	private int mConnectedState = -1;
	private int[] mTexts = new int[] {};
	private int[] mDrawables = new int[] { R.drawable.index_setting_bg, R.drawable.my_attendance_bg };
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private XmppHelper mXmppHelper;	
	private ScreenStateReceiver mScreenReceiver;
	
	
	private ProgressBar mTitleProgressBar;
	private String mPermission;
	private LinearLayout mLinearLayout;
	private TextView mTvRight;
	
	private Button mBtnBack;
	private ArrayList<Module> mModules;
	private PopupWindow popupWindow;
	private int[] image = new int[]{R.drawable.start_chat_icon, R.drawable.scan_icon};
	private static final int START_DEVICE_RECORDING_ACTIVITY = 0x115;
	private static final String NETWORK_ERROR = "network error";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recent_contact);

		NoticeLogger.info("RecentContactActivity onCreate");

		// The preferences object comes from the application class, so the permission value is
		// whatever the application stored under "permission", with an empty string as the default.
		sharedPreferences = QPIApplication.sharedPreferences;
		mPermission = sharedPreferences.getString("permission","");

		mBtnBack = (Button) this.findViewById(R.id.btnLeft);
		mBtnBack.setVisibility(View.VISIBLE);
		mBtnBack.setOnClickListener(this);

		mXmppHelper = XmppHelper.getInstance();	

		mScreenReceiver = new ScreenStateReceiver();

		// initViews runs before the right-hand text view is set up, so nothing in it may touch
		// mTvRight.
		initViews();

		mTvRight = (TextView) this.findViewById(R.id.tvRight);
		mTvRight.setVisibility(View.VISIBLE);
		mTvRight.setText(R.string.clear_data);
		mTvRight.setOnClickListener(this);
	}

	/**
	 * Binds the title, list and adapter, reads the account name and registers the chat broadcast
	 * receiver. That receiver stays registered until onDestroy unregisters it.
	 */
	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.message));
		mTitleProgressBar = (ProgressBar) findViewById(R.id.ivTitleProgress);
		myAccount = AppUtils.getStringPref(this, "account_pn", "");

		sqliteManage = DatabaseHelper.getInstance(this);

		btSet = (ImageButton) findViewById(R.id.btnRight_ib);
		// The add button is hidden but still wired, so its popup menu opens only if something
		// makes it visible.
		btSet.setVisibility(View.GONE);

		btSet.setBackgroundResource(R.drawable.all_contact_top_icon_add);
		btSet.setOnClickListener(this);
		btSet.setOnTouchListener(new NoOpTouchListener());	
		
		
	    // On a repeat call the existing list object is emptied rather than replaced, which keeps
	    // the adapter pointing at the same list.
	    if (mRecentContacts == null) {
	    	mRecentContacts = new ArrayList<ContactItem>();
	    } else {
	        mRecentContacts.removeAll(mRecentContacts);
	    }
	    
	    listView = (ListView) findViewById(R.id.listView);
	    if (listView != null) {
		    if (mAdapter == null) {
		    	// The adapter is given mRecentContacts itself, so any later change to that list
		    	// shows after notifyDataSetChanged.
		    	mAdapter = new RecentContactAdapter(mRecentContacts, this, null);
		    }
		    listView.setAdapter(mAdapter);
		    listView.setOnItemClickListener(this);
		    listView.setOnItemLongClickListener(this);
	    }
		
	    if(receiver == null){
	    	receiver = new ChatRefreshReceiver();
	    }
	    // Ten actions are registered here, but ChatRefreshReceiver reloads on only six of them;
	    // the rest arrive and are ignored.
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("com.selnedor.ui.chatmessage");
	    filter.addAction("com.selnedor.ui.file.online");
	    filter.addAction("com.selnedor.ui.mulchatmessage");
	    filter.addAction("to_login_without_receipt");
	    filter.addAction("to_login_error_close");
	    filter.addAction("avater_change");
	    filter.addAction("load_vcard_done");
	    filter.addAction("load_public_account_vcard_done");
	    filter.addAction("EXIT APP ACTION");
	    filter.addAction("message_delete_action");
	    registerReceiver(receiver, filter);

	}
	
	
	public void onSearchClicked(View view) {
		NoticeLogger.info("aa");
		startActivity(new Intent(this, SearchActivity.class));
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	public void onRefresh() {
		
	}
	
	@Override
	public void onClick(View v) {
		
		if(v==btSet) {
			btSet.getTop();
			int bottom = btSet.getBottom();
			// The vertical value is one and a half times the button's bottom edge: a bottom of 100
			// gives 150.
			int height2 = bottom*3/2;
			int width = getWindowManager().getDefaultDisplay().getWidth();
			showPopupMenu(width/4, height2);
		}else if(v == mBtnBack) {
			finish();
		}else if(mTvRight == v){
			// The confirm dialog runs clearData only when its button is pressed; dismissing it
			// leaves the data untouched.
			new MessageDialog(this, getResources().getString(R.string.is_clear_message_data),
				new View.OnClickListener(){
				@Override
				public void onClick(View v){
					clearData();
				}
			}).show();
		}
	}
	
	@SuppressLint("NewApi")
	public void clearData(){
		// The reset runs on the shared thread pool with a separate DatabaseHelper for the current
		// account, which is closed when the reset finishes.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				DatabaseHelper databaseHelper = new DatabaseHelper(RecentContactActivity.this,
						myAccount);
				databaseHelper.reset();
				databaseHelper.close();
	        	return null;
			}
			protected void onPreExecute() {
				// Blocks repeated presses while a reset is still running; onPostExecute makes the
				// button clickable again.
				mTvRight.setClickable(false);
			}
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				mTvRight.setClickable(true);
				showToast(getString(R.string.data_has_been_deleted));
				// Reloads from the now-reset database so the list empties on screen.
				loadRecentContacts();
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void showPopupMenu(int width,int height) {
		// The titles from R.array.btn_set are paired by index with the image array, so the two
		// must list items in the same order.
		title = getResources().getStringArray(R.array.btn_set);
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.btnset_pn, null);
		
		TitleImageAdapter adapter = new TitleImageAdapter(this, title, image);
		ListView listview = (ListView)layout.findViewById(R.id.lv_dialog);
		listview.setAdapter(adapter);
		
		popupWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// The popup is one third of the display width: 1080 pixels gives 360.
		popupWindow.setWidth(getWindowManager().getDefaultDisplay().getWidth() / 3);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setContentView(layout);

		int[] location = new int[2];
		btSet.getLocationOnScreen(location);
		// Anchored top-right, shifted left by a quarter of the button's x position and placed just
		// below the title: a button at x=800, y=50 with a 96-pixel title gives an offset of -200
		// and a y of 146.
		popupWindow.showAtLocation(btSet, Gravity.TOP|Gravity.RIGHT, -location[0]/4, location[1] + tvTitle.getHeight());
		 listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position 1 opens contacts in multi-chat mode. Position 0 opens the scanner with
				// request code 11, and its result comes back through onActivityResult. Any other
				// position only closes the popup.
				if(position == 1){
					Intent intent = new Intent(RecentContactActivity.this,
							  ContactActivity.class);
					intent.putExtra(MULTI_CHAT_KEY, MULTI_CHAT_KEY);
					startActivity(intent);
				}else if(position == 0){
					Intent intent = new Intent(RecentContactActivity.this,
							  CaptureActivity.class);
					startActivityForResult(intent, 11);
				}

				// The popup is dismissed and its field cleared after every tap, so the next button
				// press builds a new popup.
				popupWindow.dismiss();
				popupWindow = null;
			}
		});
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The ContactItem comes from the row's tag set in getView, not from the adapter's getItem,
		// which returns only the position.
		ContactItem item = (ContactItem) view.getTag();

		if(item != null){
			// 判断是单聊还是群聊
			String serviceName = AppUtils.getStringPref(this, "service_name", "");	
			// The checks run in order and the first match wins, so a name holding more than one
			// marker goes to the earliest branch. A room JID such as "team@conference.<service>"
			// opens group chat.
			if(item.getContactName().contains("@conference." + serviceName)){
				String roomJid = item.getContactName();
				Intent intent = new Intent(RecentContactActivity.this, ChatActivity.class);
				intent.putExtra(FRIEND_ACCOUNT_KEY, roomJid);
				intent.putExtra(MULTI_CHAT_KEY, "multi_chat");
				intent.putExtra("multi_chat_room_jid", item.getContactName());
				intent.putExtra(MY_ACCOUNT_KEY, myAccount);
				startActivity(intent);
			}else if(item.getContactName().contains(
					getString(R.string.task_list))){
				Intent intent = new Intent(RecentContactActivity.this,
						TaskListActivity.class);
				startActivity(intent);
			}else if(item.getContactName().contains(
					getString(R.string.leave_approve))) {
				Intent intent = new Intent(RecentContactActivity.this,
						LeaveApproveActivity.class);
				ContactItem contactItem = new ContactItem();
				contactItem.setUserNick(item.getUserNick());
				contactItem.setContactName(item.getContactName());
				ContentValues values = new ContentValues();
				values.put("flag", "flag_read");
				// The contact's messages are marked read in the database before the approval
				// screen opens, so the badge is gone when this list reloads on resume.
				sqliteManage.updateUnreadMessagesByContact(values,
						item.getContactName());
				intent.putExtra(FRIEND_ACCOUNT_KEY, contactItem);
				intent.putExtra(MY_ACCOUNT_KEY, myAccount);
				intent.putExtra(FRIEND_AVATAR_KEY,item.getHeadImageLocalPath());
				startActivity(intent);
				
			}else if(item.getContactName().contains(
					getString(R.string.task_approve))){
				Intent intent = new Intent(RecentContactActivity.this,
						TaskApproveActivity.class);
				ContactItem contactItem = new ContactItem();
				contactItem.setUserNick(item.getUserNick());
				contactItem.setContactName(item.getContactName());
				ContentValues values = new ContentValues();
				values.put("flag", "flag_read");
				sqliteManage.updateUnreadMessagesByContact(values,
						item.getContactName());
				intent.putExtra(FRIEND_ACCOUNT_KEY, contactItem);
				intent.putExtra(MY_ACCOUNT_KEY, myAccount);
				intent.putExtra(FRIEND_AVATAR_KEY,item.getHeadImageLocalPath());
				startActivity(intent);
			}else if(item.getContactName().contains(
					getString(R.string.order_rush_title))){
				ContactItem contactItem = new ContactItem();
				contactItem.setContactName(item.getContactName());
				Intent intent = new Intent(RecentContactActivity.this,
						OrderRushActivity.class);
				intent.putExtra(FRIEND_ACCOUNT_KEY, contactItem);
				intent.putExtra(MY_ACCOUNT_KEY, myAccount);
				startActivity(intent);
				
			}else if(item.getContactName().contains(
					getString(R.string.equipment_rush_title))){
				ContactItem contactItem = new ContactItem();
				contactItem.setContactName(item.getContactName());
				Intent intent = new Intent(RecentContactActivity.this,
						EquipmentRushOnlineActivity.class);
				intent.putExtra(FRIEND_ACCOUNT_KEY, contactItem);
				intent.putExtra(MY_ACCOUNT_KEY, myAccount);
				startActivity(intent);
				
			}else if(item.getContactName().contains(
					getString(R.string.equip_index_title_text))){
				Intent intent = new Intent();
				intent.setClass(RecentContactActivity.this, InspectMainActivity.class);
				startActivity(intent);
				
				ContentValues values = new ContentValues();
				values.put("flag", "flag_read");
				// Here the messages are marked read after the inspection screen is started; the
				// update still runs before this method returns.
				sqliteManage.updateUnreadMessagesByContact(values,
						item.getContactName());
			}else if(item.getContactName().contains(
					getString(R.string.paifa_task_message))){
				Intent intent = new Intent();
				intent.setClass(RecentContactActivity.this, QPIPaiFaMessageActivity.class);
				startActivity(intent);
				
			}else{
				// Any name matching none of the markers is treated as a one-to-one chat, with the
				// nickname and avatar path passed along.
				ContactItem contactItem = new ContactItem();
				contactItem.setUserNick(item.getUserNick());
				contactItem.setContactName(item.getContactName());
				Intent intent = new Intent(RecentContactActivity.this, ChatActivity.class);
				intent.putExtra(FRIEND_ACCOUNT_KEY, contactItem);
				intent.putExtra(MY_ACCOUNT_KEY, myAccount);
				intent.putExtra(FRIEND_AVATAR_KEY,item.getHeadImageLocalPath());
				startActivity(intent);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		NoticeLogger.info("RecentContactActivity onResume");
		// The listener is registered while the screen is in the foreground and removed in onPause,
		// so push callbacks reach only a visible screen.
		PushServiceReceiver.mListeners.add(this);
		// Reloading on every resume picks up messages read or deleted on other screens.
		loadRecentContacts();
	}
	
	

	@Override
	protected void onPause() {
		super.onPause();
		NoticeLogger.info("RecentContactActivity onPause");
		PushServiceReceiver.mListeners.remove(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NoticeLogger.info("RecentContactActivity onDestroy");
		// Closes the shared helper taken in initViews and removes the receiver registered there,
		// which balances the setup done once in onCreate.
		sqliteManage.close();
		unregisterReceiver(receiver);
	}
	
	@Override
	public void finish() {
		super.finish();
		
	}
	@Override
	public void onStateChanged(int state) {
		mConnectedState = state;
		switch (state) {
		case -1:
			tvTitle.setText(getString(R.string.no_connect));
			mTitleProgressBar.setVisibility(View.GONE);
			break;
		case 0:
			tvTitle.setText(getString(R.string.login_app_name));
			mTitleProgressBar.setVisibility(View.GONE);
			break;
		case 1:
			tvTitle.setText(getString(R.string.do_reconnect));
			mTitleProgressBar.setVisibility(View.VISIBLE);
			break;
		case 2:
			mTitleProgressBar.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

    // Loads the chat summaries on a single worker thread, then swaps them into the list on the UI thread
    private void loadRecentContacts() {
        // Unbounded queue for a pool of exactly one worker, so the single load task never waits
        // for capacity.
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();

        // afterExecute runs on the worker thread right after the task finishes, even if it threw.
        // In that case the copy below uses whatever mRecentContacts_temp held before.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1,1, 0, TimeUnit.MILLISECONDS, queue) {

            @Override
            protected void afterExecute(final Runnable r, final Throwable t) {
                // Posting to mHandler moves the list change and notify onto the UI thread, which
                // the adapter requires.
                mHandler.post(new Runnable() {

                    public void run() {
                        if (mRecentContacts!= null) {
                            mRecentContacts.clear();
                        }

                        // mRecentContacts_temp stays null if no load has ever finished, and then
                        // the list is left empty.
                        if (mRecentContacts_temp != null) {
                            mRecentContacts.addAll(mRecentContacts_temp);
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        };

        // Every call builds its own executor, so overlapping reloads can run side by side; each
        // posted copy takes the latest value of mRecentContacts_temp.
        executor.execute(new Runnable() {

            public void run() {
                mRecentContacts_temp = sqliteManage.loadChatSummaries(myAccount);
            }
        });

        // shutdown still lets the queued task run, then lets the worker thread end, so no pool is
        // left running between reloads.
        executor.shutdown();
    }

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view,
			final int position, long id) {

		NoticeLogger.info("doDelete");
		new AlertDialog.Builder(this).setTitle(getString(R.string.tips))
				.setItems(R.array.item_long_click1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the first dialog item (index 0) is handled; any other choice closes
						// the dialog and does nothing.
						switch (which) {
						case 0:
						
							ContactItem item = (ContactItem) view.getTag();
							String myAccount = AppUtils.getStringPref(
									RecentContactActivity.this,
									"account_pn", "");
							DatabaseHelper sqliteManage = new DatabaseHelper(
									RecentContactActivity.this, myAccount);
							// Group conversations are marked by the group name "multi_group_name"
							// and use the group delete; every other row deletes the contact's
							// chats.
							if("multi_group_name".equals(item.getGroupName())){
								sqliteManage.deleteGroupChats(item);
							}else {
								sqliteManage.deleteContactChats(item);
							}
							sqliteManage.close();
							// The row is removed from the in-memory list by the position captured
							// at long-press time, so the screen updates without a database reload.
							mRecentContacts.remove(position);
							mAdapter.notifyDataSetChanged();
							break;
						}
					}
				}).show();
		// Returning true consumes the long press, so onItemClick does not also fire for the same
		// touch.
		return true;
	}
	
	/**
	 * Draws one row per ContactItem in mRecentContacts and tags each row view with its item, which
	 * the click handlers read back.
	 */
	public class RecentContactAdapter extends BaseAdapter {
		Context mContext;
		ArrayList<ContactItem> mData;
		Map<Integer, Integer> itemState;
		List<String> itemHeader;

		public static final String ROUND_TEXT_1 = "";

		public RecentContactAdapter(ArrayList<ContactItem> data, Context context, List<String> itemHeader) {
			this.mData = data;
			this.mContext = context;
			this.itemState = new HashMap<Integer, Integer>();
			this.itemHeader = itemHeader;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return (mData == null) ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is built on every call through the factory, and convertView is not
			// reused.
			ItemViewHolder holder = new ItemViewHolder();
			holder = ViewHolderFactory.createCompactContactItem(this.mContext);
			// Reads from the activity's mRecentContacts, which is the same list object passed in
			// as data.
			ContactItem item = mRecentContacts.get(position);
			// A blank nickname falls back to the raw contact name.
			if(AppUtils.isBlank(item.getUserNick()))
			{
				holder.textView.setText(item.getContactName());
			}else {
				holder.textView.setText(item.getUserNick());
			}
			
			avatarPath = item.getHeadImageLocalPath();
			// The image file is decoded only when the path is present and is not the "no_avatar"
			// marker. Otherwise a built-in picture is chosen by group name, then by the task-list
			// marker.
			if(!"no_avatar".equals(avatarPath) &&
			    avatarPath != null){
				Bitmap bitmap = BitmapFactory.decodeFile(avatarPath);
				holder.imageView.setImageBitmap(AppUtils.toRoundedBitmap(bitmap));
				
			}else{
				if("multi_group_name".equals(item.getGroupName())){
					holder.imageView.setBackgroundResource(R.drawable.multi_chat_avatar);
				}else if(item.getContactName().contains(
						getString(R.string.task_list))){
					holder.imageView.setBackgroundResource(R.drawable.tasks_list);
				} else {
					holder.imageView.setBackgroundResource(R.drawable.normal_avatar);
				}
			}
			holder.rightText.setText(DateUtils.relativeTimeFromString(item.getLastMessageDate()));
			holder.textView2.setText(item.getLastMessage());
			
			if(item.getContactName().contains(
					getString(R.string.leave_approve))) {
			} else if(item.getContactName().contains(
					getString(R.string.task_approve))){
				// For task-approval rows, an approval with status 1 or 2 turns the last-message
				// text red; other statuses keep the default color.
				CloseTaskApproval approval = sqliteManage.getCloseTaskFromChat(item
						.getContactName());
				if(approval != null && (approval.getApproveStatus() == 1 ||
				   approval.getApproveStatus() == 2)) {
					holder.textView2.setTextColor(getResources().getColor(R.color.red));
				} 
			}
			
			int unreadMessageCount = 0;
			if(item.getContactName().contains(
					getString(R.string.task_list))){
				// The task-list row's badge counts pending tasks rather than unread chat messages.
				unreadMessageCount = sqliteManage.countPendingTasks();
			}else {
				unreadMessageCount = sqliteManage.countUnreadMessages(item
						.getContactName());
			}
			
			// The badge appears only for a positive count: 3 shows "3", and 0 hides it.
			if (unreadMessageCount > 0) {
				holder.tv_letter.setVisibility(View.VISIBLE);
				holder.tv_letter.setText(String.valueOf(unreadMessageCount));
			} else {
				holder.tv_letter.setVisibility(View.GONE);
			}

			holder.data = item;
			
			View convertView1 = holder.convertView;
			// The tag is what onItemClick and onItemLongClick cast back to ContactItem.
			convertView1.setTag(holder.data);
			
			return convertView1;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}
	
	private class ChatRefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only these six actions start a reload; the login, exit and public-account actions
			// registered in initViews do nothing here.
			if("com.selnedor.ui.chatmessage".equals(action)||
			   "com.selnedor.ui.file.online".equals(action)||
			   "com.selnedor.ui.mulchatmessage".equals(action)||
			   "avater_change".equals(action)||
			   "load_vcard_done".equals(action)||
			   "message_delete_action".equals(action)){
				NoticeLogger.info("刷新最近聊天界面");
				loadRecentContacts();
			}
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result code 405 sends the user to login and closes this screen, 406 is ignored, and
		// every other code goes on to the scan handling. The request code is not checked.
		if(resultCode == 405){
			startActivity(new Intent(this, QPILoginActivity.class));
			finish();
		} else if (resultCode != 406) {
			if (resultCode == RESULT_OK && data != null) {
				Bundle bundle = data.getExtras();
				String result = bundle.getString("barcoderesult");
				Intent intent = null;
				// A valid URL opens in a viewer. Otherwise a result containing "01", "02" or "03"
				// goes to the task list with the submitTask action; for example "A02X" matches
				// "02". Anything else opens TestActivity with the code.
				if (com.talvifen.util.AppUtils.isValidUrl(result)) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result));
				} else {
					if (result.contains("01") || result.contains("02")
							|| result.contains("03")) {
						intent = new Intent(this, TaskListActivity.class);
						intent.setAction("submitTask");
						intent.putExtra("areaId", result);
					} else {
						intent = new Intent(this, TestActivity.class);
						intent.putExtra("code", result);
					}
				}
				startActivity(intent);
			}
		} 
	}
	
	/**
	 * Reacts to screen broadcasts; only screen-off does work, while screen-on and unlock are just
	 * logged.
	 */
	private class ScreenStateReceiver extends BroadcastReceiver{

		private String action = null;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			action = intent.getAction();
			if(Intent.ACTION_SCREEN_ON.equals(action)){ // 开屏
				NoticeLogger.info("监听到开屏！");
			}else if(Intent.ACTION_SCREEN_OFF.equals(action)){ // 锁屏
				NoticeLogger.info("监听到 锁屏！");
				// On screen off the foreground flag is cleared, and an unavailable presence is
				// sent only when the XMPP helper exists and is logged in.
				AppUtils.putBooleanPref(RecentContactActivity.this, "isRunningForeground", false);
				if(mXmppHelper != null && mXmppHelper.isLoggedIn()){
					Presence presence = new Presence(Presence.Type.unavailable);
		            mXmppHelper.sendPresence(presence);		           
				}
			}else if(Intent.ACTION_USER_PRESENT.equals(action)){ // 解锁
				NoticeLogger.info("监听到解锁！");
			}
		}
		
	}

}
