/*
 * Lets the user pick one function entry under a system, whose id arrives in the "systemId" intent
 * extra, and returns the choice to the caller. onCreate first shows the loading layout over an
 * empty list wired to FunctionItemAdapter, then starts LoadFunctionsTask. The task downloads and
 * parses the function list on a background thread into mItemsTemp. Back on the UI thread it copies
 * those items into mItems, which the adapter shares, and refreshes the list. Tapping a row sets
 * the result to RESULT_OK with the chosen IdentifiedItem under "function", then finishes.
 */
package com.talvifen.ui.quetion.feedback;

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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.model.IdentifiedItem;
import com.talvifen.pn.R;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class FunctionActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * The same list object the adapter holds, so it is changed in place with clear and addAll and
	 * never reassigned.
	 */
	protected List<IdentifiedItem> mItems;
	/**
	 * Written by the background task and read only in onPostExecute; AsyncTask makes the
	 * background write visible there.
	 */
	protected List<IdentifiedItem> mItemsTemp;
	private FunctionItemAdapter mAdapter;
	private View mRootLayout;
	private View mLoadingLayout;
	private TextView mTvTitle;
	private TextView mTvTips;
	private ProgressBar mProgressBar;
	private PullToRefreshListView mPListView;
	private ListView mListView;

	private String mUserId;
	private String mSystemId;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_listview);

		Intent intent = getIntent();
		// May be null when the caller gives no extra; string concatenation then puts the text null
		// into the request's parentId.
		mSystemId = intent.getStringExtra("systemId");

		// showLoading must run before loadData, because the task's result handler uses the views
		// and adapter it creates.
		showLoading();
		loadData();
	}

	private void showLoading() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(getString(R.string.choose_function));

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);

		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);

		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		// The list stays hidden behind the loading layout until showResult swaps the two, whether
		// the load works or fails.
		mRootLayout.setVisibility(View.INVISIBLE);
		mLoadingLayout.setVisibility(View.VISIBLE);

		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mTvTips = (TextView) findViewById(R.id.loadTips);

		mPListView = (PullToRefreshListView) findViewById(R.id.listview);
		mPListView.setScrollLoadEnabled(false);
		// Pull-to-refresh and scroll loading are both off, so the only load is the one started in
		// onCreate.
		mPListView.setPullRefreshEnabled(false);

		mListView = mPListView.getRefreshableView();
		mListView.setSelector(getResources().getDrawable(R.color.transparent));
		mListView.setDivider(getResources().getDrawable(R.color.bg_color));
		mListView.setOnItemClickListener(this);

		// The list starts empty, so the screen shows no rows until the task completes.
		mItems = new ArrayList<IdentifiedItem>();
		mAdapter = new FunctionItemAdapter(this, mItems);
		mListView.setAdapter(mAdapter);
	}

	public void onBtnBackClicked(View v) {
		finish();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void loadData() {
		LoadFunctionsTask task = new LoadFunctionsTask();
		task.execute();
	}

	@Override
	public void onClick(View v) {

	}

	public void btnLeftClicked(View v) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item comes from the adapter, so it is the same IdentifiedItem object held in mItems;
		// passing it to putExtra requires it to be Serializable or Parcelable.
		IdentifiedItem function = (IdentifiedItem) parent.getAdapter().getItem(position);
		Intent i = new Intent();
		i.putExtra("function", function);
		// The result must be set before finish so the calling activity receives it in
		// onActivityResult.
		setResult(RESULT_OK, i);
		finish();
	}

	class FunctionItemAdapter extends BaseAdapter {

		private List<IdentifiedItem> mItems;
		private LayoutInflater mInflater;

		public FunctionItemAdapter(Context context, List<IdentifiedItem> items) {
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
			// Standard holder pattern: the holder is stored in the tag only when the row is first
			// inflated and is read back on reuse.
			FunctionItemHolder holder = null;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.module_item, null);
				holder = new FunctionItemHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				convertView.setTag(holder);
			} else
				holder = (FunctionItemHolder) convertView.getTag();

			IdentifiedItem function = mItems.get(position);
			holder.tvName.setText(function.getName());
			return convertView;
		}

		class FunctionItemHolder {
			TextView tvName;
		}
	}

	class LoadFunctionsTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return loadFunctions(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}

		protected Integer loadFunctions(Integer... params) {
			// Stays -1 unless fetching and parsing both finish; an IOException or
			// XmlPullParserException leaves it at -1, which showResult reports as a server
			// problem.
			int result = -1;

			try {
				// The parent id is appended without URL encoding.
				String url = "http://203.0.113.10:5903/ProjectManager/page/app/sync_QuestionFeedbackInfo_downloadProductModuleNameTI.do?parentId="
						+ mSystemId;
				XmlParseTool cts = new XmlParseTool();

				NoticeLogger.info("url:" + url);

				InputStream is = XmlParseTool.openUrlStream(url, false);
				// The parsed list goes into mItemsTemp rather than mItems, because mItems belongs
				// to the adapter and may only be changed on the UI thread.
				mItemsTemp = cts.parseProductModules(is);
				NoticeLogger.info("mItemsTemp.size():" + mItemsTemp.size());
				result = 1;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}

			return result;
		}

		/**
		 * Runs on the UI thread through onPostExecute; it always reveals the list and hides the
		 * loading view before looking at the result.
		 */
		protected void showResult(Integer result) {
			super.onPostExecute(result);

			NoticeLogger.info("result:" + result);
			mRootLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);

			if (result == 1) {
				// A null parse result leaves the existing (empty) list unchanged and shows no
				// error.
				if (mItemsTemp != null) {
					mItems.clear();
					mItems.addAll(mItemsTemp);
					mAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(FunctionActivity.this, getString(R.string.server_problem), Toast.LENGTH_LONG).show();
			}
		}
	}
}
