/*
 * Shows a list of visitor reasons fetched from the server and returns the tapped one to the
 * caller. onCreate binds the list with a loading panel in front, then loadReasons starts
 * LoadReasonsTask. The task parses the reasons into mItemsTemp on a worker thread. showReasons
 * then runs on the UI thread, hides the loading panel and copies the results into mItems, the list
 * the adapter reads. A tap sends the chosen IdentifiedItem back as the "reason" extra with
 * RESULT_OK and closes the screen, where VistorInvitationActivity reads it in onActivityResult.
 */
package com.talvifen.ui.vistors;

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

public class VistorReasonActivity extends PNBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private View mRootLayout, mLoadingLayout;
	private TextView mTvTitle, mTvTips;
	private PullToRefreshListView mPListView;
	private ListView mListView;
	private ProgressBar mProgressBar;
	private ReasonAdapter mAdapter;
	/**
	 * This is the same list instance the adapter holds, so it must be changed in place and
	 * followed by notifyDataSetChanged, not replaced.
	 */
	protected List<IdentifiedItem> mItems;
	/**
	 * Written by the worker thread and read in onPostExecute; it stays null if fetching fails
	 * before parsing finishes.
	 */
	protected List<IdentifiedItem> mItemsTemp;
	private String mUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_listview);
		showLoading();
		loadReasons();
	}

	private void showLoading() {

		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(getString(R.string.choose_module));
		((Button) findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);
		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		// The list area stays hidden behind the loading panel until showReasons runs, whether or
		// not the fetch succeeded.
		mRootLayout.setVisibility(View.INVISIBLE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mTvTips = (TextView) findViewById(R.id.loadTips);
		mPListView = (PullToRefreshListView) findViewById(R.id.listview);
		// Both pull-to-refresh and scroll loading are off, so the list loads only once, from
		// onCreate.
		mPListView.setScrollLoadEnabled(false);
		mPListView.setPullRefreshEnabled(false);
		mListView = mPListView.getRefreshableView();
		mListView.setSelector(getResources().getDrawable(R.color.transparent));
		mListView.setDivider(getResources().getDrawable(R.color.bg_color));
		mListView.setOnItemClickListener(this);
		mItems = new ArrayList<IdentifiedItem>();
		mAdapter = new ReasonAdapter(this, mItems);
		mListView.setAdapter(mAdapter);
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void loadReasons() {
		new LoadReasonsTask().execute();
	}

	class ReasonAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<IdentifiedItem> mItems;

		public ReasonAdapter(Context context, List<IdentifiedItem> items) {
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

			ReasonViewHolder holder = null;
			// Reuses recycled rows; the holder stored as the view's tag saves a findViewById on
			// every bind.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.module_item, null);
				holder = new ReasonViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				convertView.setTag(holder);
			} else {
				holder = (ReasonViewHolder) convertView.getTag();
			}
			IdentifiedItem item = mItems.get(position);
			holder.tvName.setText(item.getName());
			return convertView;
		}

		class ReasonViewHolder {
			TextView tvName;
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item comes from the list's adapter by position and is passed as a Serializable
		// extra, which the caller casts back to IdentifiedItem.
		IdentifiedItem item = (IdentifiedItem) parent.getAdapter().getItem(
				position);
		Intent data = new Intent();
		data.putExtra("reason", item);
		setResult(RESULT_OK, data);
		finish();
	}

	public void btnLeftClicked(View view) {
		finish();
	}

	class LoadReasonsTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return fetchReasons(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showReasons(result);
		}

		protected Integer fetchReasons(Integer... params) {
			// -1 marks failure. It becomes 1 only after the stream is opened and parsed without an
			// exception.
			int result = -1;
			try {
				XmlParseTool tool = new XmlParseTool();
				String url = "http://203.0.113.10:5902/qpi/rest/goodsSlideInfo/getVisitPassBeans";
				NoticeLogger.info("load vistor reason url:" + url);
				InputStream is = XmlParseTool.openUrlStream(url, false);
				try {
					mItemsTemp = tool.parseVisitPassIds(is);
				} finally {
					if (is != null) {
						is.close();
					}
				}
				NoticeLogger.info("mItemsTemp.size():" + mItemsTemp.size());
				result = 1;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void showReasons(Integer result) {
			super.onPostExecute(result);
			NoticeLogger.info("result:" + result);
			mRootLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
			// On success, the shown list is replaced wholesale. On failure, the previous list
			// (empty on first load) stays, and a long toast reports a server problem.
			if (result.intValue() == 1) {
				if (mItemsTemp != null) {
					mItems.clear();
					mItems.addAll(mItemsTemp);
					mAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(VistorReasonActivity.this, getString(R.string.server_problem), Toast.LENGTH_LONG).show();
			}
		}
	}
}
