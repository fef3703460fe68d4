/*
 * Creates an engine room record: its code comes from the launching intent's "QR_CODE" extra, its
 * name is typed, and its project and device system either arrive with the intent or are picked on
 * selection screens started for result. On submit, the click listener validates the input, shows a
 * progress dialog and runs SubmitEngineRoomTask. That task inserts a row through the content
 * provider and, when the network is connected, asks DeviceLoader to load devices for the same
 * code. On success the filled LocationRecord goes back to the caller under "engine_room" with
 * RESULT_OK; on failure a toast is shown and the screen stays open.
 */
package com.talvifen.equipment.record.ui;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.equipment.record.sync.DeviceLoader;
import com.talvifen.model.LocationRecord;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.SystemInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.ProviderKeys;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.io.IOException;

/**
 * <p>
 * 描述：新建机房。
 * </p>
 * 
 * */
public class QPINewEngineRoomActivity extends BaseActivity {

    private TextView tvCode = null, // 机房编码控件。
            tvProject = null, tvDeviceSystem = null;
    private EditText etName = null; // 机房名称控件。
    private ProjectInfo project = null; // 所属项目。
    private SystemInfo deviceSystem = null; // 设备系统。
    /**
     * Never edited on this screen: it is shown in tvCode and written both to the provider's code
     * column and to the record's location code, so it stays null in both if the intent carried no
     * "QR_CODE".
     */
    private String engineRoomCode = null; // 机房编码。
    private ProgressDialog dialog = null;
    private View projectLayout = null, ivProject = null, deviceSystemLayout = null, ivDeviceSystem = null;

    /**
     * Read once in onCreate with "" as the default, then written into each inserted row.
     */
    private String userId = null;

