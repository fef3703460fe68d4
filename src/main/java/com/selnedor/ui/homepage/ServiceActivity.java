/*
 * Lists the user's public accounts in a grid and opens a chat with the tapped one. onCreate binds
 * an empty shared list, mPublicAccounts, to PublicAccountAdapter and starts LoadAccountsTask. The
 * task reads accounts from the local database on a background thread, and if none are stored it
 * fetches them from the server and stores them first. On the UI thread it then refills the same
 * list and notifies the adapter. onResume reloads only when the application-wide isServiceRefresh
 * flag is set, and then clears the flag.
 */
package com.selnedor.ui.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.selnedor.application.NoticeApplication;
import com.selnedor.model.ContactItem;
import com.selnedor.model.FriendSuggestion;
import com.selnedor.ui.ChatActivity;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.contact.AddFriendActivity;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.AppUtils;
import com.selnedor.util.ApiClient;
import com.selnedor.util.ServerUrls;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务界面
 * 
 */
public class ServiceActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * 请求打开自定义菜单
	 */
		public static final String REQUEST_CUSTOM_MENU_KEY = "request_custom_menu_key";

		private TextView tvTitle = null;
		private GridView gridView = null;
		private BaseAdapter adapter = null;
		private Button btLeft = null;
		/**
		 * Shared by the adapter, the click handler and the loader. onPostExecute clears and
		 * refills this same object instead of replacing it, so the adapter's reference stays
		 * valid.
		 */
		private ArrayList<FriendSuggestion> mPublicAccounts = null;
		private String myAccount = null;
		private ImageButton btRight = null;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			NoticeLogger.info("ServiceActivity onCreate");
			setContentView(R.layout.navigation_and_gridview);
			showLoading();
			startLoadingAccounts();
		}

		private void showLoading() {
			// The account falls back to an empty string when the preference is absent. It selects
			// the database and is sent in the server query.
			myAccount = AppUtils.getStringPref(this, "account_pn", "");

			tvTitle = (TextView) findViewById(R.id.tvTitle);
			if (tvTitle != null) {
				tvTitle.setText(getString(R.string.service));
			}
			// 隐藏返回按钮
			btLeft = (Button) findViewById(R.id.btnLeft);
			btLeft.setVisibility(View.GONE);
			btLeft.setText(getString(R.string.back));
			btRight = (ImageButton) findViewById(R.id.btnRight_ib);
			btRight.setOnClickListener(this);
			gridView = (GridView) findViewById(R.id.gridview);
			mPublicAccounts = new ArrayList<FriendSuggestion>();
			if(gridView != null) {
				adapter = new PublicAccountAdapter(mPublicAccounts, ServiceActivity.this);
				gridView.setAdapter(adapter);
				gridView.setOnItemClickListener(this);
			}
		}

		private void startLoadingAccounts() {
			// A new task object is created on each call because an AsyncTask instance can execute
			// only once.
			new LoadAccountsTask().execute();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes mPublicAccounts directly, the same list that getView draws
			// from, so a tap maps to the account shown in that cell.
			FriendSuggestion entity = mPublicAccounts.get(position);
			ContactItem item = new ContactItem();
			item.setContactName(entity.getAccount());
			item.setUserNick(entity.getNickname());

			// The chat screen receives the contact, the own account, the avatar path and the
			// custom-menu flag as extras.
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("friend_name_key", item);
			intent.putExtra("my_account_key", this.myAccount);
			intent.putExtra("friend_avatar_key", entity.getAvatarPath());
			intent.putExtra(REQUEST_CUSTOM_MENU_KEY, true);
			startActivity(intent);
		}

		@Override
		protected void onResume() {
			super.onResume();
			NoticeLogger.info("ServiceActivity onResume");
			if (NoticeApplication.isServiceRefresh) {
				// The flag is cleared after the reload starts, so later resumes do not reload
				// again until something sets it.
				startLoadingAccounts();
				NoticeApplication.isServiceRefresh = false;
			}
		}

		@Override
		public void onClick(View v) {
			if(v == btRight) {
				Intent intent = new Intent(this, AddFriendActivity.class);
				startActivityForResult(intent, 11);
			}
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
		}

		private class LoadAccountsTask extends AsyncTask<String, Void, Void> {

			private ArrayList<FriendSuggestion> loadedAccounts = null;

			@Override
			protected Void doInBackground(String... params) {
				String account = (params != null && params.length > 0) ? params[0] : null;
				// The database helper is opened for the current account, so stored accounts are
				// kept per user.
				DatabaseHelper dbHelper = new DatabaseHelper(ServiceActivity.this, myAccount);
				ArrayList<FriendSuggestion> publicAccounts = dbHelper.getPublicAccounts();
				// The server is queried only when nothing is stored, so after the first successful
				// load later runs read only the database.
				if (publicAccounts.isEmpty()) {
					// the login that loaded them (LoginActivity) is not the app's login: load them here, as it does
					List<FriendSuggestion> loaded = null;
					try {
						ApiClient apiClient = new ApiClient();
						loaded = apiClient.parseUserAccounts(apiClient.httpGet(ServerUrls.LOAD_PUBLIC_ACCOUNT + "?userAccount=" + myAccount, false));
					} catch (Exception e) {
						// A failed request leaves loaded null. Nothing is inserted and the list
						// stays empty until the next load.
						e.printStackTrace();
					}
					for (int i = 0; loaded != null && i < loaded.size(); i++) {
						dbHelper.insertPublicAccount(loaded.get(i));
					}
					// The list is read again so the result is what the database actually holds
					// after the inserts.
					publicAccounts = dbHelper.getPublicAccounts();
				}
				// The result is kept in a field because doInBackground returns Void and must not
				// touch the UI-bound list off the main thread.
				loadedAccounts = publicAccounts;
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if(mPublicAccounts == null) {
					mPublicAccounts = new ArrayList<FriendSuggestion>();
				} else {
					// Removing the list from itself empties it in place, which keeps the adapter's
					// reference valid.
					mPublicAccounts.removeAll(mPublicAccounts);
				}
				if (loadedAccounts != null) {
					mPublicAccounts.addAll(loadedAccounts);
				}
				if(adapter != null) {
					// The list is refilled here, on the UI thread, and the grid learns of the
					// new rows at the same time.
					adapter.notifyDataSetChanged();
				}
			}

		}

		private class PublicAccountAdapter extends BaseAdapter {
			ArrayList<FriendSuggestion> mData = null;
			Context mContext;

			public PublicAccountAdapter(ArrayList<FriendSuggestion> data, Context context) {
				mData = data;
				mContext = context;
			}

			@Override
			public int getCount() {
				// The count comes from mData, which is the same object as mPublicAccounts and so
				// reflects each refill.
				return mData == null ? 0 : mData.size();
			}

			@Override
			public Object getItem(int position) {
				// Returns the position, not the account. Callers look accounts up in
				// mPublicAccounts themselves.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A fresh holder is built on every call but is replaced by the stored tag when a
				// recycled view arrives.
				AccountViewHolder holder = new AccountViewHolder();
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_list_item, null);
					holder.textView = (TextView) convertView.findViewById(R.id.item_text);
					holder.imageView = (ImageView) convertView.findViewById(R.id.item_image);
					convertView.setTag(holder);
				} else {
					holder = (AccountViewHolder) convertView.getTag();
				}
				FriendSuggestion entity = mPublicAccounts.get(position);
				String avatarPathString = entity.getAvatarPath();
				// A null path or the "no_avatar" marker shows the default avatar. Any other path
				// is decoded from file and drawn rounded.
				if (!"no_avatar".equals(avatarPathString) && avatarPathString != null) {
					Bitmap bitmap = BitmapFactory.decodeFile(avatarPathString);
					Bitmap roundBitmap = AppUtils.toRoundedBitmap(bitmap);
					holder.imageView.setImageBitmap(roundBitmap);
				} else {
					holder.imageView.setImageResource(R.drawable.normal_avatar);
				}
				String name;// 名字。
				// A blank nickname falls back to the account name. If that is also null, the
				// no_name string is shown.
				if (!AppUtils.isBlank(entity.getNickname())) {
					name = entity.getNickname();
				} else {
					name = entity.getAccount();
				}
				holder.textView.setText(name == null ? getString(R.string.no_name) : name);

				return convertView;
			}

			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
			}

			private class AccountViewHolder {
				private TextView textView;
				private ImageView imageView;
			}

		}
}
