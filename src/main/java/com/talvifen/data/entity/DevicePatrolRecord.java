/*
 * Holds one device patrol checkpoint record: patrol id and name, location, building and project
 * ids, beacon address, last scan time, coordinates, and the submitting user and time. Rows become
 * objects through listFromCursor, which leaves the mapping to CursorMapper with this class, and
 * the setters let code build a record by hand. getAddressId and getAddressName are read-only
 * aliases that return the stored patrol id and name.
 */
package com.talvifen.data.entity;

import android.database.Cursor;

import com.talvifen.data.CursorMapper;

import java.util.List;

public class DevicePatrolRecord {

    private int _id;
    private String devicePartrolId;
    private String checkPointBeaconAddress;
    private String devicePartrolName;
    private String devicePatrolLocation;
    private String buildingDetailId;
    private String checkPointLastScanTime;
    private String projectId;
    /**
     * Longitude and latitude are kept as strings as stored, not as numbers.
     */
    private String longitude;
    private String latitude;
    private String submitTime;
    private String submitUserName;

    public String getDevicePatrolLocation() {
        return devicePatrolLocation;
    }

    public static List<DevicePatrolRecord> listFromCursor(Cursor cursor) {
        return CursorMapper.mapCursorToList(cursor, DevicePatrolRecord.class);
    }

    public void setDevicePartrolId(String devicePartrolId) {
        this.devicePartrolId = devicePartrolId;
    }

    public void setDevicePartrolName(String devicePartrolName) {
        this.devicePartrolName = devicePartrolName;
    }

    public void setDevicePatrolLocation(String devicePatrolLocation) {
        this.devicePatrolLocation = devicePatrolLocation;
    }

    public void setBuildingDetailId(String buildingDetailId) {
        this.buildingDetailId = buildingDetailId;
    }

    public void setSubmitTime(String submitTime) {
        this.submitTime = submitTime;
    }

    public void setSubmitUserName(String submitUserName) {
        this.submitUserName = submitUserName;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getAddressId() {
        return devicePartrolId;
    }

    public String getAddressName() {
        return devicePartrolName;
    }
}
