/*
 * Response envelope of result, result code and message strings, all null until set; only
 * resultCode has a getter here.
 */
package com.talvifen.model;

public class ServiceResponse {

	private String result = null;
	private String resultCode = null;
	private String message = null;

	public void setResult(String result) {
		this.result = result;
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	
}
