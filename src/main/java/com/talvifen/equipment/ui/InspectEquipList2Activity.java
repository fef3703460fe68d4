/*
 * Shows the inspection devices for one plan to the current user and routes each device to an entry
 * form or to a read-only record view. Every resume runs a background task that first reads the
 * matching inspection tasks. For each task it then joins the task's devices with their submitted
 * records and standards, and hands the combined list to the UI thread. Two lists are kept: the
 * full query result and the list the adapter actually shows. A barcode scan, or an earlier scan
 * kept across reloads, can narrow the shown list to the devices whose code matches.
 */
package com.talvifen.equipment.ui;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.camera.CaptureActivity;
import com.talvifen.util.AppUtils;
import com.talvifen.model.inspect.InspectDeviceRecord;
import com.talvifen.model.inspect.InspectPlanInfo;
import com.talvifen.model.inspect.InspectTask;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.selnedor.util.NoticeLogger;
import com.selnedor.ui.PNBaseActivity;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InspectEquipList2Activity extends PNBaseActivity {

    /**
     * Rows the adapter and item clicks use, either the full result or only the devices matching a
     * scanned code; positions in the list view index into this list.
     */
    private List<InspectDeviceRecord> mScanRecords;

    /**
     * Full result of the last load, used to match scan results and to detect whether the shown
     * list is currently narrowed by a scan.
     */
    private List<InspectDeviceRecord> mRecords;

    private BaseAdapter mAdapter;

    /**
     * Plan whose rule, interval and location restrict the task query; when null the task query has
     * no selection and returns every task row.
     */
    private InspectPlanInfo mFilter;

    private ListView mListView;

    /**
     * Request code for the entry form; no result branch handles it, and the list refreshes because
     * onResume reloads after the form closes.
     */
    private final int REQUEST_SUBMIT = 4884;

    private Button mBtnRight;

    /**
     * Read from preferences with an empty default; it is bound into the task query and written
     * into the per-task join text.
     */
    private String mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inspect_scan_list_layout);
        mFilter = (InspectPlanInfo) getIntent().getSerializableExtra("extra_data_name");
        mUserId = QPIApplication.getPreference("userId", "");
        showLoading();
    }

    /**
     * Sets up the title, the scan button and an empty adapter, and hides the submit bar; both
     * lists must exist before the adapter or the load task touches them.
     */
    private void showLoading() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.inspect_equip_list);

        mBtnRight = (Button) findViewById(R.id.btnRight);
        mBtnRight.setBackgroundResource(R.drawable.equip_scan);
        mBtnRight.setVisibility(View.VISIBLE);
        mListView = (ListView) findViewById(R.id.listview);
        View mSubmitLayout = findViewById(R.id.submitLayout);
        mSubmitLayout.setVisibility(View.GONE);
        mRecords = new ArrayList<InspectDeviceRecord>();
        mScanRecords = new ArrayList<InspectDeviceRecord>();
        mAdapter = new RecordAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the shown list, so after a scan has narrowed it the clicked
                // row maps to the matching device, not to the full result.
                InspectDeviceRecord detail = mScanRecords.get(position);
                Intent intent = new Intent();
                // An empty submit time means this device has no record for the task yet, so it
                // opens the entry form; otherwise it opens the saved record.
                if (AppUtils.isEmpty(detail.getSubmitTime())) {
                    boolean isHasStandard = InspectTaskUtils.applyStandard(detail, InspectEquipList2Activity.this);
                    if (isHasStandard) {
                        // The whole shown list goes along with the index, so the form receives
                        // every displayed device and knows which one was tapped.
                        intent.putExtra("deviceList", (Serializable) mScanRecords);
                        intent.putExtra("ishome", false);
                        intent.putExtra("index", position);
                        intent.setClass(InspectEquipList2Activity.this, InspectFormRecord2Activity.class);
                        startActivityForResult(intent, REQUEST_SUBMIT);
                    } else {
                        Toast.makeText(InspectEquipList2Activity.this, getString(R.string.equip_no_standard), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    intent.setClass(InspectEquipList2Activity.this, InspectDetailRecordActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("inspectRecord", detail);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }

    public void onBtnBackClicked(View view) {
        finish();
    }

    /**
     * Opens the barcode scanner; its result comes back through onActivityResult under request code
     * 409.
     */
    public void onBtnRightClicked(View view) {
        Intent toCapture = new Intent(InspectEquipList2Activity.this, CaptureActivity.class);
        startActivityForResult(toCapture, 409);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from the form, the detail view or the scanner
        // refreshes submit and sync state.
        loadRecords();
    }

    private void loadRecords() {
        new LoadRecordsTask().execute();
    }

    private final class EquipViewHolder {
        TextView deviceName;
        TextView deviceNumber;
        TextView equipAddress;
        TextView dealTime;
        TextView mTvDevcieState;
        TextView mTvSync;
        TextView mTvDesc;
        LinearLayout mDescLayout;
        TextView mTvStandard;
        LinearLayout mStandardLayout;
    }

    /**
     * Binds rows of mScanRecords; the count is zero while that list is null.
     */
    protected class RecordAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        RecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mScanRecords == null ? 0 : mScanRecords.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EquipViewHolder holder;
            // Inflates a row only when no recycled view is given, and caches its child views in a
            // holder stored as the view tag for reuse.
            if (convertView == null) {
                holder = new EquipViewHolder();
                convertView = inflater.inflate(R.layout.inspect_equip_list_item, null);
                holder.deviceName = (TextView) convertView.findViewById(R.id.equip_name);
                holder.dealTime = (TextView) convertView.findViewById(R.id.finally_time);
                holder.deviceNumber = (TextView) convertView.findViewById(R.id.equip_number);
                holder.equipAddress = (TextView) convertView.findViewById(R.id.equip_address);
                holder.mTvDevcieState = (TextView) convertView.findViewById(R.id.tvState);
                holder.mTvSync = (TextView) convertView.findViewById(R.id.tvSync);
                holder.mTvDesc = (TextView) convertView.findViewById(R.id.tvDeviceDesc);
                holder.mDescLayout = (LinearLayout) convertView.findViewById(R.id.descLayout);
                holder.mTvStandard = (TextView) convertView.findViewById(R.id.tvStandard);
                holder.mStandardLayout = (LinearLayout) convertView.findViewById(R.id.standardLayout);
                convertView.setTag(holder);
            } else {
                holder = (EquipViewHolder) convertView.getTag();
            }
            InspectDeviceRecord detail = mScanRecords.get(position);
            // title
            holder.deviceName.setText(detail.getEquipName());

            String deviceSubmintTime = detail.getSubmitTime();
            holder.dealTime.setText(formatTime(deviceSubmintTime));
            // deviceNumber
            holder.deviceNumber.setText(detail.getDeviceNumber());
            // address
            holder.equipAddress.setText(detail.getBuildLocation());
            holder.mTvDevcieState.setText(detail.getDeviceStateName());
            // The standard row is always made visible, even when the standard name is null.
            holder.mStandardLayout.setVisibility(View.VISIBLE);
            holder.mTvStandard.setText(detail.getStandardName());
            String descStr = detail.getDeviceDesc();
            holder.mTvDesc.setText(descStr);
            // The description row is hidden when the description is empty, so recycled views do
            // not show stale text.
            if (!AppUtils.isEmpty(descStr)) {
                holder.mDescLayout.setVisibility(View.VISIBLE);
            } else {
                holder.mDescLayout.setVisibility(View.GONE);
            }
            // The sync label is set only for submitted devices: an isSync of 1 gets the blue
            // label, any other value the gray one. Unsubmitted rows clear it so recycled views
            // drop old text.
            if (!AppUtils.isEmpty(deviceSubmintTime)) {
                if (1 == detail.getIsSync()) {
                    holder.mTvSync.setText("已同步");
                    holder.mTvSync.setTextColor(getResources().getColor(R.color.inspect_blue));
                } else {
                    holder.mTvSync.setText("未同步");
                    holder.mTvSync.setTextColor(getResources().getColor(R.color.darker_gray));
                }
            } else {
                holder.mTvSync.setText("");
            }
            return convertView;
        }
    }

    /**
     * Runs both query levels off the UI thread and applies the result on it through updateList.
     */
    protected class LoadRecordsTask extends AsyncTask<Void, Void, List<InspectDeviceRecord>> {
        @Override
        protected List<InspectDeviceRecord> doInBackground(Void... voids) {
            return queryRecords(voids);
        }

        @Override
        protected void onPostExecute(List<InspectDeviceRecord> result) {
            updateList(result);
        }

        /**
         * The outer query returns task rows; each task gives its own join query, whose rows are
         * appended in task order and, within a task, by ascending submit time.
         */
        protected List<InspectDeviceRecord> queryRecords(Void... params) {
            String selection = "";
            String[] selectionArgs = null;
            if (mFilter != null) {
                // The five placeholders bind, in order, the user id and the plan's rule id,
                // interval type, interval number and location id.
                selection = " ( currId = ? or helpUserFlag ='1')  AND (taskState in(0,4)  or ( taskState ='2'"
                        + "  AND taskCategory ='2' )) AND cycle <>'0'  AND taskCategory in(1,2)  AND dmsRuleId = ?"
                        + " AND intervalType = ? AND intervalNum = ?  AND locationId = ? ";
                selectionArgs = new String[] {
                        String.valueOf(mUserId),
                        String.valueOf(mFilter.getDmsRuleId()),
                        String.valueOf(mFilter.getIntervalType()),
                        String.valueOf(mFilter.getIntervalNum()),
                        String.valueOf(mFilter.getLocationId())
                };
            }
            List<InspectDeviceRecord> records = new ArrayList<InspectDeviceRecord>();
            NoticeLogger.info("selection:" + selection);
            Cursor cursor = InspectEquipList2Activity.this.getContentResolver().query(
                    QPIPhoneProvider.INSPECT_TASK_URI,
                    null,
                    selection,
                    selectionArgs,
                    null);
            // A null cursor skips every task and returns an empty list, which makes updateList
            // close the screen.
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    InspectTask task = new InspectTask();
                    String taskId = cursor.getString(cursor.getColumnIndex("taskId"));
                    task.setTaskId(taskId);
                    String deviceIds = cursor.getString(cursor.getColumnIndex("deviceId"));
                    String taskType = cursor.getString(cursor.getColumnIndex("taskType"));
                    task.setTaskType(taskType);
                    String handleTime = cursor.getString(cursor.getColumnIndex("handleTime"));
                    task.setHandleTime(handleTime);
                    String standardLeveId = cursor.getString(cursor
                            .getColumnIndex("standardLeveId"));
                    // drop a trailing comma from the device id list
                    if (!AppUtils.isEmpty(deviceIds) && ((deviceIds.length() - 1) == deviceIds.lastIndexOf(","))) {
                        deviceIds = deviceIds.substring(0, deviceIds.lastIndexOf(","));
                    }
                    // The outer selection variable is reused here for the per-task device filter;
                    // the outer query has already run, so it is no longer needed.
                    selection = "info.userId ='" + mUserId + "' " + " AND " + "info.deviceId in(" + deviceIds + ") ";
                    // Record and standard columns come from left joins, so a device with no
                    // matching record still yields one row with those columns null.
                    String[] projection = new String[] {
                            "info.*", "record.taskId",
                            "record.submitTime",
                            "record.recordId",
                            "record.extendedResult",
                            "record.deviceStateId",
                            "record.deviceStateName",
                            "record.isSyncStatus",
                            "record.roadId",
                            "standard.standardId",
                            "standard.standardName"
                    };
                    // table expression passed to the provider in place of the selection args
                    StringBuilder sqlSB = new StringBuilder();
                    sqlSB.append("equipment_infor").append(" info").append(" LEFT JOIN ")
                            .append("equipment_record").append(" record ")
                            .append(" ON (info.deviceId = record.deviceId")
                            .append(" AND record.taskId = '" + taskId + "' ")
                            .append(" AND record.userId = '" + mUserId + "' ")
                            // task type "1" is not filtered by handleTime
                            .append("1".equals(taskType) ? "" : " AND record.submitTime >= '" + handleTime + "' ")
                            .append(") ")
                            .append(" LEFT JOIN ").append("inspect_standard").append(" standard ")
                            .append(" ON (info.eLevelId = standard.eLevelId")
                            .append(" AND standard.standardLeveId = '" + standardLeveId + "' ")
                            .append(") ");

                    NoticeLogger.info("sqlSB.toString():" + sqlSB.toString());
                    NoticeLogger.info("selection:" + selection);
                    Cursor cursor1 = InspectEquipList2Activity.this.getContentResolver().query(
                            QPIPhoneProvider.INSPECT_INFOR_RECORD_URI,
                            projection,
                            selection,
                            new String[] {
                                sqlSB.toString()
                            },
                            "record.submitTime asc ");
                    // fillRecords closes the inner cursor, so each task's join cursor is released
                    // before the next task row is read.
                    fillRecords(cursor1, task, records);
                    cursor.moveToNext();
                }
                // Make sure to close the cursor
                cursor.close();
            }
            return records;
        }

        /**
         * Runs on the UI thread, so both lists and the adapter change together while no row is
         * being drawn.
         */
        protected void updateList(List<InspectDeviceRecord> result) {
            super.onPostExecute(result);
            // Equal sizes mean no scan narrowed the shown list, so it takes the new result whole.
            // Otherwise the scan is kept by the code of the first shown device. For example, with
            // five loaded and two shown of code A, the reload shows only the new rows of code A.
            if (mScanRecords.isEmpty() || mScanRecords.size() == mRecords.size()) {
                mScanRecords.clear();
                mScanRecords.addAll(result);
            } else {
                String scanCode = mScanRecords.get(0).getDeviceCode();
                mScanRecords.clear();
                for (InspectDeviceRecord record : result) {
                    if (scanCode != null && scanCode.equals(record.getDeviceCode())) {
                        mScanRecords.add(record);
                    }
                }
            }
            // The full list is replaced only after the size check above, which compares against
            // the previous load.
            mRecords.clear();
            mRecords.addAll(result);
            mAdapter.notifyDataSetChanged();
            // An empty result closes the screen, since there is nothing left to inspect.
            if (mRecords.size() == 0) {
                finish();
            }
        }
    }

    /**
     * Turns each joined row into one device record for the given task and appends it to records,
     * then closes the cursor.
     */
    private void fillRecords(Cursor cursor, InspectTask task, List<InspectDeviceRecord> records) {
        if (null != cursor) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                InspectDeviceRecord detail;
                detail = new InspectDeviceRecord();
                detail.setTaskId(task.getTaskId());
                detail.setEquipName(cursor.getString(cursor.getColumnIndex("deviceName")));
                detail.setDeviceId(cursor.getString(cursor.getColumnIndex("deviceId")));
                detail.setDeviceNumber(cursor.getString(cursor.getColumnIndex("deviceNumber")));
                detail.setDeviceCode(cursor.getString(cursor.getColumnIndex("deviceCode")));
                detail.setBuildLocation(cursor.getString(cursor.getColumnIndex("buildingLocations")));
                // Applies the standard to the record before its standard id and name are read from
                // the row below; the returned flag is not used here.
                InspectTaskUtils.applyStandard(detail, this);
                detail.setDeviceStateId(cursor.getString(cursor.getColumnIndex("deviceStateId")));
                detail.setDeviceStateName(cursor.getString(cursor.getColumnIndex("deviceStateName")));
                cursor.getString(cursor.getColumnIndex("taskId"));
                // other info from record,it may be all null when is not applied
                detail.setSubmitTime(cursor.getString(cursor.getColumnIndex("submitTime")));
                detail.setRecordId(cursor.getString(cursor.getColumnIndex("recordId")));
                detail.setExtendResult(cursor.getString(cursor.getColumnIndex("extendedResult")));
                detail.setIsSync(cursor.getInt(cursor.getColumnIndex("isSyncStatus")));
                detail.setDeviceDesc(cursor.getString(cursor.getColumnIndex("deviceDesc")));
                detail.setStandardId(cursor.getString(cursor.getColumnIndex("standardId")));
                detail.setStandardName(cursor.getString(cursor.getColumnIndex("standardName")));
                records.add(detail);
                cursor.moveToNext();
            }
            // Make sure to close the cursor
            cursor.close();
        }
    }

    /**
     * Gives an empty string for empty input or text that does not parse as yyyy-MM-dd HH:mm:ss.
     */
    public String formatTime(String time) {
        String formatTime = "";
        if (AppUtils.isEmpty(time)) {
            return formatTime;
        }
        // Start of today at 00:00:00.000 in the default time zone.
        Calendar calStart = Calendar.getInstance();
        calStart.set(Calendar.HOUR_OF_DAY, 0);
        calStart.set(Calendar.SECOND, 0);
        calStart.set(Calendar.MINUTE, 0);
        calStart.set(Calendar.MILLISECOND, 0);
        Calendar calEnd = Calendar.getInstance();
        // Setting hour 24 on the lenient default calendar rolls over to 00:00 of the next day, so
        // the window covers all of today.
        calEnd.set(Calendar.HOUR_OF_DAY, 24);
        calEnd.set(Calendar.SECOND, 0);
        calEnd.set(Calendar.MINUTE, 0);
        calEnd.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        try {
            Date date = dateTimeFormat.parse(time);
            // times within today show only hour and minute
            if (date.getTime() > calStart.getTimeInMillis() && date.getTime() < calEnd.getTimeInMillis()) {
                formatTime = timeFormat.format(date);
            } else {
                formatTime = dateFormat.format(date);
            }
        } catch (ParseException e) {

        }
        return formatTime;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan is handled; a cancelled scan and the form's result code are
        // ignored, and onResume reloads anyway.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 409:
                    Bundle bundle = data.getExtras();
                    handleScanResult(bundle.getString("barcoderesult"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Matches a scanned code against the full list rather than the shown one, so a new scan can
     * switch away from an earlier narrowed view.
     */
    private void handleScanResult(String scanResult) {
        if (AppUtils.isEmpty(scanResult)) {
            Toast.makeText(InspectEquipList2Activity.this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the text after the last @ is cut, so a scan of ABC@QR becomes ABC, while one with
        // no @ is used as is.
        int index = scanResult.lastIndexOf("@");// format:code@type
        if (index != -1) {// 去掉扫描条码内容中的@及其类型
            scanResult = scanResult.substring(0, index);
        }
        // A scan that was only a type suffix, such as @QR, is empty after trimming and gets the
        // decode error.
        if (AppUtils.isEmpty(scanResult)) {
            Toast.makeText(InspectEquipList2Activity.this, R.string.device_decode_iserror, Toast.LENGTH_SHORT).show();
            return;
        }
        List<InspectDeviceRecord> deviceScanRecords = new ArrayList<InspectDeviceRecord>();
        final int size = mRecords.size();
        for (int i = 0; i < size; i++) {
            InspectDeviceRecord record = mRecords.get(i);
            // 扫描结果与设备编码匹配
            if (scanResult.equals(record.getDeviceCode())) {
                deviceScanRecords.add(record);
            }
        }
        if (deviceScanRecords.size() < 1) {
            Toast.makeText(InspectEquipList2Activity.this, "设备不匹配", Toast.LENGTH_SHORT).show();
        } else {
            // A single match opens that device at once, with the same form or detail choice as a
            // row click; the form receives a one-element list with index 0.
            if (deviceScanRecords.size() == 1) {
                InspectDeviceRecord detail = deviceScanRecords.get(0);
                Intent intent = new Intent();
                if (AppUtils.isEmpty(detail.getSubmitTime())) {
                    boolean isHasStandard = InspectTaskUtils.applyStandard(detail, this);
                    if (isHasStandard) {
                        intent.setClass(InspectEquipList2Activity.this, InspectFormRecord2Activity.class);
                        intent.putExtra("deviceList", (Serializable) deviceScanRecords);
                        intent.putExtra("index", 0);
                        startActivityForResult(intent, REQUEST_SUBMIT);
                    } else {
                        Toast.makeText(InspectEquipList2Activity.this, getString(R.string.equip_no_standard), Toast.LENGTH_SHORT)
                                .show();
                    }
                } else {
                    intent.setClass(this, InspectDetailRecordActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("inspectRecord", detail);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            } else {
                // Several devices share the code, so the shown list is narrowed to them. Because
                // its size now differs from the full list, later reloads keep this narrowing
                // through the code check in updateList.
                mScanRecords.clear();
                mScanRecords.addAll(deviceScanRecords);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
