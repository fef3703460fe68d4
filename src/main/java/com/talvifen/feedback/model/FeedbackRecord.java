/*
 * Serializable record of one step in a feedback work order's flow: who followed it up, which
 * operation was applied, its state, position, description, submitter and attachments. Like
 * FeedbackOrder, it holds only plain fields with no validation. Its order id, order code and
 * repair order id are copies, and nothing here keeps them in step with the order they name.
 */
package com.talvifen.feedback.model;

import java.io.Serializable;

/**
 * 反馈工单流转记录
 */
public class FeedbackRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String feedbackRecordId;
    /**
     * The class holds no reference to a FeedbackOrder, so the caller must copy the order's id and
     * code in.
     */
    private String feedbackOrderId;
    private String feedbackOrderCode;
    private String followId;
    private String followName;
    private String recordDesc;
    private int state;
    /**
     * Defaults to 0, and nothing here assigns positions, so records come out in the intended order
     * only if the caller numbers them.
     */
    private int sortNum;
    /**
     * This id is a String, while FeedbackOperation keeps its id as an int. Moving a value between
     * them needs an explicit conversion such as String.valueOf or Integer.parseInt, and parseInt
     * throws on non-numeric text.
     */
    private String operationId;
    private String operationName;
    private String submitterId;
    private String submitterName;
    private String submitDate;
    private String repairOrderId;
    /**
     * A single string, so any list of attachments must be encoded into it and decoded again by the
     * caller.
     */
    private String attachments;
    private String size;

    public String getFeedbackRecordId() {
        return feedbackRecordId;
    }

    public void setFeedbackRecordId(String feedbackRecordId) {
        this.feedbackRecordId = feedbackRecordId;
    }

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

    public String getFollowId() {
        return followId;
    }

    public void setFollowId(String followId) {
        this.followId = followId;
    }

    public String getFollowName() {
        return followName;
    }

    public void setFollowName(String followName) {
        this.followName = followName;
    }

    public String getRecordDesc() {
        return recordDesc;
    }

    public void setRecordDesc(String recordDesc) {
        this.recordDesc = recordDesc;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setSortNum(int sortNum) {
        this.sortNum = sortNum;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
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

    public String getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(String submitDate) {
        this.submitDate = submitDate;
    }

    public String getRepairOrderId() {
        return repairOrderId;
    }

    public void setRepairOrderId(String repairOrderId) {
        this.repairOrderId = repairOrderId;
    }

    public String getAttachments() {
        return attachments;
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }
}
