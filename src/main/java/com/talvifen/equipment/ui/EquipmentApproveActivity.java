/*
 * Shows a maintenance task handed in through the launching intent for approval. The user picks a
 * satisfaction level and a remark from option lists downloaded from the server, and can edit the
 * working hours and the description. onCreate reads the user id and the task, builds the views,
 * then showLoading fills the fields, parses the helper staff, and starts two parallel downloads
 * that fill mSatisfactionList and mCommentList. Tapping either option field opens an action sheet
 * built from those lists, and the chosen item's id is stored in mSatisfactionId or mCommentId.
 * Submit validates the input, then SubmitTask posts the form and closes the screen with RESULT_OK
 * when the server reports success.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.util.JsonUtils;
import com.talvifen.util.XmlParseTool;
import com.talvifen.model.IdentifiedItem;
import com.talvifen.model.OperationResult;
import com.talvifen.model.UserInfo2;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.ui.vistors.util.ActionSheet;
import com.selnedor.util.NoticeLogger;
import com.selnedor.ui.PNBaseActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentApproveActivity extends PNBaseActivity implements View.OnClickListener {

	/**
	 * All three background tasks share this field: each onPreExecute stores its progress dialog
	 * here, and each result handler dismisses whatever the field holds at that moment.
	 */
	private ProgressDialog mDialog;
	private TextView mTvTitle;

	/**
	 * May be null if the extra is absent; fields then stay blank, and validateInput rejects submit
	 * because the task id check falls back to "".
	 */
	private InspectTask mTask;

	private TextView mTvOrder;
	private TextView mTvSatisfaction;
	private TextView mTvComment;
	private TextView mTvDesc;
	private TextView mTvHour;
	private TextView mTvSubmitTime;
	
	private ListView mStaffListView;
	/**
	 * The adapter receives this list by reference, so clearing or adding here and then calling
	 * notifyDataSetChanged updates the list view.
	 */
	private List<UserInfo2> mUsers = new ArrayList<UserInfo2>();
	private StaffAdapter mStaffAdapter;
	/**
	 * Working hours as a number, or 0 when missing or not numeric; every staff row multiplies its
	 * rate by this value when drawn.
	 */
	private double mWorkTime;
	private String mUserId;
	
	/**
	 * Selector codes that tell showOptionPicker which option list and which listener to use.
	 */
	private static final int DIALOG_FOR_SATISFACTION = 1;
	private static final int DIALOG_FOR_COMMENT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_approve_weibao);

		mUserId = QPIApplication.getPreference("userId", "");
		mTask = (InspectTask) getIntent().getSerializableExtra("task");
		// initViews must run first because showLoading writes to the text views and calls the
		// adapter that initViews creates.
		initViews();
		showLoading();
	}

	@SuppressLint("NewApi")
	private void showLoading() {
		if(mTask != null){
			// Setting this text also fires the TextWatcher added in initViews, which parses
			// mWorkTime again from the field.
			mTvHour.setText(mTask.getWorkhour());
			mTvOrder.setText(mTask.getCurrName());
			mTvSubmitTime.setText(mTask.getSubmitTime());
			
			try {
				try {
					// For example "2.5" gives 2.5, while "abc" or a null value throws, and the
					// inner catch sets 0.
					mWorkTime = Double.valueOf(mTask.getWorkhour());
				} catch (Exception e) {
					mWorkTime = 0;
				}
				// The helper info is parsed as a JSON array of objects with userId, userName and
				// rate; optString yields "" for a missing key.
				if(!AppUtils.isEmpty(mTask.getHelpUserInfo())){
					mUsers.clear();
					JSONArray j = new JSONArray(mTask.getHelpUserInfo());
					for(int i = 0;i < j.length();i++){
						UserInfo2 u = new UserInfo2();
						u.setUserId(j.getJSONObject(i).optString("userId"));
						u.setUserName(j.getJSONObject(i).optString("userName"));
						u.setPercent(j.getJSONObject(i).optString("rate"));
						mUsers.add(u);
					}
					mStaffAdapter.notifyDataSetChanged();
				}
			}catch (Exception e) {
				// Any JSON error resets the hours to 0 and drops the staff parsed so far, so the
				// list is never left half filled.
				mWorkTime = 0;
				mUsers.clear();
			}
		}
		
		// Both dictionary loads use the thread pool executor, so they run side by side rather than
		// one after the other; they start even when mTask is null.
		new SatisfactionLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new CommentLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void initViews() {

		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(mTask != null ? mTask.getRuleName() : "");
		}

		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setText(R.string.submit);

		mTvOrder = (TextView) findViewById(R.id.tv_orders);
		mTvSatisfaction = (TextView) findViewById(R.id.tv_satisfaction);
		mTvComment = (TextView) findViewById(R.id.tv_comment);
		
		mTvDesc = (TextView) findViewById(R.id.tv_desc);
		mTvHour = (TextView) findViewById(R.id.tv_hour);
		mTvSubmitTime = (TextView) findViewById(R.id.tv_submit_time);
		
		mTvSatisfaction.setOnClickListener(this);
		mTvComment.setOnClickListener(this);
		mStaffListView = (ListView) findViewById(R.id.list_staff);
		mStaffAdapter = new StaffAdapter(this, mUsers);
		mStaffListView.setAdapter(mStaffAdapter);
		
		// recompute each staff member's share whenever the working hours change
		mTvHour.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Empty or whitespace-only text counts as 0 hours; text such as "3." parses to
				// 3.0.
				if(AppUtils.isEmpty(s.toString().trim())){
					mWorkTime = 0;
				}else{
					try{
						mWorkTime = Double.valueOf(s.toString().trim());
					}catch (Exception e) {
						mWorkTime = 0;
					}
						
				}
				// Redraws every row, so each getView recomputes its share from the new mWorkTime.
				mStaffAdapter.notifyDataSetChanged();
			}
		});
	}

	public void onBtnBackClicked(View view) {
		// No result is set, so the caller receives RESULT_CANCELED.
		finish();
	}

	@SuppressLint("NewApi")
	public void onBtnRightClicked(View view) {
		if (validateInput()) {
			new SubmitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Checks run in a fixed order and only the first missing item is toasted: satisfaction id,
	 * remark id, hours text, task id. The two ids are set only by the sheet listeners, so the user
	 * must pick from both sheets.
	 */
	private boolean validateInput() {
		boolean valid = false;
		if (AppUtils.isEmpty(mSatisfactionId)) {
			showToast(getString(R.string.weibao_satisfaction) + getString(R.string.not_null));
		}else if(AppUtils.isEmpty(mCommentId)){
			showToast(getString(R.string.weibao_comment) + getString(R.string.not_null));
		}else if (AppUtils.isEmpty(mTvHour.getText().toString().trim())) {
			showToast(getString(R.string.weibao_actual_working_hours) + getString(R.string.not_null));
		} else if (AppUtils.isEmpty(mTask != null ? mTask.getTaskId() : "")) {
			showToast(getString(R.string.weibao_task) + getString(R.string.not_null));
		} else {
			valid = true;
		}
		return valid;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.tv_satisfaction){
			showOptionPicker(DIALOG_FOR_SATISFACTION);
		}else if(v.getId() == R.id.tv_comment){
			showOptionPicker(DIALOG_FOR_COMMENT);
		}
	}
	
	/**
	 * Each row shows a helper's name and that helper's share of the working hours, read from the
	 * outer mWorkTime each time the row is drawn.
	 */
	class StaffAdapter extends BaseAdapter{
		private List<UserInfo2> staffs;
		private Context mContext;
		
		public StaffAdapter(Context context, List<UserInfo2> s){
			mContext = context;
			staffs = s;
		}
		
		@Override
		public int getCount() {
			return staffs.size();
		}

		@Override
		public Object getItem(int position) {
			return staffs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StaffViewHolder vh;
			if(convertView == null){
				// Rows are inflated once and reused through the StaffViewHolder kept in the view's
				// tag.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.view_order_finish_service_item, null);
				vh = new StaffViewHolder();
				vh.nameText = (TextView) convertView.findViewById(R.id.tv_name);
				vh.numberText = (TextView) convertView.findViewById(R.id.tv_number);
				convertView.setTag(vh);
			}else{
				vh = (StaffViewHolder) convertView.getTag();
			}
			// Runs for new and recycled rows alike, so this view is hidden in every row.
			convertView.findViewById(R.id.numberVariateView).setVisibility(View.GONE);
			vh.nameText.setText(staffs.get(position).getUserName());
			vh.numberText.setVisibility(View.VISIBLE);
			
			double s = 0;
			try {
				// The rate is used as a plain multiplier: rate "0.5" with 8 hours shows "4.00"; a
				// missing or non-numeric rate shows "0.00".
				s= Double.valueOf(staffs.get(position).getPercent());
			}catch (Exception e) {
				s = 0;
			}
			vh.numberText.setText(formatHours(s * mWorkTime));
			return convertView;
		}
		
		class StaffViewHolder {
			TextView nameText;
			TextView numberText;
		}
	}
	
	
	/**
	 * Posts the approval form on a background thread and handles the server's reply on the UI
	 * thread.
	 */
	protected class SubmitTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return submitTask(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleSubmitResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = ProgressDialog.show(EquipmentApproveActivity.this, "", "正在提交");
		}

		/**
		 * Reads the current selections and text fields. Any exception, including one from a null
		 * task, is caught and leaves the result as "".
		 */
		protected String submitTask(Void... params) {
			String resultString = "";
			try {
				XmlParseTool xmlParseTool = new XmlParseTool();
				Map<String, String> param = new HashMap<String, String>();
				param.put("userId", mUserId);
				param.put("taskId", mTask.getTaskId());
				param.put("satisfyLevelid", mSatisfactionId);
				param.put("remarkId", mCommentId);
				param.put("destroyOrderDetail", mTvDesc.getText().toString().trim());
				param.put("actualWorkingTime", mTvHour.getText().toString().trim());
				// The log line carries only the user and task ids, not the full form.
				NoticeLogger.info("url:http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_destroyTaskTI.do?userId=" + param.get("userId") + "&taskId=" + param.get("taskId"));
				InputStream is = xmlParseTool.postForm("http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_destroyTaskTI.do", param, false);
				if (is != null) {
					byte[] buffer = JsonUtils.readStreamToBytes(is);
					resultString = new String(buffer, "UTF-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultString;
		}

		protected void handleSubmitResult(String result) {
			super.onPostExecute(result);
			NoticeLogger.info("result:" + result.toString());
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
			// A result code of 1 means success, and only then is RESULT_OK set and the screen
			// closed; the server's errMsg is toasted in every case.
			OperationResult operationResult = JsonUtils.parseResult(result);
			if(operationResult.result == 1){
				setResult(RESULT_OK);
				finish();
			}
			Toast.makeText(EquipmentApproveActivity.this,operationResult.errMsg, Toast.LENGTH_SHORT).show();
		}

	}
	
	// sheet items are numbered from 1
	private ActionSheet.SheetItemClickListener satisfactionlistener  = new ActionSheet.SheetItemClickListener() {
		
		@Override
		public void onItemClick(int which) {
			// showOptionPicker adds sheet items in the same order as this list, so the shifted
			// index maps back to the same item; for example, tapping the second item gives which =
			// 2 and index 1.
			mTvSatisfaction.setText(mSatisfactionList.get(which - 1).getName());
			mSatisfactionId = mSatisfactionList.get(which - 1).getId();
		}
	};
	
	private ActionSheet.SheetItemClickListener commentlistener  = new ActionSheet.SheetItemClickListener() {
		
		@Override
		public void onItemClick(int which) {
			mTvComment.setText(mCommentList.get(which - 1).getName());
			mCommentId = mCommentList.get(which - 1).getId();
		}
	};

	/**
	 * Filled in server order by the load tasks; both stay empty until their download finishes, so
	 * a picker opened earlier has no items.
	 */
	private List<IdentifiedItem> mSatisfactionList = new ArrayList<IdentifiedItem>();
	private List<IdentifiedItem> mCommentList = new ArrayList<IdentifiedItem>();
	
	/**
	 * Downloads the satisfaction-level dictionary and rebuilds mSatisfactionList from it.
	 */
	protected class SatisfactionLoadTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return fetchSatisfactionOptions(params);
		}

		@Override
		protected void onPostExecute(String result) {
			parseSatisfactionOptions(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = AppUtils.showProgressDialogById(EquipmentApproveActivity.this, R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, true, false, mDialog);
		}

		protected String fetchSatisfactionOptions(Void... params) {
			String resultString = "";
			try {
				// Requests the dictionary whose code is satisfyLevel; a null stream leaves the
				// result as "".
				InputStream is = XmlParseTool.openUrlStream("http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_getDictDetailTI.do?dictCode=satisfyLevel", false);
				if (is != null) {
					byte[] buffer = JsonUtils.readStreamToBytes(is);
					resultString = new String(buffer, "UTF-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultString;
		}
		
		protected void parseSatisfactionOptions(String result) {
			super.onPostExecute(result);
			mDialog.dismiss();
			NoticeLogger.info("result:" + result.toString());
			// The list is cleared before parsing, so a failed parse leaves it empty rather than
			// stale.
			mSatisfactionList.clear();
			try {
				// Expects an object whose satisfyLevel key holds an array of objects with detailid
				// and detailName; an empty result throws JSONException, which is caught, leaving
				// the list empty.
				JSONArray arrays = new JSONObject(result).getJSONArray("satisfyLevel");
				for(int i = 0;i < arrays.length();i++){
					JSONObject object = arrays.getJSONObject(i);
					IdentifiedItem level = new IdentifiedItem();
					level.setId(object.optString("detailid"));
					level.setName(object.optString("detailName"));
					mSatisfactionList.add(level);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Works like SatisfactionLoadTask but uses the mtainRemarkCode dictionary and fills
	 * mCommentList.
	 */
	protected class CommentLoadTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return fetchCommentOptions(params);
		}

		@Override
		protected void onPostExecute(String result) {
			parseCommentOptions(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mDialog = AppUtils.showProgressDialogById(EquipmentApproveActivity.this, R.string.please_wait_for_a_sec,
					R.string.please_wait_for_a_sec, true, false, mDialog);
		}

		protected String fetchCommentOptions(Void... params) {
			String resultString = "";
			try {
				InputStream is = XmlParseTool.openUrlStream("http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_getDictDetailTI.do?dictCode=mtainRemarkCode", false);
				if (is != null) {
					byte[] buffer = JsonUtils.readStreamToBytes(is);
					resultString = new String(buffer, "UTF-8");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultString;
		}
		
		protected void parseCommentOptions(String result) {
			super.onPostExecute(result);
			NoticeLogger.info("result:" + result.toString());
			mDialog.dismiss();
			mCommentList.clear();
			try {
				// The array is read from the key named after the requested dictionary code, with
				// the same detailid and detailName fields.
				JSONArray arrays = new JSONObject(result).getJSONArray("mtainRemarkCode");
				for(int i = 0;i < arrays.length();i++){
					JSONObject object = arrays.getJSONObject(i);
					IdentifiedItem level = new IdentifiedItem();
					level.setId(object.optString("detailid"));
					level.setName(object.optString("detailName"));
					mCommentList.add(level);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Stay "" until the user picks from a sheet, and validateInput treats "" as not chosen.
	 */
	private String mSatisfactionId = "";
	private String mCommentId = "";
	
	/**
	 * A new sheet is built on each tap from the current list, with names added in list order. An
	 * id that matches neither selector shows an empty sheet.
	 */
	private void showOptionPicker(int id) {
		ActionSheet actionSheet = new ActionSheet(EquipmentApproveActivity.this).build();
		actionSheet.setCancelable(true);
		actionSheet.setCanceledOnTouchOutside(true);
		ArrayList<String> data = new ArrayList<String>();
		if (id == DIALOG_FOR_SATISFACTION) {
			for (IdentifiedItem level : mSatisfactionList) {
				data.add(level.getName());
			}
			for (String name : data) {
				actionSheet.addItem(name, ActionSheet.SheetColor.Blue, satisfactionlistener);
			}
		} else if (id == DIALOG_FOR_COMMENT) {
			for (IdentifiedItem level : mCommentList) {
				data.add(level.getName());
			}
			for (String name : data) {
				actionSheet.addItem(name, ActionSheet.SheetColor.Blue, commentlistener);
			}
		}
		
		actionSheet.show();
	}
	@SuppressLint("DefaultLocale")
	public String formatHours(double value) {
		return String.format("%.2f", value);
	}

}
