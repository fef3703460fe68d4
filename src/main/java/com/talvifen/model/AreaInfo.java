package com.talvifen.model;

public class AreaInfo {
	private String areaId;
	private String areaName;
	private String areaCode;
	private String version;
	private int endIndex;
	private boolean hasNext;
	private int totalCount;

	public String getAreaCode() {
		return areaCode;
	}

	public String getAreaId() {
		return areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public boolean hasMore() {
		return hasNext;
	}

	public boolean hasNext() {
		return hasNext;
	}

	public int getStartIndex() {
		return endIndex;
	}

	public String getVersion() {
		return version;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

}
