/*
 * Shows the signed-in user's contact list, loaded from the local database, with live search, an
 * A–Z side bar and a "new friends" row at the top. Started with a "multi_chat_key" extra, it
 * becomes a member picker: checked contacts collect as avatars in a bottom grid, and the confirm
 * button builds and creates a chat room. Loading runs in an AsyncTask that fills contacts_temp off
 * the UI thread; onPostExecute then rebuilds the same contacts list the adapter holds and
 * refreshes it. Broadcasts, onResume and search-text changes all trigger this reload. Room
 * creation goes through TaskCallback: onTaskStarted sets creatRoomResult, and onTaskFinished reads
 * it.
 */
package com.selnedor.ui.contact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.pn.R;
import com.selnedor.model.ContactItem;
import com.selnedor.openfire.XmppHelper;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.ui.ChatActivity;
import com.selnedor.ui.MainActivity;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.customviews.NoOpTouchListener;
import com.selnedor.ui.customviews.SideBar;
import com.selnedor.ui.customviews.ViewHolderFactory;
import com.selnedor.ui.recent.SetUpActivity;
import com.selnedor.util.AppUtils;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.TaskCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.SmackException.NotLoggedInException;
import org.jivesoftware.smack.XMPPException;

/**
 * Acts as its own click, item-click, long-click and task callback, so onClick and onItemClick tell
 * sources apart by comparing the view or its tag.
 */
