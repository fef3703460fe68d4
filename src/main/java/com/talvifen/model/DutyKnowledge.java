/*
 * Serializable record tying a knowledge item to a duty and a code category, with a version, a
 * comment and the category's display name.
 */
package com.talvifen.model;

import java.io.Serializable;

public class DutyKnowledge implements Serializable {

	private static final long serialVersionUID = 1L;

	private String knowId;
	private String dutyId;
	private String dutyName;
	private String codeId;
	private String version;
	private String comment;
	/* 分类名称 */
	private String codeName;

	/* tableName：CodeItem */

	public void setKnowId(String knowId) {
		this.knowId = knowId;
	}

	/**
	 * Category id; its readable name travels separately in codeName.
	 */
	public void setCodeId(String codeId) {
		this.codeId = codeId;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

}
