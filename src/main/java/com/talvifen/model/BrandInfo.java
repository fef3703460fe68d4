package com.talvifen.model;

import java.io.Serializable;

public class BrandInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String brandId;
	private String brandName;
	private String levelId;
	private String version;
	private int endIndex;
	private boolean hasNext;
	private int totalCount;

	public String getBrandId() {
		return brandId;
	}

	public String getBrandName() {
		return brandName;
	}

	public String getName() {
		return brandName;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}

	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
