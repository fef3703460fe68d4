package com.talvifen.model;

public class Device {

	private String statu;
	private String deviceId;
	private String deviceName;
	private String deviceCode;
	private String mainName;
	private String address;
	private String projectId;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public void setMainName(String mainName) {
		this.mainName = mainName;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setStatu(String statu) {
		this.statu = statu;
	}

}
