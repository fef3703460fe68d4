/*
 * Extends the task detail bean with the task's attachments and its patrol location record.
 * getDraftList maps cursor rows to instances, then loadOtherInfo must be called on each item to
 * fill the two extra fields, which stay null until it or a setter runs.
 */
package com.talvifen.verification.data.model;

import android.content.Context;
import android.database.Cursor;

import com.talvifen.data.CursorMapper;
import com.talvifen.data.VersionStore;
import com.talvifen.data.entity.AttachmentFile;
import com.talvifen.data.entity.DevicePatrolRecord;

import java.util.List;

/**
 * <p>Description: 草稿列表-对象</p>
 * 
 */
public class QPIDraftListModel extends QPITaskDetailBean {
    /**任务所有附件*/
    private List<AttachmentFile> attachmentList;
    /**地点对象*/
    private DevicePatrolRecord location;
    
    public List<AttachmentFile> getAttachmentList() {
        return attachmentList;
    }

    public void setAttachmentList(List<AttachmentFile> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public DevicePatrolRecord getLocation() {
        return location;
    }
    
    public void setLocation(DevicePatrolRecord location) {
        this.location = location;
    }
    
    /**
     * 获取草稿列表
     * 
     * @param cursor
     *            游标
     * @return List<QPIDraftListModel> 草稿列表
     */
    public static List<QPIDraftListModel> getDraftList(Cursor cursor) {
        
        return CursorMapper.mapCursorToList(cursor, QPIDraftListModel.class);
    }
    
    /**
     * Both lookups go through the context's ContentResolver, keyed on getServerTaskDetailId and
     * getDevicePatrAddrIds from the parent bean, and each call overwrites anything stored earlier
     * through the setters.
     */
    public void loadOtherInfo(Context context) {
        attachmentList = VersionStore.getTaskAttachments(getServerTaskDetailId(), context.getContentResolver());
        location=VersionStore.getEquipRouteInfo(getDevicePatrAddrIds(), context.getContentResolver());
    }

}
