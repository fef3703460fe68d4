/*
 * Shows one stock good passed in through the "storeGood" intent extra and lists the files attached
 * to it. onCreate fills the text fields from the extra and starts AttachmentLoadTask, which
 * queries attachments off the UI thread and then renders one button per row or hides the
 * attachment section. Tapping a button reads the MediaAttachment from the button's tag. A file
 * that is already local is decrypted and opened behind a progress dialog; a pathType 277 file is
 * fetched by DownloadTask instead. Both branches share mProgressDialog, and the download listener
 * dismisses it when the download ends.
 */
package com.talvifen.storehouse.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.model.MediaAttachment;
import com.talvifen.model.StoreGoodInfor;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppConstants;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;

import java.io.File;

public class QPIStoreGoodsDetailActivity extends BaseFlingActivity {
	
	private TextView tvTitle = null;
	
	private TextView productNumber = null;
	private TextView productName = null;
	private TextView productAssort = null;
	private TextView productAddr = null;
	private TextView modelNumber = null;
	private TextView countUnit = null;
	private TextView remark = null;
	private TextView productAmount = null;
	
	private LinearLayout attachFileParentLayout = null;
	private LinearLayout attachFileLayout = null;
	private LayoutInflater inflater = null;
	/**
	 * The current dialog is handed to showProgressDialogById on each tap and replaced by what it
	 * returns, so a second tap works on the same field.
	 */
	private ProgressDialog mProgressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storehouse_goods_detail);
		initViews();
		Intent intent = getIntent();
		// Without the extra, the fields keep their layout text and no attachment query is started.
		StoreGoodInfor storeGood = (StoreGoodInfor) intent.getParcelableExtra("storeGood");
		if (storeGood != null) {
			productNumber.setText(storeGood.getGoodNo());
			productName.setText(storeGood.getGoodName());
			productAssort.setText(storeGood.getCategoryName());
			productAddr.setText(storeGood.getPlace());
			modelNumber.setText(storeGood.getStandard());
			countUnit.setText(storeGood.getUnit());
			
			// Clears the container so the buttons rendered by the task are its only children.
			attachFileLayout.removeAllViews();
			// The good's id is matched against the serverTaskDetailId column of the task
			// attachments table.
			AttachmentLoadTask task = new AttachmentLoadTask(storeGood.getGoodId());
			task.execute();
			remark.setText(storeGood.getComments());
			productAmount.setText(storeGood.getGoodNumber());
		}
	}
	
	private void initViews() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.store_product_detail_text);
		final Button btnSync = (Button) this.findViewById(R.id.btnRight);
		btnSync.setBackgroundResource(R.drawable.btn_sync_bg);
		// INVISIBLE rather than GONE keeps the button's space in the shared title bar while hiding
		// it.
		btnSync.setVisibility(View.INVISIBLE);
		
		productNumber = (TextView) findViewById(R.id.product_number);
		productName = (TextView) findViewById(R.id.product_name);
		productAssort = (TextView) findViewById(R.id.product_assort);
		productAddr = (TextView) findViewById(R.id.product_addr);
		modelNumber = (TextView) findViewById(R.id.product_model);
		countUnit = (TextView) findViewById(R.id.count_unit);
		remark = (TextView) findViewById(R.id.product_remark);
		productAmount = (TextView) findViewById(R.id.product_amount);
		
		attachFileParentLayout = (LinearLayout) findViewById(R.id.store_file_parent_layout);
		attachFileLayout = (LinearLayout) findViewById(R.id.store_file_layout);
	}
	
	public void onBtnBackClicked(View view){
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}
	
	private void refreshData(){
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The provider query runs in doInBackground; views are touched only in onPostExecute, on the
	 * UI thread.
	 */
	private class AttachmentLoadTask extends AsyncTask<Void, String, Cursor> {
		private String mId = null;

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryAttachments(params);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			showAttachments(result);
		}

		public AttachmentLoadTask(String id){
			mId = id;
		}
		
		protected Cursor queryAttachments(Void... nothing) {
			// The id is quoted straight into the selection text, and no selection arguments are
			// passed.
			String selection = " serverTaskDetailId = '" + mId + "' ";
			return getContentResolver().query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, AppConstants.ATTACH_PROJECTION,
					selection,
					null, null);
		}

		protected void showAttachments(final Cursor cursor) {
			// Buttons are rendered only for an open cursor with at least one row; otherwise the
			// whole attachment section is hidden. The cursor is closed in both branches once it
			// has been read.
			if (cursor != null && !cursor.isClosed() && cursor.getCount() != 0) {
				if (inflater == null) {
					inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				// Each button gets the shared click listener, which expects the button's tag to be
				// a MediaAttachment.
				AppUtils.renderAttachButtons(cursor, inflater, 7, 4, listener, attachFileLayout, null);
				cursor.close();
			} else {
				if (cursor != null) {
					cursor.close();
				}
				attachFileParentLayout.setVisibility(View.GONE);
			}
		}
	};
	
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A view without a tag does nothing.
			MediaAttachment attach = (MediaAttachment) v.getTag();
			if (attach != null) {
				// path type 277: the attachment is only on the server and has to be downloaded
				if (attach.pathType != 277) {
					File attachFile = attach.mediaFile;
					// The dialog is not cancelable and is handed to decryptAndOpenFile along with
					// the local file path.
					mProgressDialog = AppUtils.showProgressDialogById(
							QPIStoreGoodsDetailActivity.this, -1, R.string.please_wait_for_a_sec,
							true, false, mProgressDialog);
					AppUtils.decryptAndOpenFile(attachFile.getPath(),
							QPIStoreGoodsDetailActivity.this, mProgressDialog);
				} else if (attach.pathType == 277) {
					mProgressDialog = AppUtils.showProgressDialogById(
							QPIStoreGoodsDetailActivity.this, -1, R.string.download_in_progress, 
							true, false, mProgressDialog);
					// Completion only dismisses the dialog; opening the fetched file is left to
					// DownloadTask.
					DownloadListener listener = new DownloadListener() {
						
						@Override
						public void onDownloadComplete() {
							mProgressDialog.dismiss();
						}
					};
					DownloadTask task = new DownloadTask(QPIStoreGoodsDetailActivity.this);
					task.setListener(listener);
					// The download is keyed by the attachment's server file id.
					task.execute(attach.fileId);
				}
			}
		}
	};
}
