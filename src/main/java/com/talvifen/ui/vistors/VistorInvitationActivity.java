/*
 * Collects a visitor invitation, submits it as a pass request and opens the pass screen when the
 * request succeeds. onCreate binds the views and fills the option lists, and initData reads the
 * signed-in user's project, address and phone from the users provider. onLayoutClicked routes each
 * tap. The reason row opens VistorReasonActivity for a result, the count and day rows open an
 * ActionSheet whose choice is written back through the shared mFlag, and the pass row validates
 * the form and starts SubmitPassTask. The task posts the form off the UI thread, and handleResult
 * then either opens VistorPassActivity or shows a failure toast.
 */
package com.talvifen.ui.vistors;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.IdentifiedItem;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.vistors.pass.VistorPass;
import com.talvifen.ui.vistors.util.ActionSheet;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

public class VistorInvitationActivity extends PNBaseActivity {

	/**
	 * Request code that onActivityResult matches to recognise the reply from VistorReasonActivity.
	 */
	private final int REQ_REASON = 256;
	private TextView mTvTitle, mTvCount, mTvDay, mTvReason;
	private EditText mEtVistorName;
	private LinearLayout mPassLayout;
	private ArrayList<String> mCountList, mDayList;
	private String mProjectId, mAddress, mReasonId, mPhone;
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visitor_invitation);
		showLoading();
		initData();
	}

	/**
	 * Despite its name, this only binds views and creates the two empty option lists. initData
	 * fills those lists, so this method must run first.
	 */
	private void showLoading() {

		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(getString(R.string.vistor_invitation));
		mDayList = new ArrayList<String>();
		mCountList = new ArrayList<String>();
		mTvCount = (TextView) findViewById(R.id.tvAvaliableCount);
		mTvDay = (TextView) findViewById(R.id.tvAvaliableDays);
		mTvReason = (TextView) findViewById(R.id.tvReason);
		mPassLayout = (LinearLayout) findViewById(R.id.passLayout);
		mEtVistorName = (EditText) findViewById(R.id.etVistorName);
	}

	private void initData() {
		// Day options are "1" to "3" and count options are "1" to "5". These strings are what the
		// sheet shows and what gets copied into the text views.
		for (int i = 1; i <= 3; i++) {
			mDayList.add(i + "");
		}
		for (int i = 1; i <= 5; i++) {
			mCountList.add(i + "");
		}
		// Looks up the row whose userId matches the stored preference and reads only the first
		// match. With no row or a null cursor, the three fields stay null and are later sent as
		// null form values.
		Cursor userCursor = getContentResolver().query(
				QPIPhoneProvider.USERS_URI, null,
				"userId='" + QPIApplication.getPreference("userId", "") + "'",
				null, null);
		if (userCursor != null) {
			if (userCursor.moveToFirst()) {
				mProjectId = userCursor.getString(userCursor
						.getColumnIndex("projectId"));
				mAddress = userCursor.getString(userCursor
						.getColumnIndex("address"));
				mPhone = userCursor.getString(userCursor
						.getColumnIndex("conPhone"));
			}
			userCursor.close();
		}
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	public void onLayoutClicked(View v) {
		switch (v.getId()) {
		case R.id.reasonLayout:
			startActivityForResult(new Intent(this, VistorReasonActivity.class),
					REQ_REASON);
			break;
		case R.id.countLayout:
			// mFlag tells the shared sheet listener which text view to fill: 1 for the count, 2
			// for the days.
			mFlag = 1;
			showOptions(mCountList);
			break;
		case R.id.dayLayout:
			mFlag = 2;
			showOptions(mDayList);
			break;
		case R.id.passLayout:
			// Name, count and days must be non-empty before submitting. The reason is not checked,
			// so an empty reason text is sent as is.
			if (AppUtils.isEmpty(mEtVistorName.getText().toString())) {
				Toast.makeText(this, "访客姓名不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if (AppUtils.isEmpty(mTvCount.getText().toString())) {
				Toast.makeText(this, "可用次数不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if (AppUtils.isEmpty(mTvDay.getText().toString())) {
				Toast.makeText(this, "有效天数不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			// Disabling the row and showing a progress dialog keep a second tap from starting
			// another submission; handleResult re-enables the row.
			mPassLayout.setEnabled(false);
			mDialog = ProgressDialog.show(this, "", "正在提交请求");
			new SubmitPassTask().execute();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stays 0 until a count or day row is tapped, and with 0 the listener changes nothing.
	 */
	private int mFlag = 0;
	/**
	 * Builds a new cancelable sheet on each call, with one blue entry per string, all reporting to
	 * the same listener.
	 */
	private void showOptions(ArrayList<String> items) {

		ActionSheet as = new ActionSheet(this).build();
		as.setCancelable(true);
		as.setCanceledOnTouchOutside(true);
		for (String item : items) {
			as.addItem(item, ActionSheet.SheetColor.Blue, listener);
		}
		as.show();
	}

	private ActionSheet.SheetItemClickListener listener = new ActionSheet.SheetItemClickListener() {

		@Override
		public void onItemClick(int which) {
			if (mFlag == 1) {
				// The code treats which as 1-based. Picking the third count entry gives which 3
				// and sets mCountList.get(2), the text "3".
				mTvCount.setText(mCountList.get(which - 1));
			} else if (mFlag == 2) {
				mTvDay.setText(mDayList.get(which - 1));
			}
		}
	};

	@Override
	public void onBackPressed() {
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply with a non-null "reason" extra updates the screen. Cancelling the
		// picker leaves the previous reason in place.
		if (RESULT_OK == resultCode) {
			if (requestCode == REQ_REASON) {
				if (data == null) {
					return;
				}
				IdentifiedItem item = (IdentifiedItem) data
						.getSerializableExtra("reason");
				if (item != null) {
					mTvReason.setText(item.getName());
					mReasonId = item.getId();
				}
			}
		}
	}

	private class SubmitPassTask extends AsyncTask<Void, Void, Bundle> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			return submitPass(params);
		}

		@Override
		protected void onPostExecute(Bundle data) {
			handleResult(data);
		}

		/**
		 * Runs on the worker thread and reads text views and fields captured from the UI. Any
		 * network or parse exception is printed and leaves the empty Bundle, which handleResult
		 * reports as a failure.
		 */
		protected Bundle submitPass(Void... params) {
			XmlParseTool tool = new XmlParseTool();
			String url = "http://203.0.113.10:5902/qpi/rest/goodsSlideInfo/saveVisitPass";
			Map<String, String> param = new HashMap<String, String>();
			String userId = com.selnedor.util.AppUtils.getStringPref(VistorInvitationActivity.this,
					"userId", "");
			param.put("ownerId", userId);
			param.put("projectId", mProjectId);
			param.put("buildingSite", mAddress);
			param.put("avaliableCount", mTvCount.getText().toString());
			param.put("avaliableDays", mTvDay.getText().toString());
			param.put("vistorName", mEtVistorName.getText().toString());
			param.put("vistorReason", mTvReason.getText().toString());
			param.put("phone", mPhone);
			Bundle bundle = new Bundle();
			// Logs the form as a query string for inspection only; the request itself is posted by
			// postForm.
			NoticeLogger.info("url:" + url + "?ownerId=" + param.get("ownerId") + "&projectId=" + param.get("projectId") + "&buildingSite=" + param.get("buildingSite") + "&avaliableCount=" + param.get("avaliableCount") + "&avaliableDays=" + param.get("avaliableDays") + "&vistorName=" + param.get("vistorName") + "&vistorReason=" + param.get("vistorReason") + "&phone=" + param.get("phone"));
			try {
				InputStream is = tool.postForm(url, param, false);
				bundle = tool.parseVisitPassResult(is);
				NoticeLogger.info("submit visitor result="
						+ -1);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			return bundle;
		}

		protected void handleResult(Bundle bundle) {
			super.onPostExecute(bundle);
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mPassLayout.setEnabled(true);
			// getInt returns 0 when the key is absent, so an empty Bundle from a failed request
			// falls through to the failure toast.
			int result = bundle.getInt("result");
			NoticeLogger.info("result:" + result);
			// Success needs both result 1 and a VistorPass object. Result 1 without a pass still
			// ends in the failure toast.
			if (result == 1) {
				VistorPass vistorPass = (VistorPass) bundle
						.getSerializable("VistorPass");
				if (vistorPass != null) {
					NoticeLogger.info("pass.toString():"
							+ vistorPass.toString());
					Toast.makeText(VistorInvitationActivity.this,
							getString(R.string.submit_successfully),
							Toast.LENGTH_SHORT).show();
					Intent pass = new Intent(VistorInvitationActivity.this,
							VistorPassActivity.class);
					pass.putExtra("VistorPass", vistorPass);
					startActivity(pass);
					// Finishing removes the form from the back stack, so pressing back on the pass
					// screen does not return to it.
					finish();
					return;
				}
			}
			Toast.makeText(VistorInvitationActivity.this,
					getString(R.string.submit_fail), Toast.LENGTH_SHORT)
					.show();
		}
	}
}
