/*
 * Lets the user pick a machine room, optionally limited to one project, and hands off to
 * DevicesActivity to choose a device. onCreate sets up the list and search header, then
 * LoadRoomsTask queries the machine-room provider off the UI thread. Its rows fill mAllItems, and
 * filterRooms copies the matching rooms into mItems, the list RoomAdapter displays. Typing in the
 * search header refilters through the TextWatcher. Both device launches share REQ_DEVICE, and an
 * OK result from DevicesActivity is passed straight back to this activity's caller, which then
 * closes this screen.
 */
package com.talvifen.maintain.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.model.RoomInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.util.ArrayList;
import java.util.List;

public class MachineRoomsActivity extends PNBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * One request code for both ways of opening DevicesActivity (the search button and a room
	 * tap), so onActivityResult treats them the same way.
	 */
	private final int REQ_DEVICE = 0x00000100;
	private PullToRefreshListView mPListView;
	private ListView mListView;
	private View mRootLayout;
	private View mLoadingLayout;
	private TextView mTvTitle;
	private Button mBtnTextRight;
	private EditText mEtKeyword;
	private RoomAdapter mAdapter;
	/**
	 * Complete room list from the last load; it is never shown directly and is only the source
	 * that filterRooms copies from.
	 */
	protected List<RoomInfo> mAllItems;
	/**
	 * The same list instance is handed to RoomAdapter, so it is only cleared and refilled, never
	 * reassigned; otherwise the adapter would keep showing a stale list.
	 */
	protected List<RoomInfo> mItems;
	
	private String mUserId;
	private String mProjectId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_listview);
		// May be null or empty, in which case queryRooms requests rooms without a project
		// restriction.
		mProjectId = getIntent().getStringExtra("mProjectId");
		// Views and both lists must exist before the load starts, because showRooms writes into
		// mAllItems and reads the search field.
		showLoading();
		loadRooms();
	}
	
	private void showLoading() {
		mUserId = com.selnedor.util.AppUtils.getStringPref(MachineRoomsActivity.this,
				"userId", "");
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(getString(R.string.select_machine_room));

		Button ibLeft = (Button) findViewById(R.id.btnBack);
		ibLeft.setVisibility(View.VISIBLE);
		Button ibRight = (Button) findViewById(R.id.btnRight);
		ibRight.setVisibility(View.GONE);
		mBtnTextRight = (Button) findViewById(R.id.btnTextRight);
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setText("搜索设备");
		mBtnTextRight.setOnClickListener(this);

		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		// The loading layout is hidden straight away, so the (still empty) list area is visible
		// while the query runs.
		mRootLayout.setVisibility(View.VISIBLE);
		mLoadingLayout.setVisibility(View.GONE);
		
		mPListView = (PullToRefreshListView) findViewById(R.id.listview);
		mPListView.setScrollLoadEnabled(false);
		mPListView.setPullRefreshEnabled(false);
		mListView = mPListView.getRefreshableView();
		mListView.setSelector(getResources().getDrawable(R.color.transparent));
		mListView.setDivider(getResources().getDrawable(R.color.bg_color));
		mListView.setOnItemClickListener(this);

		mItems = new ArrayList<RoomInfo>();
		mAllItems = new ArrayList<RoomInfo>();

		View headView = getLayoutInflater().inflate(
				R.layout.qpi_list_search_head, null);
		mEtKeyword = (EditText) headView.findViewById(R.id.etSearch);
		headView.findViewById(R.id.tvScan).setVisibility(View.GONE);
		mEtKeyword.addTextChangedListener(mTextWatcher);
		// The header is added as not selectable and shifts data rows down by one position, which
		// onItemClick accounts for.
		mListView.addHeaderView(headView, null, false);

		mAdapter = new RoomAdapter(this, mItems);
		mListView.setAdapter(mAdapter);
		
	}
	
	public void onBtnBackClicked(View view) {
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void loadRooms() {
		new LoadRoomsTask().execute();
	}
	
	public void btnLeftClicked(View view) {
		finish();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnTextRight:
			Intent intent = new Intent(this, DevicesActivity.class);
			intent.putExtra("mProjectId", mProjectId);
			startActivityForResult(intent, REQ_DEVICE);
			break;
		default:
			break;
		}
	}

	public void onSearchCancelClicked(View view) {
		mEtKeyword.setText("");
		// Setting empty text on a field that is already empty gives no change the watcher reacts
		// to, so the full list is restored explicitly here.
		filterRooms("");
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {

		String textBeforeChanged = null;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String text = s.toString();
			// Refilters only when the text really differs from before the edit; for example,
			// typing "B2" over a selected "B2" leaves the text unchanged and skips the refilter.
			if (text != null && !text.equals(textBeforeChanged)) {
				filterRooms(text);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			textBeforeChanged = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * An empty key (per AppUtils.isEmpty) shows every room. Otherwise matching is a case-sensitive
	 * substring test, so key "B2" keeps "Room B2" but not "room b2", and rooms with no name are
	 * dropped.
	 */
	private void filterRooms(String key) {
		List<RoomInfo> items = new ArrayList<RoomInfo>();
		if (AppUtils.isEmpty(key)) {
			mItems.clear();
			mItems.addAll(mAllItems);
		} else {
			// keep only rooms whose name contains the keyword
			RoomInfo item;
			String roomName;
			for (int i = 0; i < mAllItems.size(); i++) {
				item = mAllItems.get(i);
				roomName = item.getRoomName();
				if (roomName != null && roomName.contains(key)) {
					items.add(item);
				}
			}
			mItems.clear();
			mItems.addAll(items);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long arg) {
		// With a header view present, the parent's adapter maps the clicked position past the
		// header back to the room; reading mAdapter with the raw position would be off by one.
		RoomInfo item = (RoomInfo) parent.getAdapter().getItem(position);
		Intent intent = new Intent(this, DevicesActivity.class);
		// Here the device list is opened for one room, whereas the search button opens it for the
		// whole project.
		intent.putExtra("mRoomId", item.getRoomId());
		startActivityForResult(intent, REQ_DEVICE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled device choice leaves this activity open so another room can be picked.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_DEVICE) {
				// DevicesActivity's result intent goes to the caller unchanged.
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
	
	class RoomAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<RoomInfo> mItems;

		public RoomAdapter(Context context, List<RoomInfo> items) {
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
			RoomViewHolder holder;
			if (convertView == null) {
				// Each row is inflated once and then recycled, with its holder kept in the view
				// tag.
				convertView = mInflater.inflate(R.layout.module_item, null);
				holder = new RoomViewHolder();
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				holder.ibArrow = (ImageButton) convertView
						.findViewById(R.id.ibArrow);
				convertView.setTag(holder);
			} else {
				holder = (RoomViewHolder) convertView.getTag();
			}
			RoomInfo item = mItems.get(position);
			holder.ibArrow.setVisibility(View.VISIBLE);
			holder.tvName.setText(item.getRoomName());
			return convertView;
		}

		class RoomViewHolder {
			TextView tvName;
			ImageButton ibArrow;
		}
	}
	
	class LoadRoomsTask extends AsyncTask<Integer, Integer, Cursor> {

		@Override
		protected Cursor doInBackground(Integer... index) {
			return queryRooms(index);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			showRooms(cursor);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Runs on the background thread. With a project id, the selection is "projectId = ?" with
		 * that id as its only argument; otherwise the selection stays empty and the arguments
		 * null, so every room is requested.
		 */
		protected Cursor queryRooms(Integer... index) {
			String where = "";
			String[] whereArgs = null;
			if (!TextUtils.isEmpty(mProjectId)) {
				where = "projectId = ? ";
				whereArgs = new String[] { mProjectId };
			}
			NoticeLogger.info("selection:" + where);
			Cursor cursor = getContentResolver().query(
					QPIPhoneProvider.MACHINE_ROOM_URI, null, where, whereArgs, null);
			return cursor;

		}

		/**
		 * Runs on the UI thread. It reads roomId, roomName and projectId from every row, closes
		 * the cursor, then replaces the contents of mAllItems; a null cursor leaves mAllItems
		 * empty.
		 */
		protected void showRooms(Cursor cursor) {
			super.onPostExecute(cursor);
			List<RoomInfo> temp = new ArrayList<RoomInfo>();
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					RoomInfo room = new RoomInfo();
					room.setRoomId(cursor.getString(cursor
							.getColumnIndex("roomId")));
					room.setRoomName(cursor.getString(cursor
							.getColumnIndex("roomName")));
					room.setProjectId(cursor.getString(cursor
							.getColumnIndex("projectId")));
					temp.add(room);
					cursor.moveToNext();
				}
				cursor.close();
			}
			mAllItems.clear();
			mAllItems.addAll(temp);
			// Reapplies whatever keyword is already in the search field, so text typed during the
			// load still filters the fresh list.
			filterRooms(mEtKeyword.getText().toString());
		}
	}

}
