/*
 * Shows a read-only detail screen for one follow-up record of a repair order, which arrives as a
 * serialized intent extra. onCreate reads the record, opens a per-account database helper and
 * calls initViews. initViews picks which sections to show from the record's receive, complete,
 * reject and action values, fills the plain text fields, then starts AsyncTask loaders. The
 * loaders query the content provider for categories, man hours, repair material, helper names and
 * attachments, and write the results into views on the main thread. Row backgrounds alternate
 * through alternateRowColors, which runs again after attachments load because they change which
 * rows are visible. A broadcast receiver closes the screen when its linked chat message is gone,
 * and the pay button confirms and then posts a payment update.
 */
package com.talvifen.maintain.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.Cate;
import com.talvifen.model.CateSummary;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.OrderFollow;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.MessageDialog;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.ConfigManager;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.selnedor.util.ApiClient;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.NoticeLogger;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the click listener only for btnPay; attachment buttons use the separate
 * listener field near the end of the class.
 */
public class RecordDetailActivity extends BaseFlingActivity implements OnClickListener {

	private TextView mTvActionName;
	private TextView mTvSubmitDate;
	private TextView mTvUserName;
	private TextView mTvFollowName;
	private TextView mTvRecordDesc;
	private LinearLayout mAttachmentLayout;
	private LinearLayout mSignLayout;
	private LinearLayout mCateLayout;
	private LinearLayout mHelpUsersLayout;
	private TextView mTvHelpUsers;
	private LinearLayout mMoreCateLayout;
	private TextView mTvMoreCate;
	private TextView mTvCateName;
	private TextView mTvCateNumber;
	private TextView mTvTaskStatus;
	private LinearLayout mRespondTypeLayout;
	private LinearLayout mRemarkLayout;
	private LinearLayout mRejectReasonLayout;
	private LinearLayout mSignLayoutParent;
	private TextView mTvRespondType;
	private TextView mTvRemark;
	private TextView mTvRejectReason;
	private TextView tvlacMaterial;
	private TextView mTvSatisfaction;
	private TextView mTvGuidance;
	private LinearLayout mSatisfactionLayout;
	private LinearLayout mGuidanceLayout;
	/**
	 * Set by showActualMoney even when empty, and read later by onClick to put the amount in the
	 * pay confirmation text.
	 */
	private String totalMoney;
	private LinearLayout mCateNumberLayout;
	/**
	 * Shared by every attachment click: it is passed into AppUtils.showProgressDialogById and
	 * replaced by whatever that call returns, so a later click reuses or replaces the earlier
	 * dialog.
	 */
	private ProgressDialog mProgressDialog;
	private View mAttachmentLayoutParent;

	/**
	 * Created lazily in showAttachments on the first loader that has rows; showActualMoney and
	 * addExtraFields use local inflaters of the same name instead.
	 */
	private LayoutInflater mInflater;
	private LinearLayout mFormLayout;
	private LinearLayout lacMaterialLayout;
	private LinearLayout mManHourLayout;
	private TextView mTvManHour;
	private LinearLayout mRepairMaterialLayout;
	private TextView mTvRepairMaterial;
	//报修记录
	private OrderFollow mRepairRecord;

	private String mUserId;
	/**
	 * Created in initViews and used only by updatePayInfo to post the payment form.
	 */
	private ApiClient mParseTool;
	/**
	 * Every HelpUserLoader appends to this one list, so each finished loader shows all names
	 * collected so far.
	 */
	private List<String> mUserNames;
	/**
	 * Filled by MoreCateLoader on a background thread and read by buildCateText in its
	 * onPostExecute.
	 */
	private ArrayList<CateSummary> mMoreCateLists;

	private DatabaseHelper mSQLiteManage;

