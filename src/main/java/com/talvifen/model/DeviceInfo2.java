/*
 * Serializable bean for one device. It holds the device's id, code, number and names, its place in
 * a hierarchy (parent, level, point), where it is (building locations, longitude, latitude), and
 * its system and project, plus paging values for list queries. Most fields are plain strings
 * passed through getters and setters. None is parsed or checked, so formats and ranges are the
 * caller's concern.
 */
package com.talvifen.model;

import java.io.Serializable;

public class DeviceInfo2 implements Serializable {

	/**
	 * Fixed serial version so serialized devices stay readable after edits; Java would otherwise
	 * derive one from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 设备级别
	 */
	private String deviceGrade;
	
	/**
	 * 设备部件
	 */
	private String pointId;
	private String levelId;
	private String version;
	
	/**
	 * 设备编号
	 */
	private String deviceNumber;
	private String deviceId;
	private String deviceCode;
	private String deviceName;
	private String parentId;
	private String buildingLocations;
	/**
	 * 项目id
	 */
	private String projectId = null;
	private String machId;
	private String sysId;
	private String sysName;
	private String deviceTypeName;
	private String deviceUsualName;
	private String deviceDesc;
	/**
	 * Coordinates are kept as text, so no numeric range or precision is enforced here.
	 */
	private String longitude;/* 经度 */
	private String latitude;/* 纬度 */
	/**
	 * Paging values are held as strings, so any count or index arithmetic needs parsing by whoever
	 * uses them.
	 */
	private String hasNext;
	private String startIndex;
	private String endIndex;
	private String totalCount;
	private String thisCount;
	
	/**
	 * No setter is declared for grade or point id, so through this class's own methods both stay
	 * null.
	 */
	public String getDeviceGrade() {
		return deviceGrade;
	}

	public String getPointId() {
		return pointId;
	}

	public String getLevelId() {
		return levelId;
	}

	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}

	public String getDeviceNumber() {
		return deviceNumber;
	}

	public void setDeviceNumber(String deviceNumber) {
		this.deviceNumber = deviceNumber;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getBuildingLocations() {
		return buildingLocations;
	}

	public void setBuildingLocations(String buildingLocations) {
		this.buildingLocations = buildingLocations;
	}

	/**
	 * Returns null until setProjectId is called, matching the explicit initializer.
	 */
	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getMachId() {
		return machId;
	}

	public void setMachId(String machId) {
		this.machId = machId;
	}
	
	public String getSysId() {
		return sysId;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public String getSysName() {
		return sysName;
	}

	public void setSysName(String sysName) {
		this.sysName = sysName;
	}

	public String getDeviceTypeName() {
		return deviceTypeName;
	}

	public void setDeviceTypeName(String deviceTypeName) {
		this.deviceTypeName = deviceTypeName;
	}

	public String getDeviceUsualName() {
		return deviceUsualName;
	}

	public void setDeviceUsualName(String deviceUsualName) {
		this.deviceUsualName = deviceUsualName;
	}

	public String getDeviceDesc() {
		return deviceDesc;
	}

	public void setDeviceDesc(String deviceDesc) {
		this.deviceDesc = deviceDesc;
	}

	/**
	 * Returned exactly as stored, with no conversion to a number.
	 */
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

}
