/*
 * Lists a user's visitor history page by page. showLoading reads the userId preference, binds the
 * pull-to-refresh list and attaches HistoryAdapter to mItems. LoadHistoryTask then requests page
 * mCurrPage of PAGE_SIZE records, parses them into mItemsTemp, and showResult merges them into
 * mItems on the main thread. Pulling down resets to page 1 so the list is replaced; pulling up
 * advances the page so the results are appended, and after each merge the whole list is re-sorted
 * with the newest pass time first. Tapping a row opens HistoryDetailActivity for that record's
 * vistorId.
 */
package com.talvifen.ui.vistors;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.pn.R;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.vistors.pass.VistorPass;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class VistorHistoryActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	public void onBtnBackClicked(View v) {
		finish();
	}
	
	/**
	 * One-based page number used when the request URL is built: pull-down sets it to 1 and pull-up
	 * adds 1.
	 */
	private int mCurrPage = 1;
	/**
	 * Number of records per page, sent as the perSize query parameter.
	 */
	private final int PAGE_SIZE = 10;
	
	/**
	 * This is the same list object the adapter reads, so changing it and then calling
	 * notifyDataSetChanged updates the rows; reassigning it after showLoading would detach the
	 * adapter.
	 */
	protected List<VistorPass> mItems;
	/**
	 * Holds the page most recently parsed on the worker thread until showResult merges it.
	 */
	protected List<VistorPass> mItemsTemp;
	private PullToRefreshListView mPListView;
	private ListView mListView;
	private HistoryAdapter mAdapter;
	private TextView mTvTitle;
	
	private String mUserId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_listview);
		// Views, the listener and userId must be set up before the first task runs, because the
		// task and showResult use all of them.
		showLoading();
		loadData();
	}

	/**
	 * 显示加载视图
	 */
	private View mRootLayout;
	private View mLoadingLayout;
	private ProgressBar mProgressBar;
	private TextView mTvTips;
	private void showLoading() {
		// userId is read once here, and every later page request uses this value.
		mUserId = com.selnedor.util.AppUtils.getStringPref(this, "userId", "");
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(getString(R.string.history_of_vistors));
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		Button btnRight = (Button)findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);

		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		mRootLayout.setVisibility(View.INVISIBLE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mTvTips = (TextView) findViewById(R.id.loadTips);

		mPListView = (PullToRefreshListView) findViewById(R.id.listview);
		// Pull-up loading must be enabled, otherwise onPullUpToRefresh never fires and no page
		// after the first is requested.
		mPListView.setPullLoadEnabled(true);
		mPListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				mCurrPage = 1;
				loadData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// For example, two pull-ups after the first load make mCurrPage 3, so the request
				// asks for currPage=3 with perSize=10.
				mCurrPage += 1;
				loadData();
			}
		});
		mListView = mPListView.getRefreshableView();
		mListView.setSelector(getResources().getDrawable(R.color.transparent));
		mListView.setDivider(getResources().getDrawable(R.color.bg_color));
		mListView.setOnItemClickListener(this);
		// 适配器
		mItems = new ArrayList<VistorPass>();
		// The adapter keeps a reference to mItems rather than its own list.
		mAdapter = new HistoryAdapter(this, mItems);
		mListView.setAdapter(mAdapter);
	}
	
	 public void onResume() {
	        super.onResume();
	 }
	
	private void loadData(){
		LoadHistoryTask task = new LoadHistoryTask();
		task.execute();
	}
	
	public void btnLeftClicked(View v) {
		finish();
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Adapter adapter = parent.getAdapter();
		VistorPass item = (VistorPass) adapter.getItem(position);
		
		Intent intent = new Intent(this, HistoryDetailActivity.class);
		intent.putExtra("vistorId", item.getVistorId());
		startActivity(intent);
	}
	
	/**
	 * 加载访客历史任务
	 */
	class LoadHistoryTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return requestHistory(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}
		
		/**
		 * 请求访客历史接口
		 */
		protected Integer requestHistory(Integer... params) {
			int result = -1;
			try {
				// The query carries userId, the page number and the page size; for page 2 that is
				// currPage=2&perSize=10.
				String url = "http://203.0.113.10:5902/qpi/rest/goodsSlideInfo/getHistoryVisitRecordBeans?userId=" + mUserId + "&currPage=" + mCurrPage + "&perSize=" + PAGE_SIZE;
				NoticeLogger.info("load vistor history url:" + url);
				XmlParseTool vistorParseTool = new XmlParseTool();
				InputStream is = XmlParseTool.openUrlStream(url, false);
				mItemsTemp = vistorParseTool.parseVisitPassList(is);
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
		 * 显示请求结果
		 */
		protected void showResult(Integer result) {
			super.onPostExecute(result);
			NoticeLogger.info("result:" + result);
			mRootLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
			// Both pull indicators are reset whatever direction started the load and whatever the
			// result.
			mPListView.onPullDownRefreshComplete();
			mPListView.onPullUpRefreshComplete();
			if (result == 1) {
				// A null page leaves the current list untouched.
				if(mItemsTemp != null){
					// Page 1 replaces the list, and later pages are appended.
					if (mCurrPage == 1) {
						mItems.clear();
					}
					mItems.addAll(mItemsTemp);
					// The sort runs over the whole merged list, so appended records can end up
					// between earlier ones.
					Collections.sort(mItems, new StartTimeComparator());
					mAdapter.notifyDataSetChanged();
				}
			} else {
				String tips = getString(R.string.server_problem);
				Toast.makeText(VistorHistoryActivity.this, tips, Toast.LENGTH_LONG).show();
			}
		}

	}
	
	/**
	 * Orders passes by passTime in descending case-insensitive string order. Passes with a time
	 * come before those without one, and two missing times compare as equal.
	 */
	class StartTimeComparator implements Comparator {
        public int compare(Object o1, Object o2) {
        	VistorPass user0 = (VistorPass) o1;
            VistorPass user1 = (VistorPass) o2;
            int flag = compareByStartTime(user0, user1);
            return flag;
        }
        public int compareByStartTime(VistorPass user0, VistorPass user1){
        	int ret = 0;
        	if(user0.getPassTime() != null && user1.getPassTime() != null){
        		// The operands are swapped so larger strings sort first: comparing o1 "b" with o2
        		// "a" returns "a".compareToIgnoreCase("b"), which is negative, so "b" is placed
        		// first.
        		ret = (user1.getPassTime()).compareToIgnoreCase(user0.getPassTime());
        	}else if(user0.getPassTime() != null){
        		ret = -1;
        	}else if(user1.getPassTime() != null){
        		ret = 1;
        	}
        	return ret;
        }
    }
	
	class HistoryAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<VistorPass> mItems;

		/**
		 * Stores the caller's list by reference, so the activity's clear, addAll and sort are what
		 * getCount and getView see.
		 */
		public HistoryAdapter(Context context, List<VistorPass> results) {
			mItems = results;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		/**
		 * The row position doubles as the item id.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A recycled row reuses the ViewHolder kept in its tag, which skips the findViewById
			// lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.vistor_history_item, null);
				holder = new ViewHolder();
				holder.tvAction = (TextView) convertView.findViewById(R.id.tvAction);
				holder.tvStartTime = (TextView) convertView.findViewById(R.id.tvStartTime);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvReason = (TextView) convertView.findViewById(R.id.tvReason);
				holder.tvOwnerName = (TextView) convertView.findViewById(R.id.tvOwnerName);
				holder.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			VistorPass item = mItems.get(position);
			holder.tvAction.setText(item.getActionName());
			// Pass time is displayed with the pattern yyyy-MM-dd HH:mm through
			// AppUtils.convertDateFormat.
			holder.tvStartTime.setText(AppUtils.convertDateFormat(item.getPassTime(), "yyyy-MM-dd HH:mm"));
			holder.tvName.setText(item.getVistorName());
			holder.tvReason.setText(item.getReason());
			holder.tvOwnerName.setText(item.getOwnerName());
			holder.tvAddress.setText(item.getAddress());

			return convertView;
		}

		/**
		 * Caches the six text views of one row layout for reuse.
		 */
		class ViewHolder {
			TextView tvAction;
			TextView tvName;
			TextView tvAddress;
			TextView tvStartTime;
			TextView tvOwnerName;
			TextView tvReason;
		}
	}
}
