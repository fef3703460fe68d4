package com.talvifen.model;

import com.baidu.mapapi.model.LatLng;

public class SignTrace {
	private String coordinateX;
	private String coordinateY;
	private String signIn;
	private int isSuccess;
	private String signTime;
	private String signAddress;
	private String projectId;
	private String projectName;
	private String acceptTaskType;
	private String workInOutType;
	private LatLng signLocation;
	private String signTypeId;

	public String getCoordinateX() {
		return coordinateX;
	}

	public String getCoordinateY() {
		return coordinateY;
	}

	public int getIsSuccess() {
		return isSuccess;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getSignAddress() {
		return signAddress;
	}

	public String getSignIn() {
		return signIn;
	}

	public LatLng getSignLocation() {
		return signLocation;
	}

	public String getSignTime() {
		return signTime;
	}

	public String getSignTypeId() {
		return signTypeId;
	}

	public void setCoordinateX(String coordinateX) {
		this.coordinateX = coordinateX;
	}

	public void setCoordinateY(String coordinateY) {
		this.coordinateY = coordinateY;
	}

	public void setIsSuccess(int isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setSignAddress(String signAddress) {
		this.signAddress = signAddress;
	}

	public void setSignIn(String signIn) {
		this.signIn = signIn;
	}

	public void setSignTime(String signTime) {
		this.signTime = signTime;
	}

	public void setAcceptTaskType(String acceptTaskType) {
		this.acceptTaskType = acceptTaskType;
	}

	public void setWorkInOutType(String workInOutType) {
		this.workInOutType = workInOutType;
	}

	public void setSignLocation(LatLng signLocation) {
		this.signLocation = signLocation;
	}


	public void setSignTypeId(String signTypeId) {
		this.signTypeId = signTypeId;
	}
}
