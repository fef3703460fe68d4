/*
 * Looks up the name, project and detail of one patrol location for the current user off the UI
 * thread, then passes them to a listener. onPreExecute shows a progress dialog, doInBackground
 * runs queryLocation, and onPostExecute hands the boolean result to deliverResult, which closes
 * the dialog and calls the listener. queryLocation tries the duty-location table first, then the
 * equipment route table, and only then, if the network is connected, a server download. The fields
 * that path fills are read back when the result is built.
 */
package com.talvifen.util.checkpoint;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;
import com.talvifen.model.LocationInfo2;
import com.talvifen.model.PatrolRecord;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.talvifen.sync2.DataSync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 位置提示 的异步任务类. 包括：当前巡检任务的位置名称查询。设备位置信息的查询。
 *
 */
public class LocationLoadTask extends AsyncTask<Void, Void, Boolean> {

    private String projectId;
    private String locationName = "";
    private String locationId;
    /**
     * Set only on the equipment-table and download paths. A duty-location hit leaves it null and
     * carries its detail in buildingList instead.
     */
    private String locationDetail;
    private Context mContext;
    /**
     * Filled only when the duty-location table holds the row. On the equipment and download paths
     * it stays null and reaches the listener as null.
     */
    private ArrayList<String> buildingList;
    private ProgressDialog mProgressDialog;
    private LocationLoadTask.LoadListener mLoadListener;

    public LocationLoadTask(Context context, String locationId, LoadListener loadListener) {
        mContext = context;
        this.locationId = locationId;
        mLoadListener = loadListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is created on the UI thread before the background query starts. deliverResult
        // dismisses it whatever the outcome.
        mProgressDialog = AppUtils.showProgressDialogById(mContext, R.string.please_wait_for_a_sec,
                R.string.loading_location_info, true, false, mProgressDialog);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The params array is passed through, but queryLocation does not read it.
        return queryLocation(params);
    }

    /**
     * 查询分担区域, 并为项目ID,区域名称,区域详情赋值。
     * 倘若未找到结果，则查询设备是否存在；倘若设备不存在，则根据网络，从服务器下载设备数据。
     */
    protected Boolean queryLocation(Void[] params) {
        Boolean bRet = Boolean.FALSE;
        // Both local lookups also match this stored user id, so rows saved under another user id
        // are not returned.
        String userId = QPIApplication.getPreference("userId", "");
        String[] aQueryFilter = { userId, locationId };
        Cursor cdutyloc = mContext.getContentResolver().query(
                QPIPhoneProvider.QPI_DUTY_LOCATION_URI, null,
                "userId=? AND dutyLocationId=?", aQueryFilter, null);
        //分担位置数据表存在当前数据。
        if (cdutyloc != null && cdutyloc.moveToFirst()) {
            projectId = cdutyloc.getString(cdutyloc
                    .getColumnIndex("projectId"));
            locationName = cdutyloc.getString(cdutyloc
                    .getColumnIndex("dutyLocationName"));
            String sDetail = cdutyloc.getString(cdutyloc
                    .getColumnIndex("locationDetail"));
            // An empty detail leaves buildingList null rather than an empty list.
            if (!AppUtils.isEmpty(sDetail)) {
                // The detail is split on bare commas without trimming, so "A, B" yields "A" and "
                // B".
                String buildings[] = sDetail.split(",");
                List<String> list = Arrays.asList(buildings);
                buildingList = new ArrayList<String>();
                buildingList.addAll(list);
            }
            // The cursor is closed only after every column has been read, because the values are
            // taken out of it first.
            cdutyloc.close();
            bRet = Boolean.valueOf(true);
        } else {
            if (cdutyloc != null)
                cdutyloc.close();
            // Reached only when the duty-location row is missing. The same locationId is matched
            // here as devicePartrolId.
            Cursor cequiploc = mContext.getContentResolver().query(
                    QPIPhoneProvider.EQUIP_ROUTE_ADDR_INFOR_URI, null,
                    (new StringBuilder(
                            "devicePartrolId=?")).append(" AND userId=?")
                    .toString(), new String[] { locationId, userId }, null);
            //设备数据表存在当前数据。
            if (cequiploc != null && cequiploc.moveToFirst()) {
                locationName = cequiploc
                        .getString(cequiploc
                                .getColumnIndex(
                                        "devicePartrolName"));
                locationDetail = cequiploc
                        .getString(cequiploc
                                .getColumnIndex(
                                        "devicePatrolLocation"));
                projectId = cequiploc.getString(cequiploc
                        .getColumnIndex("projectId"));
                cequiploc.close();
                // Returns straight away, so locationDetail carries the detail and buildingList
                // stays unset.
                return true;
            }//分担位置及设备数据表都不存在当前数据，网络通畅的情况，从服务器下载。
            else if (cequiploc != null) {
                cequiploc.close();
            }
            // With no connection the lookup fails without contacting the server.
            if (!AppUtils.isNetworkConnected(mContext)) {
                bRet = Boolean.valueOf(false);
            } else {
                DataSync dsync = new DataSync(mContext, null);
                // Runs synchronously inside doInBackground. A null record is treated as failure.
                PatrolRecord pareq = dsync.downloadPatrolAddressById(locationId);
                if (pareq != null) {
                    locationName = pareq.getDevicePartrolName();
                    locationDetail = pareq.getDevicePatrolLocation();
                    projectId = pareq.getProjectId();
                    bRet = Boolean.valueOf(true);
                } else {
                    bRet = Boolean.valueOf(false);
                }
            }
        }
        return bRet;
    }

    @Override
    protected void onPostExecute(Boolean bRet) {
        deliverResult(bRet);
    }

    protected void deliverResult(Boolean bRet) {
        // The dialog is closed first, even when no listener is set, so it does not outlive the
        // task.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        if (mLoadListener != null)
            if (bRet.booleanValue()) {
                // Only the fields set by the successful path are non-null: buildingList after a
                // duty-location hit, locationDetail after an equipment or server hit.
                LocationInfo2 locationInfo = new LocationInfo2();
                locationInfo.setLocationId(locationId);
                locationInfo.setProjectId(projectId);
                locationInfo.setLocationName(locationName);
                locationInfo.setLocationDetail(locationDetail);
                locationInfo.setBuildingList(buildingList);
                mLoadListener.onLoadSucceeded(locationInfo);
            } else {
                mLoadListener.onLoadFailed();
            }
    }

    public interface LoadListener {

        void onLoadFailed();

        void onLoadSucceeded(LocationInfo2 locationInfo);

    }

}
