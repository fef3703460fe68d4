/*
 * Shows one inspection record passed in through the "inspectRecord" extra, with its name, submit
 * time, the submitter name from the stored "userName" preference, and its standard text. The
 * record's extendResult JSON array is turned into JsonData entries, sorted by their "sort" value,
 * and each entry is inflated as a detail row. Its attachments are then queried off the main thread
 * by record id and rendered as buttons whose click handler opens a local file or downloads a
 * remote one. onResume rebuilds all of this each time, clearing the detail and attachment layouts
 * first so rows are not added twice.
 */
package com.talvifen.equipment.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.application.QPIApplication;
import com.talvifen.model.JsonData;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.storehouse.ui.SysApplication;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.selnedor.ui.PNBaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 巡检记录详情界面
 * 
 */
public class InspectDetailRecordActivity extends PNBaseActivity {

	/** 标题 */
	private TextView tvTitle = null;

	private InspectDeviceRecord equipEntity = null;
	/** 提交时间 */
	private TextView submitTime = null;
	/** 提交人 */
	private TextView submitMen = null;
	/** details */
	private TextView inspectStandard = null;
	private LinearLayout attachFile = null;
	private LayoutInflater inflater = null;
	private ProgressDialog mProgressDialog = null;
	private LinearLayout attachFileParent = null;
	private LinearLayout detailLayout = null;

	/**
	 * Entries parsed from extendResult; they are cleared and refilled on every reload before
	 * sorting.
	 */
	private List<JsonData> mFields = new ArrayList<JsonData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.inspect_detail_record_layout);
		equipEntity = (InspectDeviceRecord) getIntent().getSerializableExtra(
				"inspectRecord");

		initViews();
	}

	/**
	 * Any exception while parsing or inflating is printed and skips the remaining detail rows, but
	 * the attachment load still starts. A divider is added after each row except the last one.
	 */
	private void showLoading() {
		if (equipEntity != null) {
			tvTitle.setText(equipEntity.getEquipName());
			submitTime.setText(equipEntity.getSubmitTime());
			String name = QPIApplication.getPreference("userName","");
			submitMen.setText(name);
			try {
				JSONArray array = new JSONArray(equipEntity.getExtendResult());
				detailLayout.removeAllViews();
				mFields.clear();
				parseFields(array);
				// 排序
				Collections.sort(mFields, new FieldComparator());
				for (int i = 0; i < mFields.size(); i++) {
					JsonData jsonData = mFields.get(i);
					JSONObject jsonObject = jsonData.getJsonObj();
					if (jsonObject != null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						EquipDetailLayout newLayout = (EquipDetailLayout) inflater
								.inflate(R.layout.inspect_record_layout_item,
										null);
						newLayout.setFromJson(jsonObject);
						detailLayout.addView(newLayout);
                        if (i < mFields.size() - 1) {
                            View divider = new View(this);
                            divider.setBackgroundResource(R.drawable.divider_real_detail_horizontal);

                            detailLayout.addView(divider);
                        }
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			attachFile.removeAllViews();
			new AttachmentLoadTask(equipEntity.getRecordId()).execute();
		}
		if (equipEntity != null && !AppUtils.isEmpty(equipEntity.getStandardDetail())) {
			inspectStandard.setText(equipEntity.getStandardDetail());
		}
	}

	/**
	 * Each array element becomes one JsonData with its "sort" value, or 0 when the key is missing.
	 * An element that is not a JSON object is skipped, and the rest are still parsed.
	 */
	private void parseFields(JSONArray array) {
		if (array != null && array.length() > 0) {
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject item = array.getJSONObject(i);
					JsonData jsonData = new JsonData();
					jsonData.setSort(item.optInt("sort"));
					jsonData.setJsonObj(item);
					mFields.add(jsonData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setVisibility(View.INVISIBLE);
		inspectStandard = (TextView) findViewById(R.id.inspect_standard_value); // 巡检标准详情

		submitTime = (TextView) findViewById(R.id.submit_time_value);// 提交时间
		submitMen = (TextView) findViewById(R.id.submit_person_value);// 提交人
		detailLayout = (LinearLayout) findViewById(R.id.detail_layout);
		attachFile = (LinearLayout) findViewById(R.id.equip_file_layout);
		attachFileParent = (LinearLayout) findViewById(R.id.equip_file_parent);

	}

	public void onBtnBackClicked(View view) {
		finish();
	}

	private class AttachmentLoadTask extends AsyncTask<Void, Void, Cursor> {

		private String recordId = null;

		public AttachmentLoadTask(String serverTaskDetailId) {
			this.recordId = serverTaskDetailId;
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
			String whereClause = " serverTaskDetailId = ? ";
			Cursor cursor = getContentResolver().query(
					QPIPhoneProvider.TASK_ATTACHMENTS_URI,
					AppConstants.ATTACH_PROJECTION, whereClause,
					new String[] { String.valueOf(recordId) }, null);
			return cursor;
		}

		/**
		 * A null, closed or empty cursor hides the attachment section, and any open cursor is
		 * closed first. Otherwise the buttons are rendered from the cursor, which is closed only
		 * after rendering.
		 */
		protected void showAttachments(Cursor cursor) {
			if (null == cursor || cursor.isClosed() || cursor.getCount() == 0) {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				attachFileParent.setVisibility(View.GONE);
				return;
			}
			if (null == inflater) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			AppUtils.renderAttachButtons(cursor, inflater,
					7,
					4, listener, attachFile, null);
			cursor.close();
		}

	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Attachments with pathType 277 are downloaded by file id, and the progress dialog is
			// dismissed when the download completes. Any other path type is treated as a local
			// file that is decrypted and opened with a wait dialog.
			MediaAttachment attachment = (MediaAttachment) v.getTag();
			if (attachment != null) {
				if (attachment.pathType != 277) { // 本地附件
					File file = attachment.mediaFile;
					mProgressDialog = AppUtils.showProgressDialogById(InspectDetailRecordActivity.this,
							-1, R.string.please_wait_for_a_sec, true, false,
							mProgressDialog);
					AppUtils.decryptAndOpenFile(
							file.getPath(), InspectDetailRecordActivity.this,
							mProgressDialog);
				} else if (attachment.pathType == 277) {

					mProgressDialog = AppUtils.showProgressDialogById(InspectDetailRecordActivity.this,
							-1, R.string.download_in_progress, true,
							false, mProgressDialog);
					DownloadListener listener = new DownloadListener() {
						@Override
						public void onDownloadComplete() {
							mProgressDialog.dismiss();
						}
					};
					DownloadTask downloadTask = new DownloadTask(
							InspectDetailRecordActivity.this);
					downloadTask.setListener(listener);
					downloadTask.execute(attachment.fileId);
				}
			}
		}
	};

	private void reloadData() {
		showLoading();
	}

	@Override
	protected void onResume() {
		super.onResume();
		reloadData();
	}

	/**
	 * Orders entries by ascending sort value through subtraction: sort 3 against sort 1 gives 2,
	 * so the entry with sort 1 comes first.
	 */
	class FieldComparator implements Comparator<Object> {

		@Override
		public int compare(Object lhs, Object rhs) {
			return compareBySort((JsonData) lhs, (JsonData) rhs);
		}

		public int compareBySort(JsonData f1, JsonData f2) {
			return f1.getSort() - f2.getSort();
		}

	}
}
