/*
 * Lets the user pick a check-point location and returns it to the calling activity as result
 * extras. On start and after every QR scan, ScanRecordLoadTask reads the user's type-3 scan rows
 * from QPIPhoneProvider, newest first, and puts them into locationList, which LocationAdapter
 * draws. A scanned code is parsed into locationId, looked up by LocationLoadTask, saved as a new
 * scan record and shown in the name and detail views. The OK button returns those fields. A list
 * tap, the clear button or a result from QPILocationListActivity returns other values, and each of
 * these also finishes the screen.
 */
package com.talvifen.ui.checkpoint;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.activitys.BaseFlingActivity;
import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.checkpoint.CheckPointScanManager;
import com.talvifen.model.LocationInfo2;
import com.talvifen.model.ScanRecord;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.ui.customviews.BuildAddressView;
import com.talvifen.util.AppUtils;
import com.talvifen.util.CheckPointNameTask;
import com.talvifen.util.checkpoint.LocationLoadTask;
import com.talvifen.util.checkpoint.TaskLocationDao;

import java.util.ArrayList;

public class QPICheckPointRecordLocationActivity extends BaseFlingActivity implements CheckPointNameTask.OnCheckPointLoadedListener{
    private ProgressDialog mProgressDialog = null;

    private TextView tvTitle;
    private TextView tvLocationName;
    private EditText mEtDetailLocation;
    private BuildAddressView mBuildAddressView;
    private ListView listView;
    private BaseAdapter mAdapter;
    private Context mContext;

