/*
 * Lets the user pick which systems belong to a patrol task range and submit the choice. onCreate
 * binds the views and creates the lists, then starts LoadTask, which fetches the available systems
 * over HTTP in the background, fills mItems and pre-selects entries whose flag is 1. ChoiceAdapter
 * draws mItems and checks each row whose item is in mItemsChoose, and a row click toggles that
 * membership. The submit button starts SubmitTask, which posts the chosen ids joined by commas and
 * finishes with RESULT_OK when the reply's result is 1.
 */
package com.talvifen.equipment.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.IdentifiedItem;
import com.talvifen.model.OperationResult;
import com.talvifen.pn.R;
import com.talvifen.pulltorefresh.PullToRefreshListView;
import com.talvifen.util.AppUtils;
import com.talvifen.util.JsonUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 巡检任务范围设定：选择系统并提交
 * 
 */
public class TaskRangeSettingActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private View mRootLayout;
	private View mLoadingLayout;
	/**
	 * Shared with ChoiceAdapter by reference, so LoadTask refills it in place with clear and
	 * addAll instead of replacing it.
	 */
	protected List<IdentifiedItem> mItems;
	/**
	 * Current selection: membership uses List.contains, so it depends on IdentifiedItem equality,
	 * and its order is the order in which the ids are submitted.
	 */
	protected List<IdentifiedItem> mItemsChoose;
	private ChoiceAdapter mAdapter;
	private ListView mListView;
	private PullToRefreshListView mPListView;
	private String mUserId;
	private TextView mTvTitle;
	private Button mBtnTextRight;
	private ProgressDialog mDialog;
	
	/**
	 * Taken from the intent extra "category", or 1 when the extra is absent, and sent as
	 * lpCategory on both requests.
	 */
	private int mCategory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_listview);
		// showLoading must run first, because LoadTask's onPostExecute uses the layouts, lists and
		// adapter that it creates.
		showLoading();
		loadData();
	}

	private void showLoading(){

		mCategory = getIntent().getIntExtra("category", 1);
		
		// Falls back to an empty string when no userId preference is stored, and is sent as-is.
		mUserId = QPIApplication.getPreference("userId", "");
		
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(getString(R.string.task_range_setting));
		
		((Button)findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
		
		Button btnRight = (Button)findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);
		
		mBtnTextRight = (Button)findViewById(R.id.btnTextRight);
		mBtnTextRight.setVisibility(View.VISIBLE);
		mBtnTextRight.setText(R.string.submit);
		mBtnTextRight.setOnClickListener(this);
		
		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		// The list stays hidden behind the loading layout until LoadTask's onPostExecute swaps
		// their visibility.
		mRootLayout.setVisibility(View.INVISIBLE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		
		mPListView = (PullToRefreshListView) findViewById(R.id.listview);
		// Pull refresh and scroll loading are both off, so the list is loaded only from onCreate.
		mPListView.setScrollLoadEnabled(false);
		mPListView.setPullRefreshEnabled(false);
		
		mListView = mPListView.getRefreshableView();
		
		mListView.setSelector(getResources().getDrawable(R.color.transparent));
		mListView.setDivider(getResources().getDrawable(R.color.bg_color));
		mListView.setOnItemClickListener(this);
		
		mItems = new ArrayList<IdentifiedItem>();
		mItemsChoose = new ArrayList<IdentifiedItem>();
		
		mAdapter = new ChoiceAdapter(this, mItems);
		mListView.setAdapter(mAdapter);
	}
	
	
	/**
	 * 返回
	 */
	public void onBtnBackClicked(View v){
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	/**
	 * 加载可选的系统列表
	 */
	private void loadData(){
		new LoadTask().execute();
	}
	
	
	public void btnLeftClicked(View v){
		finish();
	}
	
	class LoadTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {
			// Runs off the UI thread and only reads mUserId and mCategory, which are set before
			// the task starts; a null stream or an IOException yields an empty string.
			try {
				// %1$s and %2$s pick their arguments by position; the int mCategory is formatted
				// by %s, giving, for example, lpCategory=1.
				String url = String.format("http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_getSystemByProjectIdTI.do?" +
                                "userId=%1$s&lpCategory=%2$s",
						mUserId, mCategory);

				XmlParseTool mParse = new XmlParseTool();
				NoticeLogger.info("load all systems url:" + url);
				InputStream stream =  XmlParseTool.openUrlStream(url,false);
		        if(stream != null){
		        	String result = new String(JsonUtils.readStreamToBytes(stream), "UTF-8");
		        	return result;
		        }
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			NoticeLogger.info("result:" + result);
			// Runs on the UI thread, so the shared lists and the views can be changed here.
			mRootLayout.setVisibility(View.VISIBLE);
			mLoadingLayout.setVisibility(View.GONE);
			
			List<IdentifiedItem> list = JsonUtils.parseSystemList(result);
			mItems.clear();
			mItems.addAll(list);
			// Items flagged 1 start out selected; mItemsChoose is not cleared first, so anything
			// already in it is kept.
			for(int i = 0;i < list.size();i++){
				IdentifiedItem item = list.get(i);
				//判断数据中是否已选择的项
				if(item.getFlag() == 1){
					mItemsChoose.add(item);
				}
			}
			
			mAdapter.notifyDataSetChanged();
		}
	}
	
	class ChoiceAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<IdentifiedItem> mItems;

		public ChoiceAdapter(Context context, List<IdentifiedItem> items) {
			this.mItems = items;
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
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = convertView;
			// Child views are looked up only for a freshly inflated row; recycled rows reuse the
			// holder kept in the tag.
			if (view == null) {
				holder = new ViewHolder();
				view = mInflater.inflate(R.layout.multi_choice_item, null);
				holder.userName = (TextView) view.findViewById(R.id.tv_name);
				holder.isSelected = (CheckBox) view.findViewById(R.id.chkbox_filter_option);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			IdentifiedItem item = mItems.get(position);
			//判断当前项是否被选择
			if (mItemsChoose.contains(item)) {
				holder.isSelected.setChecked(true);
			} else {
				holder.isSelected.setChecked(false);
			}
			holder.userName.setText(item.getName());

			return view;
		}

		class ViewHolder {
			private TextView userName;
			private CheckBox isSelected;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnTextRight:
			// Stays disabled until handleSubmitResult runs, so repeated taps cannot start a second
			// SubmitTask while one is pending.
			mBtnTextRight.setEnabled(false);
			mDialog = ProgressDialog.show(this, "", "正在提交设定");
			new SubmitTask().execute();
			break;
		default:
			break;
		}
	}

	protected class SubmitTask extends AsyncTask<Void,Integer,String>{
		
		@Override
		protected String doInBackground(Void... params) {
			return submitSelection(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleSubmitResult(result);
		}
		
		
		/**
		 * Posts userId, systemIds and lpCategory as a form; any Exception or a null stream yields
		 * an empty string.
		 */
		protected String submitSelection(Void... params){
			try {
				XmlParseTool mParse = new XmlParseTool();
				Map<String, String> data = new HashMap<String, String>();
				data.put("userId", mUserId);
				// With nothing selected, joinItemNames returns null, and that null is what goes
				// under systemIds.
				String systems = joinItemNames(mItemsChoose, ",");
				data.put("systemIds", systems);
				data.put("lpCategory", "" + mCategory);
				String url = "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_setSystemTI.do";
				NoticeLogger.info("url:" + url + "?userId=" + data.get("userId")
						+ "&systemIds=" + data.get("systemIds") + "&lpCategory=" + data.get("lpCategory"));

				InputStream stream = mParse.postForm(url,data,false);
		        if(stream != null){
		        	String result = new String(JsonUtils.readStreamToBytes(stream), "UTF-8");
		        	return result;
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
		
		/**
		 * Re-enables submit and dismisses the dialog before parsing, so the screen recovers
		 * whatever the reply holds.
		 */
		protected void handleSubmitResult(String result){
			super.onPostExecute(result);
			NoticeLogger.info("result:" + result.toString());
			mBtnTextRight.setEnabled(true);
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
			
			OperationResult res = JsonUtils.parseResult(result);
			// Only result 1 hands RESULT_OK to the caller and finishes; the toast with res.errMsg
			// is shown either way, success included.
			if(res.result == 1){
				setResult(RESULT_OK);
				finish();
			}
			Toast.makeText(TaskRangeSettingActivity.this, res.errMsg, Toast.LENGTH_SHORT).show();
			
		
		}
		
	}
	
		
	/**
	 * 拼接各项的id，以split分隔；列表为空时返回null
	 */
	private String joinItemNames(List<IdentifiedItem> contacts, String split) {
		String ret = null;
		for (int i = 0; i < contacts.size(); i++) {
			IdentifiedItem item = contacts.get(i);
			String id = item.getId();
			// While AppUtils.isEmpty(ret) holds, the id stands alone; otherwise it is appended
			// after ret and split.
			if (!AppUtils.isEmpty(ret)) {
				id = ret + split + id;
			}
			ret = id;
		}
		return ret;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Toggles the tapped item in or out of the selection, and notifyDataSetChanged then
		// redraws every checkbox from mItemsChoose.
		IdentifiedItem item = (IdentifiedItem) parent.getAdapter().getItem(position);
		if (mItemsChoose.contains(item)) {
			mItemsChoose.remove(item);
		} else {
			mItemsChoose.add(item);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	
}
