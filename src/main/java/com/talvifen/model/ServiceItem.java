/*
 * Holds one service entry as id, name and code Strings, and can fill itself from a database row.
 */
package com.talvifen.model;

import android.database.Cursor;

import java.io.Serializable;

public class ServiceItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 服务ID
	 */
	private String serviceId;
	/**
	 * 服务名称
	 */
	private String serviceName;
	/**
	 * 服务代码
	 */
	private String serviceCode;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	/**
	 * Reads the cursor's current row by column name, so the query must select serviceId,
	 * serviceName and serviceCode; a missing column gives index -1.
	 */
	public void initFromCursor(Cursor cursor) {
		setServiceId(cursor.getString(cursor
				.getColumnIndex("serviceId")));
		setServiceName(cursor.getString(cursor
				.getColumnIndex("serviceName")));
		setServiceCode(cursor.getString(cursor
				.getColumnIndex("serviceCode")));
	}
}
