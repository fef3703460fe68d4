package com.talvifen.model;

import java.io.Serializable;

public class LevelPage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String levelId;
	private String levelCode;
	private String levelName;
	private String levelParentId;
	private String version;
	private int endIndex;
	private boolean hasNext;
	private int totalCount;
	private String sysId;

	public String getLevelCode() {
		return levelCode;
	}

	public String getLevelId() {
		return levelId;
	}

	public String getLevelName() {
		return levelName;
	}

	public String getLevelParentId() {
		return levelParentId;
	}

	public String getName() {
		return levelName;
	}

	public void setLevelCode(String levelCode) {
		this.levelCode = levelCode;
	}

	public void setLevelId(String levelId) {
		this.levelId = levelId;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public void setLevelParentId(String levelParentId) {
		this.levelParentId = levelParentId;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}

	public void setSysId(String sysId) {
		this.sysId = sysId;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
