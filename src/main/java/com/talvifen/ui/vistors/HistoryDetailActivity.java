/*
 * Shows one visitor pass fetched by visitor id, lists its recorded actions, and lets a user who is
 * not read-only submit the next enter or leave action. onCreate binds the views and hides the
 * content behind a loading layout. LoadDetailTask then fetches and parses the pass off the UI
 * thread, and fillData renders it. Submitting goes through SubmitActionTask, which posts the
 * current action label and, on success, runs LoadDetailTask again so the record list and label
 * refresh. mVistorPass and mDialog are shared between the tasks and the UI thread.
 */
package com.talvifen.ui.vistors;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.util.XmlParseTool;
import com.talvifen.pn.R;
import com.talvifen.ui.vistors.pass.ActionRecord;
import com.talvifen.ui.vistors.pass.VistorPass;
import com.talvifen.ui.vistors.util.VistorHistoriesLayout;
import com.selnedor.util.NoticeLogger;
import com.selnedor.util.AppUtils;
import com.selnedor.ui.PNBaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class HistoryDetailActivity extends PNBaseActivity implements View.OnClickListener{
	/**
	 * Assigned on the background thread by loadPass and read by fillData only after onPostExecute;
	 * a failed load keeps the previous value.
	 */
	private VistorPass mVistorPass;
	private TextView mTvTitle;
	private View mRootLayout = null;
	private View mLoadingLayout = null;
	
	private TextView mTvReason;
	private TextView mTvAvaliableCount,mTvLeftCount,mTvDeadline,mTvState;
	private LinearLayout mHistoryLayout,mActionLayout;
	private TextView mTvVistorDetail,mTvAction;
	
	/**
	 * Defaults to true when the launching intent lacks the extra; the invitation history list
	 * starts this screen with only the visitor id, so the action layout stays hidden from there.
	 */
	private boolean mIsReadOnly = true;
	private ProgressDialog mDialog;
	/**
	 * Used both in the detail query and in the submitted form, so it must be set before loadDetail
	 * runs.
	 */
	private String mVistorId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_detail);
		mIsReadOnly = getIntent().getBooleanExtra("mIsReadOnly", true);
		mVistorId = getIntent().getStringExtra("vistorId");
		// Views must be bound here before loadDetail, because the task's post-execute callback
		// touches them.
		showLoading();
		loadDetail();
	}
	
	private void showLoading(){
		mTvTitle = (TextView)findViewById(R.id.tvTitle);
		mTvTitle.setText(R.string.history_detail);
		mRootLayout = findViewById(R.id.rootLayout);
		mLoadingLayout = findViewById(R.id.loadingLayout);
		mRootLayout.setVisibility(View.INVISIBLE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		
		findViewById(R.id.vistorDetailLayout).setOnClickListener(this);
		
		mTvReason = (TextView)findViewById(R.id.tvReason);
		mTvAvaliableCount = (TextView)findViewById(R.id.tvAvaliableCount);
		mTvLeftCount = (TextView)findViewById(R.id.tvLeftCount);
		mTvDeadline = (TextView)findViewById(R.id.tvAvaliableTime);
		mTvState = (TextView)findViewById(R.id.tvState);
		mTvVistorDetail = (TextView)findViewById(R.id.tvVistorDetail);
		
		mHistoryLayout = (LinearLayout)findViewById(R.id.record_layout);
		mActionLayout = (LinearLayout)findViewById(R.id.actionLayout);
		mTvAction = (TextView)findViewById(R.id.tvAction);
		
		// Sets only the initial visibility; fillData recomputes it once the pass is known.
		if (mIsReadOnly) {
			mActionLayout.setVisibility(View.GONE);
		} else {
			mActionLayout.setVisibility(View.VISIBLE);
		} 
	}
	
	private void fillData(){
		// A successful load can still leave mVistorPass null; the content then shows with its
		// fields as laid out.
		if(mVistorPass == null){
			return;
		}
		
		mTvReason.setText(mVistorPass.getReason());
		mTvAvaliableCount.setText(""+mVistorPass.getAvaliableCount());
		mTvLeftCount.setText(""+mVistorPass.getLeftCount());
		mTvDeadline.setText(mVistorPass.getEndTime());
		boolean isValid = isPassValid();
		mTvState.setText(isValid ? "有效" : "无效");
		mTvVistorDetail.setText(mVistorPass.getVistorName());
		
		String actionHistories = mVistorPass.getActionHistories();
		NoticeLogger.info("json:"+actionHistories);
		// Cleared first so a refresh after submitting does not append the records a second time.
		mHistoryLayout.removeAllViews();
		try {
			// Each element needs actionId, actionName and time; a missing key or malformed text
			// ends the loop, keeping the rows already added, and the parity checks below count
			// only those rows.
			JSONArray array = new JSONArray(actionHistories);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				ActionRecord item = new ActionRecord();
				item.setActionId(obj.getString("actionId"));
				item.setActionName(obj.getString("actionName"));
				item.setActionTime(obj.getString("time"));
				
				VistorHistoriesLayout ll = (VistorHistoriesLayout) ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.history_detail_action_layout, null);
				ll.setPositon(i);
				ll.setContent(item);
			
				mHistoryLayout.addView(ll);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 如果历史记录条数是偶数，按钮显示“进入”，否则显示“离开”
		if(mHistoryLayout.getChildCount() % 2 == 0){
			mTvAction.setText("进入");
		}else{
			mTvAction.setText("离开");
		}
		
		// the action stays available while the pass is valid, or for leaving after an odd number of records
		if(isValid && !mIsReadOnly){
			mActionLayout.setVisibility(View.VISIBLE);
		}else if(!isValid && !mIsReadOnly && mHistoryLayout.getChildCount() % 2 != 0){
			mActionLayout.setVisibility(View.VISIBLE);
		}else{
			// Reached when read-only, or when an invalid pass has an even count, e.g. an expired
			// pass with two records, while three records would keep the leave action shown.
			mActionLayout.setVisibility(View.GONE);
		}
	}

	private boolean isPassValid(){
		// Both flags start true; the count must be above zero and the end time must not be past.
		// Trace: left count 3 with a future end time gives before(now) false, negated to true, so
		// valid; left count 0 fails stateValid.
		boolean dateValid = true;
		boolean stateValid = true;
		try {
			stateValid = (Integer.valueOf(mVistorPass.getLeftCount()) > 0);
			if(!AppUtils.isBlank(mVistorPass.getEndTime())){
				dateValid = AppUtils.parseDate(mVistorPass.getEndTime(), "yyyy-MM-dd HH:mm:ss").before(new Date());
			}
			// Turns "end time already passed" into "still in date"; a blank end time skips the
			// parse, leaves dateValid true and so ends here as false, making the pass invalid.
			dateValid = !dateValid;
			return (stateValid && dateValid); 
		} catch (Exception ex) {
			// an unparsable count or end time makes the pass invalid
		}
		
		return false;
	}
	
	/**
	 * Clicks arriving while mVistorPass is still null are ignored.
	 */
	public void onActionClicked(View v){
		if(mVistorPass != null){
			// Stays disabled until SubmitActionTask.showResult re-enables it, whatever the
			// outcome.
			mHistoryLayout.setEnabled(false);
			mDialog = ProgressDialog.show(this, "", "正在提交请求");
			new SubmitActionTask().execute();
		}
	}
	
	private void loadDetail(){
		new LoadDetailTask().execute();
	}
	
	class LoadDetailTask extends AsyncTask<Integer,Integer,Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return loadPass(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}
		
		protected Integer loadPass(Integer... params){
			int resultCode = -1;
			try {
				String url = "http://203.0.113.10:5902/qpi/rest/goodsSlideInfo/getRepairVisitPassBeans?vistorId=" + mVistorId;
				NoticeLogger.info("load history detail url:" + url);
				XmlParseTool parser = new XmlParseTool();
				InputStream is = XmlParseTool.openUrlStream(url, false);
				// Only IOException and XmlPullParserException are caught below; either leaves the
				// result at -1.
				mVistorPass = parser.parseVisitPass(is);

				// Set once parsing returns, so 1 means the request and parse completed, not that a
				// pass was found.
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
			
			// Closes the dialog left open by a submit that triggered this reload; an initial load
			// has no dialog.
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
			if(result == 1){
				fillData();
			}else{
				Toast.makeText(HistoryDetailActivity.this, getString(R.string.server_problem), Toast.LENGTH_LONG).show();
			}
		}
	}

	private class SubmitActionTask extends AsyncTask<Void,Void,Integer>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return submitAction(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}
		
		protected Integer submitAction(Void... params){
			int resultCode = -1;
			XmlParseTool tool = new XmlParseTool();
			String url = "http://203.0.113.10:5902/qpi/rest/goodsSlideInfo/saveVisitRecord";
			Map<String,String> nameValuePairs = new HashMap<String,String>();
			nameValuePairs.put("userId", AppUtils.getStringPref(HistoryDetailActivity.this, "userId", ""));
			nameValuePairs.put("vistorId", mVistorId);
			// The label text set in fillData is sent as the action name, so changing that text
			// changes what the server records.
			nameValuePairs.put("actionName", mTvAction.getText().toString());
			
			NoticeLogger.info("url:"+url+"?userId="+nameValuePairs.get("userId")+"&vistorId="+nameValuePairs.get("vistorId")+"&actionName="+nameValuePairs.get("actionName"));
			try {
				InputStream is = tool.postForm(url, nameValuePairs, false);
				// Whatever parseResultCode2 returns is reported; only 1 counts as success in
				// showResult, and any exception keeps -1.
				resultCode = tool.parseResultCode2(is);
				NoticeLogger.info("submit action result="+resultCode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultCode;
		}
		
		protected void showResult(Integer result){
			super.onPostExecute(result);
			
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
			
			mHistoryLayout.setEnabled(true);
			
			// On success the pass is reloaded so the new record and the flipped enter or leave
			// label appear; mDialog is set by onActionClicked before this task is started.
			if(result == 1){
				if(mDialog != null){
					mDialog.setMessage("正在刷新");
					loadDetail();
				}
			}else{
				Toast.makeText(HistoryDetailActivity.this, getString(R.string.submit_fail), Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}
	
	public void onBtnBackClicked(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.vistorDetailLayout:
				// Opens the visitor's own details with the same id; nothing here reloads on
				// return, since onResume only calls super.
				Intent intent = new Intent(this,VistorDetailActivity.class);
				intent.putExtra("vistorId", mVistorId);
				startActivity(intent);
				break;
				
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		// Every exit, including the back button handler, hands RESULT_OK and the launching intent
		// to a caller that started this screen for a result.
		setResult(RESULT_OK, getIntent());
		super.finish();
	}
}
