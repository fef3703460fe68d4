/*
 * Fills a ListView with the sub-standards of one QPI, one row each with a checkbox and up to four
 * attachment thumbnails. The constructor attaches an adapter over an empty list and starts
 * LoadStandardsTask. In the background, the task resolves the qpiId, first through the task with
 * the given server task id and otherwise through the QPI row with the given _id. It then reads the
 * sub-standards in sort order together with their attachment file paths, and hands the results to
 * the shared mSSList and mSSCheckStatus on the UI thread. Checkbox changes write "1" or "0" into
 * mSSCheckStatus, keyed by the standard's content text. buildExtendsColumnJson serialises these
 * states.
 */
package com.talvifen.ui.customviews;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.model.QpiFormField;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;
import com.talvifen.util.AttachmentDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QpiStandardList {

	private Context context;

	private ContentResolver mContentResolver;

	private BaseAdapter mAdapter;

	/**
	 * The rows in display order. The adapter and buildExtendsColumnJson both index into this list
	 * by position.
	 */
	private ArrayList<QpiFormField> mSSList;

	private String taskId;

	private long mIdQpi;

	/**
	 * Maps a standard's content text to its check state. Rows with the same text share one entry.
	 */
	private HashMap<String, String> mSSCheckStatus;
	
	/**
	 * The thumbnail width: a quarter of the screen width, for example 1080*4/16 = 270 pixels.
	 */
	private int ivWidth;

	/**
	 * Stays null until a load returns at least one standard, so buildExtendsColumnJson returns ""
	 * before that.
	 */
	private JSONObject mExtendsColumnJsonObject = null;

	public QpiStandardList(ListView listView, Context context, String taskId,
			long mIdQpi) {
		this.context = context;
		this.taskId = taskId;
		this.mIdQpi = mIdQpi;
		mContentResolver = context.getContentResolver();

		// This cast requires the context to be an Activity.
		ivWidth = AppUtils.getScreenSize((Activity) context).width * 4 / 16;
		mSSList = new ArrayList<QpiFormField>();
		mSSCheckStatus = new HashMap<String, String>();

		mAdapter = new StandardAdapter();
		listView.setAdapter(mAdapter);
		
		new LoadStandardsTask().execute();
	}

	/**
	 * Produces {"bool":[{"colName":content,"defaultValue":state},...]}, pairing the i-th listed
	 * standard with its current state from the map. The same object is reused, so each call
	 * overwrites its "bool" array. The method returns "" when nothing has loaded or when a
	 * JSONException occurs.
	 */
	public String buildExtendsColumnJson() {
		String extendsColumn = "";
		if (mExtendsColumnJsonObject != null) {
			try {
				JSONArray standardsJsonArray = new JSONArray();
				for (int i = 0; i < mSSCheckStatus.size(); i++) {
					String colName = mSSList.get(i).getFiledContent();
					String defaultValue = mSSCheckStatus.get(colName);
					JSONObject standardsJsonObject = new JSONObject();
					standardsJsonObject.put("colName", colName);
					standardsJsonObject.put("defaultValue", defaultValue);
					standardsJsonArray.put(standardsJsonObject);
				}

				mExtendsColumnJsonObject.put("bool", standardsJsonArray);
				extendsColumn = mExtendsColumnJsonObject.toString();
			} catch (JSONException e) {
				extendsColumn = "";
				e.printStackTrace();
			}
		}
		Log.i("", "extendsColumn:" + extendsColumn);
		return extendsColumn;
	}

	/**
	 * Builds its own ssList and ssCheckStatus off the UI thread and hands them over only in
	 * applyResult, so the adapter never reads a list that is still being filled.
	 */
	private class LoadStandardsTask extends AsyncTask<Void, Void, Boolean> {

		private String qpiId = "";

		private ArrayList<QpiFormField> ssList;

		private HashMap<String, String> ssCheckStatus;

		@Override
		protected Boolean doInBackground(Void... params) {
			return loadStandards(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			applyResult(result);
		}

		/**
		 * Returns true whenever a qpiId was resolved, even if the QPI has no sub-standards. It
		 * returns false only when neither lookup finds a qpiId.
		 */
		protected Boolean loadStandards(Void... params) {
			// Loads the sub standards of the qpi together with their attachments
			Boolean boo = false;
			ssList = new ArrayList<QpiFormField>();
			ssCheckStatus = new HashMap<String, String>();
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			if (!AppUtils.isEmpty(taskId)) {
				// Look up the qpiId of the task by its server task id
				String where = "serverTaskId = '" + taskId
						+ "'";
				Cursor cursor = mContentResolver.query(QPIPhoneProvider.TASK_URI,
						null, where, null, null);
				if (cursor != null) {
					// The loop breaks after one row, so only the first matching task's qpiId is
					// used.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						qpiId = cursor.getString(cursor
								.getColumnIndex("qpiId"));
						break;
					}
					cursor.close();
				}
			}
			if (AppUtils.isEmpty(qpiId)) {
				// The value -1 means no QPI row id was given, so this fallback lookup is skipped.
				if(mIdQpi!=-1){
					String where = "_id = '"
							+ mIdQpi
							+ "'";
					Cursor cursor = mContentResolver.query(QPIPhoneProvider.QPI_LIST_URI, null, where,
							null, null);
					if (cursor != null) {
						if(cursor.moveToFirst()){
							qpiId = cursor.getString(cursor
									.getColumnIndex("qpiId"));
						}
						cursor.close();
					}
				}
			}
			if (!AppUtils.isEmpty(qpiId)) {
				String where = "qpiId = '" + qpiId
						+ "'";
				// Query the sub standards of the qpi in sort order
				Cursor cursor = mContentResolver.query(
						QPIPhoneProvider.QPI_SUB_STANDARD_URI, null, where,
						null, "sort ASC");
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						QpiFormField formField = new QpiFormField();
						formField
								.setFileId(cursor.getString(cursor
										.getColumnIndex("standardId")));
						formField
								.setFiledContent(cursor.getString(cursor
										.getColumnIndex("content")));
						formField
								.setDefaultValue(cursor.getString(cursor
										.getColumnIndex("defaultValue")));
						where = "serverTaskDetailId = '" + formField.getFileId() + "'";
						Cursor attasCursor = mContentResolver.query(
								QPIPhoneProvider.TASK_ATTACHMENTS_URI, null,
								where, null, null);
						if (attasCursor != null) {
							attasCursor.moveToFirst();
							List<String> attachList = new ArrayList<String>();
							while (!attasCursor.isAfterLast()) {
								String filePath = attasCursor
										.getString(attasCursor
												.getColumnIndex("savePath"));
								// A stored savePath is used only if the file still exists on disk.
								if (!AppUtils.isEmpty(filePath)) {
									File attachFile = new File(filePath);
									if (attachFile != null && attachFile.exists()) {
										attachList.add(filePath);
									}
								} else {
									String fileId = attasCursor
											.getString(attasCursor
													.getColumnIndex("fileId"));
									// When no path is stored, the attachment downloader gets the
									// fileId and the shared ops list. A returned path counts only
									// if that file already exists.
									filePath = AttachmentDownloader
											.queueAttachmentUpdate(context, fileId, ops);
									if(!AppUtils.isEmpty(filePath)){
										File attachFile = new File(filePath);
										if (attachFile != null&& attachFile.exists()) {
											attachList.add(filePath);
										}
									}
								}
								Log.i("filePath", "" + filePath);
								attasCursor.moveToNext();
							}
							formField.setAttachList(attachList);
							attasCursor.close();
						}
						ssList.add(formField);
						// Each standard starts with its stored default value as its check state. A
						// later row with the same content overwrites an earlier one.
						ssCheckStatus.put(formField.getFiledContent(),
								formField.getDefaultValue());
						cursor.moveToNext();
					}
					cursor.close();
				}
				// Operations gathered across every attachment are applied in one batch after all
				// cursors are closed. Failures are only printed, and the load still reports
				// success.
				if(ops.size()>0){
					try {
						mContentResolver.applyBatch("com.talvifen.provider.qpiprovider.phone",
								ops);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
				}
				boo = true;
			}
			return boo;
		}

		/**
		 * Runs on the UI thread. addAll appends, so a second load would add duplicate rows after
		 * the existing ones. The check-state map is replaced outright.
		 */
		protected void applyResult(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				if (ssList != null) {
					mSSList.addAll(ssList);
				}
				mSSCheckStatus = ssCheckStatus;
				// Loaded standards give the object that buildExtendsColumnJson puts their states in.
				if (!mSSCheckStatus.isEmpty()) {
					mExtendsColumnJsonObject = new JSONObject();
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private class ViewHolder {

		public TextView tvQpiCheckStandard;

		public CheckBox checkBoxStatus;

		public LinearLayout mediaLayout;

		public ImageView ivPhoto1;
		public ImageView ivPhoto2;
		public ImageView ivPhoto3;
		public ImageView ivPhoto4;

		public HorizontalScrollView hsvLayout;
	}

	private class StandardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mSSList.size();
		}

		/**
		 * Returns the position itself rather than the standard, and positions also serve as item
		 * ids.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;
			ViewHolder holder = null;
			// Rows are recycled. A new view caches its child views in a ViewHolder tag, and a
			// reused view reads them back from that tag.
			if (convertView == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.list_item_qpi_standard_picture, null);
				holder = new ViewHolder();
				holder.tvQpiCheckStandard = (TextView) view
						.findViewById(R.id.tvQpiCheckStandard);
				holder.checkBoxStatus = (CheckBox) view
						.findViewById(R.id.rgCheckStatus);
				holder.mediaLayout = (LinearLayout) view
						.findViewById(R.id.mediaLayout);
				holder.ivPhoto1 = (ImageView) view.findViewById(R.id.ivPhoto1);
				holder.ivPhoto2 = (ImageView) view.findViewById(R.id.ivPhoto2);
				holder.ivPhoto3 = (ImageView) view.findViewById(R.id.ivPhoto3);
				holder.ivPhoto4 = (ImageView) view.findViewById(R.id.ivPhoto4);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			holder.tvQpiCheckStandard.setText(mSSList.get(position)
					.getFiledContent());
			String status = mSSCheckStatus.get(mSSList.get(position)
					.getFiledContent());

			class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

				private int position;

				public CheckChangeListener(int position) {
					this.position = position;
				}

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean arg1) {
					if (buttonView.isChecked()) {
						mSSCheckStatus
								.put(mSSList.get(position).getFiledContent(),
										"1");
					} else {
						mSSCheckStatus
								.put(mSSList.get(position).getFiledContent(),
										"0");
					}
				}
			}

			// The listener for this position must be attached before setChecked. If it were not, a
			// recycled checkbox would fire the previous row's listener and write this row's state
			// under the old row's key.
			holder.checkBoxStatus.setOnCheckedChangeListener(new CheckChangeListener(
					position));

			// Any state other than "1", including a missing entry, shows unchecked. If this
			// changes a recycled box from checked to unchecked, the new listener stores "0".
			if ("1".equals(status)) {
				holder.checkBoxStatus.setChecked(true);
			} else {
				holder.checkBoxStatus.setChecked(false);
			}

			List<String> attachList = mSSList.get(position).getAttachList();
			// At most four thumbnails are shown, and further attachments are ignored. Slots beyond
			// the list size stay INVISIBLE, which keeps their space in the row.
			if (attachList != null && attachList.size() > 0) {
				holder.mediaLayout.setVisibility(View.VISIBLE);
				int size = attachList.size();
				if (size >= 1) {
					holder.ivPhoto1.setVisibility(View.VISIBLE);
					// The tag records which path this image view currently shows. The load task is
					// started right after it.
					holder.ivPhoto1.setTag(attachList.get(0));
					ImageLoadTask imageLoadTask = new ImageLoadTask(
							attachList.get(0), holder.ivPhoto1, ivWidth,
							"substandard");
					imageLoadTask.execute();
				} else {
					holder.ivPhoto1.setVisibility(View.INVISIBLE);
				}

				if (size >= 2) {
					holder.ivPhoto2.setVisibility(View.VISIBLE);
					holder.ivPhoto2.setTag(attachList.get(1));
					ImageLoadTask imageLoadTask = new ImageLoadTask(
							attachList.get(1), holder.ivPhoto2, ivWidth,
							"substandard");
					imageLoadTask.execute();
				} else {
					holder.ivPhoto2.setVisibility(View.INVISIBLE);
				}

				if (size >= 3) {
					holder.ivPhoto3.setVisibility(View.VISIBLE);
					holder.ivPhoto3.setTag(attachList.get(2));
					ImageLoadTask imageLoadTask = new ImageLoadTask(
							attachList.get(2), holder.ivPhoto3, ivWidth,
							"substandard");
					imageLoadTask.execute();
				} else {
					holder.ivPhoto3.setVisibility(View.INVISIBLE);
				}

				if (size >= 4) {
					holder.ivPhoto4.setVisibility(View.VISIBLE);
					holder.ivPhoto4.setTag(attachList.get(3));
					ImageLoadTask imageLoadTask = new ImageLoadTask(
							attachList.get(3), holder.ivPhoto4, ivWidth,
							"substandard");
					imageLoadTask.execute();
				} else {
					holder.ivPhoto4.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.mediaLayout.setVisibility(View.GONE);
			}
			return view;
		}
	}

}
