package com.talvifen.model;

public class PatrolLocation {
	private String locationId;
	private String locationName;
	private String buildingId;
	private String projectId;
	private int relativeType;
	private String locationDetail;
	private String version;
	private String operateBehavior;
	private int size;
	private String partrolAddressId;

	public String getBuildingId() {
		return buildingId;
	}

	public String getLocationDetail() {
		return locationDetail;
	}

	public String getLocationId() {
		return locationId;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getOperate() {
		return operateBehavior;
	}

	public String getPatrolAddressId() {
		return partrolAddressId;
	}

	public String getProjectId() {
		return projectId;
	}

	public int getRelativeType() {
		return relativeType;
	}

	public String getVersion() {
		return version;
	}

	public void setBuildingId(String buildingId) {
		this.buildingId = buildingId;
	}

	public void setLocationDetail(String locationDetail) {
		this.locationDetail = locationDetail;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setRelativeType(int relativeType) {
		this.relativeType = relativeType;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setOperateBehavior(String operateBehavior) {
		this.operateBehavior = operateBehavior;
	}

	public void setPartrolAddressId(String partrolAddressId) {
		this.partrolAddressId = partrolAddressId;
	}

	public void setSize(int size) {
		this.size = size;
	}

}
