/*
 * Holds a position id, a position title and an area id as strings, each null until its setter is
 * called.
 */
package com.talvifen.model;

public class PositionArea {
	private String positionId = null;

	private String positionTitle = null;

	private String areaId = null;

	public String getPositionId() {
		return positionId;
	}

	public void setPositionId(String positionId) {
		this.positionId = positionId;
	}

	public void setPositionTitle(String positionTitle) {
		this.positionTitle = positionTitle;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}
	
}
