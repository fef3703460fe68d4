/*
 * Shows the current user's devices, read from the device content provider on a background task,
 * and drives a sync task and a barcode scan from the same screen. LoadDevicesTask queries rows for
 * the stored userId and copies them into deviceList, which DeviceAdapter reads directly to draw
 * each row. The sync button starts DeviceSyncTask2 with this activity as its listener, so every
 * progress or error code comes back through onMessage, which updates one shared progress dialog
 * and a separate attachment-upload dialog. A scanned barcode leads either to a device detail
 * lookup or to a new engine room screen.
 */
package com.talvifen.equipment.record.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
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

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.equipment.record.sync.DeviceDetailTask;
import com.talvifen.equipment.record.sync.DeviceSyncTask2;
import com.talvifen.model.DeviceInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.QPIAuthorizeCommonActivity;
import com.talvifen.ui.QPILoginActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.util.MessageRunnable;
import com.selnedor.ui.customviews.NoOpTouchListener;

import java.util.ArrayList;

public class QPIDeviceListActivity extends BaseActivity implements AdapterView.OnItemClickListener, MessageRunnable.MessageListener2 {

    private Button btnRight = null;
    private Button btnMid = null;
    private ListView listView = null;
    private BaseAdapter adapter = null;

    /**
     * Stays null until the first load finishes; the adapter reports zero rows while it is null,
     * and later loads empty and refill the same list.
     */
    private ArrayList<DeviceInfo> deviceList = null;

