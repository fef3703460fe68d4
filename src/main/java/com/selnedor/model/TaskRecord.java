/*
 * Serializable task record: local int id, string task id, name, type, area id and name, execution
 * time and method, revoke URL, int status and an optional table format, each with plain accessors.
 */
package com.selnedor.model;

import java.io.Serializable;

public class TaskRecord implements Serializable {
	/**serialVersionUID*/
	private static final long serialVersionUID = 1L;
	/**ID*/
	private int _id;
	/**任务ID*/
	private String task_id;
	/**任务名称*/
	private String task_name;
	/** 任务类型*/
	private String task_type;
	/** 责任区域ID*/
	private String area_id;
	/** 责任区域名称*/
	private String area_name;
	/** 执行时间*/
	private long exec_time;
	/** 执行方式*/
	private String exec_method;
	/** 撤销任务链接*/
	private String revoke_url;
	/**任务状态*/
	private int task_status;
	
	/**
	 * Starts null explicitly, so null means no table format was supplied.
	 */
	private String tableFormat = null;
	
	/**
	 * 记录ID
	 */
	public void setId(int id) {
		// The int _id is a separate key from the String task_id.
		this._id = id;
	}
	
	/**
	 * 任务ID
	 */
	public String getTaskId() {
		return task_id;
	}
	public void setTaskId(String task_id) {
		this.task_id = task_id;
	}

	public String getTaskName() {
		return task_name;
	}
	public void setTaskName(String task_name) {
		this.task_name = task_name;
	}

	public String getTaskType() {
		return task_type;
	}
	public void setTaskType(String task_type) {
		this.task_type = task_type;
	}

	public String getAreaId() {
		return area_id;
	}
	public void setAreaId(String area_id) {
		this.area_id = area_id;
	}
	
	public String getAreaName() {
		return area_name;
	}
	public void setAreaName(String area_name) {
		this.area_name = area_name;
	}
	
	/**
	 * Execution time is a long, unlike the string times in the approval records; its unit is not
	 * fixed by this class.
	 */
	public long getExecTime() {
		return exec_time;
	}
	public void setExecTime(long exec_time) {
		this.exec_time = exec_time;
	}
	
	public String getExecMethod() {
		return exec_method;
	}
	public void setExecMethod(String exec_method) {
		this.exec_method = exec_method;
	}

	

	public String getRevokeUrl() {
		return revoke_url;
	}

	public void setRevokeUrl(String revoke_url) {
		this.revoke_url = revoke_url;
	}

	/**
	 * Status is 0 until set; no status constants are defined here.
	 */
	public int getTaskStatus() {
		return task_status;
	}

	public void setTaskStatus(int task_status) {
		this.task_status = task_status;
	}

	public String getTableFormat() {
		return tableFormat;
	}

	public void setTableFormat(String tableFormat) {
		this.tableFormat = tableFormat;
	}
	
	
}
