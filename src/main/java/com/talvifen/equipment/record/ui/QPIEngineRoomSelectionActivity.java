/*
 * Lets the user pick an engine room for the current user and device system, optionally limited to
 * one project, from a list read through the content provider. Each load runs a LoadEngineRoomsTask
 * that rebuilds the shared dataSource list, which EngineRoomAdapter renders; typing in the search
 * box narrows it by name and the sync button refreshes local data from DeviceLoader before
 * reloading. Scanning a QR code looks the code up with BarcodeLookupTask, which either returns a
 * match to the caller or opens QPINewEngineRoomActivity to create a room. Returning a room to the
 * caller only happens when requestType is 2321.
 */
package com.talvifen.equipment.record.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.activitys.BaseActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.equipment.record.sync.DeviceLoader;
import com.talvifen.model.LocationRecord;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.SystemInfo;
import com.talvifen.pn.R;
import com.talvifen.provider.ProviderKeys;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QPIEngineRoomSelectionActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Intent key under which the chosen LocationRecord is returned to the caller.
     */
    public final static String ENGINE_ROOM_EXTRA = "engine_room";
    /**
     * Intent key carrying the scanned code to QPINewEngineRoomActivity.
     */
    public final static String QR_CODE_EXTRA = "QR_CODE";
    public final static int REQUEST_QR_CODE = 274;
    private final static int REQUEST_NEW_ENGINE_ROOM = 275;

    private ListView listView = null;
    private BaseAdapter adapter = null;
    private LayoutInflater layoutInflater = null;
    private ProgressDialog dialog = null;
    private ProjectInfo project = null;
    private SystemInfo deviceSystem = null;
    /**
     * Shared by the adapter and LoadEngineRoomsTask; stays null until the first load finishes, and
     * the adapter reports zero rows until then.
     */
    private ArrayList<LocationRecord> dataSource = null;
    private EditText etSearch = null;
    /**
     * Name search text; null or empty means no name condition in the query.
     */
    private String filter = null;

    private String userId = null;
    /**
     * Stays -1 when the starting intent carries no "request_type" extra.
     */
    private int requestType = -1;

    private TextWatcher textWatcher = new TextWatcher() {
        // Snapshot of the text before each edit, so a reload starts only on a real change.
        String textBeforeChanged = null;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            textBeforeChanged = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            // Edits that leave the text the same, such as replacing a letter with itself, do not
            // start another query.
            if (text != null && !text.equals(textBeforeChanged)) {
                filter = text;
                new LoadEngineRoomsTask().execute();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        initViews();
        // Every query below is limited to rows with this userId.
        userId = QPIApplication.getPreference("userId", "");
        layoutInflater = getLayoutInflater();
        Intent intent = getIntent();
        if (intent != null) {
            project = (ProjectInfo) intent.getSerializableExtra("PROJECT_EXTRA");
            deviceSystem = (SystemInfo) intent.getSerializableExtra("QPIDeviceSystem");
            requestType = intent.getIntExtra("request_type", -1);
        }
        // The first load needs deviceSystem from the intent, because the query always filters on
        // its system id.
        loadEngineRooms();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.engine_room);
        Button btnRight = (Button) findViewById(R.id.btnRight);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setBackgroundResource(R.drawable.btn_sync_bg);
        Button btnMid = (Button) findViewById(R.id.btnMid);
        btnMid.setVisibility(View.VISIBLE);
        btnMid.setBackgroundResource(R.drawable.all_contact_top_icon_add);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new EngineRoomAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.searchLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.tvSearch).setVisibility(View.GONE);
        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(textWatcher);
    }

    public void onBtnBackClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onBtnMidClicked(View v) {
        startActivityForResult(new Intent(this, CaptureActivity.class), REQUEST_QR_CODE);
    }

    public void onBtnRightClicked(View view) {
        // use new thread to sync data
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceLoader deviceLoader = new DeviceLoader(QPIEngineRoomSelectionActivity.this, null);
                try {
                    // Engine rooms are synced only when the base data sync reports success; an
                    // IOException skips them and falls through to the reload.
                    if (deviceLoader.syncBaseData(null)) {
                        syncEngineRooms();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Posted to the main thread; since this click handler also runs there, the
                // runnable cannot run before the dialog below is assigned.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.dismissDialog(dialog);
                        loadEngineRooms();
                    }
                });
            }
        }).start();
        // Shown after start() on purpose; the background thread dismisses it through the posted
        // runnable.
        dialog = AppUtils.showProgressDialogById(this, -1, R.string.loading, false, false, dialog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (RESULT_OK == resultCode) {
            if (requestCode == REQUEST_QR_CODE) {
                // Results from the scanner carry the code in the "barcoderesult" extra; an empty
                // code is ignored.
                String barcode = intent.getExtras().getString("barcoderesult");
                if (!AppUtils.isEmpty(barcode)) {
                    dialog = AppUtils.showProgressDialogById(QPIEngineRoomSelectionActivity.this, -1, -1, false, false,
                            dialog);
                    new BarcodeLookupTask().execute(barcode);
                }
            } else if (REQUEST_NEW_ENGINE_ROOM == requestCode) {
                // Clearing a non-empty field also fires the text watcher, which starts its own
                // reload; filter is then reset to null so later loads have no name condition.
                etSearch.setText("");
                filter = null;
                // When requestType is 2321 the new room's result intent is passed straight back to
                // this activity's caller instead of reloading the list.
                if (2321 == requestType) {
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    loadEngineRooms();
                }
            }
        }
    }

    /**
     * Called on the background sync thread; any failure is only printed, so the reload still
     * happens.
     */
    private void syncEngineRooms() {
        DeviceLoader deviceLoader = new DeviceLoader(QPIEngineRoomSelectionActivity.this, null);
        try {
            deviceLoader.syncEngineRooms();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadEngineRooms() {
        new LoadEngineRoomsTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The record comes from the row view's tag, set in getView, rather than from the adapter
        // position.
        LocationRecord locationRecord = (LocationRecord) view.getTag();
        // For any other requestType a tap does nothing.
        if (requestType == 2321) {
            Intent intent = new Intent();
            intent.putExtra(ENGINE_ROOM_EXTRA, locationRecord);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private class EngineRoomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (null != dataSource ? dataSource.size() : 0);
        }

        @Override
        public Object getItem(int positon) {
            return (null != dataSource ? dataSource.get(positon) : null);
        }

        @Override
        public long getItemId(int id) {
            // Row ids are just the list positions.
            return id;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            // Recycled row views are reused and only inflated when the list has none to offer.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.project_selection_list_item, null);
            }
            ImageView imageView = (ImageView) view.findViewById(R.id.iv);
            imageView.setVisibility(View.GONE);
            LocationRecord locationRecord = dataSource.get(position);
            String locationName = locationRecord.getLocationName();
            ((TextView) view.findViewById(R.id.tv)).setText(locationName);
            // Stored for onItemClick to read back.
            view.setTag(locationRecord);
            return view;
        }

    }

    private class LoadEngineRoomsTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            // Always filters by user and system; the project and name conditions are appended only
            // when present. Example: project 12 and filter "pump" give four arguments [userId,
            // systemId, "12", "%pump%"].
            String selection = "userId=? AND " + ProviderKeys.CN_ENGINE_ROOM_SYSTEM_ID + "=?";
            List<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(userId);
            selectionArgs.add(deviceSystem.getSystemId());
            if (null != project) {
                selection += " and " + ProviderKeys.CN_ENGINE_ROOM_PROJECT_ID + "=?";
                selectionArgs.add(String.valueOf(project.getProjectId()));
            }
            if (!AppUtils.isEmpty(filter)) {
                selection += " and " + ProviderKeys.CN_ENGINE_ROOM_NAME + " like ?";
                // Wildcards on both sides match the text anywhere in the name.
                selectionArgs.add("%" + filter + "%");
            }
            Cursor cursor = getContentResolver()
                    .query(QPIPhoneProvider.ENGINE_ROOM_URI, null, selection,
                            selectionArgs.toArray(new String[selectionArgs.size()]),
                            ProviderKeys.CN_ENGINE_ROOM_NAME + " asc");
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // Runs on the main thread, so the list the adapter reads is only changed here.
            List<LocationRecord> newDataSource = new ArrayList<LocationRecord>();
            if (null != cursor) {
                cursor.moveToFirst();
                List<String> engineRoomIdList = new ArrayList<String>();
                while (!cursor.isAfterLast()) {
                    LocationRecord engineRoomRecord = new LocationRecord();
                    String engineRoomId = cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_ENGINE_ROOM_ID));
                    // Rows sharing an engine room id are collapsed to the first one seen, e.g. ids
                    // A, A, B give two records.
                    if (!engineRoomIdList.contains(engineRoomId)) {
                        engineRoomIdList.add(engineRoomId);
                        engineRoomRecord.setLocationId(engineRoomId);
                        engineRoomRecord
                                .setLocationCode(cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_ENGINE_ROOM_CODE)));
                        engineRoomRecord
                                .setLocationName(cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_ENGINE_ROOM_NAME)));
                        newDataSource.add(engineRoomRecord);
                    }
                    // next
                    cursor.moveToNext();
                }
                cursor.close();
            }
            if (dataSource == null) {
                dataSource = new ArrayList<LocationRecord>();
            } else {
                // Empties the existing list in place so the adapter keeps reading the same list
                // object.
                dataSource.removeAll(dataSource);
            }
            dataSource.addAll(newDataSource);
            adapter.notifyDataSetChanged();
        }

    }

    private class BarcodeLookupTask extends AsyncTask<String, Void, Cursor> {
        /**
         * Saved in the background step so onPostExecute can pass the scanned code to the create
         * screen.
         */
        private String banCode = null;

        @Override
        protected Cursor doInBackground(String... params) {
            banCode = params[0];
            // Matches on code and user only, without system or project, so a code used anywhere
            // for this user is found.
            String selection = ProviderKeys.CN_ENGINE_ROOM_CODE + "=? AND userId=?";
            Cursor cursor = getContentResolver()
                    .query(QPIPhoneProvider.ENGINE_ROOM_URI, null, selection, new String[]{banCode, userId}, null);
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            // Dismisses the dialog shown in onActivityResult before acting on the result.
            AppUtils.dismissDialog(dialog);
            if (null != cursor) {
                cursor.moveToFirst();
                // Only the first matching row is used.
                if (!cursor.isAfterLast()) {
                    LocationRecord locationRecord = new LocationRecord();
                    locationRecord.setLocationId(cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_ENGINE_ROOM_ID)));
                    locationRecord.setLocationCode(cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_ENGINE_ROOM_CODE)));
                    locationRecord.setLocationName(cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_ENGINE_ROOM_NAME)));
                    String projectId = cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_ENGINE_ROOM_PROJECT_ID));
                    String systemId = cursor.getString(cursor.getColumnIndex(ProviderKeys.CN_ENGINE_ROOM_SYSTEM_ID));
                    // The existing room is returned only when requestType is 2321, its system
                    // matches, and either no project was given or its project id equals the
                    // current project's; every other match just shows a toast and keeps this
                    // screen open.
                    if (requestType == 2321 && systemId.equals(deviceSystem.getSystemId())
                            && (null == project || projectId.equals(project.getProjectId()))) {
                        Intent intent = new Intent();
                        intent.putExtra(ENGINE_ROOM_EXTRA, locationRecord);
                        QPIEngineRoomSelectionActivity.this.setResult(RESULT_OK, intent);
                        QPIEngineRoomSelectionActivity.this.finish();
                    } else {
                        Toast.makeText(QPIEngineRoomSelectionActivity.this, R.string.engine_room_exists, Toast.LENGTH_SHORT).show();
                    }
                    cursor.close();
                    // Returning here skips the create step below, which is only for codes with no
                    // matching row.
                    return;
                }
                cursor.close();
            }
            // no engine room with this code yet: create a new one
            Intent intent = new Intent(QPIEngineRoomSelectionActivity.this, QPINewEngineRoomActivity.class);
            intent.putExtra("QPIDeviceSystem", deviceSystem);
            intent.putExtra("PROJECT_EXTRA", project);
            intent.putExtra(QR_CODE_EXTRA, banCode);
            // The created room comes back through onActivityResult under REQUEST_NEW_ENGINE_ROOM.
            startActivityForResult(intent, REQUEST_NEW_ENGINE_ROOM);
        }

    }

}
