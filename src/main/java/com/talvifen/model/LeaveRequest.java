package com.talvifen.model;

public class LeaveRequest {

	private String requestId;
	private String requestTypeId;
	private String requestTypeName;
	private String requestStartTime;
	private String requestEndTime;
	private String requestSubmitTime;
	private String vacationDay;
	private String requestDescription;
	private String requestUserId;
	private String requestStatus;
	private String sync;

	public String getRequestDescription() {
		return requestDescription;
	}

	public void setRequestDescription(String requestDescription) {
		this.requestDescription = requestDescription;
	}

	public String getRequestEndTime() {
		return requestEndTime;
	}

	public void setRequestEndTime(String requestEndTime) {
		this.requestEndTime = requestEndTime;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestStartTime() {
		return requestStartTime;
	}

	public void setRequestStartTime(String requestStartTime) {
		this.requestStartTime = requestStartTime;
	}

	public String getRequestStatus() {
		return requestStatus;
	}

	public void setRequestStatus(String requestStatus) {
		this.requestStatus = requestStatus;
	}

	public String getRequestSubmitTime() {
		return requestSubmitTime;
	}

	public void setRequestSubmitTime(String requestSubmitTime) {
		this.requestSubmitTime = requestSubmitTime;
	}

	public String getRequestTypeId() {
		return requestTypeId;
	}

	public void setRequestTypeId(String requestTypeId) {
		this.requestTypeId = requestTypeId;
	}

	public String getRequestTypeName() {
		return requestTypeName;
	}

	public void setRequestTypeName(String requestTypeName) {
		this.requestTypeName = requestTypeName;
	}

	public String getRequestUserId() {
		return requestUserId;
	}

	public void setRequestUserId(String requestUserId) {
		this.requestUserId = requestUserId;
	}

	public String getSync() {
		return sync;
	}

	public void setSync(String sync) {
		this.sync = sync;
	}

	public String getVacationDay() {
		return vacationDay;
	}

	public void setVacationDay(String vacationDay) {
		this.vacationDay = vacationDay;
	}

}
