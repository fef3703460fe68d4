package com.talvifen.model;

import com.baidu.mapapi.model.LatLng;

public class SignRecord2 {
	private String statu;
	private String signIn;
	private String signTime;
	private String signAddress;
	private String projectId;
	private String projectName;
	private String coordinateX;
	private String coordinateY;
	private int isSuccess;
	private String signTypeId;
	private String workInOutType;
	private String acceptTaskType;
	private LatLng signLocation;

	public String getAcceptTaskType() {
		return acceptTaskType;
	}

	public String getCoordinateX() {
		return coordinateX;
	}

	public String getCoordinateY() {
		return coordinateY;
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

	public String getSignProjectId() {
		return projectId;
	}

	public String getSignProjectName() {
		return projectName;
	}

	public String getSignTime() {
		return signTime;
	}

	public String getSignType() {
		return signIn;
	}

	public String getSignTypeId() {
		return signTypeId;
	}

	public String getStatus() {
		return statu;
	}

	public int getSuccessFlag() {
		return isSuccess;
	}

	public String getWorkInOutType() {
		return workInOutType;
	}

	public int getIsSuccess() {
		return isSuccess;
	}

	public LatLng getSignLocation() {
		return signLocation;
	}

	public void setCoordinateX(String coordinateX) {
		this.coordinateX = coordinateX;
	}

	public void setCoordinateY(String coordinateY) {
		this.coordinateY = coordinateY;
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

	public void setIsSuccess(int isSuccess) {
		this.isSuccess = isSuccess;
	}

	public void setStatu(String statu) {
		this.statu = statu;
	}

	public void setSignTypeId(String signTypeId) {
		this.signTypeId = signTypeId;
	}

	public void setSignLocation(LatLng signLocation) {
		this.signLocation = signLocation;
	}

	public void setAcceptTaskType(String acceptTaskType) {
		this.acceptTaskType = acceptTaskType;
	}

	public void setWorkInOutType(String workInOutType) {
		this.workInOutType = workInOutType;
	}

}
