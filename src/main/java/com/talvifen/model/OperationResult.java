/*
 * Public-field outcome of an operation: result flag, order number, record id and failure reason.
 */
package com.talvifen.model;

/**
 * 操作结果
 */
public class OperationResult {

    /**
     * 操作的返回结果 1表示成功，0表示失败
     */
    public int result;

    /**
     * 单号
     */
    public String oddNum;
    public String recordId;
    /**
     * 失败的原因说明
     */
    public String errMsg;
}
