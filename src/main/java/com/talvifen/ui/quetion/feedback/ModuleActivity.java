/*
 * Lets the user pick one system entry from a server list and returns it to the caller. onCreate
 * shows a loading layout over an empty list backed by ModuleItemAdapter, then starts
 * LoadModulesTask. The task fetches and parses the list off the UI thread into mItemsTemp, closing
 * the stream when it is done. On the UI thread it copies the items into the shared mItems list and
 * refreshes the view. A row tap returns the chosen IdentifiedItem under "module" with RESULT_OK
 * and finishes.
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

public class ModuleActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * The adapter holds this same object, so updates are made in place and the list is never
	 * reassigned.
	 */
	protected List<IdentifiedItem> mItems;
	/**
	 * Filled on the background thread and read in showResult after AsyncTask hands control back to
	 * the UI thread.
	 */
	protected List<IdentifiedItem> mItemsTemp;
	private ModuleItemAdapter mAdapter;
	private View mRootLayout;
	private View mLoadingLayout;
	private TextView mTvTitle;
	private PullToRefreshListView mPListView;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_listview);
		// The views and adapter must exist before the task starts, because its result handler uses
		// them.
		showLoading();
		loadData();
	}

	private void showLoading() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(getString(R.string.choose_system));
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);

		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		// The list is hidden and the loading view shown until showResult reverses them.
		mRootLayout.setVisibility(View.INVISIBLE);
		mLoadingLayout.setVisibility(View.VISIBLE);

		mPListView = (PullToRefreshListView) findViewById(R.id.listview);
		mPListView.setScrollLoadEnabled(false);
		mPListView.setPullRefreshEnabled(false);
		mListView = mPListView.getRefreshableView();
		mListView.setSelector(getResources().getDrawable(R.color.transparent));
		mListView.setDivider(getResources().getDrawable(R.color.bg_color));
		mListView.setOnItemClickListener(this);
		// The list starts empty until the download completes.
		mItems = new ArrayList<IdentifiedItem>();
		mAdapter = new ModuleItemAdapter(this, mItems);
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
		LoadModulesTask task = new LoadModulesTask();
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
		// The selected object is passed as is; putExtra accepting it means IdentifiedItem is
		// Serializable or Parcelable.
		IdentifiedItem module = (IdentifiedItem) parent.getAdapter().getItem(position);
		Intent i = new Intent();
		i.putExtra("module", module);
		// The result is set before finish so the caller's onActivityResult receives the module.
		setResult(RESULT_OK, i);
		finish();
	}

	class ModuleItemAdapter extends BaseAdapter {

		private List<IdentifiedItem> mItems;
		private LayoutInflater mInflater;

		public ModuleItemAdapter(Context context, List<IdentifiedItem> items) {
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
			ModuleItemHolder holder = null;

			// A holder is created and tagged only on first inflation; recycled rows reuse it from
			// the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.module_item, null);
				holder = new ModuleItemHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				convertView.setTag(holder);
			} else {
				holder = (ModuleItemHolder) convertView.getTag();
			}

			IdentifiedItem function = mItems.get(position);
			holder.tvName.setText(function.getName());
			return convertView;
		}

		class ModuleItemHolder {

			TextView tvName;
		}
	}

	class LoadModulesTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return loadModules(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}

		protected Integer loadModules(Integer... params) {
			// Stays -1 unless the fetch and parse both finish without IOException or
			// XmlPullParserException.
			int result = -1;

			try {
				// Unlike the function list, this request carries no parent id and returns every
				// system entry.
				String url = "http://203.0.113.10:5903/ProjectManager/page/app/sync_QuestionFeedbackInfo_downloadSystemModuleNameTI.do";
				XmlParseTool cts = new XmlParseTool();

				NoticeLogger.info("url:" + url);

				InputStream is = XmlParseTool.openUrlStream(url, false);
				// The inner finally closes the stream whether parsing succeeds or throws; an
				// IOException from close is caught below and also leaves the result at -1.
				try {
					mItemsTemp = cts.parseSystemModules(is);
					// The size is logged with a null guard, so a null parse result logs 0 instead
					// of throwing.
					NoticeLogger.info("mItemsTemp.size():" + (mItemsTemp == null ? 0 : mItemsTemp.size()));
					result = 1;
				} finally {
					if (is != null) {
						is.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}

			return result;
		}

		/**
		 * Called from onPostExecute on the UI thread; it always reveals the list before deciding
		 * between showing items and showing a toast.
		 */
		protected void showResult(Integer result) {
			super.onPostExecute(result);

			NoticeLogger.info("result:" + result);
			mRootLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);

			if (result == 1) {
				// A null list leaves the current rows unchanged and shows no toast, because the
				// result is still 1.
				if (mItemsTemp != null) {
					mItems.clear();
					mItems.addAll(mItemsTemp);
					mAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(ModuleActivity.this, getString(R.string.server_problem), Toast.LENGTH_LONG).show();
			}
		}
	}
}
