/*
 * Lists user search results that arrive in the Intent extras and fetches further pages of 12 when
 * the list comes to rest with its loading footer as the last visible row. A successful HTTP reply
 * is parsed into mCurrentPageUsers. onTaskStarted then fills each user's avatar path and nickname
 * from the user's vCard, and onTaskFinished appends the page, hides the footer and restores the
 * scroll position. Tapping a user opens UserDetailActivity with a flag set by whether that user is
 * already a friend or is the signed-in account.
 */
package com.selnedor.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.selnedor.util.HttpRequestTask;
import com.selnedor.util.HttpResponseListener;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.CallbackTask;
import com.selnedor.util.TaskCallback;
import com.selnedor.util.ApiClient;
import com.selnedor.util.ServerUrls;
import com.selnedor.util.AppUtils;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.model.ContactItem;
import com.selnedor.model.User;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.customviews.TalviFenListView;
import com.selnedor.ui.customviews.ViewHolderFactory;

import java.util.ArrayList;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class UserListActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HttpResponseListener, TaskCallback, TalviFenListView.OnLoadMoreListener {
	private ImageButton btSet = null;
	private ListView listView = null;
	private TextView tvTitle = null;
	private UserListAdapter adapter = null;
	private ArrayList<User> users = null;

	private ArrayList<User> mCurrentPageUsers = null;
	private Bundle mBundle;
	private Button btLeft = null;
	private String account = null;
	/**
	 * Page count and total result count come from the extras; both are used in the load-more
	 * check.
	 */
	private int mPageCount = 0;
	private int mPageSum = 0;
	/**
	 * The first page arrived with the Intent, so the first request asks for page 2. The counter
	 * advances when each URL is built and steps back on failure, so a failed page is asked for
	 * again.
	 */
	private int mCurrentPage = 2;
	private String keyword;
	private View loadMoreView;
	private int mVisibleLast = 0;
	private int mVisibleCount;
	/**
	 * Used both as the "type" query parameter and as the request tag that onSuccess and onFailure
	 * match.
	 */
	private static final int SEARCH_ACCOUNT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation_and_listview);
		showLoading();
	}

	private void showLoading() {
		account = AppUtils.getStringPref(this, "account_pn", "");

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.search_result);

		btLeft = (Button) findViewById(R.id.btnLeft);
		btLeft.setVisibility(View.VISIBLE);
		btLeft.setOnClickListener(this);

		// The footer's visibility also acts as the in-flight guard, because no new page is
		// requested while it is visible.
		loadMoreView = getLayoutInflater().inflate(R.layout.loading_footer,null);
		loadMoreView.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.listView);
		listView.addFooterView(loadMoreView);
		listView.setOnScrollListener(new ScrollListener());
		mBundle = getIntent().getExtras();
		users = mBundle.getParcelableArrayList("userlist");
		mPageCount = mBundle.getInt("pageCount");
		mPageSum = mBundle.getInt("pageSum");
		keyword = mBundle.getString("keyword");

		if (listView != null) {
			if (adapter == null) {
				adapter = new UserListAdapter(users, this);
			}
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
	}

	private class ScrollListener implements AbsListView.OnScrollListener{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			mVisibleCount = visibleItemCount;
			// Index of the last visible row, footer included. For example, firstVisibleItem 5 with
			// 8 visible rows gives 12.
			mVisibleLast = firstVisibleItem + mVisibleCount-1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int itemsLastIndex = adapter.getCount() - 1;
			// lastIndex equals the user count, which is the footer's position. With 12 users the
			// footer is row 12, so loading needs mVisibleLast to be 12.
			int lastIndex = itemsLastIndex + 1;

			// Loads only when scrolling has stopped, the footer is the last visible row, no
			// request is running, pages remain, and there are more than 12 results in total.
			if(scrollState == SCROLL_STATE_IDLE && mVisibleLast == lastIndex
					&& loadMoreView.getVisibility() != View.VISIBLE
					&& mCurrentPage <= mPageCount
					&& mPageSum > 12){
				loadNextPage();
			}
		}	
	}


	private void loadNextPage() {
		loadMoreView.setVisibility(View.VISIBLE);//bottombar的可见性
		int pageSize = 12;

		String userListUrl = ServerUrls.SEARCH_USER_URL + "?userAccount=" + Uri.encode(keyword) +
				"&type=" + SEARCH_ACCOUNT + "&pageSize=" + pageSize + "&startIndex=" + mCurrentPage++;
		NoticeLogger.info("url:" + userListUrl);
		new HttpRequestTask(userListUrl, this, false,
				SEARCH_ACCOUNT).execute();
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//跳转到用户详情页面，通过"flag"传递状态，通过"contact"传递参数
		if (position >= users.size()) {
			return;
		}
		User user = users.get(position);
		ContactItem contact = new ContactItem();
		contact.setContactName(user.getUserName());
		String nickName = user.getUserNick();
		contact.setUserNick(AppUtils.isBlank(nickName)?user.getUserName():nickName);
		contact.setHeadImageLocalPath(user.getHeadImageLocalPath());
		DatabaseHelper dbHelper = new DatabaseHelper(this, account);
		String flag = "add_to_contacts";
		if(dbHelper.getFriendContact(user.getUserName()) != null) {
			flag = "send_message";
		}
		// The own-account check comes last, so it overrides a friend match.
		if (account.equals(user.getUserName())) {
			flag = "is_myself";   
		}
		Intent it = new Intent(this, UserDetailActivity.class);

		it.putExtra("contact", contact);
		it.putExtra("flag", flag);
		startActivity(it);
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onClick(View v) {
		if (v == btLeft) {
			finish();
		}
	}

	public class UserListAdapter extends BaseAdapter {
		ArrayList<User> mData;
		Context mContext;

		public UserListAdapter(ArrayList<User> ld, Context context) {
			mData = ld;
			mContext = context;
		}

		@Override
		public int getCount() {
			return null == mData ? 0 : mData.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolderFactory.ItemViewHolder holder = new ViewHolderFactory.ItemViewHolder();
			holder = ViewHolderFactory.createUserListItem(mContext);
			// Reads the activity's users list, which is the same list object handed to the
			// constructor as mData. The addAll in onTaskFinished therefore also grows getCount.
			if (null != users) {
				User user = users.get(position);
				String name = user.getUserNick();
				if (AppUtils.isBlank(name)) {
					name = user.getUserName();
				} else {
					name = user.getUserNick();
				}
				holder.textView.setText(name);

				String headImageLocalPath = user.getHeadImageLocalPath();
				if ("no_avatar".equals(headImageLocalPath) || headImageLocalPath == null) {
					holder.imageView.setImageResource(R.drawable.normal_avatar);
				} else {
					Bitmap bitmap = BitmapFactory.decodeFile(headImageLocalPath);
					holder.imageView.setImageBitmap(bitmap);
				}
			}
			return holder.convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSuccess(String result,int flag) {
		if(SEARCH_ACCOUNT == flag){
			mBundle = new ApiClient().parseUserList(result);
			mCurrentPageUsers = mBundle.getParcelableArrayList("userlist");
		    new CallbackTask(this).execute(Integer.valueOf(-1));
		}
	}	

	@Override
	public void onFailure(String result, int flag) {
		if(SEARCH_ACCOUNT == flag){
			loadMoreView.setVisibility(View.GONE);
			// Steps the page back and hides the footer, so the same page is requested the next
			// time the list comes to rest on the footer.
			mCurrentPage--;
		}
	}

	@Override
	public void onTaskStarted(Integer taskTag) {
		if(null != mCurrentPageUsers && users.size() > 0){
			for (int i = 0; i < mCurrentPageUsers.size(); i++) {
				VCard vCard = AppUtils.loadVCard(mCurrentPageUsers.get(i).getUserName());
				// Each user's avatar is saved from the vCard and the returned path is stored; a
				// blank vCard nickname falls back to the user name.
				String imagePath = AppUtils.saveAvatarFromCard(mCurrentPageUsers.get(i).getUserName(), vCard);
				mCurrentPageUsers.get(i).setHeadImageLocalPath(imagePath);
				String nickName = vCard.getNickName();
				if (AppUtils.isBlank(nickName)) {
					nickName = mCurrentPageUsers.get(i).getUserName();
				}
				mCurrentPageUsers.get(i).setUserNick(nickName);
			}
		}
	}

	@Override
	public void onTaskFinished(Integer taskTag) {
		loadMoreView.setVisibility(View.GONE);

		if(null != mCurrentPageUsers && users.size() > 0){
			users.addAll(mCurrentPageUsers);
			adapter.notifyDataSetChanged();
			// mVisibleLast - mVisibleCount + 1 is the first visible row from before the load. For
			// example, 12 - 8 + 1 = 5, so the view stays where it was instead of jumping.
			listView.setSelection(mVisibleLast-mVisibleCount + 1);
		}
	}
}
