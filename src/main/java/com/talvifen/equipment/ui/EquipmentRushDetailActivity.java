/*
 * Shows one inspection task read from the local content provider and, when opened for action, lets
 * the user submit it to a server. onCreate reads the task id, message id and view-only flag from
 * the intent, then showLoading binds the views and hides the footer in view-only mode. onResume
 * runs InspectTaskQueryTask every time the screen comes to the front, so the fields are refreshed
 * from the provider. Tapping the finish view runs a background POST whose JSON result decides
 * whether the local task row is updated and the screen closed. mUserId, read in showLoading, is
 * used both in the POST and in the local update's where clause.
 */
package com.talvifen.equipment.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.XmlParseTool;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.util.NoticeLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/*
	 * 完成巡检任务抢单后的详情页面
	 */
public class EquipmentRushDetailActivity extends PNBaseActivity implements
		View.OnClickListener {

	private String mTaskid;

	private TextView mTvTitle;

	private TextView mTvInspectNumber;

	private TextView mTvInspectStatus;

	private TextView mTvProject;

	private TextView mTvInspectPeople;

	private TextView mTvStartTime;

	private TextView mTvEndTime;

	private TextView mTvRuleName;

	private TextView mTvEquipAmount;

	private TextView mTvStandardSampleRate;

	private TextView mTvFinish;

	private ProgressDialog mProgressDialog;

	private LinearLayout mFootLayout;

	/**
	 * Defaults to true, matching the intent extra's default, so a caller that passes no flag gets
	 * the read-only view without the footer.
	 */
	private boolean mViewOnly = true;

	private String mMsgId;

	private String mUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment_rush_detail);
		Intent intent = getIntent();
		mTaskid = intent.getStringExtra("taskId");
		mMsgId = intent.getStringExtra("messageId");
		// The extra key is the literal "mViewOnly"; callers must use exactly this key.
		mViewOnly = intent.getBooleanExtra("mViewOnly", true);
		showLoading();
	}

	private void showLoading() {
		// Falls back to an empty string when no user id is stored; this value is sent to the
		// server and used to match the local row.
		mUserId = QPIApplication.getPreference("userId", "");
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		mTvTitle.setText(R.string.inspect_task_detail);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		// INVISIBLE rather than GONE keeps the button's space, so the title layout does not shift.
		btnRight.setVisibility(View.INVISIBLE);
		mTvInspectNumber = (TextView) findViewById(R.id.inspect_number_value);
		mTvInspectStatus = (TextView) findViewById(R.id.inspect_status_value);
		mTvProject = (TextView) findViewById(R.id.inspect_project_value);
		mTvInspectPeople = (TextView) findViewById(R.id.inspect_people_value);
		mTvStartTime = (TextView) findViewById(R.id.inspect_starttime_value);
		mTvEndTime = (TextView) findViewById(R.id.inspect_endtime_value);
		mTvRuleName = (TextView) findViewById(R.id.inspect_rulename_value);
		mTvEquipAmount = (TextView) findViewById(R.id.sun_equipamount_value);
		mTvStandardSampleRate = (TextView) findViewById(R.id.standard_samplerate_value);
		mTvFinish = (TextView) findViewById(R.id.tvFinish);
		mTvFinish.setOnClickListener(this);
		mFootLayout = (LinearLayout) findViewById(R.id.footLayout);
		if (mViewOnly) {
			mFootLayout.setVisibility(View.GONE);
		} else {
			mFootLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Public with a single View parameter, the signature a layout onClick attribute can bind to.
	 */
	public void onBtnBackClicked(View view) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume, not only in onCreate, refreshes the fields when the user
		// returns from another screen.
		loadTaskInfo();
	}

	private void loadTaskInfo() {
		InspectTaskQueryTask taskTask = new InspectTaskQueryTask();
		taskTask.execute();
	}

	@Override
	public void onClick(View v) {

		if (v == mTvFinish) {
			// Disabled before submitting so a second tap cannot start a second POST; onPostExecute
			// enables it again whatever the outcome.
			mTvFinish.setEnabled(false);
			submitTask();
		}
	}

	private void submitTask() {

		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... arg0) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", mUserId);
				params.put("taskId", mTaskid);
				// The task type sent is always "1" from this screen.
				params.put("taskType", "1");
				try {
					NoticeLogger
							.info("url:"
									+ "http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_updateTaskStateTI.do"
									+ "?userId="
									+ params.get("userId")
									+ "&taskId="
									+ params.get("taskId")
									+ "&taskType="
									+ params.get("taskType"));
					InputStream inputStream = AppUtils.httpPost(
							"http://203.0.113.10:5902/qpi/sync_SyncDevicePatrolRule_updateTaskStateTI.do",
							params);
					XmlParseTool xmlParseTool = new XmlParseTool();
					// The server answers in XML; parseResultToJson turns the stream into a JSON
					// string, which onPostExecute reads for its "result" and "comment" keys.
					String result = xmlParseTool.parseResultToJson(inputStream);
					return result;
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				// Reached only after one of the three caught exceptions; the null result makes
				// onPostExecute show the submit-failed toast instead of parsing.
				return null;
			}

			@Override
			protected void onPreExecute() {
				mProgressDialog = new ProgressDialog(
						EquipmentRushDetailActivity.this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setTitle("获取数据");
				mProgressDialog.setMessage("请稍候···");
				mProgressDialog.setIndeterminate(false);
				// Cancelable lets the user dismiss the spinner, but the background request keeps
				// running and onPostExecute still runs when it returns.
				mProgressDialog.setCancelable(true);
				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				mProgressDialog.dismiss();
				mTvFinish.setEnabled(true);
				NoticeLogger.info("result:" + result);
				if (!AppUtils.isEmpty(result)) {
					// Starting at 0 sends a reply with no readable "result" to the default branch;
					// for example {"result":1} with no "comment" still sets state to 1, so info
					// falls back to "" and the success path runs with an empty toast.
					int state = 0;
					String info;
					try {
						JSONObject jObject = new JSONObject(result);
						state = jObject.getInt("result");
						info = jObject.getString("comment");
					} catch (JSONException e) {
						e.printStackTrace();
						info = "";
					}
					switch (state) {
					case 1:
						Toast.makeText(EquipmentRushDetailActivity.this
								.getApplicationContext(), info,
								Toast.LENGTH_LONG).show();
						// Marks the local row as taken by this user and in state "1"; the where
						// clause matches both task id and user id, so a row stored under another
						// user is left alone.
						ContentValues values = new ContentValues();
						values.put("currId",
								mUserId);
						values.put("taskState", "1");
						getContentResolver().update(
								QPIPhoneProvider.INSPECT_TASK_URI,
								values,
								"taskId=? AND userId=?",
								new String[] { mTaskid, mUserId });
						// Closes the screen only after the local update, so the previous screen
						// reads the new state when it resumes.
						finish();
						break;
					default:
						Toast.makeText(EquipmentRushDetailActivity.this
								.getApplicationContext(), info,
								Toast.LENGTH_LONG).show();
						break;
					}
				} else {
					Toast.makeText(EquipmentRushDetailActivity.this
							.getApplicationContext(), "提交失败",
							Toast.LENGTH_LONG).show();
				}
			}
		}.execute();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the task row by task id alone on a background thread; onPostExecute copies the first
	 * matching row into the views and closes the cursor.
	 */
	private class InspectTaskQueryTask extends
			AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			String selection = "taskId = ?";
			// String.valueOf turns a missing task id into the text "null", which then matches no
			// row.
			String[] selectionArgs = new String[] { String.valueOf(mTaskid) };
			ContentResolver resolver = getContentResolver();
			Cursor cursor = resolver.query(QPIPhoneProvider.INSPECT_TASK_URI,
					null, selection, selectionArgs, null);
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);
			if (cursor != null) {
				int number = 0;
				cursor.moveToFirst();
				// This check decides whether anything is shown; an empty cursor leaves every field
				// as it was.
				if (cursor.moveToFirst()) {
					mTvInspectNumber.setText(cursor.getString(cursor
							.getColumnIndex("taskId")));
					// The status text is always the undone string; the row's own state column is
					// not read.
					mTvInspectStatus.setText(getString(R.string.undone));
					mTvProject.setText(cursor.getString(cursor
							.getColumnIndex("projectName")));
					mTvInspectPeople.setText(cursor.getString(cursor
							.getColumnIndex("currId")));
					mTvStartTime.setText(AppUtils.convertDateFormat(cursor
							.getString(cursor.getColumnIndex("startTime")),
							"yyyy-MM-dd"));
					mTvEndTime.setText(AppUtils.convertDateFormat(cursor
							.getString(cursor.getColumnIndex("endTime")),
							"yyyy-MM-dd"));
					mTvRuleName.setText(cursor.getString(cursor
							.getColumnIndex("ruleName")));
					// The stored rate gets a percent sign appended, for example "80" is shown as
					// "80%".
					mTvStandardSampleRate.setText(cursor.getString(cursor
							.getColumnIndex("sampleRate")) + "%");
					String s = cursor.getString(cursor
							.getColumnIndex("deviceId"));
					if (!AppUtils.isEmpty(s)) {
						// The device count is the number of comma-separated ids: "a,b,c" gives 3,
						// and "a,b," gives 2 because split drops trailing empty strings.
						number = s.split(",").length;
					}
					mTvEquipAmount.setText(number
							+ EquipmentRushDetailActivity.this
									.getString(R.string.equip_number));
				}
				cursor.close();
			}
		}

	}
}
