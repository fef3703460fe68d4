package com.talvifen.model;

import java.io.Serializable;

public class PositionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String projectId;
	private String positionId;
	private String positionTitle;
	private String areaId;
	private String userId;

	public String getAreaId() {
		return areaId;
	}

	public String getPositionId() {
		return positionId;
	}

	public String getPositionName() {
		return positionTitle;
	}

	public String getPositionTitle() {
		return positionTitle;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public void setPositionId(String positionId) {
		this.positionId = positionId;
	}

	public void setPositionTitle(String positionTitle) {
		this.positionTitle = positionTitle;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

}
