/*
 * Lists the stored user's invitation passes one page at a time: pull-down reloads page one and
 * pull-up fetches the next page. LoadHistoryTask downloads and parses a page into mItemsTemp on a
 * background thread. Back on the UI thread it merges that page into mItems, sorts by start time
 * and notifies ItemAdapter, which renders that same list object. Tapping a row opens
 * HistoryDetailActivity for that pass's visitor id.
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

import com.talvifen.util.XmlParseTool;
import com.talvifen.pn.R;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.ui.vistors.pass.VistorPass;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class InvitationHistoryActivity extends PNBaseActivity implements
		View.OnClickListener,AdapterView.OnItemClickListener {
	private TextView mTvTitle;
	private String mUserId;
	private View mRootLayout = null,mLoadingLayout = null;
	private ProgressBar mProgressBar;
	private TextView mTvTips;
	
	private ListView mListView;
	private PullToRefreshListView mPListView;
	private ItemAdapter mAdapter;
    /**
     * Shared by reference with ItemAdapter, so changes belong on the UI thread followed by
     * notifyDataSetChanged.
     */
    protected List<VistorPass> mItems;
    /**
     * Written by loadHistory on the background thread and consumed by showResult afterwards.
     */
    protected List<VistorPass> mItemsTemp;
	
	/**
	 * One-based; reset to 1 by pull-down, raised by pull-up before each load, and sent as
	 * currPage.
	 */
	private int mCurrPage = 1;
	private final int PAGE_SIZE = 10;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_listview);
		showLoading();
		loadData();
	}
	
	/**
	 * Besides showing the loading layout, binds every view, registers the refresh listener and
	 * attaches the adapter, so it must run before loadData.
	 */
	private void showLoading(){
		// A missing preference yields an empty user id, which is still sent in the query.
		mUserId = AppUtils.getStringPref(this, "userId", "");
		
		mTvTitle = (TextView)findViewById(R.id.tvTitle);
		mTvTitle.setText(getString(R.string.history_of_invitation));
		
		Button btnLeft = (Button)findViewById(R.id.btnBack);
		btnLeft.setVisibility(View.VISIBLE);
		
		Button btnRight = (Button)findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);
		
		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		mRootLayout.setVisibility(View.INVISIBLE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
		mTvTips = (TextView)findViewById(R.id.loadTips);
		
		mPListView = (PullToRefreshListView)findViewById(R.id.listview);
		mPListView.setPullLoadEnabled(true);
		mPListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Page 1 makes showResult clear the list before adding, so rows no longer on the
				// server disappear.
				mCurrPage = 1;
				loadData();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: after two pull-ups page 3 is requested, and its rows are appended after
				// those of pages 1 and 2.
				mCurrPage += 1;
				loadData();
			}
		});
		
		mListView = mPListView.getRefreshableView();
		mListView.setSelector(getResources().getDrawable(R.color.transparent));
		mListView.setDivider(getResources().getDrawable(R.color.bg_color));
		mListView.setOnItemClickListener(this);
		mItems = new ArrayList<VistorPass>();
		mAdapter = new ItemAdapter(this, mItems);
		mListView.setAdapter(mAdapter);
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void loadData(){
		new LoadHistoryTask().execute();
	}

	public void btnLeftClicked(View v){
		finish();
	}
	
	class LoadHistoryTask extends AsyncTask<Integer,Integer,Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return loadHistory(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}
		
		protected Integer loadHistory(Integer... params){
			int resultCode = -1;
			try {
				String url = "http://203.0.113.10:5902/qpi/rest/goodsSlideInfo/getHistoryVisitPassBeans?" +
						 "userId=" + mUserId + "&" +
		 				 "currPage=" + mCurrPage + "&" +
						 "perSize=" + PAGE_SIZE;
				
				NoticeLogger.info("load invite history url:" + url);
				XmlParseTool parser = new XmlParseTool();
				InputStream is = XmlParseTool.openUrlStream(url, false);
				mItemsTemp = parser.parseVisitPassList(is);
				NoticeLogger.info("mItemsTemp.size():"+mItemsTemp.size());
				resultCode = 1;
			}catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			
			return resultCode;
		}
		
		protected void showResult(Integer result){
			super.onPostExecute(result);
			NoticeLogger.info("result:" + result);
			mRootLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
			
			// Both refresh indicators are stopped on success and on failure, so neither stays
			// spinning.
			mPListView.onPullDownRefreshComplete();
			mPListView.onPullUpRefreshComplete();
			if(result == 1){
				if(mItemsTemp != null){
					// Only page 1 replaces the list; later pages append, and the whole list is
					// sorted again rather than only the new rows.
					if(mCurrPage == 1 ){
						mItems.clear();
					}
					
					mItems.addAll(mItemsTemp);
					Collections.sort(mItems, new TimeComparator());
					mAdapter.notifyDataSetChanged();
				}
			}else{
				Toast.makeText(InvitationHistoryActivity.this, getString(R.string.server_problem), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Orders passes by start time string, highest first: for two non-null values item2 is compared
	 * with item1. A pass without a start time goes after one with it, since compare returns 1 when
	 * only item1 lacks it; two missing times compare equal.
	 */
	class TimeComparator implements Comparator<Object> {

		@Override
		public int compare(Object obj1, Object obj2) {
			VistorPass item1 = (VistorPass)obj1;
			VistorPass item2 = (VistorPass)obj2;
			return compareTime(item1,item2);
		}
		
		public int compareTime(VistorPass item1, VistorPass item2){
			 if(item1.getStartTime() != null && item2.getStartTime() != null){
				 return  item2.getStartTime().compareToIgnoreCase(item1.getStartTime());
			 }
			 
			if(item1.getStartTime() == null && item2.getStartTime() == null){
				return 0;
			}
			return item1.getStartTime() == null ? 1 : -1;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the visitor id is passed, so HistoryDetailActivity opens read-only through its
		// default flag.
		VistorPass info = (VistorPass) parent.getAdapter().getItem(position);

		Intent intent = new Intent(this,HistoryDetailActivity.class);
		intent.putExtra("vistorId",info.getVistorId());
		startActivity(intent);
	}

	
	class ItemAdapter extends BaseAdapter {
		/**
		 * The same list instance as the activity's mItems, not a copy.
		 */
		private List<VistorPass> mItems;
		private LayoutInflater mInflater;

		public ItemAdapter(Context context, List<VistorPass> items) {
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
			// Ids are positions, so they shift whenever a reload or sort reorders the list.
			return position;
		}

		class ViewHolder {
			TextView tvState;
			TextView tvStartTime;
			TextView tvName;
			TextView tvReason;
			TextView tvEndTime;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Child views are looked up and cached in a ViewHolder only for new rows; recycled
			// rows reuse the holder stored in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.invitation_item, null);
				holder = new ViewHolder();
				holder.tvState = (TextView) convertView.findViewById(R.id.tvState);
				holder.tvStartTime = (TextView) convertView
						.findViewById(R.id.tvStartTime);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				holder.tvReason = (TextView) convertView
						.findViewById(R.id.tvReason);
				holder.tvEndTime = (TextView) convertView
						.findViewById(R.id.tvEndTime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			VistorPass info = mItems.get(position);
			// The state label comes from the server's state field, where 1 means valid, not from
			// the count and end-time check used on the detail screen.
			holder.tvState.setText((info.getState() == 1) ? "有效" : "无效");
			// The start time is reformatted to minute precision, while the end time below is shown
			// as received.
			holder.tvStartTime.setText(com.talvifen.util.AppUtils.convertDateFormat(info.getStartTime(), "yyyy-MM-dd HH:mm"));
			holder.tvName.setText(info.getVistorName());
			holder.tvReason.setText(info.getReason());
			holder.tvEndTime.setText(info.getEndTime());
			return convertView;
		}
	}
}
