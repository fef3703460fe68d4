/*
 * Shows project description entries from the content provider as a searchable list and returns the
 * one the user taps to the caller as RESULT_OK. onCreate reads the project id, showLoading builds
 * the views, both lists and the adapter, and loadItems then starts LoadItemsTask. That task
 * queries the provider off the main thread and fills mAllItems on the main thread. filterItems
 * then copies the matching entries into mItems, which the adapter shares, and refreshes the list.
 * A result coming back from DevicesActivity is forwarded to this activity's own caller unchanged.
 */
package com.talvifen.maintain.ui;

import android.app.Activity;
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

import com.talvifen.model.ProjectDescription;
import com.talvifen.pn.R;
import com.talvifen.provider.ProviderKeys;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * 标准报事描述选择界面
 */
public class PostDetailActivity extends PNBaseActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener {

	@SuppressWarnings("unused")
	private TextView mTvTitle;
	/**
	 * Passed in under the extra "mProjectId"; when it is empty the query adds no selection and
	 * loads every row.
	 */
	private String mProjectId;

	/**
	 * Request code for DevicesActivity; onActivityResult forwards a result only when it matches
	 * this code.
	 */
	private final int REQ_DEVICE = 0x100;

	private EditText mEtKeyword;
	private View mRootLayout, mLoadingLayout;
	private PullToRefreshListView mPListView;
	private ListView mListView;
	/**
	 * The same list instance is handed to ItemAdapter, so filterItems must refill it in place;
	 * assigning a new list would leave the adapter showing stale data.
	 */
	protected List<ProjectDescription> mItems;
	/**
	 * Every row from the last load; filtering always starts from this list, so a cleared keyword
	 * brings back all entries.
	 */
	protected List<ProjectDescription> mAllItems;
	private ItemAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_listview);
		mProjectId = getIntent().getStringExtra("mProjectId");
		// Must run before loadItems, because fillItems uses mAllItems, mEtKeyword and mAdapter,
		// which are created here.
		showLoading();
		loadItems();
	}

	private void showLoading() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText("标准报事描述");
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		Button btnRight=(Button)findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);

		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		mRootLayout.setVisibility(View.VISIBLE);
		mLoadingLayout.setVisibility(View.GONE);

		mPListView = (PullToRefreshListView) findViewById(R.id.listview);
		mPListView.setScrollLoadEnabled(false);
		// Pull-to-refresh and scroll loading are both off, so the list loads only once, from
		// onCreate.
		mPListView.setPullRefreshEnabled(false);

		mListView = mPListView.getRefreshableView();
		mListView.setSelector(getResources().getDrawable(R.color.transparent));
		mListView.setDivider(getResources().getDrawable(R.color.bg_color));
		mListView.setOnItemClickListener(this);

		mItems = new ArrayList<ProjectDescription>();
		mAllItems = new ArrayList<ProjectDescription>();

		LayoutInflater inflater = getLayoutInflater();
		View searchView = inflater.inflate(R.layout.qpi_list_search_head, null);
		mEtKeyword = (EditText) searchView.findViewById(R.id.etSearch);
		searchView.findViewById(R.id.tvScan).setVisibility(View.GONE);
		mEtKeyword.addTextChangedListener(
				mTextWatcher);
		// Added before setAdapter and marked not selectable, so tapping the search row does not
		// reach onItemClick.
		mListView.addHeaderView(searchView, null, false);
		mAdapter = new ItemAdapter(this, mItems);
		mListView.setAdapter(mAdapter);

	}
	public void onBtnBackClicked(View v) {
		finish();
	}
	@Override
	public void onResume() {
		super.onResume();

	}

	private void loadItems() {
		new LoadItemsTask().execute();
	}

	public void btnLeftClicked(View v) {
		finish();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnTextRight: {
			Intent mIntent = new Intent(this, DevicesActivity.class);
			mIntent.putExtra("mProjectId", mProjectId);
			startActivityForResult(mIntent, REQ_DEVICE);
			break;
		}
		default:
			break;
		}
	}

	public void onSearchCancelClicked(View v) {
		// The text watcher skips text that did not change, so this explicit call is still needed
		// when the box is already empty.
		mEtKeyword.setText("");
		filterItems("");
	}

	class ItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<ProjectDescription> mItems;

		public ItemAdapter(Context context, List<ProjectDescription> items) {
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
			// The id is the position in the current filtered list, so it changes whenever the
			// filter changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.module_item, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.ibArrow =(ImageButton)convertView.findViewById(R.id.ibArrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ProjectDescription item = mItems.get(position);
			// Hidden on every row, including recycled views, so no row shows an arrow.
			holder.ibArrow.setVisibility(View.GONE);
			holder.tvName.setText(item.getPdDesc());
			return convertView;
		}

		class ViewHolder {
			TextView tvName;
			ImageButton ibArrow;
		}
	}

	class LoadItemsTask extends AsyncTask<Integer, Integer, Cursor> {

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Cursor doInBackground(Integer... params) {
			// Runs on a worker thread and only queries; all list and view changes wait for
			// onPostExecute.
			return queryItems(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			fillItems(result);
		}

		protected Cursor queryItems(Integer... params) {
			String selection = "";
			String[] selectionArgs = null;
			if (!TextUtils.isEmpty(mProjectId)) {
				selection += "projectId = ? ";
				selectionArgs = new String[] { mProjectId };
			}
			NoticeLogger.info("selection:" + selection);

			Cursor cursor = getContentResolver().query(QPIPhoneProvider.POST_DETAIL_URI,
					null, selection, selectionArgs, null);
			return cursor;
		}

		protected void fillItems(Cursor result) {
			super.onPostExecute(result);
			List<ProjectDescription> devices = new ArrayList<ProjectDescription>();
			if (result != null) {
				// On an empty cursor isAfterLast is already true, so the loop adds nothing and the
				// list ends up empty.
				result.moveToFirst();
				while (!result.isAfterLast()) {
					ProjectDescription device = new ProjectDescription();
					device.setPdId(result.getString(result
							.getColumnIndex(ProviderKeys.PD_ID)));
					device.setPdDesc(result.getString(result
							.getColumnIndex(ProviderKeys.PD_DESC)));
					device.setProjectId(result.getString(result
							.getColumnIndex("projectId")));

					devices.add(device);
					result.moveToNext();
				}
				result.close();
			}

			mAllItems.clear();
			mAllItems.addAll(devices);
			// Reapplies whatever is in the search box, so text typed before loading finished still
			// filters the new rows.
			filterItems(mEtKeyword.getText().toString());
		}

	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		// Saved in beforeTextChanged so that onTextChanged can skip filtering when the text is
		// unchanged.
		String textBeforeChanged = null;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String textChanged = s.toString();
			if (textChanged != null) {
				if (!textChanged.equals(textBeforeChanged)) {
					filterItems(textChanged);
				}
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

	private void filterItems(String keyword) {
		List<ProjectDescription> temp = new ArrayList<ProjectDescription>();

		if(AppUtils.isEmpty(keyword)) {
			mItems.clear();
			mItems.addAll(mAllItems);
		} else {
			for(int i = 0; i < mAllItems.size(); i ++) {
				ProjectDescription item = mAllItems.get(i);
				String name = item.getPdDesc();
				// Case-sensitive substring match: keyword "pump" matches "Water pump leak" but not
				// "Pump leak"; a null description never matches.
				if(name != null && name.contains(keyword)) {
					temp.add(item);
				}
			}
			mItems.clear();
			mItems.addAll(temp);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With a header view the ListView wraps the adapter, so getItem on the parent's adapter
		// accounts for the header row's offset.
		ProjectDescription item = (ProjectDescription) (parent.getAdapter()
				.getItem(position));
		Intent data = new Intent(PostDetailActivity.this, DevicesActivity.class);
		// ProjectDescription must be Serializable or Parcelable for this putExtra call; the caller
		// reads it under "mPostDetail".
		data.putExtra("mPostDetail", item);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the DevicesActivity result, extras included, to this activity's caller and
		// closes, skipping the list choice.
		if (resultCode == Activity.RESULT_OK && requestCode == REQ_DEVICE) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
}
