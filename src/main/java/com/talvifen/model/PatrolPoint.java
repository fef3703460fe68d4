package com.talvifen.model;

public class PatrolPoint {

	private String dutyLocationId;
	private String qpiId;
	private String projectId;
	private String positionId;
	private String dutyLocationName;
	private String longitude;
	private String latitude;
	private String checkPointBeaconAddress;
	private String totalCount;
	private String startIndex;
	private String locationDetial;
	private String maxVersion;
	private String status;
	private String relationId;
	private int taskQuantity;
	private String endTime;
	private String scanTime;
	private String scanCount;
	private String lastScanTime;

	public String getDutyLocationId() {
		return dutyLocationId;
	}

	public void setDutyLocationId(String dutyLocationId) {
		this.dutyLocationId = dutyLocationId;
	}

	public String getDutyLocationName() {
		return dutyLocationName;
	}

	public void setDutyLocationName(String dutyLocationName) {
		this.dutyLocationName = dutyLocationName;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getLastScanTime() {
		return lastScanTime;
	}

	public String getScanCount() {
		return scanCount;
	}

	public String getScanTime() {
		return scanTime;
	}

	public void setScanTime(String scanTime) {
		this.scanTime = scanTime;
	}

	public int getTaskQuantity() {
		return taskQuantity;
	}

	public void setTaskQuantity(int taskQuantity) {
		this.taskQuantity = taskQuantity;
	}

	public void setCheckPointBeaconAddress(String checkPointBeaconAddress) {
		this.checkPointBeaconAddress = checkPointBeaconAddress;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLocationDetial(String locationDetial) {
		this.locationDetial = locationDetial;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setMaxVersion(String maxVersion) {
		this.maxVersion = maxVersion;
	}

	public void setPositionId(String positionId) {
		this.positionId = positionId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setQpiId(String qpiId) {
		this.qpiId = qpiId;
	}

	public void setRelationId(String relationId) {
		this.relationId = relationId;
	}

	public void setStartIndex(String startIndex) {
		this.startIndex = startIndex;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}


	public String getRelationId() {
		return relationId;
	}

	public String getQpiId() {
		return qpiId;
	}

	public String getPositionId() {
		return positionId;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getLocationDetial() {
		return locationDetial;
	}

	public String getCheckPointBeaconAddress() {
		return checkPointBeaconAddress;
	}
}