    /**
     * Passed into every AppUtils.showProgressDialogById call and replaced by what that call
     * returns, so all tasks and message codes share this one field.
     */
    private ProgressDialog mProgressDialog = null;
    private AlertDialog mAttachmentDialog = null;
    private TextView mAttachmentMessage = null;
    private TextView mAttachmentProcess = null;
    private TextView mAttachmentPercentage = null;
    private ProgressBar mAttachmentProcessBar = null;
    /**
     * Taken from the sync task when sync starts; the attachment dialog's exit button sends it
     * message 39.
     */
    private Handler mChildHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equipment_recording);
        initViews();
        // onResume follows onCreate in the Android lifecycle, so a first launch starts this load
        // and then a second one; each refills the list from scratch.
        loadDevices();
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
        // The adapter is attached before any data exists; getCount returns 0 until fillDeviceList
        // fills deviceList and notifies it.
        listView.setAdapter(adapter = new DeviceAdapter());
    }

    private void loadDevices() {
        new LoadDevicesTask().execute(new Void[0]);
    }

    /**
     * These public handlers take a View, which is the signature Android requires for click
     * handlers named in a layout.
     */
    public void onBtnBackClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onBtnMidClicked(View view) {
        mProgressDialog = AppUtils.showProgressDialogById(QPIDeviceListActivity.this, -1, R.string.please_wait_for_a_sec,
                false, false, mProgressDialog);

        // The activity is passed both as context and as the message listener, so the task's
        // results arrive in onMessage.
        DeviceSyncTask2 task = new DeviceSyncTask2(this, this);
        // Read before execute so the handler is in place by the time the task reports an
        // attachment upload.
        mChildHandler = task.mChildHandler;
        task.execute(new Void[0]);
    }

    public void onBtnRightClicked(View view) {
        // Request code 409 is matched in onActivityResult to read the scanned barcode.
        startActivityForResult(new Intent(this, CaptureActivity.class), 409);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as a cancelled scan, is ignored for every request
        // code.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 146:
                    // The dialog opened here is closed by fillDeviceList once the reload finishes.
                    mProgressDialog = AppUtils.showProgressDialogById(QPIDeviceListActivity.this,
                            -1, -1, false, false, mProgressDialog);
                    new LoadDevicesTask().execute(new Void[0]);
                    break;

                case 409:
                    // The scanner returns its text in the "barcoderesult" extra; the variable is
                    // final so the anonymous listener below can capture it.
                    final String banCode = data.getStringExtra("barcoderesult");

                    // An empty barcode shows nothing and does nothing.
                    if (!AppUtils.isEmpty(banCode)) {
                        // Items come from the device_recording_type array: index 0 looks up the
                        // device, index 1 opens a new engine room with the code as QR_CODE, and
                        // any other index is ignored.
                        Dialog builder = buildSelectionDialog(this,
                                android.R.drawable.ic_dialog_info,
                                "",
                                R.array.device_recording_type,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            mProgressDialog = AppUtils.showProgressDialogById(QPIDeviceListActivity.this,
                                                    -1, -1, false, false, mProgressDialog);
                                            new DeviceDetailTask(QPIDeviceListActivity.this, mProgressDialog).execute(new String[]{banCode});
                                        } else if (1 == which) {
                                            Intent intent = new Intent(QPIDeviceListActivity.this, QPINewEngineRoomActivity.class);
                                            intent.putExtra("QR_CODE", banCode);
                                            startActivity(intent);
                                        }
                                    }
                                });
                        builder.show();
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * setItems makes each row clickable; the listener gets the row index, and the dialog closes
     * after the click.
     */
    private static Dialog buildSelectionDialog(Context context, int icon, String title,
                                               int messageRes, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setIcon(icon);
        b.setTitle(title);
        b.setItems(messageRes, listener);

        return b.create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadDevices();
    }

    /**
     * The row's tag holds the device code set in getView, so the tapped view, not the position,
     * decides which device is looked up.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mProgressDialog = AppUtils.showProgressDialogById(QPIDeviceListActivity.this,
                -1, -1, false, false, mProgressDialog);
        new DeviceDetailTask(this, mProgressDialog).execute(new String[]{(String) view.getTag()});
    }

    /**
     * Raw AsyncTask: doInBackground runs the query off the main thread and onPostExecute fills the
     * list on the main thread.
     */
    private class LoadDevicesTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast to Void[] works because every caller passes new Void[0] as the whole
            // varargs array, which AsyncTask hands through unchanged.
            return queryDevices((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            fillDeviceList((Cursor) o);
        }

        protected Cursor queryDevices(Void... voids) {
            ContentResolver resolver = QPIDeviceListActivity.this.getContentResolver();
            String userId = QPIApplication.getPreference("userId", "");

            // Only rows whose userId column equals the stored preference are returned; the
            // projection is null, so all columns are included.
            return resolver.query(
                    QPIPhoneProvider.DEVICE_URI,
                    null,
                    "userId=?",
                    new String[]{userId},
                    null
            );
        }

        protected void fillDeviceList(Cursor cursor) {
            super.onPostExecute(cursor);
            // Closes any progress dialog opened before the reload, including the one from request
            // 146.
            AppUtils.dismissDialog(mProgressDialog);

            if (deviceList != null) {
                // Removing the list from itself empties it in place, so the adapter keeps reading
                // the same object.
                deviceList.removeAll(deviceList);
            } else {
                deviceList = new ArrayList<DeviceInfo>();
            }

            // On an empty cursor moveToFirst leaves it after the last row, so the loop adds
            // nothing; with three rows it builds three DeviceInfo objects in cursor order.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                DeviceInfo info = new DeviceInfo();
                // Column indexes are looked up by name on each row, so these names must match the
                // provider's columns.
                info.setDeviceCode(cursor.getString(cursor.getColumnIndex("deviceCode")));
                info.setDeviceName(cursor.getString(cursor.getColumnIndex("deviceName")));
                info.setDeviceDescription(cursor.getString(cursor.getColumnIndex("deviceDescription")));
                info.setDeviceLocation(cursor.getString(cursor.getColumnIndex("deviceLocation")));
                deviceList.add(info);
                cursor.moveToNext();
            }

            // The cursor is closed here after all rows are copied into DeviceInfo objects.
            cursor.close();

            // Makes the ListView call getCount and getView again so the rebuilt list is drawn.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds no data of its own; every call reads the activity's deviceList field.
     */
    private class DeviceAdapter extends BaseAdapter {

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
            // The row id is just its position, since devices have no numeric id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused as they are; a new one is inflated only when none is
            // given, and the inflater is fetched once.
            if (convertView == null) {
                if (inflater == null) {
                    inflater = getLayoutInflater();
                }

                convertView = inflater.inflate(R.layout.equipment_list_item, null);
            }

            // Reached only when getCount is above zero, so deviceList is not null here.
            DeviceInfo info = deviceList.get(position);

            ((TextView) convertView.findViewById(R.id.tvEquipmentName)).setText(info.getDeviceName());
            ((TextView) convertView.findViewById(R.id.tvEquipmentCode)).setText(info.getDeviceCode());

            // the device code is read back in onItemClick
            convertView.setTag(info.getDeviceCode());

            return convertView;
        }
    }

    /**
     * Dispatches the codes sent by the tasks: some replace the progress dialog with a new message,
     * some dismiss it and show a toast, and login or authorization failures open another screen,
     * set result 405 and finish this activity.
     */
    @Override
    public void onMessage(int what, String content, Object extra) {
        switch (what) {
            case 33:
                // Code 33 shows the logout dialog before closing the progress dialog.
                AppUtils.showLogoutDialog(this);
                AppUtils.dismissDialog(mProgressDialog);
                break;

            case 70:
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.server_problem, Toast.LENGTH_LONG).show();
                break;

            case 404:
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.sync_user_not_found, Toast.LENGTH_LONG).show();
                startActivity(new Intent(QPIDeviceListActivity.this, QPILoginActivity.class));
                // Result 405 tells whichever activity started this one that it was closed for a
                // login or authorization problem.
                setResult(405);
                finish();
                break;

            case 53:
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.please_relogin, Toast.LENGTH_LONG).show();
                startActivity(new Intent(QPIDeviceListActivity.this, QPILoginActivity.class));
                setResult(405);
                finish();
                break;

            case 54:
                mProgressDialog = AppUtils.showProgressDialogById(QPIDeviceListActivity.this,
                        -1, R.string.login_in_progress, true, false, mProgressDialog);
                break;

            // After a successful sync the list is reloaded from the provider so it shows the
            // synced devices.
            case 30:
                AppUtils.dismissDialog(mProgressDialog);
                AppUtils.showSyncSuccessDialog(this);
                loadDevices();
                break;

            case 31:
                // Code 31 closes both the attachment dialog and the progress dialog, because a
                // failure can happen during an upload.
                AppUtils.dismissDialog(mAttachmentDialog);
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.syc_failed, Toast.LENGTH_LONG).show();
                break;

            case 63:
                startActivity(new Intent(QPIDeviceListActivity.this, QPIAuthorizeCommonActivity.class));
                AppUtils.dismissDialog(mProgressDialog);
                setResult(405);
                finish();
                break;

            case 67:
                mProgressDialog = AppUtils.showProgressDialogById(QPIDeviceListActivity.this,
                        -1, R.string.begin_authorize, true, false, mProgressDialog);
                break;

            case 97:
                mProgressDialog = AppUtils.showProgressDialogById(QPIDeviceListActivity.this,
                        -1, R.string.load_authorized_project, true, false, mProgressDialog);
                break;

            case 98:
                mProgressDialog = AppUtils.showProgressDialogById(QPIDeviceListActivity.this,
                        -1, R.string.load_authorized_building, true, false, mProgressDialog);
                break;

            case 99:
                mProgressDialog = AppUtils.showProgressDialogById(QPIDeviceListActivity.this,
                        -1, R.string.load_authorized_location, true, false, mProgressDialog);
                break;

            case 68:
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.sync_user_password_error, Toast.LENGTH_LONG).show();
                startActivity(new Intent(QPIDeviceListActivity.this, QPILoginActivity.class));
                setResult(405);
                finish();
                break;

            case 69:
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.sync_user_department_not_found, Toast.LENGTH_LONG).show();
                startActivity(new Intent(QPIDeviceListActivity.this, QPILoginActivity.class));
                setResult(405);
                finish();
                break;

            case 100:
                mProgressDialog = AppUtils.showProgressDialogById(QPIDeviceListActivity.this, -1, R.string.submit_location, true, false, mProgressDialog);
                break;

            case 101:
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(QPIDeviceListActivity.this, R.string.submit_location_failed, Toast.LENGTH_LONG).show();
                break;

            case 75:
                AppUtils.dismissDialog(mProgressDialog);
                AppUtils.showTimeErrorDialog(this);
                break;

            case 85:
                // This and the other setMessage codes use mProgressDialog directly, so a progress
                // dialog must already exist, as it does once onBtnMidClicked or an earlier code
                // has created it.
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.load_device_system));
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

            case 131:
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(this, R.string.upload_engine_room_fail, Toast.LENGTH_LONG).show();
                break;

            case 132:
                mProgressDialog = AppUtils.showProgressDialogById(QPIDeviceListActivity.this,
                        -1, R.string.load_engine_room, true, false, mProgressDialog);
                break;

            case 133:
                mProgressDialog = AppUtils.showProgressDialogById(QPIDeviceListActivity.this,
                        -1, R.string.load_device_system, true, false, mProgressDialog);
                break;

            case 86:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.submit_device_to_server));
                break;

            case 88:
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(QPIDeviceListActivity.this, R.string.submit_device_to_server_failed, Toast.LENGTH_LONG).show();
                break;

            case 87:
                mProgressDialog.setMessage(AppUtils.getResString(this, R.string.submit_relative_device_to_server));
                break;

            case 89:
                AppUtils.dismissDialog(mProgressDialog);
                Toast.makeText(QPIDeviceListActivity.this, R.string.submit_relative_device_to_server_failed, Toast.LENGTH_LONG).show();
                break;

            // Code 38 starts an attachment upload: if the attachment dialog is already showing its
            // counters are reset to 0, otherwise a new one is built from the processdialog layout;
            // extra carries the message text as a String.
            case 38:
                mProgressDialog.setMessage(AppUtils.getResString(QPIDeviceListActivity.this, R.string.upload_attachment));
                if (null != mAttachmentDialog && mAttachmentDialog.isShowing()) {
                    mAttachmentMessage.setText(extra != null ? (String) extra : "");
                    mAttachmentProcess.setText("0");
                    mAttachmentPercentage.setText("0%");
                    mAttachmentProcessBar.setProgress(0);
                } else {
                    View view = View.inflate(this, R.layout.processdialog, null);
                    mAttachmentMessage = (TextView) view.findViewById(R.id.message);
                    mAttachmentProcess = (TextView) view.findViewById(R.id.process);
                    mAttachmentPercentage = (TextView) view.findViewById(R.id.percentage);
                    mAttachmentProcessBar = (ProgressBar) view.findViewById(R.id.progress_horizontal);
                    mAttachmentMessage.setText(extra != null ? (String) extra : "");
                    mAttachmentProcess.setText("0");
                    mAttachmentPercentage.setText("0%");
                    mAttachmentProcessBar.setProgress(0);
                    mAttachmentDialog = new AlertDialog.Builder(this).setView(view).setTitle(R.string.upload_attachment)
                            .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closing the dialog does not stop the upload by itself; code
                                    // 39 on the task's handler does.
                                    dialog.dismiss();
                                    // tells the sync task to stop the upload
                                    mChildHandler.sendEmptyMessage(39);
                                }
                            }).create();
                    // Not cancelable, so only the exit button or codes 56 and 31 close it.
                    mAttachmentDialog.setCancelable(false);
                    mAttachmentDialog.show();
                }
                break;

            case 57:
                mProgressDialog.setMessage(AppUtils.getResString(QPIDeviceListActivity.this, R.string.upload_attachment));
                break;

            case 56:
                // Code 56 closes only the attachment dialog; the progress dialog stays open.
                AppUtils.dismissDialog(mAttachmentDialog);
                break;

            // content carries a whole percentage as text, for example "42" sets the counter to 42,
            // the label to 42% and the bar to 42; updates that arrive while the dialog is not
            // showing are dropped, and text that is not a number makes parseInt throw
            // NumberFormatException.
            case 49:
                if (null != mAttachmentDialog && mAttachmentDialog.isShowing()) {
                    mAttachmentProcess.setText(content + "");
                    mAttachmentPercentage.setText(content + "%");
                    mAttachmentProcessBar.setProgress(Integer.parseInt(content));
                }
                break;

            default:
                break;
        }
    }
}
