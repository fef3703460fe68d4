/*
 * Shows the current user's assets, read from the provider's asset table and filtered by the stored
 * userId preference, as a list of name and code rows. Loading runs on a plain background thread
 * and hands the rows to the UI thread, which swaps them into assertList for the adapter to read.
 * Tapping a row opens AssertRecordActivity for that asset's code, and a RESULT_OK from it reloads
 * the list. The middle button starts a DeviceSyncTask on the HTTP thread pool. The task reports
 * through onMessage, which drives a progress dialog, an attachment upload dialog, toasts and
 * redirects to login or authorization, and reloads the list on success.
 */
package com.talvifen.equipment.record.asserts.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.record.sync.DeviceSyncTask;
import com.talvifen.model.AssertInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.thread.ThreadPools;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;

import java.util.ArrayList;

/**
 * Displays the equipment list activity
 */
public class AssertListActivity extends BaseActivity 
		implements AdapterView.OnItemClickListener, MessageRunnable.MessageListener2 {
	
	private BaseAdapter adapter = null;
	
	private ListView listView;
	
	/**
	 * Null stands for no rows, and getCount then reports 0. Only updateAssertList, running on the
	 * UI thread, replaces this field, which keeps adapter reads and writes on one thread.
	 */
	private ArrayList<AssertInfo> assertList = null;
	
	/**
	 * This is the request code for AssertRecordActivity. onActivityResult reloads the list only
	 * for this code combined with RESULT_OK.
	 */
	private static final int REQUEST_FOR_EQUIPMENT_INFO = 0x112;
	
	private ProgressDialog mProgressDialog = null;
	private AlertDialog mAttachmentDialog = null;
	private TextView mAttachmentMessage = null;
	private TextView mAttachmentProcess = null;
	private TextView mAttachmentPercentage = null;
	private ProgressBar mAttachmentProcessBar = null;
	/**
	 * This handler is taken from the running DeviceSyncTask so the attachment dialog's exit button
	 * can send it message 39. It stays null until the sync button is first pressed.
	 */
	private Handler mChildHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment_recording);
		initViews();
		loadAssertList();
	}
	
	/**
	 * Each call starts a new thread. Calls that overlap may finish in any order, and whichever
	 * finishes last sets the list.
	 */
	private void loadAssertList() {
		AssertLoader loader = new AssertLoader();
		Thread thread = new Thread(loader);
		thread.start();
	}

	private class AssertLoader implements Runnable {
		
		@Override
		public void run() {
			// The query runs off the UI thread. Only its result is posted back, because the
			// adapter's data must change on the UI thread.
			final ArrayList<AssertInfo> list = queryAssertList();
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateAssertList(list);
				}
			});
		}
		
		private ArrayList<AssertInfo> queryAssertList() {
			ContentResolver resolver = getContentResolver();
			// Rows are filtered by the stored userId preference, with an empty string used when
			// none is stored.
			String qpiId = QPIApplication.getPreference("userId", "");
			try {
				Cursor cursor = resolver.query(QPIPhoneProvider.ASSERT_TABLE_URI, 
						new String[]{
						"assertCode", "assertName"
				}, "userId=?", new String[]{qpiId}, null);
				// The method returns null when the resolver gives no cursor or the query throws,
				// and an empty list when the cursor has no rows. updateAssertList treats both
				// cases as no rows.
				if (cursor != null) {
					cursor.moveToFirst();
					ArrayList<AssertInfo> list = new ArrayList<AssertInfo>();
					while (!cursor.isAfterLast()) {
						AssertInfo asset = new AssertInfo();
						asset.setAssertCode(cursor.getString(cursor.getColumnIndex("assertCode")));
						asset.setAssertName(cursor.getString(cursor.getColumnIndex("assertName")));
						list.add(asset);
						cursor.moveToNext();
					}
					cursor.close();
					return list;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		private void updateAssertList(ArrayList<AssertInfo> list) {
			// The old list is dropped and the adapter is notified before the new list is
			// installed. The new list is a copy, so the adapter holds its own instance. A null or
			// empty result leaves assertList null.
			assertList = null;
			adapter.notifyDataSetChanged();
			if (null != list && list.size() > 0) {
				assertList = new ArrayList<AssertInfo>(list);
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	private void initViews() {
		final TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.device_list);
		
		Button btnMid = (Button)findViewById(R.id.btnMid);
		btnMid.setBackgroundResource(R.drawable.btn_sync_bg);
		btnMid.setVisibility(View.VISIBLE);
		
		Button btnRight = (Button)findViewById(R.id.btnRight);
		btnRight.setVisibility(View.GONE);
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		
		adapter = new AssertAdapter();
		listView.setAdapter(adapter);
	}
	
	private class AssertAdapter extends BaseAdapter {
		
		private LayoutInflater inflater = null;
		
		@Override
		public int getCount() {
			return assertList != null ? assertList.size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			return (assertList != null ? assertList.get(position) : null);
		}
		
		@Override
		public long getItemId(int position) {
			// Row ids are list positions, not asset identifiers.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The inflater is fetched on first need and reused for later rows.
				if (inflater == null) {
					inflater = getLayoutInflater();
				}
				convertView = inflater.inflate(R.layout.equipment_list_item, null);
			}
			// assertList is non-null here, because getView is only asked for positions below
			// getCount, which is 0 when the list is null.
			final AssertInfo assert_ = assertList.get(position);
			final TextView tvEquipmentName = (TextView) convertView.findViewById(R.id.tvEquipmentName);
			tvEquipmentName.setText(assert_.getAssertName());
			final TextView tvEquipmentCode = (TextView) convertView.findViewById(R.id.tvEquipmentCode);
			final String strAssertCode = assert_.getAssertCode();
			tvEquipmentCode.setText(strAssertCode);
			// The asset code is stored as the row's tag because onItemClick reads it from the
			// tapped view rather than from the adapter.
			convertView.setTag(strAssertCode);
			return convertView;
		}
	}
	
	public void onBtnBackClicked(View view) {
		finish();
	}
	
	public void onBtnMidClicked(View view) {
		// The dialog must exist before the task starts, because many onMessage cases call
		// setMessage on mProgressDialog without a null check.
		mProgressDialog = AppUtils.showProgressDialogById(this, 
				-1, R.string.please_wait_for_a_sec, false, false,
				mProgressDialog);
		// The activity is passed as both the context and the listener that receives onMessage.
		DeviceSyncTask task = new DeviceSyncTask(this, this, true);
		// The handler is captured before execute, so it is already in place when the task reports
		// an upload start.
		mChildHandler = task.mChildHandler;
		ThreadPools.HTTP_THREAD_POOL.execute(task);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A row without a tag yields null, and the tap is then ignored.
		String qrCode = (String) view.getTag();
		if (null != qrCode) {
			Intent intent = new Intent(this, AssertRecordActivity.class);
			intent.putExtra("qr_code", qrCode);
			// The record screen is opened with SHOULD_EDIT false, and only a RESULT_OK back
			// triggers a reload.
			intent.putExtra("SHOULD_EDIT", false);
			startActivityForResult(intent, REQUEST_FOR_EQUIPMENT_INFO);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode) {
			if (REQUEST_FOR_EQUIPMENT_INFO == requestCode) {
				loadAssertList();
			}
		}
	}

	// Status and progress messages posted by the device sync task
	@Override
	public void onMessage(int messageId, String textId, Object object) {
		// Ids 68, 404, 69 and 53 each dismiss the progress dialog, show a toast, open the login
		// screen, set result 405 and finish this screen. Id 63 does the same toward the
		// authorization screen, without a toast. Ids 54, 67 and 97 to 100 call
		// showProgressDialogById to show a new message. Ids 57, 85 to 87 and 90 to 94 only change
		// the current dialog's text, so they need an existing mProgressDialog.
		switch (messageId) {
		case 33:
			AppUtils.showSyncFailedDialog(this);
			AppUtils.dismissDialog(mProgressDialog);
			break;
		// This is the only case that reloads the list, so freshly synced assets appear right away.
		case 30:
			AppUtils.dismissDialog(mProgressDialog);
			AppUtils.showSyncSuccessDialog(this);
			loadAssertList();
			break;
		case 54:
			mProgressDialog = AppUtils.showProgressDialogById(this, 
					-1,R.string.login_in_progress, true, false,
					mProgressDialog);
			break;
		case 67:
			mProgressDialog = AppUtils.showProgressDialogById(this, 
					-1,R.string.begin_authorize, true, false,
					mProgressDialog);
			break;
		case 68:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 404:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 69:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 70:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
			break;
		case 53:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, QPILoginActivity.class));
			setResult(405);
			finish();
			break;
		case 63:
			startActivity(new Intent(this, QPIAuthorizeCommonActivity.class));
			AppUtils.dismissDialog(mProgressDialog);
			setResult(405);
			finish();
			break;
		case 75:
			AppUtils.dismissDialog(mProgressDialog);
			AppUtils.showTimeErrorDialog(this);
			break;
		case 97:
			mProgressDialog = AppUtils.showProgressDialogById(this, 
					-1,R.string.load_authorized_project, true, false,
					mProgressDialog);
			break;
		case 98:
			mProgressDialog = AppUtils.showProgressDialogById(this, 
					-1,R.string.load_authorized_building, true, false,
					mProgressDialog);
			break;
		case 99:
			mProgressDialog = AppUtils.showProgressDialogById(this, 
					-1,R.string.load_authorized_location, true, false,
					mProgressDialog);
			break;
		case 57:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));
			break;
		case 49:
			// textId carries the percentage as text, and Integer.parseInt throws if it is not a
			// plain integer. Updates are dropped while the upload dialog is not showing.
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentProcess.setText("" + textId);
				mAttachmentPercentage.setText(textId + "%");
				mAttachmentProcessBar.setProgress(Integer.parseInt(textId));
			}
			break;
		case 38: {
			// A missing file name falls back to an empty string, which keeps the cast and the
			// setText calls safe from null.
			String fileName = "";
			if (object != null) {
				fileName = (String) object;
			}
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.upload_attachment));
			// A new upload resets an already open dialog to zero for the new file, or builds the
			// dialog on first use. The dialog is non-cancelable, so only its exit button closes
			// it, and that button also sends 39 to the sync task's handler.
			if (mAttachmentDialog != null && mAttachmentDialog.isShowing()) {
				mAttachmentMessage.setText(fileName);
				mAttachmentProcess.setText("0");
				mAttachmentPercentage.setText("0%");
				mAttachmentProcessBar.setProgress(0);
			} else {
				View view = View.inflate(this, R.layout.processdialog, null);
				mAttachmentMessage = (TextView) view.findViewById(R.id.message);
				mAttachmentProcess = (TextView) view.findViewById(R.id.process);
				mAttachmentPercentage = (TextView) view.findViewById(R.id.percentage);
				mAttachmentProcessBar = (ProgressBar) view.findViewById(R.id.progress_horizontal);
				mAttachmentMessage.setText(fileName);
				mAttachmentProcess.setText("0");
				mAttachmentPercentage.setText("0%");
				mAttachmentProcessBar.setProgress(0);
				mAttachmentDialog = new AlertDialog.Builder(this).setView(view)
						.setTitle(R.string.upload_attachment)
						.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mChildHandler.sendEmptyMessage(39);
							}
						}).create();
				mAttachmentDialog.setCancelable(false);
				mAttachmentDialog.show();
			}
		}
		break;
		case 56:
			// Id 56 closes only the upload dialog. Id 31 closes both dialogs and reports the
			// failure.
			AppUtils.dismissDialog(mAttachmentDialog);
			break;
		case 31:
			AppUtils.dismissDialog(mAttachmentDialog);
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.syc_failed, Toast.LENGTH_LONG).show();
			break;
		case 85:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.load_device_system));
			break;
		case 86:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.submit_device_to_server));
			break;
		case 87:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.submit_relative_device_to_server));
			break;
		case 88:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.submit_device_to_server_failed, Toast.LENGTH_LONG).show();
			break;
		case 89:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.submit_relative_device_to_server_failed, Toast.LENGTH_LONG).show();
			break;
		case 90:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.load_city_info));
			break;
		case 91:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.load_device_level_info));
			break;
		case 92:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.load_brand_info));
			break;
		case 93:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.load_model_info));
			break;
		case 94:
			mProgressDialog.setMessage(AppUtils.getResString(this, R.string.load_region));
			break;
		case 100:
			mProgressDialog = AppUtils.showProgressDialogById(this, 
					-1,R.string.submit_location, true, false,
					mProgressDialog);
			break;
		case 101:
			AppUtils.dismissDialog(mProgressDialog);
			Toast.makeText(this, R.string.submit_location_failed, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}
}
