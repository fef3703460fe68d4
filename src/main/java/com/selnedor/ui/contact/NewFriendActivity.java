/*
 * Lists the friend requests stored in the local database and lets the user accept one or clear
 * them all. onCreate must call initViews before loadNewFriends: initViews reads the account and
 * service name from preferences and creates the adapter that LoadFriendsTask refreshes when it
 * completes. Accepting a status-1 request runs on a worker thread that sends XMPP presence, adds a
 * roster entry, marks the row as added and messages the requester. Clearing sends unsubscribe
 * presences and empties the table. Both paths set isNewFriendNull and reload the list, so the back
 * button then reports RESULT_OK to the caller.
 */
package com.selnedor.ui.contact;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.pn.R;
import com.selnedor.model.Friend;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.customviews.ViewHolderFactory;
import com.selnedor.util.AppUtils;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.NoticeLogger;
import com.selnedor.openfire.xmpp.XmppManager;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * 新朋友显示页面
 */
public class NewFriendActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ArrayList<Friend> newFriends = null ;	// listView中显示的元素值
	private ListView listView = null ;				// 列表显示
	private BaseAdapter adapter = null ;
	/**
	 * This field is static, so every instance shares it. initViews sets it, and the clear dialog,
	 * the load task and the accept thread use it to open the account's DatabaseHelper.
	 */
	private static String myAccount = null;
	private Button btLeft = null ;
	private TextView btRight = null;	// 导航条的左右button
	
	/**
	 * Set to true after a clear or after any accept attempt, whether it succeeded or not; it only
	 * decides whether the back button returns RESULT_OK.
	 */
	private boolean isNewFriendNull = false;
	private String mServiceName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation_and_listview);
		//1.初始化UI
		initViews() ;
		
		loadNewFriends();
	}
	
	/**
	 * 初始化UI，包括导航条，列表显示
	 */
	private void initViews() {
		// The server domain, appended to usernames to form XMPP user IDs as name@service.
		mServiceName = AppUtils.getStringPref(this, "service_name", "");
		myAccount = AppUtils.getStringPref(NewFriendActivity.this, "account_pn", "");
		//导航条
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(getString(R.string.new_friend));
		}
		
		newFriends = new ArrayList<Friend>();
		btLeft = (Button)findViewById(R.id.btnLeft);
		btLeft.setVisibility(View.VISIBLE);
		btLeft.setOnClickListener(this);
		btRight = (TextView)findViewById(R.id.tvRight);
		btRight.setVisibility(View.VISIBLE);
		btRight.setText(getString(R.string.clear));
		btRight.setOnClickListener(this);
		//显示列表信息
		listView = (ListView)findViewById(R.id.listView);
		if (listView != null) {
			adapter = new NewFriendAdapter(newFriends, NewFriendActivity.this);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// 按钮的响应事件处理
		if (v == btLeft) {
			if (isNewFriendNull) {
				setResult(RESULT_OK);
			}
			finish();
			
		} else if (v == btRight) {
			//清空验证中的pending好友
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.tips)).//警告
				setMessage(getString(R.string.sure_to_clear_message)).//你确定清空消息吗
				setPositiveButton(getString(R.string.certain), //确认
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The pending names are read before the table is cleared, so the
						// unsubscribe presences can still be addressed to them.
						DatabaseHelper mDbHelp = new DatabaseHelper(NewFriendActivity.this, myAccount);
						ArrayList<String> pendingFriendNames = mDbHelp.getPendingFriendNames();
						// Presences are sent only while the device is online and the connection is
						// up, but the local table is cleared either way; requests cleared offline
						// are not declined on the server by this code.
						if (AppUtils.isNetworkConnected(NewFriendActivity.this)) {
							if (XmppManager.mXMPPConnection != null && XmppManager.mXMPPConnection.isConnected()) {
								for (int i = 0; i < pendingFriendNames.size(); i++) {
									String userID = pendingFriendNames.get(i) + "@" + mServiceName;
									sendPresence(Presence.Type.unsubscribe, userID);
									
									NoticeLogger.info("拒绝" + pendingFriendNames.get(i)+ "的好友请求");
								}
							}
						}
						mDbHelp.clearTable("new_friends_table");
						dialog.cancel();
						isNewFriendNull = true;
						loadNewFriends();
					}
				
				})
				.setNegativeButton(getString(R.string.cancel), //取消
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create().show();
		}
	}
	
	/**
	 * Each call creates a new task, because an AsyncTask instance can be executed only once.
	 */
	private void loadNewFriends() {
		final LoadFriendsTask mLoadTask = new LoadFriendsTask();
		mLoadTask.execute();
	}
	
	/**
	 * 异步加载新朋友列表
	 */
	private class LoadFriendsTask extends AsyncTask<String, Void, ArrayList<Friend>>{

		@Override
		protected ArrayList<Friend> doInBackground(String... params) {
			return loadFriendsInBackground(params);
		}
		@Override
		protected void onPostExecute(ArrayList<Friend> result) {
			onLoadComplete(result);
		}
		
		/**
		 * Runs on the background thread, so only the database read happens here; onLoadComplete
		 * applies the returned list on the main thread.
		 */
		protected ArrayList<Friend> loadFriendsInBackground(final String... param) {
			DatabaseHelper mDbHelp = new DatabaseHelper(NewFriendActivity.this, myAccount);
			return mDbHelp.getNewFriends();
		}
		protected void onLoadComplete(ArrayList<Friend> friendList) {
			super.onPostExecute(friendList);
			if (newFriends == null) {
				newFriends = new ArrayList<Friend>() ;
			}else{
				// Cleared and refilled in place on the main thread, because the adapter reads this same reference.
				newFriends.removeAll(newFriends) ;
			}
			newFriends.addAll(friendList);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	/**
	 * A child started with request code 12 that returns RESULT_OK makes this screen return
	 * RESULT_OK and close.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 12) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	/**
	 * getView reads the activity's newFriends list directly. That list is the same object passed
	 * in as mData, so the two stay in step as long as newFriends is refilled in place.
	 */
	private class NewFriendAdapter extends BaseAdapter{
		ArrayList<Friend> mData = null ;
		Context mContext ;

		public NewFriendAdapter(ArrayList<Friend> data, Context context){
			mData = data ;
			mContext = context ;
		}
		
		@Override
		public int getCount() {
			return mData==null ? 0 : mData.size() ;
		}

		@Override
		public Object getItem(int position) {
			return position ;
		}

		@Override
		public long getItemId(int position) {
			return position ;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderFactory.ItemViewHolder item = new ViewHolderFactory.ItemViewHolder() ;
			item = ViewHolderFactory.createNewFriendItem(mContext);
			
			final Friend newFriend = newFriends.get(position);
			item.textView.setText(newFriend.getFriendsName());
			String cInfoIconPath = newFriend.getHeadImageLocalPath();
			Bitmap bitmap = null;
			// The literal "no_avatar" and null both mean there is no stored image. Any other path
			// is decoded from disk on every getView call.
			if("no_avatar".equals(cInfoIconPath) || cInfoIconPath == null){
				item.imageView.setImageResource(R.drawable.normal_avatar);
			}else{
				bitmap = BitmapFactory.decodeFile(cInfoIconPath);
				item.imageView.setImageBitmap(bitmap);
			}
			
			// Status 1 and 0 show the validated label, 2 shows to-be-verified and 3 shows
			// already-added. Statuses 2 and 3 also drop the label's background. Only status 1
			// reacts to a tap.
			final int status = newFriend.getFriendStatus();
			
			if (status == 1) {
				item.textView2.setText(getString(R.string.validated));
			}else if (status == 2) {
				item.textView2.setText(getString(R.string.to_be_verified));
				item.textView2.setBackgroundDrawable(null) ;
			}else if (status == 3)  {
				item.textView2.setText(getString(R.string.already_add));
				item.textView2.setBackgroundDrawable(null) ;
				//表明已经加好户
			}else if (status == 0){
				item.textView2.setText(getString(R.string.validated));
			}
			
			item.textView2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// status was captured when the row was drawn, so a tap acts on the value shown
					// in the row, not on the current database value.
					if(status == 1){
						// The roster request waits for the server's answer, so it runs off the main thread; the
						// failure toasts and the reload go back to it.
						final Runnable addFailed = new Runnable() {
							@Override
							public void run() {
								Toast.makeText(NewFriendActivity.this, getString(R.string.add_user_fail), Toast.LENGTH_LONG).show();
							}
						};
						new Thread() {
							@Override
							public void run() {
								DatabaseHelper mDbHelp = new DatabaseHelper(NewFriendActivity.this, myAccount);
								if (XmppManager.mXMPPConnection != null ) {
									Roster roster = XmppManager.mXMPPConnection.getRoster();
									try {
										String userID = newFriend.getFriendsName() + "@" + mServiceName;
										// First sends "subscribed" to approve the requester's
										// subscription, then createEntry adds them to this roster
										// in group Friends. sendPresence handles its own
										// NotConnectedException, so a failed presence does not
										// stop the steps after it. The database row moves to
										// status 3 only if createEntry did not throw.
										sendPresence(Presence.Type.subscribed, userID);
										//接受添加对方为好友
										//添加对方为好友
										roster.createEntry(userID, newFriend.getFriendsName(), new String[]{"Friends"});
								
										//改变好友状态名片为 "已添加为好友"
										DatabaseHelper dbHelper = new DatabaseHelper(NewFriendActivity.this, myAccount);		
										ContentValues values = new ContentValues();
										// Status 3 makes the row show the already-added label
										// after the reload, and the row no longer responds to
										// taps.
										values.put("friend_status", 3);
										dbHelper.updateNewFriend(values, String.valueOf(newFriend.getFriendsId()));	
								
										//发送一条系统消息告诉对方你已通过了他的验证
										Chat newChat = ChatManager.getInstanceFor(XmppManager.mXMPPConnection).createChat(//
												userID, null);
										newChat.sendMessage("我通过了你的好友验证请求，现在我们可以开始对话啦");
										NoticeLogger.info("发送了一条通过好友验证请求的消息给"+userID);
									} catch (XMPPException e) {
										e.printStackTrace();
										runOnUiThread(addFailed);
									} catch (SmackException.NotConnectedException e) {
										e.printStackTrace();
										runOnUiThread(addFailed);
									} catch (SmackException.NotLoggedInException e) {
										e.printStackTrace();
										runOnUiThread(addFailed);
									} catch (SmackException.NoResponseException e) {
										e.printStackTrace();
										runOnUiThread(addFailed);
									}
								}else {
									// With no connection object, nothing is sent and only the
									// failure toast is shown.
									runOnUiThread(addFailed);
								}
								// Runs after success and after each handled failure, so the list
								// is reloaded and the back button will report RESULT_OK.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										isNewFriendNull = true;
										NoticeLogger.info("通过验证");
										loadNewFriends();
									}
								});
							}
						}.start();
					}else{
						NoticeLogger.info("你不能点的");
					}
				}
			});
			return item.convertView ;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}
	
	/**
	 * Sends a presence of the given type to userID through XmppManager.getConnection(). A
	 * NotConnectedException is printed and otherwise ignored, so callers get no signal that the
	 * send failed.
	 */
	protected void sendPresence(Presence.Type type, String userID) {
		Presence presence = new Presence(type);
		presence.setTo(userID);
		try {
			XmppManager.getConnection().sendPacket(presence);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}
}
