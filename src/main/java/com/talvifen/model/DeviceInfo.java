package com.talvifen.model;

public class DeviceInfo {
	private String deviceId;
	private String deviceCode;
	private String deviceNumber;
	private String deviceName;
	private String modelId;
	private String modelName;
	private String deviceInstallationTime;
	private String deviceDescription;
	private String deviceConstructionContrator;
	private String deviceContactPerson;
	private String deviceContactPersonPhoneNumber;
	private String deviceChildName;
	private String deviceAddress;
	private String brandName;
	private String brandId;
	private String deviceExpirationTime;
	private String projectName;
	private String deviceLevelId;
	private String projectId;
	private String buildingId;
	private String locationId;
	private String cityId;
	private String parentName;
	private String parentId;
	private String cityName;
	private String deviceSystemId;
	private String engioneRoomId;
	private String deviceLocation;
	private String deviceLevelName;
	private String deviceName2;
	private String deviceNameCode;
	private String deviceLevelId2;
	private String deviceChildNameCode;
	private String deviceChildId;
	private String deviceSpot;
	private String deviceAddressId;

	public String getBrandId() {
		return brandId;
	}

	public String getBrandName() {
		return brandName;
	}

	public String getBuildingId() {
		return buildingId;
	}

	public String getCityId() {
		return cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public String getDeviceAddress() {
		return deviceAddress;
	}

	public String getDeviceAddressId() {
		return deviceAddressId;
	}

	public String getDeviceChildId() {
		return deviceChildId;
	}

	public String getDeviceChildName() {
		return deviceChildName;
	}

	public String getDeviceChildNameCode() {
		return deviceChildNameCode;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public String getDeviceConstructionContractor() {
		return deviceConstructionContrator;
	}

	public String getDeviceConstructionContrator() {
		return deviceConstructionContrator;
	}

	public String getDeviceContactPerson() {
		return deviceContactPerson;
	}

	public String getDeviceContactPersonPhoneNumber() {
		return deviceContactPersonPhoneNumber;
	}

	public String getDeviceDescription() {
		return deviceDescription;
	}

	public String getDeviceExpirationTime() {
		return deviceExpirationTime;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceInstallationTime() {
		return deviceInstallationTime;
	}

	public String getDeviceInstallationTimes() {
		return deviceInstallationTime;
	}

	public String getDeviceLevelId() {
		return deviceLevelId;
	}

	public String getDeviceLevelId2() {
		return deviceLevelId2;
	}

	public String getDeviceLevelName() {
		return deviceLevelName;
	}

	public String getDeviceLocation() {
		return deviceLocation;
	}

	public String getDeviceModelId() {
		return modelId;
	}

	public String getDeviceModelName() {
		return modelName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceName2() {
		return deviceName2;
	}

	public String getDeviceNameCode() {
		return deviceNameCode;
	}

	public String getDeviceNumber() {
		return deviceNumber;
	}

	public String getDeviceParentId() {
		return parentId;
	}

	public String getDeviceParentName() {
		return parentName;
	}

	public String getDeviceSpot() {
		return deviceSpot;
	}

	public String getDeviceSystemId() {
		return deviceSystemId;
	}

	public String getEngioneRoomId() {
		return engioneRoomId;
	}

	public String getLocationId() {
		return locationId;
	}

	public String getModelId() {
		return modelId;
	}

	public String getModelName() {
		return modelName;
	}

	public String getParentId() {
		return parentId;
	}

	public String getParentName() {
		return parentName;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public void setBuildingId(String buildingId) {
		this.buildingId = buildingId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public void setDeviceChildId(String deviceChildId) {
		this.deviceChildId = deviceChildId;
	}

	public void setDeviceChildName(String deviceChildName) {
		this.deviceChildName = deviceChildName;
	}

	public void setDeviceChildNameCode(String deviceChildNameCode) {
		this.deviceChildNameCode = deviceChildNameCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public void setDeviceConstructionContrator(String deviceConstructionContrator) {
		this.deviceConstructionContrator = deviceConstructionContrator;
	}

	public void setDeviceContactPerson(String deviceContactPerson) {
		this.deviceContactPerson = deviceContactPerson;
	}

	public void setDeviceContactPersonPhoneNumber(String deviceContactPersonPhoneNumber) {
		this.deviceContactPersonPhoneNumber = deviceContactPersonPhoneNumber;
	}

	public void setDeviceDescription(String deviceDescription) {
		this.deviceDescription = deviceDescription;
	}

	public void setDeviceExpirationTime(String deviceExpirationTime) {
		this.deviceExpirationTime = deviceExpirationTime;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceInstallationTime(String deviceInstallationTime) {
		this.deviceInstallationTime = deviceInstallationTime;
	}

	public void setDeviceLevelId(String deviceLevelId) {
		this.deviceLevelId = deviceLevelId;
	}

	public void setDeviceLevelId2(String deviceLevelId2) {
		this.deviceLevelId2 = deviceLevelId2;
	}

	public void setDeviceLevelName(String deviceLevelName) {
		this.deviceLevelName = deviceLevelName;
	}

	public void setDeviceLocation(String deviceLocation) {
		this.deviceLocation = deviceLocation;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceName2(String deviceName2) {
		this.deviceName2 = deviceName2;
	}

	public void setDeviceNameCode(String deviceNameCode) {
		this.deviceNameCode = deviceNameCode;
	}

	public void setDeviceNumber(String deviceNumber) {
		this.deviceNumber = deviceNumber;
	}

	public void setDeviceSystemId(String deviceSystemId) {
		this.deviceSystemId = deviceSystemId;
	}

	public void setEngioneRoomId(String engioneRoomId) {
		this.engioneRoomId = engioneRoomId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

}