	/**
	 * Optional extra; when absent or empty, the receiver ignores every delete broadcast.
	 */
	private String messageId;
	/**
	 * Closes the screen only when all three hold: the action matches, a messageId was passed in,
	 * and the local chat store no longer has that message. In that case it shows the timeout toast
	 * before finishing.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("message_delete_action".equals(action)
					&& !AppUtils.isEmpty(messageId)
					&& !mSQLiteManage.isChatMessageExist(messageId)) {
				Toast.makeText(RecordDetailActivity.this, R.string.order_rush_timeout,
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};

	private String maintainPayId;//缴费ID
	private TextView tvPayContent;
	private LinearLayout mPayTypeLayout;
	private TextView mTvPayType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_detail);
		Intent intent = getIntent();
		// initViews dereferences this record without a null check, so callers must always supply
		// the repairRecord extra.
		mRepairRecord = (OrderFollow) intent.getSerializableExtra("repairRecord");
		String account = intent.getStringExtra("my_account_key");
		messageId = intent.getStringExtra("messageId");
		// The helper is opened for the account passed in the intent and is used only by the
		// receiver's message-existence check.
		mSQLiteManage = new DatabaseHelper(RecordDetailActivity.this, account);
		// Defaults to an empty string; RepairMaterialLoader uses it as the currUserId and userId
		// filter, so an empty value finds no rows.
		mUserId = QPIApplication.sharedPreferences.getString("userId", "");
		initViews();

		// Registered after the views are built and unregistered in onDestroy, so the two calls
		// stay paired over the activity's lifetime.
		IntentFilter filter = new IntentFilter();
		filter.addAction("message_delete_action");
		registerReceiver(mReceiver, filter);
	}

	private void initViews() {

		mParseTool = new ApiClient();

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(R.string.task_detail);
		}

		mUserNames = new ArrayList<String>();
		mMoreCateLists = new ArrayList<CateSummary>();

		mTvActionName = (TextView) findViewById(R.id.tvActionName);
		mTvSubmitDate = (TextView) findViewById(R.id.tvSubmitDate);
		mTvUserName = (TextView) findViewById(R.id.tvUserName);
		mTvFollowName = (TextView) findViewById(R.id.tvFollowName);
		mTvCateNumber = (TextView) findViewById(R.id.tvCateNumber);
		mTvTaskStatus = (TextView) findViewById(R.id.tvTaskStatus);
		mTvCateName = (TextView) findViewById(R.id.tvFaultType);
		mTvRecordDesc = (TextView) findViewById(R.id.tvRecordDesc);
		mFormLayout = (LinearLayout) findViewById(R.id.record_layout);
		mAttachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
		mAttachmentLayoutParent = findViewById(R.id.attachmentLayoutParent);
		mCateLayout = (LinearLayout) findViewById(R.id.cateLayout);
		mCateNumberLayout = (LinearLayout) findViewById(R.id.cateNumberLayout);
		mHelpUsersLayout = (LinearLayout) findViewById(R.id.helpUsersLayout);
		mTvHelpUsers = (TextView) findViewById(R.id.tvHelpUsers);
		mMoreCateLayout = (LinearLayout) findViewById(R.id.moreCateLayout);
		mTvMoreCate = (TextView) findViewById(R.id.tvMoreCate);

		Button btnRight = (Button) findViewById(R.id.btnRight);
		// The shared header's right button has no use on this screen.
		btnRight.setVisibility(View.GONE);

		mRespondTypeLayout = (LinearLayout) findViewById(R.id.respondTypeLayout);
		mRemarkLayout = (LinearLayout) findViewById(R.id.remarkLayout);
		mRejectReasonLayout = (LinearLayout) findViewById(R.id.rejectReasonLayout);
		lacMaterialLayout = (LinearLayout) findViewById(R.id.lacMaterialLayout);

		mSignLayout = (LinearLayout) findViewById(R.id.signLayout);
		mSignLayoutParent = (LinearLayout) findViewById(R.id.signLayoutParent);
		mSatisfactionLayout = (LinearLayout) findViewById(R.id.satisfactionLayout);
		mGuidanceLayout = (LinearLayout) findViewById(R.id.guidanceLayout);

		mTvRespondType = (TextView) findViewById(R.id.tvRespondType);
		mTvRemark = (TextView) findViewById(R.id.tvRemark);
		mTvRejectReason = (TextView) findViewById(R.id.tvRejectReason);
		tvlacMaterial = (TextView) findViewById(R.id.tvlacMaterial);
		mTvSatisfaction = (TextView) findViewById(R.id.tvSatisfaction);
		mTvGuidance = (TextView) findViewById(R.id.tvGuidance);
		mManHourLayout=(LinearLayout) findViewById(R.id.manHourLayout);
		mTvManHour = (TextView) findViewById(R.id.tvManHour);
		btnPay=(Button)findViewById(R.id.btnPay);
		btnPay.setOnClickListener(this);
		mRepairMaterialLayout=(LinearLayout) findViewById(R.id.repairMaterialLayout);
		mTvRepairMaterial = (TextView) findViewById(R.id.tvRepairMaterial);
		mPayTypeLayout = (LinearLayout) findViewById(R.id.payTypeLayout);
		mTvPayType = (TextView) findViewById(R.id.tvPayType);

		// The branches are tested in order, so a record with isRecieve 1 never reaches the
		// complete, remark, reject or out-of-contract branches, even if those values are also set.
		if (mRepairRecord.getIsRecieve() == 1) {
			mCateLayout.setVisibility(View.VISIBLE);
			mCateNumberLayout.setVisibility(View.VISIBLE);
			mManHourLayout.setVisibility(View.VISIBLE);
			mRespondTypeLayout.setVisibility(View.GONE);
			mRemarkLayout.setVisibility(View.GONE);
			mRejectReasonLayout.setVisibility(View.GONE);
			mPayTypeLayout.setVisibility(View.GONE);
			// Man hours fill in asynchronously; until ManHourLoader finishes, mTvManHour keeps its
			// layout text.
			new ManHourLoader().execute();
		} else if(mRepairRecord.getIsComplete() == 1){
			mRemarkLayout.setVisibility(View.GONE);
			mCateNumberLayout.setVisibility(View.GONE);
			mRespondTypeLayout.setVisibility(View.GONE);
			mRejectReasonLayout.setVisibility(View.GONE);
			new ManHourLoader().execute();
			mRepairMaterialLayout.setVisibility(View.VISIBLE);
			new RepairMaterialLoader().execute();

			// Pay type id "1" maps to cash and "2" to monthly; any other id leaves text null, so
			// mPayTypeLayout keeps its layout visibility and its text is not set.
			String text = null;
			if (!AppUtils.isEmpty(mRepairRecord.getPayTypeId())) {
				if ("1".equals(mRepairRecord.getPayTypeId())) {
					text = getString(R.string.pay_type_cash);
				} else if ("2".equals(mRepairRecord.getPayTypeId())) {
					text = getString(R.string.pay_type_monthly);
				}
				if (!AppUtils.isEmpty(text)) {
					mTvPayType.setText(text);
					mPayTypeLayout.setVisibility(View.VISIBLE);
				}
			}
		}else if("5".equals(mRepairRecord.getActionId())){
			mCateLayout.setVisibility(View.GONE);
			mCateNumberLayout.setVisibility(View.GONE);
			mManHourLayout.setVisibility(View.GONE);
			mRespondTypeLayout.setVisibility(View.GONE);
			mRejectReasonLayout.setVisibility(View.GONE);
			mPayTypeLayout.setVisibility(View.GONE);
			mRemarkLayout.setVisibility(View.VISIBLE);
			mTvRemark.setText(mRepairRecord.getRemarkName());
		} else if (mRepairRecord.getIsReject() == 1) {
			mCateLayout.setVisibility(View.GONE);
			mCateNumberLayout.setVisibility(View.GONE);
			mManHourLayout.setVisibility(View.GONE);
			mRespondTypeLayout.setVisibility(View.GONE);
			mRemarkLayout.setVisibility(View.GONE);
			mPayTypeLayout.setVisibility(View.GONE);
			mRejectReasonLayout.setVisibility(View.VISIBLE);
			mTvRejectReason.setText(mRepairRecord.getRejectReasonName());
		} else if("3".equals(mRepairRecord.getActionId())&&ConfigManager.getInstance().isMaintainTaskOutOfContract()){
			mCateLayout.setVisibility(View.GONE);
			mCateNumberLayout.setVisibility(View.GONE);
			mManHourLayout.setVisibility(View.GONE);
			mRespondTypeLayout.setVisibility(View.GONE);
			mRemarkLayout.setVisibility(View.GONE);
			mRejectReasonLayout.setVisibility(View.GONE);
			mPayTypeLayout.setVisibility(View.GONE);
			lacMaterialLayout.setVisibility(View.VISIBLE);
			tvlacMaterial.setText(mRepairRecord.getLacMaterialType());
		} else {
			mCateLayout.setVisibility(View.GONE);
			mCateNumberLayout.setVisibility(View.GONE);
			mManHourLayout.setVisibility(View.GONE);
			mRespondTypeLayout.setVisibility(View.GONE);
			mRemarkLayout.setVisibility(View.GONE);
			mRejectReasonLayout.setVisibility(View.GONE);
			mPayTypeLayout.setVisibility(View.GONE);
		}
		// The extra-category row is always hidden; combined categories are written into
		// mTvCateName by MoreCateLoader instead.
		mMoreCateLayout.setVisibility(View.GONE);

		mTvActionName.setText(mRepairRecord.getActionName());
		mTvSubmitDate.setText(mRepairRecord.getSubmitDate());
		mTvUserName.setText(mRepairRecord.getUserName());
		mTvFollowName.setText(mRepairRecord.getFollowName());
		// Helper ids are comma separated, and each one starts its own loader; for example "u1,u2"
		// runs two HelpUserLoaders that both append to mUserNames.
		String helpUserIds = mRepairRecord.getHelpUserIds();
		if(!AppUtils.isEmpty(helpUserIds)){
			mHelpUsersLayout.setVisibility(View.VISIBLE);
			String[] iterator=helpUserIds.split(",");
			for(int i=0;i<iterator.length;i++){
				String userId = iterator[i];
				new HelpUserLoader(userId).execute();
			}
		}else{
			mHelpUsersLayout.setVisibility(View.GONE);
		}
		// Completed records get their full category text from MoreCateLoader. Others join up to
		// three levels with ">", so first "A", second "B" and an empty third give "A>B".
		if (mRepairRecord.getIsComplete() == 1) {
			mCateLayout.setVisibility(View.VISIBLE);
			new MoreCateLoader().execute();
		} else {
			String cateName = mRepairRecord.getCateName();
			if (!AppUtils.isEmpty(mRepairRecord.getSecondCateName())) {
				cateName += ">" + mRepairRecord.getSecondCateName();
			}
			if (!AppUtils.isEmpty(mRepairRecord.getThirdCateName())) {
				cateName += ">" + mRepairRecord.getThirdCateName();
			}
			mTvCateName.setText(cateName);
		}
		mTvRecordDesc.setText(mRepairRecord.getRecordDesc());
		mTvCateNumber.setText(mRepairRecord.getCateNumber());
		mTvTaskStatus.setText(mRepairRecord.getStateName());
		mTvRespondType.setText(mRepairRecord.getRespondTypeName());

		// Attachments load only when the flag is "1". Completed records also load signatures,
		// which is why showAttachments counts finished loaders before recoloring rows.
		if ("1".equals(mRepairRecord.getAttachments())) {
			mAttachmentLayoutParent.setVisibility(View.VISIBLE);
			// Cleared so the regular-attachment loader starts from an empty container.
			mAttachmentLayout.removeAllViews();
			new AttachmentLoader(mRepairRecord.getRecordId(),
					"REPAIR_ATTACHMENT").execute();
			if (mRepairRecord.getIsComplete() == 1) {
				new AttachmentLoader(mRepairRecord.getRecordId(),
						"REPAIR_ATTACHMENT_SIGN").execute();
			}
		} else {
			mAttachmentLayoutParent.setVisibility(View.GONE);
		}

		if (!AppUtils.isEmpty(mRepairRecord.getSatisfactionId())) {
			mSatisfactionLayout.setVisibility(View.VISIBLE);
			mTvSatisfaction.setText(mRepairRecord.getSatisfactionName());
		} else {
			mSatisfactionLayout.setVisibility(View.GONE);
		}

		if (!AppUtils.isEmpty(mRepairRecord.getGuidance())) {
			mGuidanceLayout.setVisibility(View.VISIBLE);
			mTvGuidance.setText(mRepairRecord.getGuidance());
		} else {
			mGuidanceLayout.setVisibility(View.GONE);
		}

		// The order matters: showActualMoney and addExtraFields append rows to mFormLayout, and
		// alternateRowColors must run after them so those rows get colored too.
		String extraInfo = mRepairRecord.getExtendInfo();
		showActualMoney();
		addExtraFields(extraInfo);
		alternateRowColors();
	}

	//维修单金额
	private void showActualMoney() {
		totalMoney = mRepairRecord.getTotalMoney();
		// The "".equals test comes first, so a null total is simply not shown; the row is added
		// only for a non-empty amount.
		if(!"".equals(mRepairRecord.getTotalMoney()) && null != mRepairRecord.getTotalMoney()){
			LayoutInflater mInflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent and then appended to mFormLayout, after any rows already in
			// it.
			View view = mInflater.inflate(R.layout.text_and_text, null);
			TextView tv = (TextView) view.findViewById(R.id.tv);
			TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
			tv.setText(getString(R.string.money_actual_label_without_point));
			tvContent.setText(mRepairRecord.getTotalMoney());
			mFormLayout.addView(view);
		}

	}

	/**
	 * Counts visible children of view_content and gives odd positions bg_color and even positions
	 * white. mFormLayout is not counted itself; its children continue the count regardless of
	 * their own visibility. Example: visible rows A and B, then a form with two children, then C,
	 * give A=1 bg_color, B=2 white, the children 3 bg_color and 4 white, and C=5 bg_color.
	 */
	private void alternateRowColors() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.view_content);

		int counter = 0;

		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			View childView = linearLayout.getChildAt(i);
			if (childView.getVisibility() == View.VISIBLE) {
				counter++;
				if (mFormLayout == childView) {
					// This undoes the increment just made for the container, so only its children
					// take positions.
					counter--;
					for (int index = 0; index < mFormLayout.getChildCount(); index++) {
						View cv = mFormLayout.getChildAt(index);
						counter++;
						if (counter % 2 == 0) {
							cv.setBackgroundColor(getResources().getColor(R.color.white));
						} else {
							cv.setBackgroundColor(getResources().getColor(
									R.color.bg_color));
						}

					}
				}else {
					if (counter % 2 == 0) {
						childView.setBackgroundColor(getResources().getColor(R.color.white));
					} else {
						childView.setBackgroundColor(getResources().getColor(
								R.color.bg_color));
					}
				}
			}
		}

	}

	/**
	 * Each summary becomes its category names joined by ">>", followed by " * " and its count, and
	 * summaries are separated by a blank line. Example: [A,B] with count 2 and [C] with count 1
	 * give "A>>B * 2\n\nC * 1". A null list gives "".
	 */
	private String buildCateText(ArrayList<CateSummary> cateSummaries) {
		String allCateText = "";
		if (cateSummaries != null) {
			for (int i = 0; i < cateSummaries.size(); i++) {
				CateSummary summary = cateSummaries.get(i);
				ArrayList<Cate> cates = summary.getCateList();
				String cateName = "";
				for (int j = 0, size = cates.size(); j < size; j++) {
					Cate cate = cates.get(j);
					if (j == 0) {
						cateName = cate.getCateName();
					} else {
						cateName = cateName + ">>" + cate.getCateName();
					}
				}
				// A summary with no categories adds no count suffix but still takes a slot, so a
				// blank-line separator is still added for it.
				if (!AppUtils.isEmpty(cateName)) {
					cateName = cateName + " * " + summary.getCateNum();
				}
				if (i == 0) {
					allCateText = cateName;
				} else {
					allCateText = allCateText + "\n\n" + cateName;
				}
			}
		}
		return allCateText;
	}

	/**
	 * extraInfo must be a JSON array of objects, and each object becomes one label/value row in
	 * mFormLayout. When an object has several keys, each key overwrites the same two TextViews, so
	 * only the last one iterated is shown.
	 */
	private void addExtraFields(String extraInfo) {
		if (!AppUtils.isEmpty(extraInfo)) {
			try {
				JSONArray jsonArray = new JSONArray(extraInfo);
				// An empty array adds no rows.
				if (jsonArray == null || jsonArray.length() <= 0) {
					return;
				}
				LayoutInflater mInflater = (LayoutInflater) this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					View view = mInflater.inflate(R.layout.text_and_text, null);
					TextView tv = (TextView) view.findViewById(R.id.tv);
					TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
					@SuppressWarnings("unchecked")
					Iterator<String> iterator = jsonObject.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						String value = jsonObject.getString(key);
						tv.setText(key);
						tvContent.setText(value);
					}
					// Rows labeled with the repair_material string are dropped; material is shown
					// in its own row, filled by RepairMaterialLoader.
					if(!getString(R.string.repair_material).equals(tv.getText().toString())){
						mFormLayout.addView(view);
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	private Button btnPay;
	/**
	 * executeOnExecutor requires API 11, which this lint suppression covers. The thread pool lets
	 * the request run in parallel rather than waiting on the default serial AsyncTask queue.
	 */
	@SuppressLint("NewApi")
	private void updatePayInfo() {
		// Posts maintainPayId and the stored userId on a worker thread, then reads the "result"
		// field of the JSON reply on the main thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return requestPayUpdate(params);
			}

			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}

			protected String requestPayUpdate(Void... params) {
				String loginString = "";
				String url = "http://203.0.113.10:5902/qpi/rest/mtainTaskInfo/updateMaintainPayInfo";
				NoticeLogger.info("url:" + url);
				// Any exception leaves loginString empty, which handleResult reports as a failure
				// toast.
				try {
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("maintainPayId",maintainPayId);
					param.put("userId",QPIApplication.getPreference("userId", ""));
					loginString = mParseTool.postForm(url, param,
							0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return loginString;
			}

			protected void handleResult(String result) {
				NoticeLogger.info("result:" + result);
				if (!AppUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						// "1" shows the success toast, marks the payment text as paid and hides
						// the bottom button bar; "0" shows the failure toast; any other value, or
						// a reply that is not JSON, shows nothing.
						if("1".equals(json.optString("result"))){
							showToast("操作成功");
							tvPayContent.setText("已支付");
							findViewById(R.id.llBottomButtonLayout).setVisibility(View.GONE);
						}else if("0".equals(json.optString("result"))){
							showToast("操作失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					showToast("操作失败");
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Runs only for completed records, and builds the full category list that showMoreCates
	 * renders into mTvCateName.
	 */
	private class MoreCateLoader extends AsyncTask<Void, Void, Void> {

		public MoreCateLoader() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			return buildMoreCates(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showMoreCates(result);
		}

		protected Void buildMoreCates(Void... params) {
			// Cleared first so the list holds only this run's summaries.
			mMoreCateLists.clear();

			ArrayList<Cate> cates1 = new ArrayList<Cate>();
			Cate cate1 = new Cate();
			cate1.setCateId(mRepairRecord.getCateId());
			cate1.setCateName(mRepairRecord.getCateName());
			cates1.add(cate1);
			Cate cate2 = new Cate();
			cate2.setCateId(mRepairRecord.getSecondCateId());
			cate2.setCateName(mRepairRecord.getSecondCateName());
			// The first level is always added, even with an empty name; the second and third
			// levels are added only when their names are non-empty.
			if (!AppUtils.isEmpty(mRepairRecord.getSecondCateName())) {
				cates1.add(cate2);
			}
			Cate cate3 = new Cate();
			cate3.setCateId(mRepairRecord.getThirdCateId());
			cate3.setCateName(mRepairRecord.getThirdCateName());
			if (!AppUtils.isEmpty(mRepairRecord.getThirdCateName())) {
				cates1.add(cate3);
			}
			CateSummary summary1 = new CateSummary();
			summary1.setCateList(cates1);
			// The record's own categories come first, with cateNumber as their count.
			summary1.setCateNum(mRepairRecord.getCateNumber());
			mMoreCateLists.add(summary1);
			String moreCateIds = mRepairRecord.getMoreCateIds();
			if (!AppUtils.isEmpty(moreCateIds)) {
				// The expected format is "id-id-id:count" entries joined by commas. Example:
				// "10-11-12:3,20-21:1" gives two summaries, one looking up 10, 11 and 12 with
				// count "3", and one looking up 20 and 21 with count "1".
				String[] cateArr = moreCateIds.split(",");
				for (int i = 0; i < cateArr.length; i++) {
					ArrayList<Cate> cates = new ArrayList<Cate>();
					String[] cateIds = cateArr[i].split(":");
					String cateNum = cateIds[1];
					String[] cateIdStrs = cateIds[0].split("-");
					for (int j = 0; j < cateIdStrs.length; j++) {
						String cateId = cateIdStrs[j];
						if (cateId == null) {
							continue;
						}
						String selection = " qpi_cate.cateId = ?";
						String[] projection = new String[] { "cateId",
								"cateName" };
						// Each id is queried on its own, so names keep the id order, and ids with
						// no cate row are left out of the path.
						Cursor c = getContentResolver().query(QPIPhoneProvider.CATE_URI,
								projection, selection, new String[] { cateId }, null);
						if (c != null) {
							c.moveToFirst();
							while (!c.isAfterLast()) {
								Cate cate = new Cate();
								cate.setCateId(c.getString(c
										.getColumnIndex("cateId")));
								cate.setCateName(c.getString(c
										.getColumnIndex("cateName")));
								cates.add(cate);
								c.moveToNext();
							}
							c.close();
						}
					}
					CateSummary summary = new CateSummary();
					summary.setCateList(cates);
					summary.setCateNum(cateNum);
					mMoreCateLists.add(summary);
				}
			}
			return null;
		}

		protected void showMoreCates(Void result) {
			// AsyncTask's default onPostExecute does nothing; the real work is writing the joined
			// text into the category field.
			super.onPostExecute(result);
			mTvCateName.setText(buildCateText(mMoreCateLists));
		}
	}

	private class RepairMaterialLoader extends AsyncTask<Void, Void, String> {

		public RepairMaterialLoader() {
		}

		@Override
		protected String doInBackground(Void... params) {
			return queryRepairMaterial(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showRepairMaterial(result);
		}

		/**
		 * Reads the material code for this order and the current user. "2" and "3" return fixed
		 * strings, "1" builds a goods list, and any other or missing code returns "".
		 */
		protected String queryRepairMaterial(Void... params) {
			String repairMaterial = null;
			String repairMaterialText = null;
			Cursor c = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_URI, null,
					"repairOrderId=? AND currUserId=?",
					new String[] { mRepairRecord.getRepairOrderId(), mUserId }, null);
			if (c != null) {
				if (c.moveToFirst()) {
					repairMaterial = c.getString(c.getColumnIndex("repairMaterial"));
				}
				c.close();
			}
			if (!AppUtils.isEmpty(repairMaterial)) {
				if ("2".equals(repairMaterial)) {
					return getString(R.string.self_support_material);
				} else if ("3".equals(repairMaterial)) {
					return getString(R.string.not_need_material);
				}
			}
			// Code "1" reads goodsInfo only from store goods orders that are already synced
			// (isSyncStatus "1"), and only the first matching row is used.
			if ("1".equals(repairMaterial)) {
				String goodInfo = null;
				c = getContentResolver().query(QPIPhoneProvider.STORE_GOOD_ORDER_URI, null,
						"taskId=? AND userId=? AND isSyncStatus=?",
						new String[] { mRepairRecord.getRepairOrderId(), mUserId, "1" },
						null);
				if (c != null) {
					if (c.moveToFirst()) {
						goodInfo = c.getString(c
								.getColumnIndex("goodsInfo"));
					}
					c.close();
				}
				if (!AppUtils.isEmpty(goodInfo)) {
					JSONArray jsonArray;
					JSONObject jsonObj;
					String goodId;
					String goodNumberStr;
					Map<String, Integer> goodNumberMap = new HashMap<String, Integer>();
					StringBuilder goodIds = new StringBuilder();
					List<String> goodIdArgs = new ArrayList<String>();
					try {
						jsonArray = new JSONArray(goodInfo);
						// Each element gives a goodId and a number, and an empty number counts as
						// 0. Example: [{"goodId":"g1","number":"2"},{"goodId":"g2","number":""}]
						// builds the placeholders "?,?", the args g1 and g2, and the map g1=2,
						// g2=0. A repeated goodId keeps its last number.
						for (int i = 0; i < jsonArray.length(); i++) {
							jsonObj = jsonArray.getJSONObject(i);
							goodId = jsonObj.getString("goodId");
							goodNumberStr = jsonObj.getString("number");
							goodNumberMap.put(
									goodId,
									AppUtils.isEmpty(goodNumberStr) ? 0 : Integer
											.valueOf(goodNumberStr));
							if (goodIds.length() > 0) {
								goodIds.append(",");
							}
							goodIds.append("?");
							goodIdArgs.add(goodId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					c = getContentResolver().query(
							QPIPhoneProvider.STORE_INVENTORY_GOOD_URI,
							null,
							"goodId IN ("
									+ goodIds.toString() + ")",
							goodIdArgs.toArray(new String[goodIdArgs.size()]),
							null);
					// Lines follow the inventory cursor order, not goodsInfo order; each is "name
					// * number", joined by blank lines, so the example above gives two lines
					// ending in " * 2" and " * 0".
					if (c != null) {
						c.moveToFirst();
						while (!c.isAfterLast()) {
							goodId = c.getString(c
									.getColumnIndex("goodId"));
							String goodName = c.getString(c
									.getColumnIndex("goodName"));
							if (repairMaterialText == null) {
								repairMaterialText = goodName + " * "
										+ goodNumberMap.get(goodId);
							} else {
								repairMaterialText += "\n\n" + goodName + " * "
										+ goodNumberMap.get(goodId);
							}
							c.moveToNext();
						}
						c.close();
					}
				}
			}
			// Converted so the TextView receives an empty string instead of null.
			if (repairMaterialText == null) {
				repairMaterialText = "";
			}
			return repairMaterialText;
		}

		protected void showRepairMaterial(String repairMaterialText) {
			super.onPostExecute(repairMaterialText);
			mTvRepairMaterial.setText(repairMaterialText);
		}
	}

	private class ManHourLoader extends AsyncTask<Void, Void, String> {

		public ManHourLoader() {
		}

		@Override
		protected String doInBackground(Void... params) {
			return queryManHour(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showManHour(result);
		}

		/**
		 * Sums manHour times count over the record's third-level category and the leaf of each
		 * extra category path, using AppUtils string arithmetic that starts from "0.0".
		 */
		protected String queryManHour(Void... params) {
			String moreCateIds = mRepairRecord.getMoreCateIds();
			StringBuilder allCateIdBuilder = new StringBuilder();
			allCateIdBuilder.append("?");
			List<String> allCateIdArgs = new ArrayList<String>();
			allCateIdArgs.add(String.valueOf(mRepairRecord.getThirdCateId()));
			List<String> cateIds = new ArrayList<String>();
			List<Integer> cateNums = new ArrayList<Integer>();
			if (!AppUtils.isEmpty(moreCateIds)) {
				String[] moreCateStrings = moreCateIds.split(",");
				String[] temp;
				String cateIdStr;
				String detailCateId;
				String detailCateNum;
				for (String moreCate : moreCateStrings) {
					temp = moreCate.split(":");
					cateIdStr = temp[0];
					// The leaf id is the part after the last "-". For "20-21" that is "21"; with
					// no "-", lastIndexOf returns -1, so the whole id is taken.
					detailCateId = cateIdStr.substring(
							cateIdStr.lastIndexOf("-") + 1, cateIdStr.length());
					detailCateNum = temp[1];
					cateIds.add(detailCateId);
					// The count after ":" must be a decimal integer, or Integer.valueOf throws.
					cateNums.add(Integer.valueOf(detailCateNum));
					allCateIdBuilder.append(",").append("?");
					allCateIdArgs.add(detailCateId);
				}
			}
			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append("cateId").append(" IN (")
					.append(allCateIdBuilder.toString()).append(")");
			// A single IN query fetches every needed cate row, and rows with an empty manHour are
			// skipped.
			Cursor c = getContentResolver().query(QPIPhoneProvider.CATE_URI, null,
					whereBuilder.toString(),
					allCateIdArgs.toArray(new String[allCateIdArgs.size()]), null);
			String totalManHour = "0.0";
			if (c != null) {
				String manHour;
				String cateId;
				c.moveToFirst();
				while (!c.isAfterLast()) {
					manHour = c.getString(c.getColumnIndex("manHour"));
					if (AppUtils.isEmpty(manHour)) {
						c.moveToNext();
						continue;
					}
					cateId = c.getString(c.getColumnIndex("cateId"));
					// The record's own third category is matched first and multiplied by
					// cateNumber, which must parse as an integer. The continue means that if the
					// same id also appears in moreCateIds, only the record's count applies to that
					// row.
					if (mRepairRecord.getThirdCateId() != null
							&& mRepairRecord.getThirdCateId().equals(cateId)) {
						totalManHour = AppUtils.add(totalManHour, AppUtils.multiply(manHour,
								Integer.valueOf(mRepairRecord.getCateNumber())));
						c.moveToNext();
						continue;
					}
					// indexOf finds the first occurrence, so a leaf listed twice in moreCateIds
					// uses the first count. Example: third id 12 with count 2 and manHour 1.5,
					// plus "20-21:3" with manHour 2 for 21, adds 1.5×2 and 2×3.
					int index = cateIds.indexOf(cateId);
					if (index > -1) {
						totalManHour = AppUtils.add(totalManHour,
								AppUtils.multiply(manHour, cateNums.get(index)));
					}
					c.moveToNext();
				}
				c.close();
			}
			return totalManHour;
		}

		protected void showManHour(String result) {
			super.onPostExecute(result);
			// The total is shown with the minute unit string appended.
			mTvManHour.setText(result + getString(R.string.minute));
		}
	}

	/**
	 * Looks up one helper's name. The cursor is passed back to the main thread, read there in
	 * showHelpUsers, and closed there.
	 */
	private class HelpUserLoader extends AsyncTask<Void, Void, Cursor> {

		/**
		 * This field shadows the activity's mUserId; here it holds the helper's id, not the
		 * current user's.
		 */
		private String mUserId;

		public HelpUserLoader(String userId) {
			mUserId = userId;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryHelpUser(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			showHelpUsers(cursor);
		}

		protected Cursor queryHelpUser(Void... params) {
			Cursor cursor = null;
			// A null id produces no query, and a null cursor leaves the helper text unchanged.
			if (mUserId != null) {
				String selection = " qpi_user.userId = ?";
				cursor = getContentResolver().query(
						QPIPhoneProvider.USER_DISTINCT_URI,
						new String[] { "userAccount", "userId",
								"userName" }, selection, new String[] { mUserId }, null);
			}
			return cursor;
		}

		protected void showHelpUsers(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					mUserNames.add(cursor.getString(cursor
							.getColumnIndex("userName")));
					cursor.moveToNext();
				}
				cursor.close();
				// The whole shared list is formatted each time, so the last loader to finish
				// displays every name collected so far.
				mTvHelpUsers.setText(AppUtils.wrapEach(mUserNames, ""));
			}
		}
	}

	/**
	 * Loads attachments of one type for one record id and turns them into buttons. Signatures go
	 * into mSignLayout; other types go into mAttachmentLayout.
	 */
	private class AttachmentLoader extends AsyncTask<Void, Void, Cursor> {

		private String mId = null;
		private String mType = null;

		public AttachmentLoader(String id, String type) {
			mId = id;
			mType = type;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryAttachments(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			showAttachments(cursor);
		}

		protected Cursor queryAttachments(Void... params) {
			String selection = " serverTaskDetailId = ?  AND  attachmentType"
					+ "  = ? ";
			Cursor cursor = getContentResolver().query(
					QPIPhoneProvider.TASK_ATTACHMENTS_URI, AppConstants.ATTACH_PROJECTION,
					selection, new String[] { String.valueOf(mId), String.valueOf(mType) }, null);
			return cursor;
		}

		protected void showAttachments(Cursor cursor) {
			// counts finished loaders so that colors are applied once both attachment types are shown
			int counter = 0;
			// For completed records the count is kept in mSignLayout's tag across both loaders, so
			// the second loader to finish sees 2. Other records reset the count to 1 on every
			// load.
			if (mRepairRecord.getIsComplete() == 1) {
				counter = (mSignLayout.getTag() == null ? 0 : (Integer) mSignLayout
						.getTag());
			}
			counter++;
			mSignLayout.setTag(counter);
			// An empty or null cursor still bumps the count but changes no views and does no
			// recoloring.
			if (cursor != null && !cursor.isClosed() && cursor.getCount() != 0) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) RecordDetailActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				// Columns 0, 4 and 5 are read by position, so they depend on the order of
				// AppConstants.ATTACH_PROJECTION. The saved path is preferred over the temp path;
				// with neither, pathType 277 is set, and the click listener downloads by fileId
				// for that value.
				if ("REPAIR_ATTACHMENT_SIGN".equals(mType)) {
					mSignLayout.removeAllViews();
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						String mediaPath = cursor.getString(4);
						String mediaTmpPath = cursor.getString(5);
						int id = Integer.valueOf(cursor.getInt(0));
						MediaAttachment attachment = new MediaAttachment();
						attachment.attachId = id;
						attachment.fileId = cursor.getString(cursor
								.getColumnIndex("fileId"));
						if (!AppUtils.isEmpty(mediaPath)) {
							attachment.mediaFile = new File(mediaPath);
							attachment.pathType = 275;
						} else if (!AppUtils.isEmpty(mediaTmpPath)) {
							attachment.mediaFile = new File(mediaTmpPath);
							attachment.pathType = 276;
						} else {
							attachment.pathType = 277;
						}

						attachment.type = 272;
						int bgResId = R.drawable.sign_attach_button_bg;
						if (bgResId != -1) {
							View bgView = mInflater.inflate(
									R.layout.sign_attach_button, null);
							bgView.setOnClickListener(listener);
							bgView.setClickable(true);
							bgView.setTag(attachment);
							if (mSignLayout != null) {
								mSignLayout.addView(bgView);
							}
						}
						cursor.moveToNext();
					}
				} else {
					// Every type other than signatures goes through the shared AppUtils button
					// renderer into mAttachmentLayout.
					AppUtils.renderAttachButtons(cursor, mInflater, 7, 4, listener,
							mAttachmentLayout, null);
				}
				// Each parent's visibility is recomputed from its container's children after every
				// load that had rows.
				if (mAttachmentLayout.getChildCount() > 0) {
					mAttachmentLayoutParent.setVisibility(View.VISIBLE);
				} else {
					mAttachmentLayoutParent.setVisibility(View.GONE);
				}
				if (mSignLayout.getChildCount() > 0) {
					mSignLayoutParent.setVisibility(View.VISIBLE);
				} else {
					mSignLayoutParent.setVisibility(View.GONE);
				}
				cursor.close();
				// Recoloring happens only from a loader that had rows and, for completed records,
				// only when it is the second to finish.
				if (mRepairRecord.getIsComplete() == 1) {
					if (counter == 2) {
						alternateRowColors();
					}
				} else {
					alternateRowColors();
				}
			} else if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Each attachment button carries its MediaAttachment as the view tag. A local file is
	 * decrypted and opened behind a wait dialog; pathType 277 starts a DownloadTask for the fileId
	 * behind a download dialog.
	 */
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			MediaAttachment attachment = (MediaAttachment) v.getTag();
			if (attachment != null) {
				if (attachment.pathType != 277) {
					File mediaFile = attachment.mediaFile;
					// The dialog is skipped while the activity is finishing; the file is still
					// opened with whatever mProgressDialog holds.
					if (!isFinishing()) {
						mProgressDialog = AppUtils.showProgressDialogById(RecordDetailActivity.this,
								-1, R.string.please_wait_for_a_sec, true, false,
								mProgressDialog);
					}
					AppUtils.decryptAndOpenFile(mediaFile.getPath(), RecordDetailActivity.this,
							mProgressDialog);
				} else if (attachment.pathType == 277) {
					if (!isFinishing()) {
						mProgressDialog = AppUtils.showProgressDialogById(RecordDetailActivity.this,
								-1, R.string.download_in_progress, true, false,
								mProgressDialog);
					}
					// This local listener shadows the field of the same name; on completion it
					// dismisses the dialog unless the activity is finishing.
					DownloadListener listener = new DownloadListener() {
						@Override
						public void onDownloadComplete() {
							if (!isFinishing()) {
								mProgressDialog.dismiss();
							}
						}
					};
					DownloadTask task = new DownloadTask(RecordDetailActivity.this);
					task.setListener(listener);
					task.execute(attachment.fileId);
				}
			}
		}
	};

	/**
	 * Closes the screen; the View argument is not used.
	 */
	public void onBtnBackClicked(View view) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		// The confirmation text appends the amount to the confirm string. Confirming with an empty
		// maintainPayId shows an error toast and sends no request; otherwise updatePayInfo posts
		// the payment.
		if (v == btnPay) {
			new MessageDialog(RecordDetailActivity.this,getResources().getString(R.string.maintain_comfirm_pay)+"金额:￥"+totalMoney,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if(AppUtils.isEmpty(maintainPayId)){
								showToast("未找到维修支付订单单号，请求失败");
							}else{
								updatePayInfo();
							}
						}
					}).show();
		}
	}
}
