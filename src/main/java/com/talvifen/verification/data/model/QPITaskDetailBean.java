/*
 * Holds one QPI task detail record as a mutable bean: an int _id plus plain String fields for ids,
 * accounts, times, coordinates, scores and status flags. Each field has a getter and setter that
 * store or return the value unchanged. No accessor reads another field, so setters can be called
 * in any order and the only state is the instance's own fields. The static getTaskDetailList
 * builds a list of these beans from an Android Cursor by handing the cursor and this class to
 * CursorMapper.
 */
package com.talvifen.verification.data.model;

import android.database.Cursor;

import com.talvifen.data.CursorMapper;

import java.io.Serializable;
import java.util.List;

/**
 * Only int and String fields, so a whole instance can go through Java serialization. With no
 * declared serialVersionUID, the JVM computes one from the class shape, so adding or removing a
 * field changes it and older serialized copies stop deserializing.
 */
public class QPITaskDetailBean implements Serializable {
    /**
     * Local row key held as a primitive int, so a bean whose key was never set or mapped reads 0
     * rather than null; every other field starts as null.
     */
    private int _id;

    /**
     * Server-side ids are kept as text, so any id format passes through unchanged; nothing here
     * checks that the detail id belongs to the task id.
     */
    private String serverTaskId;
    private String serverTaskDetailId;
    private String userAccount;
    /**
     * Time values such as submitTime and taskDeadline are plain Strings. No parsing or ordering
     * happens in this class, so comparing two of them needs conversion to a real time first.
     */
    private String submitTime;
    private String checkerAccount;
    private String checkerName;
    private String record;
    private String attachments;
    private String conclusion;
    /**
     * A score held as text: callers must parse it, and a null or non-numeric value reaches them as
     * it is, since the setter does no checks.
     */
    private String toPunishScore;
    private String punishAccount;
    private String punishAccountName;
    private String reCheckerAccount;
    private String reCheckerAccountName;
    private String checkType;
    /**
     * Any string is accepted here; this class has no list of allowed values and no rule for moving
     * from one status to another.
     */
    private String status;          // 任务状态
    private String taskDeadline;
    /**
     * 问题类型分类
     */
    private String problemTypeId;
    private String problemTypeName;
    private String sync;
    /**
     * Coordinates are Strings, so precision is whatever the writer supplied and no range check
     * applies. Either one may be null on its own, so check both before parsing them as a pair.
     */
    private String longitude;
    private String latitude;
    private String detailCloseStatus;
    /**
     * 设备地址id
     */
    private String devicePatrAddrIds;
    /**
     * 标识点检任务明细本次检查的创建时间和设备地址名称
     */
    private String scanTimeAddress;
    private String taskDetailSubTaskId;
    /**
     * 整改人id
     */
    private String reviewedUserIds;
    /**
     * 整改人姓名
     */
    private String reviewedUserNames;
    /**
     * 是否首次相同的检查项
     */
    private String taskDetailIsFirst;
    /**
     * 拓展字段
     */
    private String extemdsColumn;
    private String taskDetailPlatform;
    private String taskCloseType;
    private String taskMaintainTaskNum;

    /**
     * Each accessor below only reads or writes its own field, with no copying, trimming or
     * validation, so a null passed to a setter comes back as null from the getter.
     */
    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getServerTaskId() {
        return serverTaskId;
    }

    public void setServerTaskId(String serverTaskId) {
        this.serverTaskId = serverTaskId;
    }

    public String getServerTaskDetailId() {
        return serverTaskDetailId;
    }

