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

    public String getLocalPath() {
        return localPath;
    }

    public String getSavePath() {
        return savePath;
    }

    public static List<AttachmentFile> listFromCursor(Cursor cursor) {
        return CursorMapper.mapCursorToList(cursor, AttachmentFile.class);
    }

}
