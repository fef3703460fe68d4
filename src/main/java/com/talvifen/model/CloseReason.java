package com.talvifen.model;

public class CloseReason {

	private String closeReasonId;
	private String closeReasonCode;
	private String closeReasonState;
	private String closeReasonName;

	public String getCloseReasonId() {
		return closeReasonId;
	}

	public void setCloseReasonId(String closeReasonId) {
		this.closeReasonId = closeReasonId;
	}

	public String getCloseReasonName() {
		return closeReasonName;
	}

	public void setCloseReasonName(String closeReasonName) {
		this.closeReasonName = closeReasonName;
	}

	public void setCloseReasonCode(String closeReasonCode) {
		this.closeReasonCode = closeReasonCode;
	}

	public void setCloseReasonState(String closeReasonState) {
		this.closeReasonState = closeReasonState;
	}


	public String getCloseReasonCode() {
		return closeReasonCode;
	}

	public String getCloseReasonState() {
		return closeReasonState;
	}
}