    /**
     * Request code for the project picker, also sent to it as "request_type"; the device system
     * picker uses the literal 2322 in the same two places.
     */
    public static final int REQUEST_PROJECT = 265;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_engine_room);
        Intent srcIntent = getIntent();
        if (srcIntent != null) {
            // Either extra may be absent; a missing one leaves the field null, which makes
            // initViews show the matching picker row.
            project = (ProjectInfo) srcIntent.getSerializableExtra("PROJECT_EXTRA");
            deviceSystem = (SystemInfo) srcIntent.getSerializableExtra("QPIDeviceSystem");
            engineRoomCode = srcIntent.getStringExtra("QR_CODE");
        }
        // Must run after the extras are read, because it shows engineRoomCode and hides or shows
        // the picker rows depending on project and deviceSystem.
        initViews();
        userId = QPIApplication.getPreference("userId", "");
    }


    private void initViews() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.newEngineRoom);

        Button btnTextRight = (Button) findViewById(R.id.btnTextRight);
        btnTextRight.setVisibility(View.VISIBLE);
        btnTextRight.setText(R.string.submit);
        btnTextRight.setOnClickListener(onBtnTextRightClickListener);

        tvCode = (TextView) findViewById(R.id.tvEngineRoomCode);
        tvCode.setText(engineRoomCode);
        etName = (EditText) findViewById(R.id.etEngineRoomName);


        projectLayout = findViewById(R.id.projectLayout);
        tvProject = (TextView) findViewById(R.id.tvProjectName);
        // Without a preset project the row is shown and made clickable so one can be picked; with
        // one, the row is hidden and the intent's project is used unchanged.
        if (null == project) {
            projectLayout.setVisibility(View.VISIBLE);
            projectLayout.setClickable(true);
        } else {
            projectLayout.setVisibility(View.GONE);
        }

        deviceSystemLayout = findViewById(R.id.deviceSystemLayout);
        tvDeviceSystem = (TextView) findViewById(R.id.tvDeviceSystem);
        if (null == deviceSystem) {
            deviceSystemLayout.setVisibility(View.VISIBLE);
            deviceSystemLayout.setClickable(true);
        } else {
            deviceSystemLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The choice comes back in onActivityResult under REQUEST_PROJECT.
     */
    public void onProjectLayoutClicked(View view) {
        Intent intent = new Intent(QPINewEngineRoomActivity.this, QPIDeviceProjectSelectionActivity.class);
        intent.putExtra("request_type", REQUEST_PROJECT);
        startActivityForResult(intent, REQUEST_PROJECT);
    }

    public void onDeviceSystemLayoutClicked(View view) {
        Intent intent = new Intent(QPINewEngineRoomActivity.this, QPIDeviceSystemSelectionActivity.class);
        intent.putExtra("request_type", 2322);
        startActivityForResult(intent, 2322);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled picker keeps the earlier selection. On OK, a
        // missing extra sets the field to null and leaves the old label in place, and the next
        // submit is then refused.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 2322:
                    deviceSystem = (SystemInfo) data.getSerializableExtra("QPIDeviceSystem");
                    if (null != deviceSystem) {
                        tvDeviceSystem.setText(deviceSystem.getSystemName());
                    }
                    break;
                case REQUEST_PROJECT:
                    project = (ProjectInfo) data.getSerializableExtra("PROJECT_EXTRA");
                    if (null != project) {
                        tvProject.setText(project.getProjectName());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * <p>
     * 描述：返回，关闭此页面。
     * </p>
     */
    public void onBtnBackClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Checks run in a fixed order (name, then project, then device system); the first failure
     * shows a toast and returns before any dialog or task starts.
     */
    private View.OnClickListener onBtnTextRightClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String name = etName.getText().toString();
            if (AppUtils.isEmpty(name)) {
                Toast.makeText(QPINewEngineRoomActivity.this, R.string.engine_room_name_is_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            if (null == project) {
                Toast.makeText(QPINewEngineRoomActivity.this, R.string.project_is_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            if (null == deviceSystem) {
                Toast.makeText(QPINewEngineRoomActivity.this, R.string.please_select_device_system_first, Toast.LENGTH_SHORT).show();
                return;
            }
            // The returned dialog is kept in the field so showResult can dismiss it after the task
            // ends.
            dialog = AppUtils.showProgressDialogById(QPINewEngineRoomActivity.this, -1, -1, false, false, dialog);
            new SubmitEngineRoomTask().execute();
        }
    };

    /**
     * <p>
     * 描述：提交新建机房。
     * </p>
     * 
     * */
    private class SubmitEngineRoomTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Filled alongside the ContentValues so the record returned to the caller carries the same
         * code, name, id, system and project as the inserted row.
         */
        LocationRecord room = new LocationRecord();

        @Override
        protected Boolean doInBackground(Void... params) {
            return insertEngineRoom(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showResult(result);
        }

        /**
         * <p>
         * 描述：生成新建机房的数据。
         * </p>
         */
        protected Boolean insertEngineRoom(Void... params) {
            // Any exception while building or inserting the row makes the task report failure and
            // skips device loading.
            try {
                ContentValues cv = new ContentValues();
                cv.put(ProviderKeys.CN_ENGINE_ROOM_CODE, engineRoomCode);
                room.setLocationCode(engineRoomCode);
                // 机房名称
                String name = etName.getText().toString();
                cv.put(ProviderKeys.CN_ENGINE_ROOM_NAME, name);
                room.setLocationName(name);
                // 生成机房ID
                String id = AppUtils.generateUniqueId();
                cv.put(ProviderKeys.CN_ENGINE_ROOM_ID, id);
                room.setLocationId(id);
                cv.put("sync", "0");
                // 系统ID
                String systemId = deviceSystem.getSystemId();
                cv.put(ProviderKeys.CN_ENGINE_ROOM_SYSTEM_ID, systemId);
                room.setSysId(systemId);
                String projectId = project.getProjectId();
                cv.put(ProviderKeys.CN_ENGINE_ROOM_PROJECT_ID, projectId);
                room.setProjectId(projectId);

                cv.put("userId", userId);

                // The returned URI is not checked; only an exception counts as a failed insert.
                getContentResolver().insert(QPIPhoneProvider.ENGINE_ROOM_URI, cv);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // 联网、获取设备信息
            if (AppUtils.isNetworkConnected(QPINewEngineRoomActivity.this)) {
                DeviceLoader loader = new DeviceLoader(QPINewEngineRoomActivity.this, null);
                try {
					loader.loadDevices(engineRoomCode);
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
            return true;
        }

        /**
         * <p>
         * 描述：显示提交结果。
         * </p>
         */
        protected void showResult(Boolean success) {
            // Called from onPostExecute, so it runs on the main thread, where dismissing the
            // dialog and finishing the activity are allowed.
            super.onPostExecute(success);
            AppUtils.dismissDialog(dialog);
            if (success) {
                Toast.makeText(QPINewEngineRoomActivity.this, R.string.submit_successfully, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("engine_room", room);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(QPINewEngineRoomActivity.this, R.string.submit_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