    /**
     * Check-point id taken from the last scanned code and sent back as QPI_LOCATION_IDS; it stays
     * null until a scan with "@" arrives.
     */
    private String locationId;
    /**
     * Id returned by saveScanRecord for a scan made on this screen; when set, the OK button writes
     * the edited detail into that row.
     */
    private String scanRecordId;
    private ArrayList<ScanRecord> locationList;
    private ArrayList<ScanRecord> filterList;
    private TaskLocationDao checkPointUtil = null;
    private String filterString;
    /**
     * Optional lower bound from the caller; when present, only scans with a later
     * checkPointScanTime are listed.
     */
    private String taskStartTime = null;
    /**
     * Project id from the caller; it scopes both the list query and the address view, and a
     * scanned location replaces it with its own project.
     */
    private String mProjectId = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_record_location2);
        mContext = this;
        checkPointUtil = new TaskLocationDao(this);
        Intent intent = getIntent();
        if(intent != null){
            taskStartTime = intent.getStringExtra("QPI TASK START TIME");
            mProjectId = intent.getStringExtra("QPI_PROJECT_ID_EXTRA");
        }
        // Views must exist before the task runs, because onPostExecute calls notifyDataSetChanged
        // on the adapter built in initViews.
        initViews();
        ScanRecordLoadTask mLoadTask = new ScanRecordLoadTask();
        mLoadTask.execute();

    }
    private void initViews(){
        this.tvTitle = (TextView) findViewById(R.id.tvTitle);
        if(tvTitle != null){
            tvTitle.setText(R.string.choose_location);
        }
        Button btn = (Button) findViewById(R.id.btnRight1);
        btn.setText(R.string.ok);
        btn.setVisibility(View.VISIBLE);
        findViewById(R.id.llClearFilterLayout).setVisibility(View.VISIBLE);
        tvLocationName = (TextView) findViewById(R.id.tvLocationName);
        mEtDetailLocation = (EditText) findViewById(R.id.etDetailLocation);
        mBuildAddressView = (BuildAddressView) findViewById(R.id.buildAddressView);
        // The address view is bound to the project before any building choice is applied to it.
        mBuildAddressView.setProjectId(mProjectId);

        listView = (ListView) findViewById(R.id.lst_todo_task);
        // Starts empty so the adapter has a list to count before the first load finishes.
        locationList = new ArrayList<ScanRecord>();
        mAdapter = new LocationAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(listener);
    }
    /**
     * Opens the full address list; its result comes back under request code 0x101 and is passed
     * straight on to this screen's caller.
     */
    public void onMoreLocationClicked(View v){
        Intent intent = new Intent();
        intent.setClass(QPICheckPointRecordLocationActivity.this, QPILocationListActivity.class);
        intent.putExtra("QPI_PROJECT_ID_EXTRA", mProjectId);
        startActivityForResult(intent, 0x101);
    }
    /**
     * Returns the shown location name, id, current time, detail text and project to the caller;
     * both branches build the same extras.
     */
    public void onBtnRightClicked(View view){

        // Only a location scanned on this screen has both a record id and a name, so only then is
        // the typed detail stored into that scan row, matched by checkPointRecordId.
        if(!AppUtils.isEmpty(scanRecordId) && !AppUtils.isEmpty(tvLocationName.getText().toString())){
            ContentValues values = new ContentValues();
            values.put("locationDetail", mEtDetailLocation.getText().toString());
            getContentResolver().update(QPIPhoneProvider.CHECK_POINT_SCAN_TABLE_URI, values, "checkPointRecordId=?",
                    new String[]{scanRecordId});
            Intent intent = new Intent();
            intent.putExtra("QPI_LOCATION_NAME", tvLocationName.getText().toString());
            intent.putExtra("QPI_LOCATION_IDS", locationId);
            intent.putExtra("QPI_LOCATION_SCAN_TIME", AppUtils.getCurrentTime());
            intent.putExtra("QPI_LOCATION_DETAIL", mEtDetailLocation.getText().toString());
            intent.putExtra("QPI_PROJECT_ID_EXTRA", mProjectId);
            setResult(Activity.RESULT_OK, intent);
        }else{
            Intent intent = new Intent();
            intent.putExtra("QPI_LOCATION_NAME", tvLocationName.getText().toString());
            intent.putExtra("QPI_LOCATION_IDS", locationId);
            intent.putExtra("QPI_LOCATION_SCAN_TIME", AppUtils.getCurrentTime());
            intent.putExtra("QPI_LOCATION_DETAIL", mEtDetailLocation.getText().toString());
            intent.putExtra("QPI_PROJECT_ID_EXTRA", mProjectId);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();

    }
    /**
     * Request code 409 routes the scanner's result to the barcode branch of onActivityResult.
     */
    public void onBtnQrCodeClicked(View v){
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, 409);
    }
    public void onBtnBackClicked(View v){
        finish();
    }
    /**
     * An empty name and id tell the caller that no location is chosen.
     */
    public void onBtnClearFilterClicked(View view){
        Intent intent = new Intent();
        intent.putExtra("QPI_LOCATION_NAME", "");
        intent.putExtra("QPI_LOCATION_IDS", "");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for every request code.
        if(resultCode == RESULT_OK){
            switch (requestCode) {
                case 409:
                    Bundle extras = data.getExtras();
                    String locationName = extras.getString("barcoderesult");
                    // A code without "@" is ignored; otherwise the id is the text before the last
                    // "@", so "X@Y@Z" gives "X@Y".
                    if(!AppUtils.isEmpty(locationName) && locationName.contains("@")){
                        int pos = locationName.lastIndexOf("@");
                        if(pos != -1){
                            locationId = (locationName.substring(0, pos));
                        }else{
                            locationId = locationName;
                        }
                        fetchLocationFromScan();
                    }
                    break;
                // The "returnData" string list is applied to the address view, and the text that
                // view builds replaces the detail field.
                case 10000:
                    if (data != null) {
                        @SuppressWarnings("unchecked")
                        ArrayList<String> list = (ArrayList<String>)data.getSerializableExtra("returnData");
                        mBuildAddressView.setChooseField(list);
                        mEtDetailLocation.setText(mBuildAddressView.getBuildAddressContent());
                    }
                    break;
                // The chosen address is forwarded unchanged to this screen's caller and this
                // screen closes; a null intent leaves it open.
                case 0x101:
                    if(data != null){
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Picking a past scan returns its stored name, id, scan time and detail rather than the fields
     * on screen.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ScanRecord record = locationList.get(position);
            // When a filter string is set, the position indexes filterList, matching what the
            // adapter shows.
            if(!AppUtils.isEmpty(filterString)){
                record = filterList.get(position);
            }
            Intent intent = new Intent();
            intent.putExtra("QPI_LOCATION_NAME", record.getCheckPointName());
            intent.putExtra("QPI_LOCATION_IDS", record.getCheckPointId());
            intent.putExtra("QPI_LOCATION_SCAN_TIME", record.getScanTime());
            intent.putExtra("QPI_LOCATION_DETAIL", record.getBuildingInfo());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Looks up the scanned locationId in the background; the list is reloaded whether the lookup
     * succeeds or fails.
     */
    private void fetchLocationFromScan(){
        new LocationLoadTask(mContext, locationId, new LocationLoadTask.LoadListener() {
            @Override
            public void onLoadSucceeded(LocationInfo2 info) {
                if(info != null){
                    // The scanned location's own project replaces the caller's, so the following
                    // list query is scoped to it.
                    mProjectId = info.getProjectId();
                    // The record is saved with type 3, the same type ScanRecordLoadTask selects,
                    // so the new scan appears in the reloaded list; the returned id enables the
                    // detail update in onBtnRightClicked.
                    scanRecordId = CheckPointScanManager.getInstance().saveScanRecord(mProjectId, 3, locationId, mEtDetailLocation.getText().toString());
                    tvLocationName.setText(info.getLocationName());
                    ArrayList<String> buildingList = info.getBuildingList();
                    String locationDetail = info.getLocationDetail();
                    // A building list takes priority over the plain detail text; if both are
                    // absent, the detail field keeps what it held.
                    if(buildingList != null){
                        mBuildAddressView.setChooseField(buildingList);
                        mEtDetailLocation.setText(mBuildAddressView.getBuildAddressContent());
                    }else if(!AppUtils.isEmpty(locationDetail)){
                        mEtDetailLocation.setText(locationDetail);
                    }
                }
                ScanRecordLoadTask mLoadTask = new ScanRecordLoadTask();
                mLoadTask.execute();
            }

            @Override
            public void onLoadFailed() {
                ScanRecordLoadTask mLoadTask = new ScanRecordLoadTask();
                mLoadTask.execute();
            }
        }).execute();
    }

    /**
     * 加载扫描记录
     *
     */
    private class ScanRecordLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Built on the worker thread and handed to the activity only in onPostExecute, which runs
         * on the UI thread.
         */
        private ArrayList<ScanRecord> scanList;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Stays null when the provider returns no cursor, which onPostExecute treats as a
            // failed load, keeping the old list.
            Boolean result = null;
            scanList = new ArrayList<ScanRecord>();
            ContentResolver resolver = mContext.getContentResolver();
            String userId = QPIApplication.getPreference("userId", "");
            ArrayList<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(userId);
            // The base filter is the current user and locus type 3; each optional condition below
            // appends its placeholder and its argument in the same order.
            String selection = "userId = ? AND " +
                    "checkPonitLocusType" + " = '" + 3 + "' ";
            if(!AppUtils.isEmpty(taskStartTime)){
                selection += " AND " +
                        "checkPointScanTime" + " > ?";
                selectionArgs.add(taskStartTime);
            }
            if(!AppUtils.isEmpty(mProjectId)){
                selection += " AND " + "checkPonitProjectId" + "=?";
                selectionArgs.add(mProjectId);
            }
            // Newest scans come first.
            Cursor cursor = resolver.query(QPIPhoneProvider.CHECK_POINT_SCAN_TABLE_URI, null, selection,
                    selectionArgs.toArray(new String[selectionArgs.size()]), "checkPointScanTime" + " DESC");
            if(cursor != null){
                cursor.moveToFirst();
                ScanRecord record = null;
                Cursor locationCursor = null;
                String checkPointId;
                while(!cursor.isAfterLast()){
                    record = new ScanRecord();
                    checkPointId = cursor.getString(cursor.getColumnIndex("checkPointId"));
                    record.setCheckPointId(checkPointId);
                    record.setScanTime(cursor.getString(cursor.getColumnIndex("checkPointScanTime")));
                    record.setBuildingInfo(cursor.getString(cursor.getColumnIndex("locationDetail")));
                    // Each scan row is joined by hand to the duty location table to get its
                    // display name.
                    locationCursor = getContentResolver().query(QPIPhoneProvider.QPI_DUTY_LOCATION_URI, null, "userId=? AND dutyLocationId=?", new String[]{userId, checkPointId}, null);
                    if(locationCursor != null) {
                        locationCursor.moveToFirst();
                        // A scan whose check-point has no duty location row for this user is left
                        // out of the list.
                        if (!locationCursor.isAfterLast()) {
                            record.setCheckPointName(locationCursor.getString(locationCursor.getColumnIndex("dutyLocationName")));
                            scanList.add(record);
                        }
                        locationCursor.close();
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if(aBoolean != null){
                // The field is pointed at the new list rather than filled in place; the adapter
                // reads the field on each call, so the next redraw shows the new rows.
                locationList = scanList;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCheckPointLoaded(String name, String locationId, String locationDetail) {
    }

    private class LocationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A non-empty filterString switches the adapter's count and items to filterList.
            return !AppUtils.isEmpty(filterString) ? filterList.size() : locationList.size();
        }

        @Override
        public Object getItem(int position) {
            return !AppUtils.isEmpty(filterString) ? filterList.get(position) : locationList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates the row and caches its text views in the tag once; recycled rows reuse
            // them.
            if(convertView == null){
                holder = new ViewHolder();
                holder.llCheckPointLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.list_todo_list_item, null);
                convertView  = holder.llCheckPointLayout;
                holder.tvCheckPointName = (TextView) convertView.findViewById(R.id.txt_location_name);
                holder.tvScanTime = (TextView) convertView.findViewById(R.id.txt_location_time);
                holder.tvLocationDetail = (TextView) convertView.findViewById(R.id.txt_location_detail);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            ScanRecord record = locationList.get(position);
            if(!AppUtils.isEmpty(filterString)){
                record = filterList.get(position);
            }
            holder.tvCheckPointName.setText(record.getCheckPointName());
            holder.tvScanTime.setText(record.getScanTime());
            // The detail is cleared explicitly because a recycled row may still show the previous
            // record's detail.
            if(!AppUtils.isEmpty(record.getBuildingInfo())){
                holder.tvLocationDetail.setText(record.getBuildingInfo());
            }else{
                holder.tvLocationDetail.setText("");
            }
            return convertView;
        }
        private class ViewHolder{
            public LinearLayout llCheckPointLayout;
            public TextView tvCheckPointName;
            public TextView tvScanTime;
            public TextView tvLocationDetail;
        }
    }
}
