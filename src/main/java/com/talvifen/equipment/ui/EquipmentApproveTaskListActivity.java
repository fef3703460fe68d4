/*
 * Shows a paged, pull-to-refresh list of tasks awaiting approval, fetched as JSON over HTTP on a
 * background AsyncTask. onCreate reads the saved user id and the "type" extra, builds the views
 * and loads page 1. Pulling down resets mCurrentPage to 1, pulling up advances it, and a RESULT_OK
 * return from the approval screen reloads from page 1. onPostExecute merges each page into
 * mTaskList (replacing it on page 1), re-sorts by sort key, and steps the page counter back on
 * failure or on an empty later page. A row's review button opens the approval screen for a result,
 * while tapping the row opens a view-only detail screen.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.pulltorefresh.PullToRefreshBase;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.util.AppUtils;
import com.talvifen.util.JsonUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EquipmentApproveTaskListActivity extends PNBaseActivity implements android.widget.AdapterView.OnItemClickListener{

	private ListView mListView = null;
	private BaseAdapter mAdapter = null;
	private View mRootLayout;
	private View mLoadingLayout;
	private List<InspectTask> mTaskList = null;
	private InspectTask mTask = null;
	private PullToRefreshListView pullListView;
	/**
	 * Sent as pageSize with every request; mCurrentPage is 1-based and is always set by the caller
	 * before loadTasks runs, so the request picks up the page number the caller chose.
	 */
	private final int PAGE_SIZE = 20;
	private int mCurrentPage = 1;
	private String mUserId = null;
	/**
	 * 1 selects the patrol-approval title and any other value the maintenance-approval title; the
	 * value is also sent as the type query parameter.
	 */
	private int type = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_listview);
		// Falls back to an empty string when no userId preference is stored, and that empty value
		// is still sent in the URL.
		mUserId = QPIApplication.getPreference("userId", "");
		type = getIntent().getIntExtra("type", 1);
		initViews();
		loadTasks();
	}

	private void initViews() {
		TextView title = (TextView) findViewById(R.id.tvTitle);
		if(type == 1){
			title.setText(R.string.task_xunjian_approve);
		}else{
			title.setText(R.string.task_weibao_approve);
		}
		((Button) findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);
		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		// The list stays hidden behind the loading layout until the first response; onPostExecute
		// swaps the two visibilities, on success and on failure alike.
		mRootLayout.setVisibility(View.INVISIBLE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		mTaskList = new ArrayList<InspectTask>();

		pullListView = (PullToRefreshListView) findViewById(R.id.listview);
		mListView = pullListView.getRefreshableView();
		mAdapter = new TaskAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setDivider(null);
		mListView.setSelector(R.color.transparent);
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

		pullListView.setPullLoadEnabled(true);
		pullListView.setPullRefreshEnabled(true);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
				mCurrentPage = 1;
				loadTasks();
			}

			@Override
			public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
				mCurrentPage++;
				loadTasks();
			}
		});
	}

	@SuppressLint("NewApi")
	private void loadTasks() {
		// Runs on the thread pool rather than the default serial executor; the result is applied
		// later in onPostExecute on the UI thread.
		new LoadTasksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onBtnBackClicked(final View v) {
		finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked; in this class the approval screen is the only activity
		// started for a result.
		if (RESULT_OK == resultCode) {
			mCurrentPage = 1;
			loadTasks();
		}
	}

	// Tasks without a sort key go to the end of the list
	Comparator<InspectTask> comParator = new Comparator<InspectTask>(){
		@Override
		public int compare(final InspectTask a, final InspectTask b) {
			return compareTasks(a, b);
		}

		// Non-empty keys compare as plain strings, so keys "B", "", "A" sort to "A", "B", "", and
		// "10" sorts before "9".
		public int compareTasks(final InspectTask a, final InspectTask b){
			final String aa = a.getSortKey();
			final String bb = b.getSortKey();
			if(AppUtils.isEmpty(aa)){
				return AppUtils.isEmpty(bb) ? 0 : 1;
			}else if(AppUtils.isEmpty(bb)){
				return -1;
			}else{
				return aa.compareTo(bb);
			}
		}

	};

	protected class LoadTasksTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(final Void... params) {
			// An empty body (stream was null) is passed on to the parser, while an exception
			// returns null, which onPostExecute treats as a load failure.
			String fileData = "";
			try {
				// The query is built by plain concatenation, with no URL encoding of userId.
				final String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_getFinishTaskListTI.do?userId=" + mUserId + "&type="+type+"&currPage=" + mCurrentPage + "&pageSize=" + PAGE_SIZE;
				NoticeLogger.info("load task tool url:" + url);
				final InputStream stream = XmlParseTool.openUrlStream(url, false);
				if (stream != null) {
					fileData = new String(JsonUtils.readStreamToBytes(stream), "UTF-8");
				}
			}catch (final Exception e) {
				e.printStackTrace();
				return null;
			}
			return fileData;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			NoticeLogger.info("result:" + result);
			mRootLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
			// Both completion calls run on every result, so whichever gesture started the load is
			// ended.
			pullListView.onPullDownRefreshComplete();
			pullListView.onPullUpRefreshComplete();
			if (result == null) {
				// Example: a pull-up that moved from page 2 to 3 and then failed resets the
				// counter to 2, so the next pull-up asks for page 3 again.
				if (mCurrentPage > 1) {
					mCurrentPage--;
				}
				Toast.makeText(EquipmentApproveTaskListActivity.this,
						"加载失败", Toast.LENGTH_SHORT).show();
				return;
			}
			final List<InspectTask> tasks = JsonUtils.parseTaskList(result);
			// On page 1 the list is replaced; on later pages new tasks are appended and the whole
			// list is re-sorted, so they can land between earlier rows instead of at the bottom.
			if (tasks.size() > 0) {
				if (mCurrentPage == 1) {
					mTaskList.clear();
				}
				mTaskList.addAll(tasks);
				Collections.sort(mTaskList, comParator);
				mAdapter.notifyDataSetChanged();
			} else {
				if (mCurrentPage == 1) {
					mTaskList.clear();
					mAdapter.notifyDataSetChanged();
				} else if (mTaskList.size() > 0) {
					mCurrentPage--;
					Toast.makeText(EquipmentApproveTaskListActivity.this, 
							"已经是最后一页啦", Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			final int position, final long id) {
		// The adapter's getItem returns the InspectTask at that position in mTaskList.
		final InspectTask task = (InspectTask) parent.getAdapter().getItem(position);
		final Intent intent = new Intent();
		intent.setClass(this, EquipmentInspectDetailActivity.class);
		intent.putExtra("inspectDetail", task);
		// The detail screen receives the whole task plus a view-only flag.
		intent.putExtra("mViewOnly", true);
		startActivity(intent);
	}

	
	protected class TaskAdapter extends BaseAdapter{

		private LayoutInflater flater;
		private Context mContext;

		class TaskViewHolder{
			TextView projectName;
			TextView frequency;
			TextView equipTime;
			TextView equiplocationName;
			TextView equipSubmit;
			TextView equipLook;
			TextView equipScan;
			TextView hengLine;
			ImageView ivFlag;
			TextView equipRelay;//转交
			TextView ruleName;
			TextView finishRate;
			View mFootLayout;
			LinearLayout mItemLayout;   
		}

		TaskAdapter(final Context context){
			mContext = context;
			flater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return mTaskList == null ? 0 : mTaskList.size();
		}

		@Override
		public Object getItem(final int pos) {
			return mTaskList.get(pos);
		}

		@Override
		public long getItemId(final int id) {
			// The row position doubles as the item id.
			return id;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(final int pos, View convertView, final ViewGroup parent) {
			TaskViewHolder holder = null;
			if(convertView == null){
				holder = new TaskViewHolder();
				convertView = flater.inflate(R.layout.safe_item, null);			
				holder.projectName = (TextView) convertView.findViewById(R.id.project_name);
				holder.hengLine = (TextView) convertView.findViewById(R.id.heng_line);
				holder.frequency = (TextView) convertView.findViewById(R.id.frequency);
				holder.equipTime = (TextView) convertView.findViewById(R.id.equip_time);
				holder.ruleName = (TextView) convertView.findViewById(R.id.rule_name);
				holder.equiplocationName = (TextView) convertView.findViewById(R.id.location_name);
				holder.equipSubmit = (TextView) convertView.findViewById(R.id.equip_submit);
				holder.equipLook = (TextView) convertView.findViewById(R.id.equip_look);
				holder.equipScan = (TextView) convertView.findViewById(R.id.equip_scan);
				holder.equipRelay = (TextView) convertView.findViewById(R.id.equip_relay);
				holder.mFootLayout = convertView.findViewById(R.id.footLayout);
				holder.mItemLayout = (LinearLayout) convertView.findViewById(R.id.itemLayout);
				holder.finishRate = (TextView) convertView.findViewById(R.id.finishRate);	
				holder.ivFlag = (ImageView) convertView.findViewById(R.id.ivFlag);
				convertView.setTag(holder);
			}else{
				holder = (TaskViewHolder) convertView.getTag();
			}
			InspectTask task = mTaskList.get(pos);
			holder.projectName.setText(task.getProjectName());
			String time = task.getIntervalType();
			String frequencyTime = task.getIntervalNum();
			// A non-empty interval type keeps the divider visible. "2", "1", "4" and "3" pick the
			// hour, day, week and month strings, and a missing count defaults to "1", e.g. type
			// "1" with no count shows "1" plus the day_number string. Any other type shows nothing
			// but keeps the divider.
			if (!AppUtils.isEmpty(time)) {
				holder.hengLine.setVisibility(View.VISIBLE);
				if(AppUtils.isEmpty(frequencyTime)){
					frequencyTime = "1";
				}
				if ("2".equals(time)) {
					holder.frequency.setText(frequencyTime+getString(R.string.hour_number));
				}else if("1".equals(time)){
					holder.frequency.setText(frequencyTime+getString(R.string.day_number));
				}else if("4".equals(time)){
					holder.frequency.setText(frequencyTime+getString(R.string.week_number));
				}else if("3".equals(time)){
					holder.frequency.setText(frequencyTime+getString(R.string.month_number));
				}else{
					holder.frequency.setText("");
				}
			}else{
				holder.frequency.setText("");
				holder.hengLine.setVisibility(View.GONE);
			}
			String startTime = InspectTaskUtils.formatSubmitTime(task.getStartTime());
			String endTime = InspectTaskUtils.formatSubmitTime(task.getEndTime());
			String showTime = "";
			// With one side empty, the other is shown alone with no dash, e.g. start "08:00" and
			// no end shows "08:00".
			if(AppUtils.isEmpty(startTime) || AppUtils.isEmpty(endTime)){
				showTime = startTime + endTime;
			}else {
				showTime = startTime+"-"+endTime;
			}
			holder.equipTime.setText(showTime);
			holder.equiplocationName.setText(task.getLocationName());
			// Every row is reset the same way on each bind because views are recycled: the footer
			// is shown, only the scan view stays visible, and it is relabelled as the review
			// button.
			holder.finishRate.setVisibility(View.GONE);
			holder.mFootLayout.setVisibility(View.VISIBLE);
			holder.equipRelay.setVisibility(View.GONE);
			holder.equipSubmit.setVisibility(View.GONE);	
			holder.equipLook.setVisibility(View.GONE);
			holder.equipScan.setText("审核");
			// A new listener is bound on every call so it captures this row's current position.
			holder.equipScan.setOnClickListener(new TaskApproveClickListener(pos,1));
			
			String iconType = task.getIconType();
			// Only icon type "2" shows the flag; every other value hides it, which clears it on
			// recycled views.
			if("2".equals(iconType)) {
				holder.ivFlag.setVisibility(View.VISIBLE);
			}else {
				holder.ivFlag.setVisibility(View.GONE);
			}
			return convertView;
		}

	}
	
	private class TaskApproveClickListener implements View.OnClickListener{

			private int position = -1;
			/**
			 * Only flag 1 is acted on in onClick.
			 */
			private int flag = 0;//1-点击审核
			
			public TaskApproveClickListener(final int position,final int flag){
				this.position = position;
				this.flag = flag;
			}
			
			@Override
			public void onClick(final View v) {
				// The click proceeds only when AppUtils.isDoubleClick(v) returns true.
				if (AppUtils.isDoubleClick(v)) {
					// The chosen task is kept in mTask and passed to the approval screen.
					mTask = mTaskList.get(position);
					if(1 == flag){
						final Intent intent = new Intent();
					    intent.setClass(EquipmentApproveTaskListActivity.this, EquipmentApproveActivity.class);
						intent.putExtra("task", mTask);
						// Request code 1; a RESULT_OK reply reloads the list from page 1 in
						// onActivityResult.
						startActivityForResult(intent, 1);
					}
				}
			}

		}
	
}
