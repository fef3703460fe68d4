/*
 * Shows the details of one repair order together with one follow-up record, both passed in the
 * launching Intent. onCreate reads the extras, opens a DatabaseHelper for the given account, binds
 * the views and registers a broadcast receiver. Each onResume calls refreshDetails. For the
 * ACTION_FROM_WEB action it fills the fields straight from the serialized RepairOrder; for any
 * other action RepairOrderLoadTask queries the content provider by the record's repair order id
 * and the current user id. Both paths fill the record rows (or hide them when viewOnly), start
 * AttachmentLoadTask when the record flags attachments, rebuild the JSON form rows and re-stripe
 * the row backgrounds.
 */
package com.talvifen.maintain.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.OrderFollow;
import com.talvifen.model.RepairOrder;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.selnedor.util.DatabaseHelper;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartOrderDetailActivity extends BaseFlingActivity {
	private RepairOrder mRepairOrder;
	private OrderFollow mRepairRecord;

	private TextView mTvTitle;
	private TextView mTvOrderCode;
	private TextView mTvOrderTime;
	private TextView mTvSubmitDate;
	private TextView mTvUserName;
	private TextView mTvFollowName;
	private TextView mTvProjectName;
	private TextView mTvEquipmentCode;
	private TextView mTvEquipmentLevel;
	private TextView mTvContent;
	private TextView mTvFaultType;
	private TextView mTvRecordDetail;
	private TextView mTvRepairLocation;
	private TextView mTvTaskDesc;
	private TextView mTvRecordDesc;
	private TextView mTvTaskStatus;
	private TextView mTvActionName;
	private TextView mTvFinder;
	private TextView mTvConPhone;
	private TextView mTvDepartment;
	private TextView mTvDetailLocation;
	private TextView mTvRespondType;
	private TextView mTvAppointTime;
	private TextView mTvOwnerName;
	private TextView mTvOwnerPhone;
	private LinearLayout mLayoutAppointTime;

	private LinearLayout mAttachmentLayout;
	private LinearLayout mFormLayout;
	private View mAttachmentLayoutParent;
	private TextView mTvServiceName;
	private TextView mTvServiceIsPaid;
	private ProgressDialog mProgressDialog;

	/**
	 * Intent action; refreshDetails compares it with "ACTION_FROM_WEB" to pick between the
	 * serialized order and a provider query.
	 */
	private String mAction;

	/**
	 * Created lazily by showAttachments the first time attachments are rendered, then reused.
	 */
	private LayoutInflater mInflater;
	private List<String> attachments;

	private DatabaseHelper mSQLiteManage = null;
	/**
	 * When true, the follow-up record rows and attachments are hidden and mRepairRecord's display
	 * fields are not read.
	 */
	private boolean viewOnly;

	/**
	 * Chat message id this screen was opened for; it may be absent, in which case the delete
	 * broadcast is ignored.
	 */
	private String messageId;

	/**
	 * On "message_delete_action", if a messageId was supplied and that chat message no longer
	 * exists in the account database, shows the order_rush_timeout toast and closes the screen;
	 * deletions of other messages leave it open.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("message_delete_action".equals(action)) {
				if (!AppUtils.isEmpty(messageId)) {
					if (!mSQLiteManage.isChatMessageExist(messageId)) {
						Toast.makeText(StartOrderDetailActivity.this,
								R.string.order_rush_timeout, Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_order_detail);
		Intent i = getIntent();
		mAction = i.getAction();
		mRepairOrder = (RepairOrder) i.getSerializableExtra("repairOrder");

		mRepairRecord = (OrderFollow) i.getSerializableExtra("repairRecord");

		String account = i
				.getStringExtra("my_account_key");
		messageId = i.getStringExtra("messageId");

		// The account extra selects which database the helper opens; the receiver's existence
		// check runs against it.
		mSQLiteManage = new DatabaseHelper(this, account);
		viewOnly = i.getBooleanExtra("viewOnly", false);
		// Only views are bound here; the values are filled in onResume through refreshDetails, so
		// they are reloaded every time the screen returns to the foreground.
		bindViews();
	}

	/**
	 * 绑定控件
	 */
	private void bindViews() {
		mTvTitle = (TextView) findViewById(R.id.tvTitle);
		if (mTvTitle != null) {
			mTvTitle.setText(R.string.task_detail);
		}

		mTvOrderCode = (TextView) findViewById(R.id.tvOrderCode);
		mTvOrderTime = (TextView) findViewById(R.id.tvOrderTime);
		mTvSubmitDate = (TextView) findViewById(R.id.tvSubmitDate);
		mTvUserName = (TextView) findViewById(R.id.tvUserName);
		mTvFollowName = (TextView) findViewById(R.id.tvFollowName);
		mTvProjectName = (TextView) findViewById(R.id.tvProjectName);
		mTvEquipmentCode = (TextView) findViewById(R.id.tvEquipmentCode);
		mTvEquipmentLevel = (TextView) findViewById(R.id.tvEquipmentLevel);
		mTvContent = (TextView) findViewById(R.id.tvContent);
		mTvFaultType = (TextView) findViewById(R.id.tvFaultType);
		mTvRecordDetail = (TextView) findViewById(R.id.tvRecordDetail);
		mTvRepairLocation = (TextView) findViewById(R.id.tvRepairLocation);
		mTvTaskDesc = (TextView) findViewById(R.id.tvTaskDesc);
		mTvRecordDesc = (TextView) findViewById(R.id.tvRecordDesc);

		mFormLayout = (LinearLayout) findViewById(R.id.record_layout);
		mTvTaskStatus = (TextView) findViewById(R.id.tvTaskStatus);
		mTvActionName = (TextView) findViewById(R.id.tvActionName);
		mAttachmentLayout = (LinearLayout) findViewById(R.id.attachment_layout);
		mAttachmentLayoutParent = findViewById(R.id.attachmentLayoutParent);

		mTvFinder = (TextView) findViewById(R.id.tvFinder);
		mTvConPhone = (TextView) findViewById(R.id.tvConPhone);
		mTvDepartment = (TextView) findViewById(R.id.tvDepartment);
		mTvRespondType = (TextView) findViewById(R.id.tvRespondType);
		mTvAppointTime = (TextView) findViewById(R.id.tvAppointTime);
		mLayoutAppointTime = (LinearLayout) findViewById(R.id.layoutAppointTime);

		// The right-hand title button is not used on this screen and is hidden, though it still
		// keeps its space.
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);

		mTvDetailLocation = (TextView) findViewById(R.id.tvDetailLocation);

		findViewById(R.id.departmentLayout).setVisibility(View.GONE);

		// Each row is inserted at a fixed child position of view_content, and every insertion
		// shifts the later children. The calls must therefore stay in this order: positions 15 and
		// 16 are counted after the rows at 10 and 11 are already in place.
		mTvServiceName = addInfoRow(10, getString(R.string.service_cate));
		mTvServiceIsPaid = addInfoRow(11, "是否有偿");
		mTvOwnerName = addInfoRow(15, "开单人");
		mTvOwnerPhone = addInfoRow(16, getString(R.string.contact_number));

		// First striping pass, covering the rows that were just inserted; refreshDetails
		// re-stripes after it changes visibility.
		applyRowBackgrounds();

		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// lifetime of the activity.
		IntentFilter filter = new IntentFilter();
		filter.addAction("message_delete_action");
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Alternates row colours by counting only visible children of view_content, so hidden rows do
	 * not break the pattern. Example: with children visible, gone, visible, the first gets
	 * bg_color (count 1, odd) and the third gets white (count 2, even).
	 */
	private void applyRowBackgrounds() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.view_content);
		int index = 0;
		for (int i = 0; i < layout.getChildCount(); i++) {
			View view = layout.getChildAt(i);
			if (view.getVisibility() == View.VISIBLE) {
				index++;
				if (index % 2 == 0) {
					view.setBackgroundColor(getResources().getColor(R.color.white));
				} else {
					view.setBackgroundColor(getResources().getColor(R.color.bg_color));
				}
			}
		}
	}

	/**
	 * Inflates a label/value row, sets its label, inserts it into view_content at the given child
	 * position and returns the value TextView so the caller can fill it later. The index must not
	 * exceed the current child count.
	 */
	private TextView addInfoRow(int index, String tvStr) {
		ViewGroup contentLayout = (ViewGroup) findViewById(R.id.view_content);
		LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.text_and_text, null);
		TextView tv = (TextView) layout.findViewById(R.id.tv);
		tv.setText(tvStr);
		TextView tvContent = (TextView) layout.findViewById(R.id.tvContent);
		contentLayout.addView(layout, index);
		return tvContent;
	}

	/**
	 * 加载并显示工单详情
	 */
	private void refreshDetails() {
		// Any action other than ACTION_FROM_WEB reads the order from the provider asynchronously;
		// in that case the fields are filled in RepairOrderLoadTask.onPostExecute.
		if (!"ACTION_FROM_WEB".equals(mAction)) {
			new RepairOrderLoadTask().execute();
		} else {
			// With a null order nothing is filled and no re-striping happens.
			if (mRepairOrder != null) {
				String code = mRepairOrder.getRepairOrderCode();
				// The "unupload" placeholder string is shown as an empty order code.
				if (!AppUtils.isEmpty(code) && getString(R.string.unupload).equals(code)) {
					code = "";
				}
				mTvOrderCode.setText(code);
				mTvOrderTime.setText(mRepairOrder.getSubmitDate());
				mTvProjectName.setText(mRepairOrder.getProjectName());
				mTvEquipmentCode.setText(mRepairOrder.getRepairOrderCode());
				mTvEquipmentLevel.setText(mRepairOrder.getCateName());
				mTvContent.setText(mRepairOrder.getRepairOrderCode());
				mTvFaultType.setText(mRepairOrder.getCateName());
				mTvRecordDetail.setText(mRepairOrder.getTaskDesc());
				mTvRepairLocation.setText(mRepairOrder.getLocation());
				mTvServiceName.setText(mRepairOrder.getCategoryName());
				// An isPaid value of 1 shows as paid; any other value shows as not paid.
				mTvServiceIsPaid.setText(mRepairOrder.getIsPaid() == 1 ? R.string.service_type_paid
						: R.string.service_type_not_paid);
				mTvTaskDesc.setText(mRepairOrder.getTaskDesc());

				mTvFinder.setText(mRepairOrder.getFinder());
				mTvConPhone.setText(mRepairOrder.getConPhone());

				mTvOwnerName.setText(AppUtils.nullToEmpty(mRepairOrder.getOwnerName()));
				mTvOwnerPhone.setText(AppUtils.nullToEmpty(mRepairOrder.getOwnerPhone()));
				
				mTvDepartment.setText(mRepairOrder.getDepartName());
				mTvDetailLocation.setText(mRepairOrder.getLocation());
				mTvRespondType.setText(mRepairOrder.getRespondTypeName());

				if (!viewOnly) {
					// This branch reads mRepairRecord, so it needs a non-null record whenever
					// viewOnly is false.
					mTvSubmitDate.setText(mRepairRecord.getSubmitDate());
					mTvUserName.setText(mRepairRecord.getUserName());
					mTvFollowName.setText(mRepairRecord.getFollowName());
					mTvRecordDesc.setText(mRepairRecord.getRecordDesc());

					mTvTaskStatus.setText(mRepairRecord.getStateName());
					mTvActionName.setText(mRepairRecord.getActionName());

					String attachments = mRepairRecord.getAttachments();
					// Only the exact string "1" loads attachments. Old buttons are cleared first
					// so that repeated onResume calls do not stack duplicate buttons.
					if ("1".equals(attachments)) {
						mAttachmentLayoutParent.setVisibility(View.VISIBLE);
						mAttachmentLayout.removeAllViews();
						new AttachmentLoadTask(mRepairRecord.getRecordId())
								.execute();
					} else {
						mAttachmentLayoutParent.setVisibility(View.GONE);
					}

					String formStr = mRepairRecord.getExtendInfo();
					addFormRows(formStr);
				} else {
					// Hides every row that belongs to the follow-up record, including the
					// attachment section.
					findViewById(R.id.submitLayout)
							.setVisibility(View.GONE);
					findViewById(R.id.submitterLayout)
							.setVisibility(View.GONE);
					findViewById(R.id.followNameLayout)
							.setVisibility(View.GONE);
					findViewById(R.id.actionNameLayout)
							.setVisibility(View.GONE);
					findViewById(R.id.recordDescLayout)
							.setVisibility(View.GONE);
					findViewById(R.id.taskStatusLayout)
							.setVisibility(View.GONE);
					findViewById(R.id.attachmentLayoutParent)
							.setVisibility(View.GONE);
				}
				// Visibility changed above, so the stripes are recomputed over the rows that are
				// now visible.
				applyRowBackgrounds();

			}
		}
	}

	/**
	 * Rebuilds the dynamic form rows from a JSON array of objects. Example: [{"A":"x"},{"B":"y"}]
	 * yields two rows, "A：" with x and "B：" with y. If one object holds several keys, each key
	 * overwrites the same row, so only the last key iterated stays visible.
	 */
	private void addFormRows(String formStr) {
		// Removes the rows added by the previous call, matched by their "formRow" tag. Iterating
		// backwards keeps the indices still to be visited valid after each removal.
		for (int i = mFormLayout.getChildCount() - 1; i >= 0; i--) {
			if ("formRow".equals(mFormLayout.getChildAt(i).getTag())) {
				mFormLayout.removeViewAt(i);
			}
		}
		// A null or empty string adds no rows, but the old ones have already been removed.
		boolean isEmpty = AppUtils.isEmpty(formStr);

		// On malformed JSON the exception is only logged, and rows added before the failing
		// element stay on screen.
		try {
			if (!isEmpty) {
				JSONArray array = new JSONArray(formStr);
				if (array != null && array.length() > 0) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					for (int i = 0, size = array.length(); i < size; i++) {
						JSONObject object = array.getJSONObject(i);
						LinearLayout layout = (LinearLayout) inflater.inflate(
								R.layout.text_and_text, null);
						TextView tv = (TextView) layout.findViewById(R.id.tv);
						TextView tvContent = (TextView) layout
								.findViewById(R.id.tvContent);
						@SuppressWarnings("unchecked")
						Iterator<String> keys = object.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							String value = object.getString(key);
							tv.setText(key + "：");
							tvContent.setText(value);
						}
						layout.setTag("formRow");
						mFormLayout.addView(layout);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back button handler; it only closes the activity.
	 */
	public void onBtnBackClicked(View v) {
		finish();
	}

	/**
	 * Loads the attachments for one follow-up record on a background thread and renders them as
	 * buttons on the UI thread; the buttons route taps to listener.
	 */
	private class AttachmentLoadTask extends
			AsyncTask<Void, Void, Cursor> {
		private String mId = null;

		public AttachmentLoadTask(String recordId) {
			mId = recordId;
		}

		protected Cursor queryAttachments(Void... params) {
			// Matches attachment rows whose serverTaskDetailId equals the record id passed to the
			// constructor.
			String where = " serverTaskDetailId = ? ";
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.TASK_ATTACHMENTS_URI,
					AppConstants.ATTACH_PROJECTION, where,
					new String[] { String.valueOf(mId) }, null);
			return cursor;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryAttachments(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			showAttachments(result);
		}

		/**
		 * Buttons are rendered only for an open, non-empty cursor. Every non-null cursor is closed
		 * here, because this task owns the cursor it opened.
		 */
		protected void showAttachments(Cursor cursor) {
			if (cursor != null && !cursor.isClosed() && cursor.getCount() != 0) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				AppUtils.renderAttachButtons(cursor, mInflater,
						7, 4, listener, mAttachmentLayout,
						null);
			}
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Queries the repair order referenced by mRepairRecord for the current user and fills the
	 * order fields once the query completes.
	 */
	private class RepairOrderLoadTask extends
			AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... params) {
			return queryRepairOrder(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			fillOrderFields(result);
		}

		protected Cursor queryRepairOrder(Void... params) {
			// The user id comes from shared preferences and defaults to ""; with no stored id the
			// query matches only rows whose currUserId is "".
			SharedPreferences preferences = QPIApplication.sharedPreferences;
			String userId = preferences.getString("userId", "");
			String where = "qpi_repair_order.repairOrderId = ?"
					+ " AND currUserId = ?";
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.REPAIR_ORDER_URI, null,
					where, new String[] {
							String.valueOf(mRepairRecord.getRepairOrderId()),
							String.valueOf(userId) }, null);
			return cursor;
		}

		/**
		 * Walks every returned row, and each row overwrites the same views, so the last row wins.
		 * An empty cursor skips the loop: moveToFirst fails, isAfterLast is true, and the cursor
		 * is simply closed before re-striping.
		 */
		protected void fillOrderFields(Cursor cursor) {
			super.onPostExecute(cursor);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String code = cursor.getString(cursor
						.getColumnIndex("repairOrderCode"));
				// Here an empty code and the "unupload" placeholder both display as "".
				if (AppUtils.isEmpty(code) || getString(R.string.unupload).equals(code)) {
					code = "";
				}
				mTvOrderCode.setText(code);
				mTvOrderTime
						.setText(cursor.getString(cursor
								.getColumnIndex("submitDate")));
				mTvProjectName.setText(cursor.getString(cursor
						.getColumnIndex("projectName")));

				mTvEquipmentCode.setText(cursor.getString(cursor
						.getColumnIndex("repairOrderCode")));
				mTvEquipmentLevel
						.setText(cursor.getString(cursor
								.getColumnIndex("cateName")));

				mTvContent.setText(cursor.getString(cursor
						.getColumnIndex("repairOrderCode")));
				mTvFaultType
						.setText(cursor.getString(cursor
								.getColumnIndex("cateName")));

				mTvRecordDetail.setText(cursor.getString(cursor
						.getColumnIndex("repairOrderCode")));
				mTvRepairLocation
						.setText(cursor.getString(cursor
								.getColumnIndex("location")));

				mTvServiceName.setText(cursor.getString(cursor
						.getColumnIndex("categoryName")));
				// The isPaid column is compared as a string; only "1" shows as paid, and null or
				// any other value shows as not paid.
				mTvServiceIsPaid
						.setText(!"1".equals(cursor.getString(cursor
								.getColumnIndex("isPaid")))? R.string.service_type_not_paid
								: R.string.service_type_paid);
				mTvTaskDesc
						.setText(cursor.getString(cursor
								.getColumnIndex("taskDesc")));

				mTvFinder.setText(cursor.getString(cursor.getColumnIndex("finder")));
				mTvConPhone.setText(cursor.getString(cursor.getColumnIndex("conPhone")));

				mTvOwnerName.setText(AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ownerName"))));
				mTvOwnerPhone.setText(AppUtils.nullToEmpty(cursor.getString(cursor.getColumnIndex("ownerPhone"))));

				mTvDepartment.setText(cursor.getString(cursor.getColumnIndex("departName")));
				// The appointment row is shown only on this path and only when appointTime is
				// non-empty; otherwise it is hidden.
				String appointTime = cursor.getString(cursor.getColumnIndex("appointTime"));
				if (!AppUtils.isEmpty(appointTime)) {
					mTvAppointTime.setText(appointTime);
					mLayoutAppointTime.setVisibility(View.VISIBLE);
				} else {
					mLayoutAppointTime.setVisibility(View.GONE);
				}
				
				mTvDetailLocation.setText(cursor.getString(cursor
						.getColumnIndex("location")));
				mTvRespondType.setText(cursor.getString(cursor.getColumnIndex("respondTypeName")));

				if (!viewOnly) {
					mTvSubmitDate.setText(mRepairRecord.getSubmitDate());
					mTvUserName.setText(mRepairRecord.getUserName());
					mTvFollowName.setText(mRepairRecord.getFollowName());
					mTvRecordDesc.setText(mRepairRecord.getRecordDesc());

					mTvTaskStatus.setText(mRepairRecord.getStateName());
					mTvActionName.setText(mRepairRecord.getActionName());

					String attachments = mRepairRecord.getAttachments();
					// The same attachment and form handling as the web path, repeated for each row
					// the cursor returns.
					if ("1".equals(attachments)) {
						mAttachmentLayoutParent.setVisibility(View.VISIBLE);
						mAttachmentLayout.removeAllViews();
						new AttachmentLoadTask(mRepairRecord.getRecordId())
								.execute();
					} else {
						mAttachmentLayoutParent.setVisibility(View.GONE);
					}

					String formStr = mRepairRecord.getExtendInfo();
					addFormRows(formStr);
				} else {
					findViewById(R.id.submitLayout)
							.setVisibility(View.GONE);
					findViewById(R.id.submitterLayout)
							.setVisibility(View.GONE);
					findViewById(R.id.followNameLayout)
							.setVisibility(View.GONE);
					findViewById(R.id.actionNameLayout)
							.setVisibility(View.GONE);
					findViewById(R.id.recordDescLayout)
							.setVisibility(View.GONE);
					findViewById(R.id.taskStatusLayout)
							.setVisibility(View.GONE);
					findViewById(R.id.attachmentLayoutParent)
							.setVisibility(View.GONE);
				}
				cursor.moveToNext();
			}
			// The cursor is closed after the loop, so the views must have copied every value they
			// need by now.
			cursor.close();
			// Re-stripes after the visibility changes above, including the appointment row.
			applyRowBackgrounds();
		}
	}

	/**
	 * Each attachment button carries its MediaAttachment as the view tag; a tap without a tag does
	 * nothing.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MediaAttachment ma = (MediaAttachment) v.getTag();
			if (ma != null) {
				// Any pathType other than 277 opens the local mediaFile through
				// AppUtils.decryptAndOpenFile, which receives the progress dialog; pathType 277
				// downloads by fileId instead.
				if (ma.pathType != 277) {
					File file = ma.mediaFile;
					// The previous dialog is passed in and the returned one stored, so a single
					// dialog field is reused across taps.
					mProgressDialog = AppUtils.showProgressDialogById(
							StartOrderDetailActivity.this, -1, R.string.please_wait_for_a_sec, true,
							false, mProgressDialog);
					AppUtils.decryptAndOpenFile(file.getPath(),
							StartOrderDetailActivity.this, mProgressDialog);
				} else if (ma.pathType == 277) {
					mProgressDialog = AppUtils.showProgressDialogById(
							StartOrderDetailActivity.this, -1, R.string.download_in_progress, true,
							false, mProgressDialog);
					DownloadListener dl = new DownloadListener() {
						@Override
						public void onDownloadComplete() {
							// The dialog is dismissed only while the activity is still alive, so a
							// finishing activity's window is never touched.
							if (!isFinishing()) {
								mProgressDialog.dismiss();
							}
						}
					};
					DownloadTask dt = new DownloadTask(StartOrderDetailActivity.this);
					dt.setListener(dl);
					dt.execute(new String[] { ma.fileId });
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume reloads the order, attachments and form rows after returning
		// from another screen.
		refreshDetails();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in bindViews.
		unregisterReceiver(mReceiver);
	}

}
