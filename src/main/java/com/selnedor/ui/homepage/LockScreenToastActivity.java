/*
 * Shows incoming message notices above the lock screen and sends a tap to the login screen.
 * onCreate sets window flags to show over the keyguard and turn the screen on, puts the first
 * message from the intent into messageList, binds the list and disables the keyguard with a
 * KeyguardLock that onDestroy re-enables. Later messages arrive through onNewIntent, which wakes
 * the screen if it is off, appends to the same list and scrolls to the newest entry. Tapping the
 * root layout or any row opens login and finishes.
 */
package com.selnedor.ui.homepage;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.talvifen.ui.QPILoginActivity;

import java.util.ArrayList;

public class LockScreenToastActivity extends Activity  implements View.OnClickListener{

	private String message = null;
	private String arrivedTime = null;
	private ArrayList<MessageItem> messageList = null;
	private MessageAdapter adapter;
	private ListView mListView;
	private LinearLayout llLockScreenLayout;
	private Context mContext;
	/**
	 * Kept so onDestroy can re-enable the keyguard it disabled.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;

	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Flag点亮屏幕
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		setContentView(R.layout.activity_lock_screen_toast);
		mContext = this;
		Intent intent = getIntent();
		messageList = new ArrayList<MessageItem>();
		if (intent != null) {
			message = intent.getStringExtra("message");
			arrivedTime = intent.getStringExtra("arrivedTime");
			// Drops everything up to and including the first full-width colon; for example,
			// "Title：body" becomes "body", and text without that colon is kept whole.
			int index = message.indexOf("：");
			if (index > -1)
				message = message.substring(index + 1, message.length());
			MessageItem item = new MessageItem();
			item.content = message;
			item.time = arrivedTime;
			messageList.add(item);
		}
		initViews();

		// 禁用系统锁屏
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// The keyguard stays disabled until reenableKeyguard runs in onDestroy.
		keyguardLock = keyguardManager.newKeyguardLock("");
		keyguardLock.disableKeyguard();

	}

	@Override
	protected void onDestroy() {
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
		super.onDestroy();
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = null;
		// Only when the screen is off: the wake lock turns it on and is released right away, and
		// the window flags set in onCreate keep the screen on for this activity.
		if (!powerManager.isScreenOn()) {
			wakeLock = powerManager.newWakeLock(
					PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");

			wakeLock.acquire();
			wakeLock.release();
		}
		message = intent.getStringExtra("message");
		arrivedTime = intent.getStringExtra("arrivedTime");
		int index = message.indexOf("：");
		if (index > -1)
			message = message.substring(index + 1, message.length());
		MessageItem item = new MessageItem();
		item.content = message;
		item.time = arrivedTime;
		messageList.add(item);
		// The adapter reads messageList directly, so it must be notified after the append; the
		// selection then scrolls to the last entry.
		adapter.notifyDataSetChanged();
		mListView.setSelection(messageList.size() - 1);
	}

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			goToLogin();
		}
	};

	private void initViews() {
		llLockScreenLayout = (LinearLayout) findViewById(R.id.llLockScreenLayout);
		llLockScreenLayout.setClickable(true);
		llLockScreenLayout.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.message_listview);
		adapter = new MessageAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(itemListener);
	}

	/**
	 * 解锁后需要做的事情，进入LoginActivity
	 */
	private void goToLogin() {
		Intent loginIntent = new Intent();
		loginIntent.setClass(this, QPILoginActivity.class);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(loginIntent);
		finish();
	}

	private class MessageItem {
		public String time;
		public String content;
	}

	private class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Returns an empty count if messageList is null.
			return messageList == null ? 0 : messageList.size();
		}

		@Override
		public Object getItem(int position) {
			return messageList == null ? null : messageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return messageList == null ? 0 : position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Inflates a row only when none is recycled and caches its views in a ViewHolder tag
			// for reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.home_page_message_list_item, null);
				holder = new ViewHolder();
				holder.ivTips = (ImageView) convertView
						.findViewById(R.id.ivMessageTips);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvMessageContent);
				holder.tvDate = (TextView) convertView
						.findViewById(R.id.tvMessageDate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvContent.setText(messageList.get(position).content);
			// Text colors are set to white on every bind, so recycled rows always get the same
			// colors.
			holder.tvContent.setTextColor(getResources().getColor(R.color.white));
			holder.tvDate.setText(messageList.get(position).time);
			holder.tvDate.setTextColor(getResources().getColor(R.color.white));
			return convertView;
		};

		public class ViewHolder {
			private TextView tvContent;
			private TextView tvDate;
			private ImageView ivTips;

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the root layout is registered with this listener, so any other id falls through to
		// the default case.
		case R.id.llLockScreenLayout:
			goToLogin();
			break;
		default:
			break;
		}
	}

}
