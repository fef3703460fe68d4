/*
 * Shows the detail of one patrol record, passed in the intent as a PatrolTask under "equipRecord".
 * onCreate fills a list of key/value rows from the record's extended result. Each onResume calls
 * populateViews, which fills the submit style, time and user and starts an AttachmentLoadTask.
 * That task queries attachment rows by record id off the main thread, then either renders buttons
 * wired to the shared click listener or hides the attachment section. A click either decrypts and
 * opens a local file or downloads one by file id, behind the progress dialog kept in
 * mProgressDialog.
 */
package com.talvifen.equipment.ui;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;
import com.talvifen.util.MessageRunnable;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.PatrolTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * desc：巡更记录明细
 */
public class EquipmentDetailRecordActivity extends BaseFlingActivity implements MessageRunnable.MessageListener2 {
	private TextView tvTitle = null;
	private BaseAdapter adapter = null;
	private PatrolTask equipEntity = null;

	private TextView dealAction = null;
	private TextView submitTime = null;
	private TextView submitMen = null;
	private TextView equipSituation = null;
	private TextView followMen = null;
	private TextView repairNum = null;

	private LinearLayout layout1 = null;
	private LinearLayout layout2 = null;
	private LinearLayout layout3 = null;
	private LinearLayout attachFile = null;
	private LayoutInflater inflater = null;
	private ProgressDialog mProgressDialog = null;
	private LinearLayout equipFileParent = null;
	private LinearLayout detailLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equipment_detail_record_layout);
		// Read before initViews and the map parse because every later step, including
		// populateViews on resume, reads fields of this entity.
		equipEntity = (PatrolTask) getIntent().getSerializableExtra("equipRecord");
		initViews();
		Map<String, String> map = EquipmentAllRecordsActivity.parseRecordMap(equipEntity.getExtendResult());
		if (map != null) {
			// Existing children are removed before one inflated row is added per map entry; a null
			// map leaves the layout as inflated.
			detailLayout.removeAllViews();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				EquipDetailLayout layout = (EquipDetailLayout) ((LayoutInflater) getSystemService("layout_inflater")).inflate(
						R.layout.detail_record_layout_item, null);
				String value = entry.getValue();
				if (!AppUtils.isEmpty(value)) {
					// Only the exact values "0" and "1" are replaced by the no/yes strings; empty
					// or any other value is shown unchanged.
					if ("0".equals(value)) {
						value = getResources().getString(R.string.equip_no);
					} else if ("1".equals(value)) {
						value = getResources().getString(R.string.equip_yes);
					}
				}
				// The full-width colon is appended to the key, so the row text reads key, colon,
				// value.
				layout.setDetail(entry.getKey() + "\uff1a", value);
				detailLayout.addView(layout);
			}
		}
	}

	/**
	 * 给界面赋值
	 */
	private void populateViews() {
		// 0：常规巡更 1：快捷巡更
		String type = equipEntity.getSubmitStyle();
		// Any style other than "1", including null, shows the regular-patrol text.
		if ("0".equals(type)) {// 常规巡更
			dealAction.setText(getResources().getString(R.string.equip_commom_submit));
		} else if ("1".equals(type)) { // 快捷巡更
			dealAction.setText(getResources().getString(R.string.equip_shortcut_submit));
		} else { // 默认就是常规巡更
			dealAction.setText(getResources().getString(R.string.equip_commom_submit));
		}
		submitTime.setText(formatSubmitTime(equipEntity.getFinalTime()));
		submitMen.setText(equipEntity.getUserName());

		// Cleared first because onResume runs this again each time the screen returns, and the
		// task appends new buttons to this layout.
		attachFile.removeAllViews();
		// A new task object is built on every call because an AsyncTask instance can be executed
		// only once.
		new AttachmentLoadTask(equipEntity.getRecordId()).execute();
	}

	/**
	 * 初始化布局
	 */
	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.equip_form_record_text);
		((Button) findViewById(R.id.btnRight)).setVisibility(View.INVISIBLE);

		dealAction = (TextView) findViewById(R.id.deal_action);
		submitTime = (TextView) findViewById(R.id.submit_times);
		submitMen = (TextView) findViewById(R.id.submit_men);
		equipSituation = (TextView) findViewById(R.id.equip_situation);
		followMen = (TextView) findViewById(R.id.follow_men);
		repairNum = (TextView) findViewById(R.id.repair_num);

		layout1 = (LinearLayout) findViewById(R.id.send_odd_layout1);
		layout2 = (LinearLayout) findViewById(R.id.send_odd_layout2);
		layout3 = (LinearLayout) findViewById(R.id.send_odd_layout3);
		attachFile = (LinearLayout) findViewById(R.id.equip_file_layout);
		equipFileParent = (LinearLayout) findViewById(R.id.equip_file_parent);
		detailLayout = (LinearLayout) findViewById(R.id.detail_layout);
	}

	@Override
	public void onMessage(int what, String extra, Object obj) {

	}

	/**
	 * 返回
	 */
	public void onBtnBackClicked(View view) {
		finish();

	}

	private void refreshViews() {
		populateViews();
	}

	/**
	 * 格式化提交时间
	 */
	private String formatSubmitTime(String finalTime) {
		// Stays empty when the input is empty or AppUtils.parseDate returns null, so an
		// unparseable time shows blank rather than the raw string.
		String date = "";
		if (!AppUtils.isEmpty(finalTime)) {
			Date newDate = AppUtils.parseDate(finalTime, "yyyy-MM-dd HH:mm:ss");
			if (newDate != null) {
				date = AppUtils.formatMillis(newDate.getTime(), "yyyy-MM-dd HH:mm:ss");
			}
		}
		return date;
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshViews();
	}

	private class AttachmentLoadTask extends AsyncTask<Void, Void, Cursor> {

		private String mId = null;

		public AttachmentLoadTask(String id) {
			this.mId = id;
		}

		protected Cursor queryAttachments(Void... unused) {
			String selection = " serverTaskDetailId = ? ";
			// String.valueOf on a null id yields the text "null", so the query then simply matches
			// no rows.
			String[] selectionArgs = new String[] { String.valueOf(mId) };
			Cursor cursor = getContentResolver().query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, AppConstants.ATTACH_PROJECTION, selection,
					selectionArgs, null);
			return cursor;
		}

		protected void showAttachments(Cursor cursor) {
			// A cursor with rows gets buttons; a null, closed or empty cursor hides the whole
			// attachment section instead, and the cursor is closed in both branches.
			if (cursor != null && !cursor.isClosed() && cursor.getCount() != 0) {
				if (inflater == null) {
					inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				}
				// The shared listener is attached here, so each button's tag carries the
				// MediaAttachment that onClick reads.
				AppUtils.renderAttachButtons(cursor, inflater, 7, 4, listener, attachFile, null);
				cursor.close();
			} else {
				if (cursor != null && !cursor.isClosed()) cursor.close();
				equipFileParent.setVisibility(View.GONE);
			}
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			// Runs on a worker thread; only the cursor is returned, and every view change happens
			// in onPostExecute on the main thread.
			return queryAttachments(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			showAttachments(result);
		}

	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MediaAttachment mediaAttachment = (MediaAttachment) v.getTag();
			if (mediaAttachment != null) {
				// Any pathType other than 277 is treated as a local file to decrypt and open; 277
				// means the file is fetched from the server by its fileId.
				if (mediaAttachment.pathType != 277) {
					File file = mediaAttachment.mediaFile;
					// The returned dialog replaces the field so the same instance is the one later
					// handed to the open or download step.
					mProgressDialog = AppUtils.showProgressDialogById(EquipmentDetailRecordActivity.this, -1,
							R.string.please_wait_for_a_sec, true, false, mProgressDialog);
					AppUtils.decryptAndOpenFile(file.getPath(), EquipmentDetailRecordActivity.this, mProgressDialog);
				} else if (mediaAttachment.pathType == 277) {
					// 从服务上下载文件
					mProgressDialog = AppUtils.showProgressDialogById(EquipmentDetailRecordActivity.this, -1,
							R.string.download_in_progress, true, false, mProgressDialog);
					DownloadListener dl = new DownloadListener() {
						@Override
						public void onDownloadComplete() {
							// Dismisses whatever dialog the field holds when the download
							// finishes, normally the one shown just before this task started.
							mProgressDialog.dismiss();
						}
					};
					DownloadTask dt = new DownloadTask(EquipmentDetailRecordActivity.this);
					dt.setListener(dl);
					// The download runs asynchronously; the dialog stays up until
					// onDownloadComplete is called.
					dt.execute(mediaAttachment.fileId);
				}
			}
		}
	};
}
