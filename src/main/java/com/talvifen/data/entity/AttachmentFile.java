/*
 * Holds one attachment row: identifiers, local, save and download paths, status strings, a reply
 * flag and a creation time, with accessors for only part of the fields. listFromCursor turns a
 * database cursor into a list of these objects by passing the cursor and this class to
 * CursorMapper, so the match between columns and fields is decided there, not here. Every field
 * except _id and createTime is a String, including size and oversize, so any numeric use has to
 * parse them first.
 */
package com.talvifen.data.entity;

import android.database.Cursor;

import com.talvifen.data.CursorMapper;

import java.util.List;

public class AttachmentFile {

    private int _id;
    private String doModified;
    private String userAccount;
    private String fileId;
    private String netPath;
    private String localPath;
    private String type;
    private String savePath;
    private String attachmentType;
    private String unloadFlag;
    private String useType;
    private String size;
    private String serverTaskDetailId;
    private String status;
    private String fileStatus;
    private String taskDetailId;
    private String downloadURL;
    private String flag;
    private String oversize;
    /**
     * createTime is the only long field; its setter and getter pass the value through unchanged
     * and enforce no unit.
     */
    private long createTime;
    private String fileName;

    public String getLocalPath() {
        return localPath;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setTaskDetailId(String taskDetailId) {
        this.taskDetailId = taskDetailId;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    /** The reply's flag (or result): "1" when the server took the file info. */
    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setOversize(String oversize) {
        this.oversize = oversize;
    }

    /**
     * Leaves the whole conversion to CursorMapper.mapCursorToList, passing this class so it knows
     * which type to build.
     */
    public static List<AttachmentFile> listFromCursor(Cursor cursor) {
        return CursorMapper.mapCursorToList(cursor, AttachmentFile.class);
    }


    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public long getCreateTime() {
        return createTime;
    }
}
