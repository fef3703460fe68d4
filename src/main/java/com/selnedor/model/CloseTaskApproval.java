/*
 * Serializable record of one close-task approval: task and record ids, the person who closed the
 * task, operator, operation and close times, cause, URL and an int approval status. Times stay as
 * strings exactly as set, with no parsing. Status codes 1 to 6 are the constants at the end, and
 * the setter accepts any int.
 */
package com.selnedor.model;

import java.io.Serializable;

public class CloseTaskApproval implements Serializable {

	/**
	 * Fixed at 1; changing it makes earlier serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 关闭任务ID
	 */
	private String closeTaskId;

	public String getCloseTaskId() {
		return closeTaskId;
	}

	public void setCloseTaskId(String closeTaskId) {
		this.closeTaskId = closeTaskId;
	}

	/**
	 * 关闭任务审核状态（1=新的；2=已读；3=同意；4=拒绝）
	 */
	private int approveStatus;
	
	public int getApproveStatus() {
		return approveStatus;
	}

	/**
	 * Before any call the status is 0, which matches none of the status constants.
	 */
	public void setApproveStatus(int approveStatus) {
		this.approveStatus = approveStatus;
	}
	
	/**
	 * 记录ID
	 */
	private String closeTaskRecordId;

	public String getCloseTaskRecordId() {
		return closeTaskRecordId;
	}

	public void setCloseTaskRecordId(String closeTaskRecordId) {
		this.closeTaskRecordId = closeTaskRecordId;
	}
	
	/**
	 * 关闭任务人员姓名
	 */
	private String closeTaskPersonName;

	public String getCloseTaskPersonName() {
		return closeTaskPersonName;
	}

	public void setCloseTaskPersonName(String closeTaskPersonName) {
		this.closeTaskPersonName = closeTaskPersonName;
	}
	
	/**
	 * 操作时间
	 */
	private String closeTaskOperationtime;

	/**
	 * Accessor names use OperationTime while the field is spelled Operationtime; callers see only
	 * the method names.
	 */
	public String getCloseTaskOperationTime() {
		return closeTaskOperationtime;
	}

	public void setCloseTaskOperationTime(String closeTaskOperationtime) {
		this.closeTaskOperationtime = closeTaskOperationtime;
	}
	
	/**
	 * 操作人
	 */
	private String closeTaskOperator;

	public String getCloseTaskOperator() {
		return closeTaskOperator;
	}

	public void setCloseTaskOperator(String closeTaskOperator) {
		this.closeTaskOperator = closeTaskOperator;
	}
	
	/**
	 * 关闭任务URL
	 */
	private String closeTaskRepurl;
	
	/**
	 * The URL is kept as an opaque string; nothing here builds or validates it.
	 */
	public String getCloseTaskRepurl() {
		return closeTaskRepurl;
	}

	public void setCloseTaskRepurl(String closeTaskRepurl) {
		this.closeTaskRepurl = closeTaskRepurl;
	}
	
	/**
	 * 关闭任务时间
	 */
	private String closeTaskTime;
	
	public String getCloseTaskTime() {
		return closeTaskTime;
	}

	public void setCloseTaskTime(String closeTaskTime) {
		this.closeTaskTime = closeTaskTime;
	}
	
	/**
	 * 关闭任务的理由
	 */
	private String closeTaskCause;
	
	public String getCloseTaskCause() {
		return closeTaskCause;
	}

	public void setCloseTaskCause(String closeTaskCause) {
		this.closeTaskCause = closeTaskCause;
	}
	
	/**
	 * 新的
	 */
	public static final int APPROVE_STATUS_NEW = 1;
	/**
	 * 已读
	 */
	public static final int APPROVE_STATUS_READED = 2;
	/**
	 * 同意
	 */
	public static final int APPROVE_STATUS_AGREED = 3;
	/**
	 * 拒绝
	 */
	public static final int APPROVE_STATUS_DENIED = 4;
	/**
	 * 关闭任务已被审核
	 */
	public static final int APPROVE_STATUS_APPROVED = 5;
	/**
	 * 审核异常
	 */
	public static final int APPROVE_STATUS_EXCEPTION = 6;
}
