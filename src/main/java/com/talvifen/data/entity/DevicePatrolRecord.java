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
    private String longitude;
    private String latitude;

    public String getDevicePatrolLocation() {
        return devicePatrolLocation;
    }

    public static List<DevicePatrolRecord> listFromCursor(Cursor cursor) {
        return CursorMapper.mapCursorToList(cursor, DevicePatrolRecord.class);
    }
}
