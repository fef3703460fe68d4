/*
 * Shows one contact as a two-row list, with a header row for the name and avatar and a button row,
 * and the button's action depends on the "flag" string taken from the launching Intent. When flag
 * is "add_to_contacts" or "to_add_service", a background thread adds an XMPP roster entry and
 * records the contact in the local database. It then moves flag on to "send_message" or
 * "to_delete_service" and redraws the button. "send_message" opens ChatActivity and closes this
 * screen when the chat returns RESULT_OK. "to_delete_service" asks for confirmation, then removes
 * the roster entry and the local contact.
 */
package com.selnedor.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.pn.R;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.AppUtils;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.application.NoticeApplication;
import com.selnedor.model.ContactItem;
import com.selnedor.model.Friend;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.ui.ChatActivity;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.customviews.ViewHolderFactory;

import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class UserDetailActivity extends PNBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener{

	private Button btLeft = null;
	private TextView mTVRight = null;
	private ContactItem contact = null;
	private ListView listView = null;
	private DetailAdapter adapter = null;
	//用来判断当前页是什么状态
	private String flag = null;
	private String account = null;
	private ProgressDialog progressDialog = null;
	/**
	 * XMPP domain, read from preferences in showLoading; the contact name is joined to it with "@"
	 * to form the JID used for adding and removing roster entries.
	 */
	private String mServiceName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation_and_round_list);

		showLoading();
	}

	/**
	 * Builds the whole screen: reads preferences and the "contact" and "flag" extras, then wires
	 * the list and both title-bar controls. It must run before the list draws, because getView
	 * reads the contact and flag fields.
	 */
	private void showLoading() {
		mServiceName = AppUtils.getStringPref(this, "service_name", "");
		account = AppUtils.getStringPref(this, "account_pn", "");

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		if(null != tvTitle){
			tvTitle.setText(getString(R.string.user_detail));
		}

		Intent it = getIntent();
		contact = (ContactItem) it.getSerializableExtra("contact");
		flag = it.getStringExtra("flag");

		listView = (ListView) findViewById(R.id.listView);
		if (listView != null) {
			listView.setOnItemClickListener(this);
			if (adapter == null) {
				// getView reads the activity's contact field rather than mData, and the header
				// list passed here is null.
				adapter = new DetailAdapter(contact, this, null);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(this);
			}
		}

		btLeft = (Button) findViewById(R.id.btnLeft);
		btLeft.setVisibility(View.VISIBLE);
		btLeft.setOnClickListener(this);

		mTVRight = (TextView) findViewById(R.id.tvRight);
		mTVRight.setVisibility(View.VISIBLE);
		mTVRight.setText(getString(R.string.look_for));
		mTVRight.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The right-hand "look for" text is shown and clickable but has no action here.
		if (v == btLeft) {
			finish();
		} else if (v == mTVRight) {
		}

	}

	/**
	 * Fixed two-row adapter whose rows are built from the enclosing activity's contact and flag.
	 */
	public class DetailAdapter extends BaseAdapter {

		public static final String ROUND_TEXT_1 = "";
		ContactItem mData;
		Context mContext;
		SparseIntArray itemState;


		final Integer TOP_CAP = 1;
		final Integer BOTTOM_CAP = 2;
		final Integer NO_CAP = 3;
		final Integer TOP_AND_BOTTOM = 4;

		List<String> itemHeader;
		public DetailAdapter(ContactItem ld, Context context,
				List<String> itemHeader) {
			mData = ld;
			mContext = context;
			this.itemHeader = itemHeader;
		}

		@Override
		public int getCount() {
			// Always two rows: position 0 is the header and position 1 is the action button.
			return 2;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// convertView is never reused; every call builds fresh views through ViewHolderFactory
			// and returns the holder's root view.
			ViewHolderFactory.ItemViewHolder holder = new ViewHolderFactory.ItemViewHolder();
			if (position == 0) {
				holder = ViewHolderFactory.createUserDetailHeader(UserDetailActivity.this);
				String name = contact.getUserNick();
				if (AppUtils.isBlank(name)) {
					name = contact.getContactName();
				} else {
					name = contact.getUserNick();
				}
				holder.textView.setText(name);


				String headImageLocalPath = contact.getHeadImageLocalPath();
				// Both the "no_avatar" marker and a null path fall back to the bundled default
				// avatar; any other path is decoded from disk.
				if ("no_avatar".equals(headImageLocalPath) || headImageLocalPath == null) {
					holder.imageView.setImageResource(R.drawable.normal_avatar);
				} else {
					Bitmap bitmap = BitmapFactory.decodeFile(headImageLocalPath);
					holder.imageView.setImageBitmap(bitmap);
				}

			} else if (position == 1) {
				holder = ViewHolderFactory.createUserDetailButton(UserDetailActivity.this, Color.WHITE);
				holder.button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// flag is read when the button is clicked, not when the row was bound. A
						// flag change made by a finished add request therefore switches what the
						// next click does.
						if ("add_to_contacts".equals(flag)
								|| "to_add_service".equals(flag)) {
							String toastText = null;
							String group = null;
							// The roster group depends on the flag: "add_to_contacts" uses group
							// "Friends" and later becomes "send_message", while "to_add_service"
							// uses group "service" and later becomes "to_delete_service".
							if ("add_to_contacts".equals(flag)) {
								toastText = getString(R.string.adding_user);
								group = "Friends";
							} else {
								toastText = getString(R.string.concerning_user);
								group = "service";
							}
							// Dismissed once the request below is done, on every handled path,
							// including the failure toasts.
							progressDialog = ProgressDialog.show(UserDetailActivity.this, null, toastText, true, false);
							progressDialog.setCancelable(true);
							final String rosterGroup = group;
							// The roster request waits for the server's answer, so it runs off the main thread; the
							// failure toast and the redraw go back to it.
							final Runnable addFailed = new Runnable() {
								@Override
								public void run() {
									Toast.makeText(UserDetailActivity.this, getString(R.string.add_user_fail), Toast.LENGTH_LONG).show();
								}
							};
							new Thread() {
								@Override
								public void run() {
									// Without an authenticated connection, nothing is sent and
									// only the failure toast appears.
									if (XmppManager.mXMPPConnection != null && XmppManager.mXMPPConnection.isAuthenticated()) {
										Roster roster = XmppManager.mXMPPConnection.getRoster();
										try {
											String userName = contact.getContactName();
											String jid = userName + "@" + mServiceName;
											NoticeLogger.info("jid=" + jid);
											String nickName = "";
											if (AppUtils.isBlank(contact.getUserNick())) {
												nickName = userName;
											} else {
												nickName = contact.getUserNick();
											}
											NoticeLogger.info("nickname=" + nickName);
											DatabaseHelper dbHelper = new DatabaseHelper(UserDetailActivity.this, account);
											// 检查List是否有好友申请
											boolean hasfriendrequest = dbHelper.hasFriendRequest(userName);
											// If this user has already asked to add us, their
											// subscription is approved with a "subscribed"
											// presence before our own roster entry is requested.
											if (hasfriendrequest) {
												sendPresence(Presence.Type.subscribed,jid);
												NoticeLogger.info(userName + "已经申请过添加我，发送通过验证");
											}
											roster.createEntry(jid, nickName, new String[]{rosterGroup});
											NoticeLogger.info("成功发起添加" + userName + "为好友请求");

											// The database is only touched after createEntry
											// returns; any of the caught exceptions jumps past all
											// local writes and the flag change.
											boolean isContactExist = dbHelper.isContactExist(userName);
											boolean isNewFriendExist = dbHelper.isNewFriendExist(userName);

											// 联系人数据库
											if (!isContactExist) {
												contact.setGroupName(rosterGroup);
												contact.setFriendStatus("none");
												dbHelper.insertContact(contact);
											}

											// 新的好友数据库
											if (!isNewFriendExist) {
												Friend tempFriend = new Friend();
												tempFriend.setFriendsName(contact.getContactName());
												tempFriend.setFriendStatus(2);
												tempFriend.setHeadImageLocalPath(contact.getHeadImageLocalPath());
												tempFriend.setNickName(contact.getUserNick());
												dbHelper.insertNewFriend(tempFriend);
											} else {
												ContentValues tempCV = new ContentValues();
												// An existing new-friend row gets the same status
												// value that a newly inserted row receives, so both
												// branches end in the same state.
												tempCV.put("friend_status", Integer.valueOf(2));
												dbHelper.updateNewFriendByName(tempCV,contact.getContactName());
											}
											Intent intent = new Intent();
											intent.setAction("com.selnedor.ui.dismiss.new.friend");
											sendBroadcast(intent);

											// Advancing flag here is what makes the redraw below
											// relabel the button and makes the next click take the
											// new branch. The static refresh flags are raised for
											// whichever list was affected.
											if ("add_to_contacts".equals(flag)) {
												flag = "send_message";
												NoticeApplication.isContactRefresh = true;
											} else {
												flag = "to_delete_service";
												NoticeApplication.isServiceRefresh = true;
											}
											// The redraw has to run on the main thread because
											// adapter views may not be touched from this worker
											// thread.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													adapter.notifyDataSetChanged();
												}
											});
										} catch (XMPPException e) {
											e.printStackTrace();
											runOnUiThread(addFailed);
										} catch (SmackException.NotLoggedInException e) {
											e.printStackTrace();
											runOnUiThread(addFailed);
										} catch (SmackException.NoResponseException e) {
											e.printStackTrace();
											runOnUiThread(addFailed);
										} catch (SmackException.NotConnectedException e) {
											e.printStackTrace();
											runOnUiThread(addFailed);
										}
									} else {
										runOnUiThread(addFailed);
									}
									progressDialog.dismiss();
								}
							}.start();
						} else if ("send_message".equals(flag)) {
							String friendName = contact.getContactName();

							Intent it = new Intent(UserDetailActivity.this, ChatActivity.class);
							it.putExtra("friend_name_key", contact);
							it.putExtra("my_account_key", account);
							it.putExtra("friend_avatar_key", contact.getHeadImageLocalPath());
							// Request code 12 is matched in onActivityResult, where a RESULT_OK
							// from the chat also finishes this screen.
							startActivityForResult(it,12);
						} else if ("to_delete_service".equals(flag)) {
							new AlertDialog.Builder(UserDetailActivity.this)
									.setTitle(getString(R.string.tips))
									.setMessage(getString(R.string.cancel_concern_message))
									.setPositiveButton(getString(R.string.certain),new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											// The removal runs inside the dialog callback on the
											// main thread. If the connection is null or a caught
											// exception occurs, the screen stays open and only a
											// stack trace is printed.
											if (XmppManager.mXMPPConnection != null) {
												try {
													Roster roster = XmppManager.mXMPPConnection.getRoster();
													// The entry is looked up with the same
													// name-plus-service JID that the add path builds.
													RosterEntry entry = roster.getEntry(contact.getContactName() + "@" + mServiceName);
													DatabaseHelper dbHelper = new DatabaseHelper(UserDetailActivity.this, account);
													roster.removeEntry(entry);
													dbHelper.deleteContact(contact);
													NoticeApplication.isServiceRefresh = true;
													// RESULT_OK tells the launching activity that the
													// service was removed before this screen closes.
													setResult(Activity.RESULT_OK);
													finish();
												} catch (XMPPException e) {
													e.printStackTrace();
												} catch (SmackException.NotLoggedInException e) {
													e.printStackTrace();
												} catch (SmackException.NoResponseException e) {
													e.printStackTrace();
												} catch (SmackException.NotConnectedException e) {
													e.printStackTrace();
												}
											}
										}
									})
									.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.cancel();
										}
									}).create().show();
						}
					}
				});
				// The label is chosen from flag on every bind. For "is_myself" and both service
				// flags, the button is hidden instead.
				if ("send_message".equals(flag)) {
					holder.button.setText(getString(R.string.send_message));
				} else if ("add_to_contacts".equals(flag)) {
					holder.button.setText(getString(R.string.add_to_contacts));
				} else if ("is_myself".equals(flag)) {
					holder.button.setVisibility(View.GONE);
				} else if ("to_add_service".equals(flag)) {
					holder.button.setVisibility(View.GONE);
				} else if ("to_delete_service".equals(flag)) {
					holder.button.setVisibility(View.GONE);
				}

			}
			return holder.convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

	}

	/**
	 * Sends a bare presence of the given type to one JID through XmppManager.getConnection(). A
	 * NotConnectedException is printed, not rethrown, so the add flow carries on to createEntry.
	 */
	protected void sendPresence(Presence.Type type, String toJid) {
		Presence presence = new Presence(type);
		presence.setTo(toJid);
		try {
			XmppManager.getConnection().sendPacket(presence);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}
 
	/**
	 * Row clicks are ignored; only the button in row 1 acts.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 12 is the request code used when opening ChatActivity
		if(Activity.RESULT_OK == resultCode && 12 == requestCode){
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

}
