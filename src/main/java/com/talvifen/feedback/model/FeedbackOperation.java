/*
 * Serializable holder that pairs a numeric operation id with its name; the id starts at 0 and the
 * name at null until the setters change them.
 */
package com.talvifen.feedback.model;

import java.io.Serializable;

public class FeedbackOperation implements Serializable {

    private static final long serialVersionUID = 1L;

    private int operationId;
    private String operationName;

    public int getOperationId() {
        return operationId;
    }

    public void setOperationId(int operationId) {
        this.operationId = operationId;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }
}
