package com.talvifen.model;

public class PatrolRecord {
	private String devicePartrolId;
	private String devicePartrolName;
	private String devicePatrolLocation;
	private String buildingDetailId;
	private String userId;
	private String userName;
	private String submitTime;
	private String version;
	private String operateBehavior;
	private int size;
	private String projectId;
	private String longitude;
	private String latitude;
	private String beaconAddress;
	private String startIndex;
	private String checkPointId;
	private String checkPointName;
	private String buildingInfo;
	private String name;
	private String locationDetail;
	private String id;

	public String getBeaconAddress() {
		return beaconAddress;
	}

	public String getBuildingDetailId() {
		return buildingDetailId;
	}

	public String getBuildingInfo() {
		return buildingInfo;
	}

	public String getCheckPointId() {
		return checkPointId;
	}

	public String getCheckPointName() {
		return checkPointName;
	}

	public String getDevicePartrolId() {
		return devicePartrolId;
	}

	public String getDevicePartrolName() {
		return devicePartrolName;
	}

	public String getDevicePatrolId() {
		return devicePartrolId;
	}

	public String getDevicePatrolLocation() {
		return devicePatrolLocation;
	}

	public String getDevicePatrolName() {
		return devicePartrolName;
	}

	public String getId() {
		return id;
	}

	public String getLocationDetail() {
		return locationDetail;
	}

	public String getLocationName() {
		return devicePartrolName;
	}

	public String getName() {
		return name;
	}

	public String getOperation() {
		return operateBehavior;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getStartIndex() {
		return startIndex;
	}

	public String getSubmitTime() {
		return submitTime;
	}

	public int getTotalCount() {
		return size;
	}

	public String getUserName() {
		return userName;
	}

	public String getVersion() {
		return version;
	}

	public void setBeaconAddress(String beaconAddress) {
		this.beaconAddress = beaconAddress;
	}

	public void setBuildingDetailId(String buildingDetailId) {
		this.buildingDetailId = buildingDetailId;
	}

	public void setCheckPointId(String checkPointId) {
		this.checkPointId = checkPointId;
	}

	public void setCheckPointName(String checkPointName) {
		this.checkPointName = checkPointName;
	}

	public void setDevicePartrolId(String devicePartrolId) {
		this.devicePartrolId = devicePartrolId;
	}

	public void setDevicePartrolName(String devicePartrolName) {
		this.devicePartrolName = devicePartrolName;
	}

	public void setDevicePatrolLocation(String devicePatrolLocation) {
		this.devicePatrolLocation = devicePatrolLocation;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setStartIndex(String startIndex) {
		this.startIndex = startIndex;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public void setOperateBehavior(String operateBehavior) {
		this.operateBehavior = operateBehavior;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

}
