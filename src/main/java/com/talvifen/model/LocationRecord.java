package com.talvifen.model;

import java.io.Serializable;

public class LocationRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String locationId;
	private String locationCode;
	private String locationName;
	private String version;
	private String sysId;
	private String minVersion;
	private String maxVersion;
	private String operation;
	private String projectId;

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public void setMaxVersion(String maxVersion) {
		this.maxVersion = maxVersion;
	}

	public void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
