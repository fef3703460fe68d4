package com.talvifen.model;

public class LeaveRequestType {

	private String leaveRequestTypeId;
	private String leaveRequestTypeName;
	private String state;

	public String getLeaveRequestTypeId() {
		return leaveRequestTypeId;
	}

	public void setLeaveRequestTypeId(String leaveRequestTypeId) {
		this.leaveRequestTypeId = leaveRequestTypeId;
	}

	public String getLeaveRequestTypeName() {
		return leaveRequestTypeName;
	}

	public void setLeaveRequestTypeName(String leaveRequestTypeName) {
		this.leaveRequestTypeName = leaveRequestTypeName;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

}
