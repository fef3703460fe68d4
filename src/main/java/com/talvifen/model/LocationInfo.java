package com.talvifen.model;

import java.io.Serializable;

public class LocationInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String areaId;
	private String areaName;
	private String projectId;
	private String projectName;
	private String compoundId;
	private String compoundName;
	private String streetId;
	private String streetName;
	private String blockId;
	private String blockName;
	private String unitId;
	private String unitName;
	private String floorId;
	private String floorName;
	private String roomId;
	private String roomName;
	private String maxVersion;

	public String getAreaId() {
		return areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public String getBlockId() {
		return blockId;
	}

	public String getBlockName() {
		return blockName;
	}

	public String getCompoundId() {
		return compoundId;
	}

	public String getCompoundName() {
		return compoundName;
	}

	public String getFloorId() {
		return floorId;
	}

	public String getFloorName() {
		return floorName;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getRoomId() {
		return roomId;
	}

	public String getRoomName() {
		return roomName;
	}

	public String getStreetId() {
		return streetId;
	}

	public String getStreetName() {
		return streetName;
	}

	public String getUnitId() {
		return unitId;
	}

	public String getUnitName() {
		return unitName;
	}

	public String getVersion() {
		return maxVersion;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	public void setBlockName(String blockName) {
		this.blockName = blockName;
	}

	public void setCompoundId(String compoundId) {
		this.compoundId = compoundId;
	}

	public void setCompoundName(String compoundName) {
		this.compoundName = compoundName;
	}

	public void setFloorId(String floorId) {
		this.floorId = floorId;
	}

	public void setFloorName(String floorName) {
		this.floorName = floorName;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public void setStreetId(String streetId) {
		this.streetId = streetId;
	}

	public void setStreetName(String streetName) {
		this.streetName = streetName;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public void setMaxVersion(String maxVersion) {
		this.maxVersion = maxVersion;
	}

}
