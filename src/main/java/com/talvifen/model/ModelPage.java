package com.talvifen.model;

import java.io.Serializable;

public class ModelPage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String modelId;
	private String modelName;
	private String brandId;
	private String version;
	private int endIndex;
	private boolean hasNext;
	private int totalCount;

	public String getModelId() {
		return modelId;
	}

	public String getModelName() {
		return modelName;
	}

	public String getName() {
		return modelName;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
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

	public void setVersion(String version) {
		this.version = version;
	}

}
