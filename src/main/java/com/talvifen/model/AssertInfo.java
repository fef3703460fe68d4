package com.talvifen.model;

public class AssertInfo {

	private String assertCode;
	private String assertName;

	public String getAssertCode() {
		return assertCode;
	}

	public void setAssertCode(String assertCode) {
		this.assertCode = assertCode;
	}

	public String getAssertName() {
		return assertName;
	}

	public void setAssertName(String assertName) {
		this.assertName = assertName;
	}

}
