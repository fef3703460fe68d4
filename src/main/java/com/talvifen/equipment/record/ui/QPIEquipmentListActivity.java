/*
 * Lists the devices stored under the current user's id and links them to scanning, device details
 * and a background sync. onCreate has initViews bind the list to DeviceListAdapter, which reads
 * the shared deviceList field. LoadDevicesTask then queries the device provider off the main
 * thread, refills that list and notifies the adapter. Scan results and returns from the detail
 * screens come back through onActivityResult, which either opens a detail screen or reloads the
 * list. The sync button runs a DeviceSyncTask on a shared HTTP pool, and its progress arrives as
 * numbered states in onMessage, which drive one progress dialog and an attachment-upload dialog.
 */
package com.talvifen.equipment.record.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.equipment.record.sync.DeviceSyncTask;
import com.talvifen.model.DeviceInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.selnedor.ui.customviews.NoOpTouchListener;

import java.util.ArrayList;

public class QPIEquipmentListActivity extends BaseFlingActivity implements AdapterView.OnItemClickListener, MessageRunnable.MessageListener2 {

	/**
	 * Marker for a scanned value that already carries the device code, so onActivityResult removes
	 * it and sends the rest to the info screen without decoding.
	 */
	public static final String URL = "http://m.scan.example/?sn=";
	/**
	 * Request code for both detail screens; an OK result with this code makes onActivityResult
	 * reload the list.
	 */
	public static final int REQUEST_FOR_EQUIPMENT_INFO = 561;
	public static final String SHOULD_DECODE = "SHOULD_DECODE";
	public static final String DEVICE_CODE = "device_code";
	/**
	 * Key for the scanned value passed to either detail screen; a tap on a list row passes its
	 * code under DEVICE_CODE instead.
	 */
	public static final String QP_CODE = "qr_code";

