package com.talvifen.model;

import java.io.Serializable;

public class SystemInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String systemId;
	private String systemName;
	private String systemCode;
	private String version;

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
