/*
 * Holds the project and area ids and names and a user id for one location; only the area name,
 * project id and project name have getters.
 */
package com.talvifen.model2;

/**
 * 描述：巡检地点信息
 *
 */
public class ProjectAreaInfo {
	private String projectId;
	private String projectName;
	private String areaId;
	private String areaName;
	private String userId;
	
	public String getAreaName() {
		return areaName;
	}
	public String getProjectId() {
		return projectId;
	}
	public String getProjectName() {
		return projectName;
	}
}
