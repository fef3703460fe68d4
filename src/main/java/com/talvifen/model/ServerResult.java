package com.talvifen.model;

public class ServerResult {

	private String projectId;
	private String path;
	private String version;
	private String resultDesc;

	public void setPath(String path) {
		this.path = path;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
