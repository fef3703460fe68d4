package com.talvifen.model;

import java.io.Serializable;

public class ProjectInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String projectId;
	private String projectName;
	private String projectProperty;
	private String beaconAddress;
	private String projectArea;
	private String projectCode;
	private int endIndex;
	private boolean haveNext;
	private int totalCount;
	private String version;
	private String areaId;
	private String projectRailPoints;
	private String operateBehavior;
	private SignArea signArea;
	private String centerPoint;
	private String historyTime;
	private boolean faceVerify;
	private String commonFlag;

	public String getArea() {
		return projectArea;
	}

	public String getAreaId() {
		return areaId;
	}

	public String getAreaPoints() {
		return projectRailPoints;
	}

	public String getBeaconAddress() {
		return beaconAddress;
	}

	public String getCenterPoint() {
		return centerPoint;
	}

	public String getCommonFlag() {
		return commonFlag;
	}

	public boolean isFaceVerify() {
		return faceVerify;
	}

	public String getHistoryTime() {
		return historyTime;
	}

	public boolean getIsFaceVerify() {
		return faceVerify;
	}

	public String getLocation() {
		return centerPoint;
	}

	public boolean hasMore() {
		return haveNext;
	}

	public boolean hasNext() {
		return haveNext;
	}

	public String getOperateBehavior() {
		return operateBehavior;
	}

	public String getOperation() {
		return operateBehavior;
	}

	public String getOperationBehavior() {
		return operateBehavior;
	}

	public String getProjectArea() {
		return projectArea;
	}

	public String getProjectAreaId() {
		return areaId;
	}

	public String getProjectBeaconAddress() {
		return beaconAddress;
	}

	public String getProjectCenterPoint() {
		return centerPoint;
	}

	public String getProjectCode() {
		return projectCode;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getProjectProperty() {
		return projectProperty;
	}

	public String getProjectRailPoints() {
		return projectRailPoints;
	}

	public String getProperty() {
		return projectProperty;
	}

	public String getRailPoints() {
		return projectRailPoints;
	}

	public SignArea getSignArea() {
		return signArea;
	}

	public int getStartIndex() {
		return endIndex;
	}

	public String getVersion() {
		return version;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public void setBeaconAddress(String beaconAddress) {
		this.beaconAddress = beaconAddress;
	}

	public void setCenterPoint(String centerPoint) {
		this.centerPoint = centerPoint;
	}

	public void setFaceVerify(boolean faceVerify) {
		this.faceVerify = faceVerify;
	}

	public void setHistoryTime(String historyTime) {
		this.historyTime = historyTime;
	}

	public void setOperateBehavior(String operateBehavior) {
		this.operateBehavior = operateBehavior;
	}

	public void setProjectArea(String projectArea) {
		this.projectArea = projectArea;
	}

	public void setProjectCenterPoint(String centerPoint) {
		this.centerPoint = centerPoint;
	}

	public void setProjectCode(String projectCode) {
		this.projectCode = projectCode;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setProjectProperty(String projectProperty) {
		this.projectProperty = projectProperty;
	}

	public void setProjectRailPoints(String projectRailPoints) {
		this.projectRailPoints = projectRailPoints;
	}

	public void setRailPoints(String projectRailPoints) {
		this.projectRailPoints = projectRailPoints;
	}

	public void setSignArea(SignArea signArea) {
		this.signArea = signArea;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public void setHaveNext(boolean haveNext) {
		this.haveNext = haveNext;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public void setSignInFaceVerify(boolean faceVerify) {
		this.faceVerify = faceVerify;
	}

}
