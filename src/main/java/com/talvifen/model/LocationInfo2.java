/*
 * Location within a project: an id, a name, a detail text and a list of building names. Unlike the
 * nearby models it is not Serializable. The list is stored and returned by reference, so a
 * caller's edits to it show up here.
 */
package com.talvifen.model;

import java.util.ArrayList;

public class LocationInfo2 {

	private String projectId;
	
	private String locationId;
	private String locationName;
	private String locationDetail;//详情（带上了房间号），目前只保存了前面部分的楼栋信息
	
	private ArrayList<String> buildingList;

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

	public String getLocationDetail() {
		return locationDetail;
	}

	public void setLocationDetail(String locationDetail) {
		this.locationDetail = locationDetail;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * Returns the stored list itself, or null if none was set.
	 */
	public ArrayList<String> getBuildingList() {
		return buildingList;
	}

	public void setBuildingList(ArrayList<String> buildingList) {
		this.buildingList = buildingList;
	}

}