    public void setServerTaskDetailId(String serverTaskDetailId) {
        this.serverTaskDetailId = serverTaskDetailId;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(String submitTime) {
        this.submitTime = submitTime;
    }

    public String getCheckerAccount() {
        return checkerAccount;
    }

    public void setCheckerAccount(String checkerAccount) {
        this.checkerAccount = checkerAccount;
    }

    public String getCheckerName() {
        return checkerName;
    }

    public void setCheckerName(String checkerName) {
        this.checkerName = checkerName;
    }

    public String getRecord() {
        return record;
    }

    public void setRecord(String record) {
        this.record = record;
    }

    public String getAttachments() {
        return attachments;
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }

    public String getConclusion() {
        return conclusion;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public String getToPunishScore() {
        return toPunishScore;
    }

    public void setToPunishScore(String toPunishScore) {
        this.toPunishScore = toPunishScore;
    }

    public String getPunishAccount() {
        return punishAccount;
    }

    public void setPunishAccount(String punishAccount) {
        this.punishAccount = punishAccount;
    }

    public String getPunishAccountName() {
        return punishAccountName;
    }

    public void setPunishAccountName(String punishAccountName) {
        this.punishAccountName = punishAccountName;
    }

    public String getReCheckerAccount() {
        return reCheckerAccount;
    }

    public void setReCheckerAccount(String reCheckerAccount) {
        this.reCheckerAccount = reCheckerAccount;
    }

    public String getReCheckerAccountName() {
        return reCheckerAccountName;
    }

    public void setReCheckerAccountName(String reCheckerAccountName) {
        this.reCheckerAccountName = reCheckerAccountName;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTaskDeadline() {
        return taskDeadline;
    }

    public void setTaskDeadline(String taskDeadline) {
        this.taskDeadline = taskDeadline;
    }

    public String getProblemTypeId() {
        return problemTypeId;
    }

    public void setProblemTypeId(String problemTypeId) {
        this.problemTypeId = problemTypeId;
    }

    public String getProblemTypeName() {
        return problemTypeName;
    }

    public void setProblemTypeName(String problemTypeName) {
        this.problemTypeName = problemTypeName;
    }

    public String getSync() {
        return sync;
    }

    public void setSync(String sync) {
        this.sync = sync;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getDetailCloseStatus() {
        return detailCloseStatus;
    }

    public void setDetailCloseStatus(String detailCloseStatus) {
        this.detailCloseStatus = detailCloseStatus;
    }

    public String getDevicePatrAddrIds() {
        return devicePatrAddrIds;
    }

    public void setDevicePatrAddrIds(String devicePatrAddrIds) {
        this.devicePatrAddrIds = devicePatrAddrIds;
    }

    public String getScanTimeAddress() {
        return scanTimeAddress;
    }

    public void setScanTimeAddress(String scanTimeAddress) {
        this.scanTimeAddress = scanTimeAddress;
    }

    public String getTaskDetailSubTaskId() {
        return taskDetailSubTaskId;
    }

    public void setTaskDetailSubTaskId(String taskDetailSubTaskId) {
        this.taskDetailSubTaskId = taskDetailSubTaskId;
    }

    public String getReviewedUserIds() {
        return reviewedUserIds;
    }

    public void setReviewedUserIds(String reviewedUserIds) {
        this.reviewedUserIds = reviewedUserIds;
    }

    public String getReviewedUserNames() {
        return reviewedUserNames;
    }

    public void setReviewedUserNames(String reviewedUserNames) {
        this.reviewedUserNames = reviewedUserNames;
    }

    public String getTaskDetailIsFirst() {
        return taskDetailIsFirst;
    }

    public void setTaskDetailIsFirst(String taskDetailIsFirst) {
        this.taskDetailIsFirst = taskDetailIsFirst;
    }

    public String getExtemdsColumn() {
        return extemdsColumn;
    }

    public void setExtemdsColumn(String extemdsColumn) {
        this.extemdsColumn = extemdsColumn;
    }

    public String getTaskDetailPlatform() {
        return taskDetailPlatform;
    }

    public void setTaskDetailPlatform(String taskDetailPlatform) {
        this.taskDetailPlatform = taskDetailPlatform;
    }

    public String getTaskCloseType() {
        return taskCloseType;
    }

    public void setTaskCloseType(String taskCloseType) {
        this.taskCloseType = taskCloseType;
    }

    public String getTaskMaintainTaskNum() {
        return taskMaintainTaskNum;
    }

    public void setTaskMaintainTaskNum(String taskMaintainTaskNum) {
        this.taskMaintainTaskNum = taskMaintainTaskNum;
    }

    /**
     * Passes the whole Cursor to CursorMapper with this class literal as the target type and
     * returns that mapper's list directly; this method itself does not move, check or close the
     * cursor.
     */
    public static List<QPITaskDetailBean> getTaskDetailList(Cursor cursor) {
        return CursorMapper.mapCursorToList(cursor, QPITaskDetailBean.class);
    }
}
