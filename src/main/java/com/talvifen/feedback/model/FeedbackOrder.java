/*
 * Mutable, serializable data holder for one feedback work order, with one plain setter per field
 * and no validation, parsing or derived values. Ids, names, dates and free text are all Strings
 * stored exactly as set, so null or badly formatted values pass through untouched. The int flags
 * stay at 0 until set. Each id/name pair is stored independently, so callers must set both halves
 * to keep them consistent.
 */
package com.talvifen.feedback.model;

import java.io.Serializable;

public class FeedbackOrder implements Serializable{

    /**
     * Fixed at 1, so instances serialized before a field is added still deserialize, and the new
     * field is left at its default.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The id and the code are independent strings; no setter derives one from the other or checks
     * that they match.
     */
    private String feedbackOrderId;
    private String feedbackOrderCode;
    /**
     * This pair and the emergency level, submitter, project, curr and owner pairs below are
     * written by separate setters, so changing only the id leaves a stale name.
     */
    private String feedbackClassifyId;
    private String feedbackClassifyName;
    private String emergencyLevelId;
    private String emergencyLevelName;
    private String submitterId;
    private String submitterName;
    private String customerName;
    private String contactPhone;
    private String buildingId;
    private String projectId;
    private String projectName;
    private String currId;
    private String currName;
    /**
     * Kept as text exactly as set; nothing here parses or checks it as a number or a duration.
     */
    private String processLimited;
    private String ownerId;
    private String ownerName;
    /**
     * Dates are plain strings in whatever format the caller supplies, so comparing or sorting them
     * depends on that format being consistent.
     */
    private String submitDate;
    private String size;
    private String taskDesc;
    /**
     * The int fields canOrder, feedbackType, taskType, state and doUpload start at 0 when never
     * set, which cannot be told apart from an explicit 0.
     */
    private int canOrder;
    private int feedbackType;
    private String lastVersion;
    private int taskType;
    private int state;
    private String appointmentDate;
    private int doUpload;
    /**
     * Same name and type as the field in FeedbackRecord, so the value can be copied between the
     * two without conversion.
     */
    private String repairOrderId;
    private String appointmentMode;
    private String location;
    private String regulator;

    public String getFeedbackOrderId() {
        return feedbackOrderId;
    }

    public void setFeedbackOrderId(String feedbackOrderId) {
        this.feedbackOrderId = feedbackOrderId;
    }

    public String getFeedbackOrderCode() {
        return feedbackOrderCode;
    }

    public void setFeedbackOrderCode(String feedbackOrderCode) {
        this.feedbackOrderCode = feedbackOrderCode;
    }

    public String getRepairOrderId() {
        return repairOrderId;
    }

    public void setRepairOrderId(String repairOrderId) {
        this.repairOrderId = repairOrderId;
    }

    public String getFeedbackClassifyId() {
        return feedbackClassifyId;
    }

    public void setFeedbackClassifyId(String feedbackClassifyId) {
        this.feedbackClassifyId = feedbackClassifyId;
    }

    public String getFeedbackClassifyName() {
        return feedbackClassifyName;
    }

    public void setFeedbackClassifyName(String feedbackClassifyName) {
        this.feedbackClassifyName = feedbackClassifyName;
    }

    public String getEmergencyLevelId() {
        return emergencyLevelId;
    }

    public void setEmergencyLevelId(String emergencyLevelId) {
        this.emergencyLevelId = emergencyLevelId;
    }

    public String getEmergencyLevelName() {
        return emergencyLevelName;
    }

    public void setEmergencyLevelName(String emergencyLevelName) {
        this.emergencyLevelName = emergencyLevelName;
    }

    public String getSubmitterId() {
        return submitterId;
    }

    public void setSubmitterId(String submitterId) {
        this.submitterId = submitterId;
    }

    public String getSubmitterName() {
        return submitterName;
    }

    public void setSubmitterName(String submitterName) {
        this.submitterName = submitterName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }

    public String getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getCurrId() {
        return currId;
    }

    public void setCurrId(String currId) {
        this.currId = currId;
    }

    public String getCurrName() {
        return currName;
    }

    public void setCurrName(String currName) {
        this.currName = currName;
    }

    public String getProcessLimited() {
        return processLimited;
    }

    public void setProcessLimited(String processLimited) {
        this.processLimited = processLimited;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(String submitDate) {
        this.submitDate = submitDate;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTaskDesc() {
        return taskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }

    public int getCanOrder() {
        return canOrder;
    }

    public void setCanOrder(int canOrder) {
        this.canOrder = canOrder;
    }

    public int getFeedbackType() {
        return feedbackType;
    }

    public void setFeedbackType(int feedbackType) {
        this.feedbackType = feedbackType;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getAppointmentDate() {
        return appointmentDate;
    }

    public void setAppointmentDate(String appointmentDate) {
        this.appointmentDate = appointmentDate;
    }

    /**
     * This is the only accessor for doUpload, and the value is carried along when the object is
     * serialized.
     */
    public void setDoUpload(int doUpload) {
        this.doUpload = doUpload;
    }

    public String getAppointmentMode() {
        return appointmentMode;
    }

    public void setAppointmentMode(String appointmentMode) {
        this.appointmentMode = appointmentMode;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getRegulator() {
        return regulator;
    }

    public void setRegulator(String regulator) {
        this.regulator = regulator;
    }
}
