/*
 * Holds one sign-in geofence for a project as four Strings; the polygon points stay in a single
 * unparsed string, and the class does not implement Serializable.
 */
package com.talvifen.model;

/**
 * 签到地理围栏类
 */
public class SignArea {

	private String projectId;
	private String signAreaId;
	/** 地理围栏名称*/
	private String signAreaName;
	/** 地理围栏多边形各个点的坐标 */
	private String signAreaPoints;

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getSignAreaId() {
		return signAreaId;
	}

	public void setSignAreaId(String signAreaId) {
		this.signAreaId = signAreaId;
	}

	public String getSignAreaName() {
		return signAreaName;
	}

	public void setSignAreaName(String signAreaName) {
		this.signAreaName = signAreaName;
	}

	public String getSignAreaPoints() {
		return signAreaPoints;
	}

	public void setSignAreaPoints(String signAreaPoints) {
		this.signAreaPoints = signAreaPoints;
	}
	
}
