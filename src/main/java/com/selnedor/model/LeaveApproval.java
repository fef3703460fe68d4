/*
 * Serializable record of a leave request and its approval: ids, leave type, day count, start and
 * end, applicant user name, real name, project and position, operation time and operator,
 * attachment, URL and an int status. Dates and the day count are strings stored exactly as set, so
 * nothing here parses or range-checks them. Status codes 1 to 6 are the constants at the end.
 */
package com.selnedor.model;

import java.io.Serializable;

public class LeaveApproval implements Serializable {

	/**
	 * Fixed at 1; changing it makes earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 申请ID
	 */
	private String approveId;

	public String getApproveId() {
		return approveId;
	}

	public void setApproveId(String approveId) {
		this.approveId = approveId;
	}

	/**
	 * 申请状态（1=新的；2=已读；3=同意；4=拒绝）
	 */
	private int approveStatus;
	
	public int getApproveStatus() {
		return approveStatus;
	}

	/**
	 * Accepts any int. Before any call the status is 0, which no status constant uses.
	 */
	public void setApproveStatus(int approveStatus) {
		this.approveStatus = approveStatus;
	}
	
	/**
	 * 申请时间
	 */
	private String approveTime;

	public String getApproveTime() {
		return approveTime;
	}

	public void setApproveTime(String approveTime) {
		this.approveTime = approveTime;
	}
	
	/**
	 * 请假类别
	 */
	private String approveLeaveType;

	/**
	 * Accessors drop the approve prefix: getLeaveType reads approveLeaveType, and the leave and
	 * person accessors below follow the same pattern.
	 */
	public String getLeaveType() {
		return approveLeaveType;
	}

	public void setLeaveType(String approveLeaveType) {
		this.approveLeaveType = approveLeaveType;
	}
	
	/**
	 * 请假天数
	 */
	private String approveLeaveDays;

	public String getLeaveDays() {
		return approveLeaveDays;
	}

	/**
	 * The day count is a string, so a value like "1.5" is kept verbatim and arithmetic needs the
	 * caller to parse it.
	 */
	public void setLeaveDays(String approveLeaveDays) {
		this.approveLeaveDays = approveLeaveDays;
	}
	
	/**
	 * 开始时间
	 */
	private String approveLeaveStart;
	
	public String getLeaveStart() {
		return approveLeaveStart;
	}

	public void setLeaveStart(String approveLeaveStart) {
		this.approveLeaveStart = approveLeaveStart;
	}
	
	/**
	 * 结束时间
	 */
	private String approveLeaveEnd;

	public String getLeaveEnd() {
		return approveLeaveEnd;
	}

	public void setLeaveEnd(String approveLeaveEnd) {
		this.approveLeaveEnd = approveLeaveEnd;
	}
	
	/**
	 * 申请人用户名
	 */
	private String approvePersonName;

	public String getPersonName() {
		return approvePersonName;
	}

	public void setPersonName(String approvePersonName) {
		this.approvePersonName = approvePersonName;
	}
	
	/**
	 * 申请人姓名
	 */
	private String approvePersonRealName;
	
	public String getPersonRealName() {
		return approvePersonRealName;
	}

	public void setPersonRealName(String approvePersonRealName) {
		this.approvePersonRealName = approvePersonRealName;
	}
	
	/**
	 * 申请人项目
	 */
	private String approvePersonProject;
	
	public String getPersonProject() {
		return approvePersonProject;
	}

	public void setPersonProject(String approvePersonProject) {
		this.approvePersonProject = approvePersonProject;
	}
	
	/**
	 * 申请人职位
	 */
	private String approvePersonPosition;
	
	public String getPersonPosition() {
		return approvePersonPosition;
	}

	public void setPersonPosition(String approvePersonPosition) {
		this.approvePersonPosition = approvePersonPosition;
	}
	
	/**
	 * 操作时间
	 */
	private String approveOperationTime;

	/**
	 * Operation time and operator have getters but no setters. They are null on objects built in
	 * code and carry values only when restored by deserialization or set reflectively.
	 */
	public String getOperationTime() {
		return approveOperationTime;
	}
	
	/**
	 * 操作人
	 */
	private String approveOperator;

	public String getOperator() {
		return approveOperator;
	}
	
	/**
	 * 附件
	 */
	private String approveAttachment;

	public String getAttachment() {
		return approveAttachment;
	}

	public void setAttachment(String approveAttachment) {
		this.approveAttachment = approveAttachment;
	}
	
	/**
	 * 申请URL
	 */
	private String approveRepUrl;
	
	/**
	 * Stored as an opaque string; nothing here builds or checks the URL.
	 */
	public String getRepUrl() {
		return approveRepUrl;
	}

	public void setRepUrl(String approveRepUrl) {
		this.approveRepUrl = approveRepUrl;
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
	 * 请假申请已被审核
	 */
	public static final int APPROVE_STATUS_APPROVED = 5;
	/**
	 * 审核异常
	 */
	public static final int APPROVE_STATUS_EXCEPTION = 6;
}
