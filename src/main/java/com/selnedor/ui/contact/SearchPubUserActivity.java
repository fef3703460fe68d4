/*
 * Searches accounts by keyword (type=1) and shows the matches as a paged list that loads more rows
 * when the user scrolls to the footer. A keyword that matches a stored friend contact skips the
 * network and opens UserDetailActivity directly. Otherwise onSuccess parses each page into the
 * shared users list, which the adapter reads. onTaskStarted then fills avatar paths and nicknames
 * from vCards, and onTaskFinished refreshes the list. mLoading, mLoadMore and mCurrentPage
 * coordinate a new search, a page append and the scroll trigger, so a new request waits until the
 * current one ends.
 */
package com.selnedor.ui.contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.pn.R;
import com.selnedor.model.ContactItem;
import com.selnedor.model.User;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.customviews.ViewHolderFactory;
import com.selnedor.util.ApiClient;
import com.selnedor.util.AppUtils;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.HttpRequestTask;
import com.selnedor.util.HttpResponseListener;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.ServerUrls;
import com.selnedor.util.TaskCallback;

import java.util.ArrayList;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class SearchPubUserActivity extends PNBaseActivity implements
		OnClickListener, OnItemClickListener, HttpResponseListener, TaskCallback{
	
	private RelativeLayout searchBar = null;
	private TextView tvTitle = null;
	private Button btnLeft = null;
	private ListView listView = null;
	private ArrayList<User> users = null;
	private PubUserAdapter adapter = null;
	private EditText etSearchEdit = null;
	private Button btSearch = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Request flag passed to HttpRequestTask and matched in onSuccess to pick the result handler.
	 */
	private static final int SEARCH_PUB_ACCOUNT_IF_EXIST = 0;
	private CallbackTask asyncTask = null;
	/**
	 * Signed-in account read from preferences; each DatabaseHelper here is opened for it.
	 */
	private String account = null;
	/**
	 * Set from the response's pageCount; a further page is requested only while mCurrentPage is
	 * not above it.
	 */
	private int mPageCount = 0;
	/**
	 * Set from the response's pageSum; paging only happens when it exceeds 12, the pageSize sent
	 * with each request.
	 */
	private int mPageSum = 0;
	/**
	 * startIndex for the next request; searchUsers post-increments it, so after the first page it
	 * holds 2.
	 */
	private int mCurrentPage = 1;
	private int mVisibleCount;
	private View loadMoreView;
	/**
	 * Adapter position of the last visible row, kept up to date by ScrollListener.onScroll.
	 */
	private int mVisibleLast = 0;
	/**
	 * False for a new search, so onSuccess clears old results; true for a page load, so results
	 * are appended.
	 */
	private boolean mLoadMore = false;
	private String mKeyword;
	/**
	 * True from sending a request until its response is handled; it blocks scroll-triggered loads
	 * in the meantime.
	 */
	private boolean mLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		showLoading();
	}

	private void showLoading() {
		// Reads the account, binds the header and search views, and builds the list with its
		// loading footer hidden.
		account = AppUtils.getStringPref(this, "account_pn",
				"");
		// 标题
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.search);
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(this);
		// 搜索按钮
		btSearch = (Button) findViewById(R.id.search_button);
		btSearch.setOnClickListener(this);
		// 搜索框
		searchBar = (RelativeLayout) findViewById(R.id.searchBar);
		searchBar.setVisibility(View.VISIBLE);
		etSearchEdit = (EditText) findViewById(R.id.search_edit);
		users = new ArrayList<User>();
		// 用户搜索结果列表
		loadMoreView = getLayoutInflater().inflate(
				R.layout.loading_footer, null);
		loadMoreView.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.listView);
		// The footer is added before setAdapter, which older Android versions require for footer
		// views.
		listView.addFooterView(loadMoreView);
		listView.setOnScrollListener(new ScrollListener());
		if (listView != null) {
			if (adapter == null) {
				// The adapter wraps the same users list that onSuccess fills, so new rows appear
				// after notifyDataSetChanged.
				adapter = new PubUserAdapter(users,
						SearchPubUserActivity.this);
			}
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnLeft) {
			AppUtils.hideKeyboard(getApplicationContext(),
					SearchPubUserActivity.this);
			finish();
		} else if (v == btSearch) {
			if (etSearchEdit.getText() != null) {
				mKeyword = etSearchEdit.getText().toString();
				if (AppUtils.isBlank(mKeyword)) {
					Toast.makeText(SearchPubUserActivity.this,
							getString(R.string.input_not_null),
							Toast.LENGTH_LONG).show();
				} else {
					// The dialog is dismissed later by searchUsers, onSuccess, onFailure or
					// onTaskFinished, depending on the path taken.
					progressDialog = ProgressDialog.show(this, null,
							getString(R.string.searching_public_account),
							true, false);
					progressDialog.setCancelable(true);
					// A new search resets paging so the next request asks for startIndex=1 and
					// replaces the previous results.
					mLoadMore = false;
					mCurrentPage = 1;
					searchUsers();
				}
			}
		}
	}

	private void searchUsers() {
		// The footer is shown only while a further page loads, and onTaskFinished hides it again.
		if (mLoadMore) {
			loadMoreView.setVisibility(View.VISIBLE);
		}
		DatabaseHelper dbHelper = new DatabaseHelper(this, account);
		// A stored friend contact matching the keyword short-circuits the server search and opens
		// its details with "to_delete_service".
		ContactItem contact = dbHelper.getFriendContact(mKeyword);
		if (contact != null) {
			Intent detailIntent = new Intent(SearchPubUserActivity.this,
					UserDetailActivity.class);
			detailIntent.putExtra("contact", contact);
			detailIntent.putExtra("flag",
					"to_delete_service");
			progressDialog.dismiss();
			startActivity(detailIntent);
		} else {
			if (AppUtils.checkNetworkAndPrompt(SearchPubUserActivity.this)) {
				// The keyword is URL-encoded, and startIndex is read before the increment: with
				// mCurrentPage 1 the URL ends startIndex=1 and mCurrentPage becomes 2.
				String url = ServerUrls.SEARCH_USER_URL
						+ "?userAccount="
						+ Uri.encode(mKeyword)
						+ "&type=1&pageSize=12&startIndex=" + (mCurrentPage++);
				NoticeLogger.info("url:" + url);
				// Set before the request starts so a scroll that stops meanwhile cannot send a
				// second request.
				mLoading = true;
				new HttpRequestTask(url, SearchPubUserActivity.this, false,
						SEARCH_PUB_ACCOUNT_IF_EXIST).execute();
			} else {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// The footer row has position users.size(), so this check ignores taps on it.
		if (users != null && position < users.size()) {
			User user = users.get(position);
			ContactItem contact = new ContactItem();
			contact.setContactName(user.getUserName());
			contact.setUserNick(user.getUserNick());
			contact.setHeadImageLocalPath(user.getHeadImageLocalPath());
			String flag = "";
			DatabaseHelper dbHelper = new DatabaseHelper(this, account);
			// An account already stored as a contact opens with "to_delete_service", any other
			// with "to_add_service".
			boolean isSubscribed=dbHelper.isContactExist(user.getUserName());
			if (isSubscribed) {
				flag = "to_delete_service";
			} else {
				flag = "to_add_service";
			}
			Intent detailIntent = new Intent(SearchPubUserActivity.this,
					UserDetailActivity.class);
			detailIntent.putExtra("contact", contact);
			detailIntent.putExtra("flag", flag);
			startActivity(detailIntent);
		}
	}

	private class PubUserAdapter extends BaseAdapter {
		ArrayList<User> mData;
		Context mContext;

		public PubUserAdapter(ArrayList<User> data, Context context) {
			mData = data;
			mContext = context;
		}

		@Override
		public int getCount() {
			return null == mData ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the User; clicks read users directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup p) {
			// A new holder is built on every call, so convertView is never reused.
			ViewHolderFactory.ItemViewHolder holder = ViewHolderFactory
					.createUserListItem(mContext);
			if (null != users) {
				User user = users.get(position);
				String userNick = "";
				if (!AppUtils.isBlank(user.getUserNick())) {
					userNick = user.getUserNick();
				} else {
					userNick = user.getUserName();
				}
				holder.textView.setText(userNick);
				Bitmap avatarBitmap = null;
				String filePath = user.getHeadImageLocalPath();
				// A null path or the "no_avatar" marker shows the default avatar; any other path
				// is decoded from file.
				if (!"no_avatar".equals(filePath)
						&& filePath != null) {
					avatarBitmap = BitmapFactory.decodeFile(filePath);
					holder.imageView.setImageBitmap(avatarBitmap);
				} else {
					holder.imageView.setImageResource(R.drawable.normal_avatar);
				}
				holder.data = user;
			}
			// The row's tag is the User, or null when users is null.
			holder.convertView.setTag(holder.data);
			return holder.convertView;
		}
	}

	@Override
	public void onSuccess(String response, int flag) {
		NoticeLogger.info("response=" + response);
		switch (flag) {
		case SEARCH_PUB_ACCOUNT_IF_EXIST: {
			ApiClient client = new ApiClient();
			if (users != null && !mLoadMore) {
				// Removing the list from itself empties it; this happens only for a new search,
				// not a page load.
				users.removeAll(users);
			}
			Bundle bundle = client.parseUserList(response);
			// An unparsable response ends loading without touching the list.
			if (bundle == null) {
				mLoading = false;
				progressDialog.dismiss();
			} else {
				ArrayList<User> user = bundle
						.getParcelableArrayList("userlist");
				mPageCount = bundle.getInt("pageCount");
				mPageSum = bundle.getInt("pageSum");
				if (user != null) {
					users.addAll(user);
				}
				// With at least one user, a CallbackTask runs before the list refreshes; an empty
				// result only closes the dialog.
				if (users != null && users.size() > 0) {
					asyncTask = new CallbackTask(SearchPubUserActivity.this);
					asyncTask.execute(-1);
				} else {
					mLoading = false;
					progressDialog.dismiss();
				}
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailure(String response, int flag) {
		mLoading = false;
		progressDialog.dismiss();
	}

	@Override
	public void onTaskStarted(Integer progress) {
		// Walks the whole list, so users from earlier pages are looked up again; users without a
		// vCard keep their server values.
		for (int index = 0; index < users.size(); index++) {
			VCard vCard = null;
			vCard = AppUtils.loadVCard(users.get(index).getUserName());
			if (vCard != null) {
				String filePath = AppUtils.saveAvatarFromCard(users.get(index)
						.getUserName(), vCard);
				users.get(index).setHeadImageLocalPath(filePath);
				String userNick = "";
				// A blank vCard nickname falls back to the user name.
				String uNick = vCard.getNickName();
				if (AppUtils.isBlank(uNick)) {
					userNick = users.get(index).getUserName();
				} else {
					userNick = uNick;
				}
				users.get(index).setUserNick(userNick);
			}
		}
	}

	@Override
	public void onTaskFinished(Integer result) {
		mLoading = false;
		progressDialog.dismiss();
		if (mLoadMore) {
			loadMoreView.setVisibility(View.GONE);
		}
		// The list refreshes only here, after vCard data has been merged into users.
		adapter.notifyDataSetChanged();
	}

	private class ScrollListener implements OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			mVisibleCount = visibleItemCount;
			// Example: firstVisibleItem 0 and 13 visible rows give 12, the footer position when 12
			// users are loaded.
			mVisibleLast = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Equals adapter.getCount(), the position of the footer, because the adapter count
			// excludes the footer.
			int lastIndex = adapter.getCount() - 1 + 1;
			NoticeLogger.info("mVisibleLast=" + mVisibleLast + "\n lastIndex="
					+ lastIndex + "\n mCurrentPage=" + mCurrentPage + "\n mPageCount="+mPageCount);
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				// Example: pageCount 3 and pageSum 30 let scrolling request startIndex 2 and then
				// 3; mCurrentPage then reaches 4 and paging stops.
				if (!mLoading && mVisibleLast == lastIndex && mCurrentPage<=mPageCount && mPageSum > 12) {
					mLoadMore = true;
					searchUsers();
				}
			}
		}
	}
}
