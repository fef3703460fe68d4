/*
 * Holds one form field as strings: id, type, content, default value, sort key, qpiId, required
 * state, units and user account. It also holds a list of attachment strings. Every field starts
 * null, and nothing is parsed or checked.
 */
package com.talvifen.model;

import java.util.List;

public class QpiFormField {

	private String fileId;
	
	private String fileType;
	
	private String filedContent;
	
	private String defaultValue;
	
	/**
	 * Kept as text, so comparing two values as strings puts "10" before "9"; numeric ordering
	 * needs parsing first.
	 */
	private String sort;
	
	private String qpiId;
	
	private String requiredState;
	
	private String units;
	
	private String userAccount;
	
	/**
	 * setAttachList keeps the caller's list itself, and getAttachList returns that same object. A
	 * change made through either reference shows in both. It is null until set.
	 */
	private List<String> attachList;
	
	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getFiledContent() {
		return filedContent;
	}

	public void setFiledContent(String filedContent) {
		this.filedContent = filedContent;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}
	
	
	public String getQpiId() {
		return qpiId;
	}

	public void setQpiId(String qpiId) {
		this.qpiId = qpiId;
	}

	public String getRequiredState() {
		return requiredState;
	}

	public void setRequiredState(String requiredState) {
		this.requiredState = requiredState;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public void setAttachList(List<String> attachList) {
		this.attachList = attachList;
	}

	public List<String> getAttachList() {
		return attachList;
	}
}
