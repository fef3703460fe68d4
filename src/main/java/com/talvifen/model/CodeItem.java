/*
 * Serializable entry of a code table: an id, a name and a parent id, plus a last-level flag that
 * decides whether the entry is shown as a leaf.
 */
package com.talvifen.model;

import java.io.Serializable;

public class CodeItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String codeId;
	private String codeName;
	private String codeCode;
	private String version;
	private String parentId;
	/* 0:否 1:是 为了不分层级显示，设班组类为非末级 */
	private int isLastLevel;

	private String comment;

	public String getCodeId() {
		return codeId;
	}

	public void setCodeId(String codeId) {
		this.codeId = codeId;
	}

	public String getCodeName() {
		return codeName;
	}

	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * Returns the raw int; the field note reads 0 as no and 1 as yes, but the setter accepts any
	 * value.
	 */
	public int getIsLastLevel() {
		return isLastLevel;
	}

	public void setIsLastLevel(int isLastLevel) {
		this.isLastLevel = isLastLevel;
	}

}