	private Button btnRight = null, btnMid = null;
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private ArrayList<DeviceInfo> deviceList = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Attachment upload dialog, built on the first state 38 and reused while it shows; the text
	 * and bar fields below are only set once it has been built.
	 */
	private AlertDialog mAttachmentDialog;
	private TextView mAttachmentMessage, mAttachmentProcess,
			mAttachmentPercentage;
	/**
	 * Handler of the sync task now running, reassigned on each sync, so the attachment dialog's
	 * exit button can send message 39 back to it.
	 */
	private Handler mChildHandler;
	private ProgressBar mAttachmentProcessBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment_recording);
		initViews();
		loadDevices();
	}

	private void loadDevices() {
		new LoadDevicesTask().execute();
	}

	private void initViews() {
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.device_list);

		btnMid = (Button) findViewById(R.id.btnMid);
		btnMid.setVisibility(View.VISIBLE);

		btnMid.setBackgroundResource(R.drawable.btn_sync_bg);

		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setBackgroundResource(R.drawable.all_contact_top_icon_add);
		btnRight.setOnTouchListener(new NoOpTouchListener());

		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		// The adapter is kept in a field so LoadDevicesTask can notify it after refilling
		// deviceList.
		listView.setAdapter(adapter = new DeviceListAdapter());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tag is the device code set in getView, so a row whose device has a null code does
		// nothing when tapped.
		String deviceCode = (String) view.getTag();
		if (deviceCode != null) {
			Intent intent = new Intent(this, QPIEquipmentInfoActivity.class);
			intent.putExtra(DEVICE_CODE, deviceCode);
			startActivityForResult(intent, REQUEST_FOR_EQUIPMENT_INFO);
		}
	}

	public void onBtnBackClicked(View v) {
		finish();
	}

	public void onBtnMidClicked(View v) {
		// The returned dialog is kept because most states in onMessage only call setMessage on it,
		// so it must be set before the task starts sending states.
		mProgressDialog = AppUtils.showProgressDialogById(this, -1,
				R.string.please_wait_for_a_sec, false, false, mProgressDialog);
		DeviceSyncTask task = new DeviceSyncTask(this, this);
		// Taken before the task is queued so the attachment dialog can signal this same task.
		mChildHandler = task.mChildHandler;
		ThreadPools.HTTP_THREAD_POOL.execute(task);
	}

	public void onBtnRightClicked(View v) {
		Intent intent = new Intent(this, CaptureActivity.class);
		// 409 is the request code that onActivityResult checks for scan results.
		startActivityForResult(intent, 409);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode) {
			// 409: result of the QR code scan
			if (409 == requestCode) {
				// The scanner returns its text under the "barcoderesult" extra; data must be
				// non-null whenever the result is OK.
				String result = data.getExtras().getString("barcoderesult");
				if(!AppUtils.isEmpty(result)) {
					boolean shouldDecode = true;
					// Every occurrence of URL is removed, so a value made of the marker followed
					// by "A12" opens the info screen with "A12" and no decoding; a bare marker
					// leaves an empty code and only shows a toast.
					if (result.contains(URL)) {
						result = result.replace(URL, "");
						if (AppUtils.isEmpty(result)) {
							Toast.makeText(this, R.string.device_code_is_empty, Toast.LENGTH_LONG).show();
							return;
						}
						shouldDecode = false;
					}

					Intent intent = null;
					// Values without the marker go to the operation screen with SHOULD_DECODE
					// true.
					if(shouldDecode) {
						intent = new Intent(this, QPIDeviceOperationActivity.class);
					} else {
						intent = new Intent(this, QPIEquipmentInfoActivity.class);
					}
					intent.putExtra(QP_CODE, result);
					intent.putExtra(SHOULD_DECODE, shouldDecode);
					startActivityForResult(intent, REQUEST_FOR_EQUIPMENT_INFO);
				}
			} else if(REQUEST_FOR_EQUIPMENT_INFO == requestCode) {
				// Either detail screen returning OK triggers a fresh query, so the rows match the
				// stored records again.
				loadDevices();
			}
		}
	}

	/**
	 * Reads the activity's deviceList directly and reports zero rows until the first load creates
	 * it.
	 */
	private class DeviceListAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;

		@Override
		public int getCount() {
			return deviceList != null ? deviceList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return deviceList != null ? deviceList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row view is inflated only when none is given to reuse; a reused row is refilled
			// and retagged for its new position.
			if (convertView == null) {
				if (inflater == null) {
					inflater = getLayoutInflater();
				}
				convertView = inflater.inflate(R.layout.equipment_list_item,
						null);
			}
			DeviceInfo info = deviceList.get(position);
			((TextView) convertView.findViewById(R.id.tvEquipmentName))
					.setText(info.getDeviceName());
			((TextView) convertView.findViewById(R.id.tvEquipmentCode))
					.setText(info.getDeviceCode());
			// onItemClick reads this tag to open the detail screen.
			convertView.setTag(info.getDeviceCode());
			return convertView;
		}
	}

	/**
	 * 加载设备信息(默认加载用户自己添加的设备，即用户的userId与添加设备时保存的记录的userId一致)
	 *
	 */
	private class LoadDevicesTask extends
			AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryDevices(params);
		}

		protected Cursor queryDevices(Void... params) {
			ContentResolver contentResolver = getContentResolver();
			// Only rows whose userId column matches the user id stored in preferences are
			// returned.
			String currentUserId = QPIApplication.getPreference("userId", "");
			Cursor result = contentResolver.query(QPIPhoneProvider.DEVICE_URI,
					null, "userId=?",
					new String[] { currentUserId }, null);
			return result;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			showDevices(result);
		}

		/**
		 * Called from onPostExecute on the main thread, so deviceList is only changed on the
		 * thread where the adapter reads it.
		 */
		protected void showDevices(Cursor result) {
			super.onPostExecute(result);
			if (deviceList != null) {
				// Removing the list from itself empties it in place, keeping the object the
				// adapter reads.
				deviceList.removeAll(deviceList);
			} else {
				deviceList = new ArrayList<DeviceInfo>();
			}
			// Reads rows from the first until past the last; an empty cursor is past the last at
			// once and leaves the list empty.
			result.moveToFirst();
			while (!result.isAfterLast()) {
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.setDeviceCode(result.getString(result
						.getColumnIndex("deviceCode")));
				deviceInfo.setDeviceName(result.getString(result
						.getColumnIndex("deviceName")));
				deviceInfo.setDeviceDescription(result.getString(result
						.getColumnIndex("deviceDescription")));
				deviceInfo.setDeviceLocation(result.getString(result
						.getColumnIndex("deviceLocation")));

				deviceList.add(deviceInfo);
				result.moveToNext();
			}
			// The task owns the cursor it queried, so it closes it once every row has been copied.
			result.close();
			adapter.notifyDataSetChanged();
		}
	}

	/* (non-Javadoc)
	 * @see com.talvifen.util.MessageRunnable.MessageListener2#onMessage(int, java.lang.String, java.lang.Object)
	 */
	@Override
	public void onMessage(int state, String infoString, Object extraInfo) {
		// state codes are sent by the sync task
		switch (state) {
		// States 90 to 94, 85 to 87 and 57 only change the text of the dialog opened by
		// onBtnMidClicked.
		case 90:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.load_city_info));
			break;
		case 91:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.load_device_level_info));

			break;
		case 92:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.load_brand_info));
			break;
		case 93:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.load_model_info));
			break;
		case 94:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.load_region));
			break;
		case 54:
			// States 54, 67, 97 to 100 instead reassign mProgressDialog from
			// showProgressDialogById with a new message.
			mProgressDialog = AppUtils.showProgressDialogById(this, -1,
					R.string.login_in_progress, true, false, mProgressDialog);
			break;
		case 85:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.load_device_system));
			break;
		case 86:
			mProgressDialog
					.setMessage(AppUtils
							.getResString(this,
									R.string.submit_device_to_server));
			break;
		case 87:
			mProgressDialog
					.setMessage(AppUtils
							.getResString(this,
									R.string.submit_relative_device_to_server));
			break;
		case 57:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.upload_attachment));
			break;

		case 88:
			// States 88, 89, 70 and 101 close the dialog and show a failure toast, and the
			// activity stays open.
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.submit_device_to_server_failed,Toast.LENGTH_LONG).show();
			break;
		case 89:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.submit_relative_device_to_server_failed,Toast.LENGTH_LONG).show();
			break;
		case 67:
			mProgressDialog = AppUtils.showProgressDialogById(this, -1,
					R.string.begin_authorize, true, false, mProgressDialog);
			break;
		case 63:
			// State 63 opens the authorize screen and finishes with result 405; states 404, 69, 68
			// and 53 do the same toward the login screen after a toast.
			startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
			AppUtils.dismissDialog(mProgressDialog);
			setResult(405);
			finish();
			break;
		case 99:
			mProgressDialog = AppUtils.showProgressDialogById(this, -1,
					R.string.load_authorized_location, true, false,
					mProgressDialog);
			break;
		case 98:
			mProgressDialog = AppUtils.showProgressDialogById(this, -1,
					R.string.load_authorized_building, true, false,
					mProgressDialog);
			break;
		case 97:
			mProgressDialog = AppUtils.showProgressDialogById(this, -1,
					R.string.load_authorized_project, true, false,
					mProgressDialog);
			break;
		case 404:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.sync_user_not_found,
					Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 69:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.sync_user_department_not_found,
					Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 68:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.sync_user_password_error,
					Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 30:
			AppUtils.dismissDialog(mProgressDialog);
			AppUtils.showSyncSuccessDialog(this);
			// State 30 is the only one that reloads the list after a sync.
			loadDevices();
			break;
		case 31:
			// State 31 closes the attachment dialog as well as the progress dialog.
			AppUtils.dismissDialog(mAttachmentDialog);
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.syc_failed, Toast.LENGTH_LONG).show();
			break;
		case 33:
			AppUtils.showStatusDialog(this);
			AppUtils.dismissDialog(mProgressDialog);
			break;
		case 70:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG)
					.show();
			break;
		case 53:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG)
					.show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 100:
			mProgressDialog = AppUtils.showProgressDialogById(this, -1,
					R.string.submit_location, true, false,
					mProgressDialog);
			break;
		case 101:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.submit_location_failed,
					Toast.LENGTH_LONG).show();
			break;
		case 75:
			AppUtils.dismissDialog(mProgressDialog);
			AppUtils.showTimeErrorDialog(this);
			break;
		case 49:
			// State 49 carries progress as a decimal string, so "42" sets the texts "42" and "42%"
			// and the bar to 42; it is ignored unless the attachment dialog is showing.
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentProcess.setText(infoString + "");
				mAttachmentPercentage.setText(infoString + "%");
				mAttachmentProcessBar.setProgress(Integer.parseInt(infoString));
			}
			break;
		case 38:
			mProgressDialog.setMessage(AppUtils.getResString(this,
					R.string.upload_attachment));
			// State 38 starts a new attachment: it builds the dialog and keeps its views in
			// fields, or resets the showing dialog to zero; extraInfo, when present, becomes the
			// message.
			if (mAttachmentDialog == null || !mAttachmentDialog.isShowing()) {
				View progressView = View.inflate(QPIEquipmentListActivity.this,
						R.layout.processdialog, null);
				mAttachmentMessage = (TextView) progressView
						.findViewById(R.id.message);
				mAttachmentProcess = (TextView) progressView
						.findViewById(R.id.process);
				mAttachmentPercentage = (TextView) progressView
						.findViewById(R.id.percentage);
				mAttachmentProcessBar = (ProgressBar) progressView
						.findViewById(R.id.progress_horizontal);
				String messageString = "";
				if (extraInfo != null) {
					messageString = (String) extraInfo;
				}
				mAttachmentMessage.setText(messageString);
				mAttachmentProcess.setText("0");
				mAttachmentPercentage.setText("0%");
				mAttachmentProcessBar.setProgress(0);
				mAttachmentDialog = new AlertDialog.Builder(
						QPIEquipmentListActivity.this).setView(progressView)
						.setTitle(R.string.upload_attachment)
						.setNegativeButton(R.string.exit,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										// Exit closes the dialog and asks the sync task, through
										// its handler, to handle message 39.
										dialog.dismiss();
										mChildHandler
												.sendEmptyMessage(39);
									}
								}).create();
				// Back and outside taps cannot cancel it, so the exit button is the user's only
				// way to close it.
				mAttachmentDialog.setCancelable(false);
				mAttachmentDialog.show();
			} else {
				String messageString = "";
				if (extraInfo != null) {
					messageString = (String) extraInfo;
				}
				mAttachmentMessage.setText(messageString);
				mAttachmentProcess.setText("0");
				mAttachmentPercentage.setText("0%");
				mAttachmentProcessBar.setProgress(0);
			}
			break;
		case 56:
			// State 56 closes only the attachment dialog and leaves the progress dialog open.
			AppUtils.dismissDialog(mAttachmentDialog);
			break;
		default:
			break;
		}
	}
}
