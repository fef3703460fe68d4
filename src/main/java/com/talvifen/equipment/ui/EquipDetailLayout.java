/*
 * Shows one equipment detail field as a row, with a name, a value, optional collapsible detail
 * text and an optional attachment icon. Callers fill it through setFromJson, setDetail or
 * bindDetail once its child views exist, because bindDetail looks them up by id on each call.
 * Tapping the attachment icon starts AttachmentOpenTask, which looks up a local path for mFileId
 * off the UI thread. It then either decrypts and opens that file or downloads it by id, and shows
 * a progress dialog in both cases.
 */
package com.talvifen.equipment.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.DownloadListener;
import com.talvifen.util.DownloadTask;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class EquipDetailLayout extends LinearLayout{
	
	private Context mContext;
	private TextView equipDetailName;
	private TextView equipDetailValue;
	private ImageView mIvAttach;
	private ImageView mIvArrow;
	private TextView mTvDetail;
	/**
	 * Attachment id, set only by setFromJson; later setDetail calls keep it, and it decides
	 * whether the attach icon shows.
	 */
	private String mFileId;
	/**
	 * Shared by the open and download paths; on the download path the listener dismisses it when
	 * the download completes.
	 */
	private ProgressDialog mProgressDialog;
	
	public EquipDetailLayout(Context context) {
		super(context);
		this.mContext = context;
	}

	public EquipDetailLayout(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public EquipDetailLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	public void setFromJson(JSONObject jo) {
		if (jo != null) {
			// optString yields "" for a missing key, so JSON without "photograph" hides the attach
			// icon.
			mFileId = jo.optString("photograph");
			bindDetail(jo.optString("colname"), jo.optString("colvalue"), jo.optString("detail"));
		}
	}
	
	public void setDetail(String colname, String colvalue) {
		// An empty detail hides the expand arrow.
		bindDetail(colname, colvalue, "");
	}
	
	/**
	 * 设置要显示的详细内容
	 */
	public void bindDetail(String colname, String colvalue, String detail)  {
		equipDetailName = (TextView) findViewById(R.id.equip_detail_name);
		equipDetailValue = (TextView) findViewById(R.id.equip_detail_value);
		equipDetailName.setText(colname);
		if(AppUtils.isEmpty(colvalue)){
			equipDetailValue.setText("");
		}else{
			equipDetailValue.setText(colvalue);
			// The abnormal colour is applied only for these two values; any other value leaves the
			// current text colour as it is.
			if(colvalue.equals("异常") || colvalue.equals("否")) {
				equipDetailValue.setTextColor(AppUtils.getColorRes(mContext, R.color.color_inspect_record_status_abnormal));
			}
		}
		mTvDetail = (TextView) findViewById(R.id.tvDetail);
		mTvDetail.setText(detail);
		mIvArrow = (ImageView) findViewById(R.id.ivArrow);
		// The arrow shows only when there is detail text to expand.
		if (AppUtils.isEmpty(mTvDetail.getText().toString())) {
			mIvArrow.setVisibility(View.GONE);
		} else {
			mIvArrow.setVisibility(View.VISIBLE);
		}
		mIvArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the detail text between shown and hidden, and the arrow drawable
				// follows the new state.
				if (mTvDetail.getVisibility() == View.VISIBLE) {
					mTvDetail.setVisibility(View.GONE);
					mIvArrow.setBackgroundResource(R.drawable.arrow_down2);
				} else {
					mTvDetail.setVisibility(View.VISIBLE);
					mIvArrow.setBackgroundResource(R.drawable.arrow_up2);
				}
			}
		});
		mIvAttach = (ImageView) findViewById(R.id.ivAttach);
		if (!AppUtils.isEmpty(mFileId)) {
			mIvAttach.setVisibility(View.VISIBLE);
		} else {
			mIvAttach.setVisibility(View.GONE);
		}
		mIvAttach.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays disabled until openAttachment re-enables it, so repeated taps cannot start
				// several lookups at once.
				EquipDetailLayout.this.mIvAttach.setEnabled(false);
				new AttachmentOpenTask().execute();
			}
		});
	}

	class AttachmentOpenTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return queryLocalPath(params);
		}

		@Override
		protected void onPostExecute(String path) {
			openAttachment(path);
		}
		
		/**
		 * Returns localPath from the first matching row, or "" when there is no cursor or no row.
		 */
		protected String queryLocalPath(Void... params) {
			String selection = "fileId = ?";
			String[] selectionArgs = new String[]{String.valueOf(mFileId)};
			Cursor cursor = mContext.getContentResolver().query(
					QPIPhoneProvider.TASK_ATTACHMENTS_URI, null,
					selection, selectionArgs, null);
			String localPath = "";
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					localPath = cursor.getString(cursor.getColumnIndex("localPath"));
				}
				cursor.close();
			}
			return localPath;
		}

		protected void openAttachment(String localPath) {
			super.onPostExecute(localPath);
			mIvAttach.setEnabled(true);
			// A non-empty path is decrypted and opened; an empty one starts a download by mFileId
			// instead.
			if (!AppUtils.isEmpty(localPath)) {
				// 解密并打开
				mProgressDialog = AppUtils.showProgressDialogById(mContext, -1, R.string.please_wait_for_a_sec, true, false, mProgressDialog);
				AppUtils.decryptAndOpenFile(localPath, mContext, mProgressDialog);
			} else {
				// 下载并打开
				mProgressDialog = AppUtils.showProgressDialogById(mContext, -1, R.string.download_in_progress, true, false, mProgressDialog);
				DownloadListener downloadListener = new DownloadListener() {
					@Override
					public void onDownloadComplete() {
						// The download path's dialog is closed here once the download task reports
						// completion.
						mProgressDialog.dismiss();
					}
				};
				DownloadTask task = new DownloadTask(mContext);
				task.setListener(downloadListener);
				task.execute(mFileId);
			}
		}
	}
}
