package com.talvifen.model;

import java.io.Serializable;

public class ScanRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private String checkPointId;
	private String scanLatitude;
	private String scanLongitude;
	private String scanTime;
	private String locusType;
	private String locusDeviceType;
	private String projectId;
	private String checkPointName;
	private String locusDeviceId;
	private String buildingInfo;

	public String getBuildingInfo() {
		return buildingInfo;
	}

	public String getCheckPointId() {
		return checkPointId;
	}

	public String getCheckPointName() {
		return checkPointName;
	}

	public String getDeviceId() {
		return locusDeviceId;
	}

	public String getLocationName() {
		return buildingInfo;
	}

	public String getLocusDeviceId() {
		return locusDeviceId;
	}

	public String getLocusDeviceType() {
		return locusDeviceType;
	}

	public String getLocusType() {
		return locusType;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getScanLatitude() {
		return scanLatitude;
	}

	public String getScanLongitude() {
		return scanLongitude;
	}

	public String getScanTime() {
		return scanTime;
	}

	public String getType() {
		return locusType;
	}

	public void setBuildingInfo(String buildingInfo) {
		this.buildingInfo = buildingInfo;
	}

	public void setCheckPointId(String checkPointId) {
		this.checkPointId = checkPointId;
	}

	public void setCheckPointName(String checkPointName) {
		this.checkPointName = checkPointName;
	}

	public void setLocusDeviceId(String locusDeviceId) {
		this.locusDeviceId = locusDeviceId;
	}

	public void setLocusDeviceType(String locusDeviceType) {
		this.locusDeviceType = locusDeviceType;
	}

	public void setLocusType(String locusType) {
		this.locusType = locusType;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setScanLatitude(String scanLatitude) {
		this.scanLatitude = scanLatitude;
	}

	public void setScanLongitude(String scanLongitude) {
		this.scanLongitude = scanLongitude;
	}

	public void setScanTime(String scanTime) {
		this.scanTime = scanTime;
	}

}