public class ContactActivity extends PNBaseActivity implements
		OnClickListener, OnItemClickListener, OnItemLongClickListener,
		TaskCallback {
	private TextView tvTitle = null;
	private ImageButton btRight = null;
	private ListView listView = null;
	private ArrayList<ContactItem> contacts = null; // 通讯录好友列表
	private ContactListAdapter adapter = null;
	private SideBar letterBar = null; // 右侧边A-Z提示
	private ImageView ib_searchtext_delete = null; // 搜索框清空按钮
	private EditText et_searchtext_search = null; // 搜索框编辑框
	private GridView footGridView = null; // 多人聊天（群聊）底部布局控件
	private FootAvatarAdapter footListAdapter = null; // 头像适配器
	/**
	 * Avatars picked for a group chat; index 0 is always a placeholder with a drawable resource
	 * and no contact name, so real members start at index 1.
	 */
	private ArrayList<ContactItem> imgs = null; // 底部头像数组
	public static final String MY_ACCOUNT_KEY = "my_account_key"; // 登录帐号
	public static final String FRIEND_ACCOUNT_KEY = "friend_name_key"; // 好友帐号
	public static final String FRIEND_AVATAR_KEY = "friend_avatar_key"; // 好友头像
	public static final String MULTI_CHAT_MEMBER_NAME = "multi_chat_member_name"; //群成员昵称
	public static final String MULTI_CHAT_ROOM_JID = "multi_chat_room_jid"; //多人聊天室JID
	private boolean isMultiChat = false; // 是否为多人聊天
	private LinearLayout rlFootMultiChat = null; // 多人聊天（群聊）底部布局控件
	private Button btnLeft = null;
	private Button ibCertain = null;
	/**
	 * Status string written by onTaskStarted and read by onTaskFinished to choose between opening
	 * the room and which toast to show.
	 */
	private String creatRoomResult = null;
	private String chatRoomJid = ""; // 聊天室jid
	private String[] chatRoomMember = null; // 聊天室成员
	private String mAccount; //我（当前登录用户）的账号
	private TextView mDialogText;
	private boolean mIsFirstIn;
	private WindowManager mWindowManager;
	/**
	 * Pending friend-request count, written by the loader's background step and read by getView
	 * for the badge on row 0.
	 */
	private int newFriendsCount = 0;
	private XmppHelper mXmppHelper;
	private ContactReceiver receiver = null;
	private ProgressDialog progressDialog = null; // 加载对话框
	private boolean isAddMember = false;
	private String[] roomMember = null;
	private IntentFilter filter = null;
	/**
	 * Query result from the background step; showContacts copies it into contacts on the UI
	 * thread.
	 */
	private ArrayList<ContactItem> contacts_temp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		// showLoading has to run before initMultiChatViews, because it looks up btRight, which
		// initMultiChatViews then hides.
		showLoading();
		//判断各种请求
		Intent intent = getIntent();
		// The extra's presence is all that is checked; its value is ignored.
		if (intent.hasExtra("multi_chat_key")) {
			isMultiChat = true;
			initMultiChatViews();
		}
		//判断是否为添加群成员
		if (intent.hasExtra("room_member")) {
			isAddMember = true;
			//显示群成员
			roomMember = getIntent().getStringArrayExtra("room_member") ;
			// Marks every contact whose name matches a room member as checked and locks it; the
			// listener is cleared first so that checking adds nothing to the bottom avatars.
			for (int i = 0; i < roomMember.length; i++) {
				for (ContactItem item : contacts) {
					if (roomMember[i].equals(item.getContactName())) {
						item.getCheckBox().setOnCheckedChangeListener(null);
						item.getCheckBox().setChecked(true);
						item.getCheckBox().setClickable(false);
					}
				}
			}
		}
	}

	/**
	 * Builds the base UI and state for both modes: the preferences account, the broadcast
	 * receiver, the search box, the adapter bound to the contacts list, and the floating letter
	 * overlay for the side bar.
	 */
	private void showLoading() {
		mIsFirstIn = true;
		//连接Openfire服务器相关
		mXmppHelper = XmppHelper.getInstance();
		mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		
		//获取登录账号
		mAccount = AppUtils.getStringPref(ContactActivity.this,
				"account_pn", "");
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(getString(R.string.contact));
		}
		
		// 注册广播接收者
		if (receiver == null) {
			receiver = new ContactReceiver();
		}
		// Registers five actions; ContactReceiver reloads on four of them, and
		// "com.selnedor.ui.dismiss.new.friend" gets no reload.
		filter = new IntentFilter();
		filter.addAction("com.selnedor.ui.dismiss.new.friend");
		filter.addAction("com.selnedor.ui.add.new.friend");
		filter.addAction("com.selnedor.ui.contact");
		filter.addAction("avater_change");
		filter.addAction("load_vcard_done");
		registerReceiver(receiver, filter);
		
		ib_searchtext_delete = (ImageView) findViewById(R.id.ib_searchtext_delete);
		et_searchtext_search = (EditText) findViewById(R.id.et_searchtext_search);
		// 搜索文本框点击清空事件
		ib_searchtext_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				et_searchtext_search.setText("");
			}
		});
		// 搜索文本框文本改变事件
		et_searchtext_search
				.addTextChangedListener(new SearchTextWatcher());
		// This list object is handed to the adapter below and later only cleared and refilled in
		// place, so notifyDataSetChanged is enough to show new data.
		contacts = new ArrayList<ContactItem>();
				
		//侧边栏
		letterBar = (SideBar) findViewById(R.id.sideBar);
		btRight = (ImageButton) findViewById(R.id.btnRight_ib);
		btRight.setVisibility(View.VISIBLE);
		btRight.setBackgroundResource(R.drawable.add_more_btn_bg);
		btRight.setOnClickListener(this);
		btRight.setOnTouchListener(new NoOpTouchListener());
		listView = (ListView) findViewById(R.id.listView);
		// 点击事件
		if (listView != null) {
			listView.setOnItemClickListener(this);
			if (adapter == null) {
				// The adapter is created just once; later reloads reuse it through
				// notifyDataSetChanged.
				adapter = new ContactListAdapter (contacts, ContactActivity.this, null);
				listView.setAdapter(adapter);
				listView.setOnItemLongClickListener(this);
			}
		}
		letterBar.setListView(listView);
		// The letter popup is added straight to the window manager as a non-touchable,
		// non-focusable overlay; onDestroy removes it and unregisters the receiver.
		mDialogText = (TextView) LayoutInflater.from(this).inflate(
				R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		LayoutParams mLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDialogText, mLayoutParams);
		letterBar.setTextView(mDialogText);
	}
	
	
	/**
	 * Switches the screen to picker mode: shows the back button and bottom bar, hides the
	 * add-friend button, and resets imgs to only the placeholder avatar.
	 */
	private void initMultiChatViews() {
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		btRight.setVisibility(View.GONE);
		// 显示底部头像布局
		rlFootMultiChat = (LinearLayout) findViewById(R.id.rlFootMultiChat);
		rlFootMultiChat.setVisibility(View.VISIBLE);
		// 头像底部显示
		footGridView = (GridView) findViewById(R.id.footGridView);
		footGridView.setOnItemClickListener(this);
		// 确定按钮
		ibCertain = (Button) findViewById(R.id.ibCertain);
		ibCertain.setOnClickListener(this);
		if (imgs == null) {
			imgs = new ArrayList<ContactItem>();
		} else {
			// Clearing the list instead of replacing it keeps the list object that footListAdapter
			// already refers to.
			imgs.removeAll(imgs);
		}
		// Placeholder avatar; its resource path lets onItemClick and FootAvatarAdapter tell it
		// apart from picked contacts.
		ContactItem b_ = new ContactItem();
		b_.setResourcePath(R.drawable.dot_avatar);
		imgs.add(b_);
		
		if (isAddMember) {
		}
		if (footListAdapter == null) {
			NoticeLogger.info("new adapter 执行");
			footListAdapter = new FootAvatarAdapter(ContactActivity.this, imgs);
		}
		footGridView.setAdapter(footListAdapter);
		footListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Each call starts a new task with no search term, so every contact is loaded.
	 */
	private void loadContacts() {
		new LoadContactsTask().execute();
	}
	

	public void onSearchClicked(View view) {
		Intent startSearch = new Intent(this, SetUpActivity.class);
		startActivity(startSearch);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		// btRight opens add-friend with request 11, btnLeft closes the screen, and ibCertain
		// starts room creation.
		if (v == btRight) {
			Intent addFriendIntent = new Intent(this, AddFriendActivity.class);
			startActivityForResult(addFriendIntent, 11);
		}

		else if (v == btnLeft) {
			finish();
		} else if (v == ibCertain) {
			//判断网络
			if (AppUtils.checkNetworkAndPrompt(ContactActivity.this) && !isAddMember) {
				progressDialog = AppUtils.showProgressDialog(ContactActivity.this,
						R.string.login_app_name, R.string.creating_room,
						progressDialog);
				CallbackTask task = new CallbackTask(this);
				task.execute(-1);
			}
		}
	}



	/**
	 * Builds every row from the outer contacts list, using mData only for the count and section
	 * lookup; both refer to the same list as built in showLoading.
	 */
	public class ContactListAdapter extends BaseAdapter implements SectionIndexer {
		public static final String ROUND_TEXT_1 = "";
		int count = 0;
		ArrayList<ContactItem>  mData;
		Context mContext;
		List<String> itemHeader;

		private HashMap<Integer, Boolean> checkState = new HashMap<Integer, Boolean>();

		public ContactListAdapter(ArrayList<ContactItem> mData, Context mContext,
				List<String> itemHeader) {
			this.mData = mData;
			this.mContext = mContext;
			this.itemHeader = itemHeader;
		}
		
		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		/**
		 * Returns the position, not the contact; click handlers read the contact from the row tag
		 * instead.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new holder is made on every call and convertView is never reused, so each row is
			// built from scratch.
			final ViewHolderFactory.ItemViewHolder hoder = ViewHolderFactory.createContactItem(mContext, isMultiChat);
			// 显示小红点
			final ContactItem contactItem = contacts.get(position);
			// Outside picker mode, row 0 is the "new friends" header added by showContacts; only
			// it shows the badge, with the pending count when above zero.
			if (!isMultiChat) {
				if (position == 0) {
					hoder.imageView2.setVisibility(View.VISIBLE);
					if (newFriendsCount > 0) {
						hoder.textView2.setVisibility(View.VISIBLE);
						hoder.textView2.setText(newFriendsCount + "");
					} else {
						hoder.textView2.setVisibility(View.GONE);
					}
				} else {
					hoder.imageView2.setVisibility(View.GONE);
					hoder.textView2.setVisibility(View.GONE);
				}
			}
			// 昵称
			final String name;
			// The nickname is shown when not blank; otherwise the contact name is used.
			if (AppUtils.isBlank(contacts.get(position).getUserNick())) {
				name = contacts.get(position).getContactName();
			} else {
				name = contacts.get(position).getUserNick();
			}
			final String jid;
			if (AppUtils.isBlank(contacts.get(position).getUserNick())) {
				jid = contacts.get(position).getContactName();;
			} else {
				jid = contacts.get(position).getUserNick();
			}
			
			hoder.textView.setText(name);
			
			// 头像
			final String imagePath = contactItem.getHeadImageLocalPath();
			// With no local avatar, row 0 outside picker mode gets the new-friends icon and every
			// other row the default icon.
			if (imagePath == null || "no_avatar".equals(imagePath)) {
				if (position == 0 && !isMultiChat) {
					hoder.imageView.setImageResource(R.drawable.new_friends_avatar);
				} else {
					hoder.imageView.setImageResource(R.drawable.normal_avatar);
				}
			} else {
				// A sample size of 2 decodes the file at half width and height, a quarter of the
				// pixels, before rounding.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 2;
				Bitmap b = BitmapFactory.decodeFile(imagePath, opts);
				Bitmap bitmap = AppUtils.toRoundedBitmap(b);
				hoder.imageView.setImageBitmap(bitmap);
			}
			
			// 首字母
			String uname = null;
			String previewStr = null;
			String currentStr = "";
			// A letter header shows only when a row's first character differs, ignoring case, from
			// the previous row's; e.g. "anna" then "Bob" compares "a" to "B" and shows "B", while
			// "bill" then "Bob" hides it.
			if (position == 0) {
				hoder.tv_letter.setVisibility(View.GONE);
			} else {
				if (AppUtils.isBlank(contacts.get(position - 1).getUserNick())) {
					uname = contacts.get(position - 1).getContactName();
				} else {
					uname = contacts.get(position - 1).getUserNick();
				}
				// A blank name maps to the empty string, so two blank names in a row share one
				// group with no header.
				previewStr = AppUtils.isBlank(uname) ? ROUND_TEXT_1 : uname.substring(0, 1);
				String prefix = AppUtils.isBlank(name) ? ROUND_TEXT_1 : name.substring(0, 1);
				currentStr = prefix.toUpperCase(Locale.US);
				if (prefix.equalsIgnoreCase(previewStr)) {
					hoder.tv_letter.setVisibility(View.GONE);
				} else {
					hoder.tv_letter.setVisibility(View.VISIBLE);
					hoder.tv_letter.setText(currentStr);
				}
			}
			// 复选框
			if (isMultiChat) {
				// Set when this contact matches a room member, so the checkbox is forced on below.
				boolean isRoomMember = false;
				if (isAddMember) {
					//显示群成员，且群成员被选择checkbox无法取消
					for (int i = 0; i < roomMember.length; i++) {
						if (roomMember[i].equals(contactItem.getContactName())) {
							hoder.checkBox.setOnCheckedChangeListener(null);
							hoder.checkBox.setChecked(true);
							hoder.checkBox.setClickable(false);
							isRoomMember = true;
						}
					}
				}
					// The listener is attached before the checkbox state is restored from
					// isRoomMember and imgs, so the restore itself can fire it.
					hoder.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Checking adds a bottom avatar that carries the path, name, display
							// name and this row's checkbox, which lets a tap on the avatar uncheck
							// the row later.
							if (isChecked) {
								checkState.put(position, isChecked);
								//已选择过的头像不重复添加
								 for (ContactItem contact : imgs) {
										if ( contactItem.getContactName().equals(contact.getContactName()) ) {
											return;
										}
									}
								//用来保存选择的其他信息
								 ContactItem footItem = new ContactItem();
								 footItem.setHeadImageLocalPath(imagePath);
								 footItem.setContactName(contactItem.getContactName());
								 footItem.setUserNick(name);
								 footItem.setCheckBox(hoder.checkBox);
								 imgs.add(footItem);
								 footListAdapter.notifyDataSetChanged();
							} else {
								// 底部移除头像
								checkState.remove(position);
								ContactItem uItem = null;
								for (ContactItem contact : imgs) {
									 if (contactItem.getContactName().equals(contact.getContactName())) {
										uItem = new ContactItem();
										uItem = contact;
									}
								}
								if (uItem != null) {
									imgs.remove(uItem);
								}
								footListAdapter.notifyDataSetChanged();
							}
						}
					});
					// Recomputes the checked state from imgs on each rebuild, so selections
					// survive scrolling and reloads.
					hoder.checkBox.setChecked(isRoomMember || isSelected(contactItem));
					
				
			}
			
			hoder.data = contactItem;
			
			convertView = hoder.convertView;
			// The tag holds the ContactItem, and onItemClick and onItemLongClick read it back.
			convertView.setTag(hoder.data);
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			for (int i = 0; i < mData.size(); i++) {
				if (mData.get(i).getContactName() != null) {
					String sortStr = " ";
					String sortName = null;
					if (sortName != null) {
						sortStr = sortName.substring(0, 1);
					}
					char firstChar = sortStr.toUpperCase(Locale.US).charAt(0);
					if (firstChar == sectionIndex) {
						return i;
					}
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return null;
		}
	}
	
	
	/**
	 * Each keystroke starts its own load task with the typed text as the filter.
	 */
	private void searchContacts(String keyword) {
		new LoadContactsTask().execute(keyword);
	}
	
	/**
	 * Reloads contacts every time the screen comes to the foreground, e.g. after returning from
	 * add-friend or new-friend screens.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		NoticeLogger.info("ContactActivity onResume");
		loadContacts();
	}

	@Override
	protected void onPause() {
		super.onPause();
		NoticeLogger.info("ContactActivity onPause");
	}

	/**
	 * Undoes the two registrations made in showLoading: the overlay view and the broadcast
	 * receiver.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		NoticeLogger.info("ContactActivity onDestroy");
		mWindowManager.removeView(mDialogText);
		unregisterReceiver(receiver);
	}
	
	
	
	@Override
	public void onTaskStarted(Integer taskId) {
		String serviceName = AppUtils.getStringPref(ContactActivity.this, "service_name", "");
		//判断是否至少选择了两个成员（底部第一个为占位头像）
		if (imgs != null &&  imgs.size() >= 3) {
			//获得聊天室名
			chatRoomMember = new String[imgs.size() -1];
			// Reset on each attempt, since the name is built by appending.
			chatRoomJid = "";
			for (int i = 1; i < imgs.size(); i++) {
				if (i == imgs.size()-1) {
					chatRoomJid += imgs.get(i).getContactName();
				} else {
					chatRoomJid += imgs.get(i).getContactName() + "、";
				}
				chatRoomMember[i-1] = imgs.get(i).getContactName();
			}
			chatRoomJid += "@conference." + serviceName;
			// The returned status string drives the branch taken in onTaskFinished.
			creatRoomResult = XmppManager.createRoom(chatRoomJid, mAccount);
		} else {
			creatRoomResult = "room_few_member";
		}
	}

	/**
	 * Closes the progress dialog, then acts on the status: on success it opens the room chat with
	 * request 13, and for the three known failures it shows a toast; any other value shows
	 * nothing.
	 */
	@Override
	public void onTaskFinished(Integer taskId) {
		AppUtils.dismissDialog(progressDialog);
		if ("creat_room_success".equals(creatRoomResult)) {
			Intent intent = new Intent(ContactActivity.this,
					ChatActivity.class);
			intent.putExtra("multi_chat_key", "multi_chat");
			intent.putExtra("multi_chat_room_jid", chatRoomJid);
			intent.putExtra("my_account_key",mAccount);
			intent.putExtra("multi_chat_member_name", chatRoomMember);
			startActivityForResult(intent, 13);
		} else if ("creat_room_fail".equals(creatRoomResult)) {
				Toast.makeText(ContactActivity.this,
						R.string.creat_room_fail, Toast.LENGTH_LONG).show();
		} else if ("room_exist".equals(creatRoomResult)) {
				Toast.makeText(ContactActivity.this,
						R.string.room_exist, Toast.LENGTH_LONG).show();
		}  else if ("room_few_member".equals(creatRoomResult)) {
				Toast.makeText(ContactActivity.this,
						R.string.room_few_member, Toast.LENGTH_LONG).show();
		}
	}
	
	
	
	
		/**
		 * Handles taps on both the contact list and the bottom grid; the tag tells them apart.
		 * Contact rows carry items with no checkbox and no resource path, picked avatars carry a
		 * checkbox, and the placeholder carries a resource path.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tag is the ContactItem set by whichever adapter built the view.
			ContactItem holder = (ContactItem) view.getTag();
			if (holder != null) {
				
				// A contact-list row: the top row outside picker mode opens new friends, and any
				// other row opens a one-to-one chat.
				if (holder.getCheckBox() == null && holder.getResourcePath() == null) {
					// Marks every pending request accepted in the database, then broadcasts the
					// dismiss action to clear the new-friend indicator.
					if (position == 0 && !isMultiChat) {
						markNewFriendsRead();
						// 点击全部朋友列表中的第一项，进入新的朋友界面,此Item项命名为：新朋友
						Intent newFriendIntent = new Intent(
								ContactActivity.this, NewFriendActivity.class);
						startActivityForResult(newFriendIntent,
								12);
						NoticeLogger.info("还有未读的新朋友请求，");
						// 关闭广播
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.selnedor.ui.dismiss.new.friend");
						sendBroadcast(broadcastIntent); // 发送广播
					} else {
						// 点击好友列表中的其他项,进入好友聊天界面
						Intent chatIntent = new Intent(ContactActivity.this,
								ChatActivity.class);
						// The whole ContactItem goes into the intent under FRIEND_ACCOUNT_KEY,
						// along with the account and avatar path.
						chatIntent.putExtra(FRIEND_ACCOUNT_KEY, holder);
						chatIntent.putExtra(MY_ACCOUNT_KEY, mAccount);
						chatIntent
								.putExtra(FRIEND_AVATAR_KEY,
										holder.getHeadImageLocalPath());
						ContactActivity.this.startActivity(chatIntent);
					}
			} else if (holder.getResourcePath() == null) {
				// A picked avatar in the bottom grid: unchecking its stored row checkbox triggers
				// the row listener, which removes the avatar from imgs; the loop below removes any
				// match that is left.
				holder.getCheckBox().setChecked(false);
				ContactItem uItem = null;
				//移除底部头像
				for (ContactItem contact : imgs) {
					 if (holder.equals(contact)) {
						uItem = new ContactItem();
						uItem = contact;
					}
				}
				if (uItem != null) {
					imgs.remove(uItem);
				}
				adapter.notifyDataSetChanged();
			}								
				
		} 
	}

	/**
	 * Runs on the UI thread and marks every pending friend request accepted for this account
	 * before new friends opens.
	 */
	private void markNewFriendsRead() {
		DatabaseHelper databaseHelper = new DatabaseHelper(
				ContactActivity.this, mAccount);
		databaseHelper.acceptAllNewFriends();
	}

	/**
	 * Matches by contact name, so a fresh ContactItem from a reload still counts as selected.
	 */
	private boolean isSelected(ContactItem item) {
		for (ContactItem contact : imgs) {
			if (item.getContactName().equals(contact.getContactName())) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Runs the database query in doInBackground and rebuilds the list in onPostExecute, so
	 * database work stays off the UI thread and list changes stay on it.
	 */
	private class LoadContactsTask extends AsyncTask<String,Void, Void> {
		long start = 0;
		long end = 0;
		@Override
		protected Void doInBackground(String... params) {
			return queryContacts(params);
		}

		@Override
		protected void onPostExecute(Void result) {//ui线程调用
			showContacts(result);
		}

		/**
		 * An empty or missing argument means no filter; otherwise only the first string is used as
		 * the search term.
		 */
		protected Void queryContacts(String ... strings) {
			// 获取数据库中好友的名字然后显示到界面上
			start = System.currentTimeMillis();
			String search;
			if (strings == null || strings.length <= 0) {
				search = null;
			} else {
				search = strings[0];
			}
			NoticeLogger.info("加载好友前contacts size"+contacts.size());
			NoticeLogger.info("加载好友前contacts="+ contacts);
			DatabaseHelper dbHelper = new DatabaseHelper(
					ContactActivity.this, mAccount);
			// Reads the pending request count and the filtered contacts in one pass, and stores
			// both in activity fields for showContacts.
			newFriendsCount = dbHelper.countPendingFriendRequests();
			NoticeLogger.info("newFriendsCount:" + newFriendsCount);
			contacts_temp = dbHelper.searchContacts(search);
						return null;
		}

		/**
		 * Clears contacts in place, adds the "new friends" header outside picker mode, appends the
		 * query results, then refreshes the adapter that holds this same list.
		 */
		protected void showContacts(Void result) {
			super.onPostExecute(result);

		end = System.currentTimeMillis();
		NoticeLogger.info("end - start :"+(end - start));
			if (contacts == null) {
				contacts = new ArrayList<ContactItem>();
			} else {
				contacts.removeAll(contacts);
			}
			// 表头布局
			if (!isMultiChat) {
				// This header item has only a name, so it has no avatar path and no checkbox, and
				// onItemClick treats it as a contact row at position 0.
				ContactItem topItem = new ContactItem();
				topItem.setContactName(getString(R.string.new_friend));
				contacts.add(topItem);
			}
			
			// If several load tasks overlap, the last one to finish sets the visible list, because
			// contacts_temp is a single shared field.
			contacts.addAll(contacts_temp);
			NoticeLogger.info("加载好友后contacts size"+contacts.size());
			NoticeLogger.info("加载好友后contacts="+ contacts);
			for (int i = 0; i < contacts.size(); i++) {
				NoticeLogger.info("好友："+contacts.get(i).getContactName());
			}
			NoticeLogger.info("adapter == null"+(adapter == null));
			// The adapter is null only if the list view was missing when showLoading ran.
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reloads on friend-added, contact-changed, avatar-changed and vCard-loaded broadcasts.
	 */
	private class ContactReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			NoticeLogger.info("通讯录界面接收到广播，准备开启未读新消息提示！");
			if ("com.selnedor.ui.add.new.friend".equals(action)
					|| "com.selnedor.ui.contact".equals(action)
					|| "avater_change".equals(action)
					|| "load_vcard_done".equals(action)){
				loadContacts();
			}
		}
	}
	
		
		//实现搜索框监听
		private class SearchTextWatcher implements TextWatcher {
		
			//在用户输入文本，插入或删除时进行文本处理。 
			@Override
			public void onTextChanged(CharSequence input, int arg1, int arg2,
					int arg3) {
							NoticeLogger.info("input:"+input);
				// Non-empty text shows the clear button and searches; empty text, as after the
				// clear button, hides it and reloads every contact.
				if (input.length() > 0) {
					NoticeLogger.info("过滤");
					ib_searchtext_delete.setVisibility(View.VISIBLE);
					if (et_searchtext_search.getText() != null) {
						String search = et_searchtext_search.getText().toString();
						searchContacts(search);
					}
				} else {
					NoticeLogger.info("全部");
					ib_searchtext_delete.setVisibility(View.GONE);
					loadContacts();
				}
				}
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		
			@Override
			public void afterTextChanged(Editable s) {
			}
	
		}
	
	 
	/**
	 * Draws the picked avatars in reverse: grid position p shows imgs[size-1-p], so the newest
	 * pick comes first and the placeholder is last; e.g. with 3 entries, position 0 shows imgs[2]
	 * and position 2 shows imgs[0].
	 */
	private class FootAvatarAdapter extends BaseAdapter {
			private Context context = null;
			private ArrayList<ContactItem> imgs = null;

			FootAvatarAdapter(Context context, ArrayList<ContactItem> imgs) {
				this.context = context;
				this.imgs = imgs;
			}

			@Override
			public int getCount() {
				return imgs == null ? 0 : imgs.size();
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
				convertView = LayoutInflater.from(context).inflate(
						R.layout.single_image_item, null);
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.imageView);
				ContactItem item = new ContactItem();
				item = imgs.get(imgs.size()-position -1);
				// The last cell is always imgs[0], the placeholder, drawn from its resource id
				// rather than a file.
				if (position == imgs.size()-1) {
					imageView.setImageResource(item.getResourcePath());
				} else {
					String imagePath = item.getHeadImageLocalPath();
					NoticeLogger.info("foot:"+imagePath);
					if (imagePath == null || "no_avatar".equals(imagePath)) {
						imageView.setImageResource(R.drawable.normal_avatar);
					} else {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inSampleSize = 2;
						imageView.setImageBitmap(BitmapFactory
								.decodeFile(imagePath, opts));
					}
				}
				// The tag is the imgs entry itself, which onItemClick matches against imgs to
				// remove it.
				convertView.setTag(item);
				return convertView;
			}
	}

	/**
	 * Only RESULT_OK is acted on: request 11 (add friend) brings MainActivity to the front and
	 * closes this screen, and request 13 (room chat) just closes it; request 12 (new friends) has
	 * no branch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		NoticeLogger.info("resultCode == RESULT_OK ?" + (resultCode == RESULT_OK));
		NoticeLogger.info("requestCode=" + requestCode);
		if (resultCode == RESULT_OK) {
			if (requestCode == 11) {
				//跳转到主界面
				Intent mintent = new Intent();
				mintent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				mintent.setClass(this, MainActivity.class);
				startActivity(mintent);
				finish();
			} else if (requestCode == 13) {
					finish();
			} 
			
		}
	}

	/**
	 * Deletes the contact from this account's local database; the caller also removes it from the
	 * roster and the list.
	 */
	private void deleteContact(ContactItem item) {
		DatabaseHelper databaseHelper = new DatabaseHelper(ContactActivity.this, mAccount);
		databaseHelper.deleteContact(item);
		NoticeLogger.info("成功从数据库上移除");
	}
	
	/**
	 * Removes the entry from the server roster only while the shared connection exists and is
	 * connected; otherwise nothing happens and no error is raised.
	 */
	private void removeRosterEntry(String user) {
		if (XmppManager.mXMPPConnection != null
				&& XmppManager.mXMPPConnection.isConnected()) {
			Roster serverRoster = XmppManager.mXMPPConnection.getRoster();
			RosterEntry entry = serverRoster.getEntry(user);
			if (entry != null) {
				try {
					serverRoster.removeEntry(entry);
					NoticeLogger.info("成功从花名册上移除");
				} catch (XMPPException e) {
				} catch (NotLoggedInException e) {
					e.printStackTrace();
				} catch (NoResponseException e) {
					e.printStackTrace();
				} catch (NotConnectedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Long-press opens a menu for any row except the "new friends" header, which is position 0
	 * outside picker mode; returning true consumes the event so no click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
			long id) {
		ContactItem item = (ContactItem) view.getTag();
		if (item != null && (position != 0 || isMultiChat)){
			final String title = item.getUserNick();
			
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(title)
					.setItems(R.array. item_long_click2, new DialogInterface.OnClickListener() {		
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								String serviceName = AppUtils.getStringPref(ContactActivity.this, "service_name", "");
								// Reads the contact again by position when the menu choice is
								// made, then builds the roster JID as name@service.
								ContactItem item = contacts.get(position);
								String contact = item.getContactName();
								String user = contact+"@"+serviceName;
								removeRosterEntry(user);
								deleteContact(item);
								// Removes the contact in three places: the server roster, the
								// local database, and the in-memory list that the adapter then
								// redraws.
								contacts.remove(position);
								adapter.notifyDataSetChanged();
							}
						}
					}).show();
			
				}
		return true;
	}

}
