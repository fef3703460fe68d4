package com.talvifen.model;

import java.io.Serializable;

public class ProjectDescription implements Serializable {
	private static final long serialVersionUID = 1L;

	private String pdId;
	private String pdDesc;
	private String projectId;

	public String getDescription() {
		return pdDesc;
	}

	public String getPdDesc() {
		return pdDesc;
	}

	public void setPdDesc(String pdDesc) {
		this.pdDesc = pdDesc;
	}

	public void setPdId(String pdId) {
		this.pdId = pdId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

}
