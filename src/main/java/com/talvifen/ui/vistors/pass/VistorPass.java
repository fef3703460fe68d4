package com.talvifen.ui.vistors.pass;

import java.io.Serializable;

/**
 * A visitor pass as the visit-pass replies describe it (XmlParseTool.parseVisitPass/parseVisitPassList);
 * handed between the visitor screens as a Serializable extra.
 */
public class VistorPass implements Serializable {

	private String vistorId;
	private int state;
	private String startTime;
	private String endTime;
	private String vistorName;
	private String reason;
	private String ownerName;
	private String actionId;
	private String actionName;
	private String address;
	private String passTime;
	private int avaliableCount;
	private int leftCount;
	private String actionHistories;
	private String project;
	private String phone;
	private String codePath;
	private String count;
	private String createDate;
	private String endDate;
	private String imagePath;

	public String getVistorId() {
		return vistorId;
	}

	public void setVistorId(String vistorId) {
		this.vistorId = vistorId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getVistorName() {
		return vistorName;
	}

	public void setVistorName(String vistorName) {
		this.vistorName = vistorName;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPassTime() {
		return passTime;
	}

	public void setPassTime(String passTime) {
		this.passTime = passTime;
	}

	public int getAvaliableCount() {
		return avaliableCount;
	}

	public void setAvaliableCount(int avaliableCount) {
		this.avaliableCount = avaliableCount;
	}

	public int getLeftCount() {
		return leftCount;
	}

	public void setLeftCount(int leftCount) {
		this.leftCount = leftCount;
	}

	public String getActionHistories() {
		return actionHistories;
	}

	public void setActionHistories(String actionHistories) {
		this.actionHistories = actionHistories;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getCodePath() {
		return codePath;
	}

	public void setCodePath(String codePath) {
		this.codePath = codePath;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
