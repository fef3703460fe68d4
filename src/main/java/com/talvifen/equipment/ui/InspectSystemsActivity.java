/*
 * Shows the inspection systems of one project as a list and opens the task screen for the system
 * the user taps. onCreate reads the project id, manager flag and category from the launching
 * intent. It builds the list under a loading panel and starts LoadSystemsTask. That task fetches
 * the list over HTTP off the main thread, and showSystems fills the list shared with
 * SystemAdapter. A tap forwards the chosen item and the same three extras to
 * InspectTaskToolActivity.
 */
package com.talvifen.equipment.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.IdentifiedItem;
import com.talvifen.pn.R;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.util.JsonUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class InspectSystemsActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private int mCategory;
	private boolean mIsManager = false;
	private String mProjectId;

	private View mLoadingLayout, mRootLayout;
	private PullToRefreshListView mPListView;
	private ListView mListView;
	protected List<IdentifiedItem> mItems;

	private SystemAdapter mAdapter;
	private TextView mTvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_listview);

		Intent intent = getIntent();
		mProjectId = intent.getStringExtra("mProjectId");
		mIsManager = intent.getBooleanExtra("mIsManager", false);
		// Category defaults to 1 when the extra is absent; it is sent to the server as lpCategory
		// and passed on to the next screen.
		mCategory = intent.getIntExtra("category", 1);

		// showLoading must run before loadSystems, because the task's showSystems uses the
		// layouts, list and adapter that showLoading assigns.
		showLoading();
		loadSystems();
	}

	private void showLoading() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(getString(R.string.choose_system));
		((Button) findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);

		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		// The list stays hidden behind the loading panel until showSystems swaps their visibility.
		mRootLayout.setVisibility(View.INVISIBLE);
		mLoadingLayout.setVisibility(View.VISIBLE);

		mPListView = (PullToRefreshListView) findViewById(R.id.listview);
		// Pull-to-refresh and scroll loading are both off, so the list is filled only by the
		// single load started in onCreate.
		mPListView.setScrollLoadEnabled(false);
		mPListView.setPullRefreshEnabled(false);
		mListView = mPListView.getRefreshableView();
		mListView.setSelector(getResources().getDrawable(R.color.transparent));
		mListView.setDivider(getResources().getDrawable(R.color.bg_color));
		mListView.setOnItemClickListener(this);

		// The adapter holds this same list object, so the list must be changed in place rather
		// than reassigned, or the adapter would keep showing the old one.
		mItems = new ArrayList<IdentifiedItem>();
		mAdapter = new SystemAdapter(this, mItems);
		mListView.setAdapter(mAdapter);
	}

	public void onBtnBackClicked(View view) {
		finish();
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	private void loadSystems() {
		new LoadSystemsTask().execute();
	}

	public void btnLeftClicked(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item comes from the adapter, which reads the mItems list filled by showSystems.
		IdentifiedItem info = (IdentifiedItem) parent.getAdapter().getItem(position);
		Intent intent = new Intent(this, InspectTaskToolActivity.class);
		intent.putExtra("mDict", info);
		intent.putExtra("mProjectId", mProjectId);
		intent.putExtra("mIsManager", mIsManager);
		intent.putExtra("category", mCategory);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When a child screen reports RESULT_OK, this screen passes RESULT_OK to its own caller
		// and closes; other result codes leave it open.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	class LoadSystemsTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			return fetchSystems(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showSystems(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Returns an empty string when the stream is null or an IOException is caught, so
		 * showSystems still runs and parses an empty result.
		 */
		protected String fetchSystems(Integer... params) {
			String result = "";
			try {
				// String.valueOf turns a null project id into the text "null" before encoding;
				// userId falls back to an empty string and is not URL-encoded.
				String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_getSystemByProjectIdTI.do?projectId="
				+ URLEncoder.encode(String.valueOf(mProjectId), "UTF-8")
				+ "&userId=" + QPIApplication.getPreference("userId", "")
				+ "&lpCategory=" + mCategory;
				new XmlParseTool();
				NoticeLogger.info("load systems url:" + url);
				InputStream inputStream = XmlParseTool.openUrlStream(url, false);
				if (inputStream != null) {
					byte[] res = JsonUtils.readStreamToBytes(inputStream);
					// The whole response body is read into bytes and decoded as UTF-8.
					result = new String(res, "UTF-8");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}

		protected void showSystems(String result) {
			super.onPostExecute(result);
			NoticeLogger.info("result:" + result);
			// The loading panel is hidden before parsing, so the list area appears even when the
			// fetch returned nothing.
			mRootLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
			List<IdentifiedItem> list = JsonUtils.parseSystemList(result);
			// Clearing and then adding replaces the contents while keeping the list object the
			// adapter holds.
			mItems.clear();
			mItems.addAll(list);
			mAdapter.notifyDataSetChanged();
		}
	}

	class SystemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<IdentifiedItem> mItems;

		public SystemAdapter(Context context, List<IdentifiedItem> list) {
			this.mItems = list;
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
			// The row id is simply its position, so it changes whenever the list contents change.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row view is inflated only when none is recycled, and its TextViews are cached
			// in the tag so later calls skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.module_item, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvCounts = (TextView) convertView.findViewById(R.id.tvCounts);
				holder.tvCounts.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			IdentifiedItem info = mItems.get(position);
			holder.tvName.setText(info.getName());
			// The count is shown in parentheses, so a count of 5 displays as "(5)".
			holder.tvCounts.setText("(" + info.getCounts() + ")");
			return convertView;
		}

		class ViewHolder {
			TextView tvName;
			TextView tvCounts;
		}

	}
}
