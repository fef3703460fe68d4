/*
 * Serializable value for one device state: an id, a display name and a code, each a plain string
 * with a getter and setter and no checks.
 */
package com.talvifen.model;

import java.io.Serializable;

public class DeviceState2 implements Serializable {

	/**
	 * Fixed serial version so stored states deserialize across builds.
	 */
	private static final long serialVersionUID = 1L;
	
	private String deviceStateId;
	private String deviceStateName;
	private String deviceStateCode;
	
	public String getDeviceStateId() {
		return deviceStateId;
	}

	public void setDeviceStateId(String deviceStateId) {
		this.deviceStateId = deviceStateId;
	}

	public String getDeviceStateName() {
		return deviceStateName;
	}

	public void setDeviceStateName(String deviceStateName) {
		this.deviceStateName = deviceStateName;
	}

	public String getDeviceStateCode() {
		return deviceStateCode;
	}

	public void setDeviceStateCode(String deviceStateCode) {
		this.deviceStateCode = deviceStateCode;
	}
	
}
