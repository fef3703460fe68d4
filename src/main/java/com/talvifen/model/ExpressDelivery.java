/*
 * Serializable record of one parcel logged at a property. It holds where the parcel goes (project,
 * building, address), the carrier and tracking number, and the owner's name and phone. It also
 * records who logged it and when, who handed it out and when, an amount and a status code. Fields
 * are strings except the int status, and toString prints a fixed subset of them.
 */
package com.talvifen.model;

import java.io.Serializable;

/**
 * 物品信息实体类
 */
public class ExpressDelivery implements Serializable {

	/**
	 * Explicit serial version; data serialized under another value fails to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -564199902275707135L;

	private String projectId;//项目id
	private String banNo;//楼栋号
	private String owerAddr;// 幢号+房号
	private String storageNo;//入库快递编号
	private String deliveryNo;/* 快递单号 */
	private String deliveryId;
	private String deliveryType;/* 快递公司 */
	private String deliveryMoney;/* 金额 */
	private String storageType;/* 物品类型 */
	private String houseHoldName;/* 业主姓名 */
	private String houseHoldPhoneNum;/* 业主电话 */
	private String orderPerson;/* 登记人员 */
	private String orderTime;/* 登记时间 */
	private String pickupPerson;/* 值班人员 */
	private String deliveryName;/* 业主姓名 */
	private String pickupTime;/* 领取时间 */
	/**
	 * Primitive int, so an unset status reads as 0, not null.
	 */
	private int deliveryStatus;/* 物品状态 */
	private String projectName;//物业项目名称

	public String getDeliveryNo() {
		return deliveryNo;
	}

	public void setDeliveryNo(String deliveryNo) {
		this.deliveryNo = deliveryNo;
	}

	public String getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(String deliveryType) {
		this.deliveryType = deliveryType;
	}

	public String getHouseHoldName() {
		return houseHoldName;
	}

	public void setHouseHoldName(String houseHoldName) {
		this.houseHoldName = houseHoldName;
	}

	public String getHouseHoldPhoneNum() {
		return houseHoldPhoneNum;
	}

	public void setHouseHoldPhoneNum(String houseHoldPhoneNum) {
		this.houseHoldPhoneNum = houseHoldPhoneNum;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public String getPickupTime() {
		return pickupTime;
	}

	public String getPickupPerson() {
		return pickupPerson;
	}

	@Override
	public String toString() {
		// Prints deliveryNo under the label deliveryNum and omits ids, addresses, project and
		// status; a record with deliveryNo "A1" and nothing else set prints "ExpressDelivery
		// [deliveryNum=A1, deliveryType=null, ...]".
		return "ExpressDelivery [deliveryNum=" + deliveryNo
				+ ", deliveryType=" + deliveryType
				+ ", houseHoldName=" + houseHoldName
				+ ", houseHoldPhoneNum=" + houseHoldPhoneNum + ", storageType="
				+ storageType + ", storageNo=" + storageNo + ", orderTime="
				+ orderTime + ", orderPerson=" + orderPerson + ", pickupTime="
				+ pickupTime + ", pickupPerson=" + pickupPerson
				+ ", deliveryMoney=" + deliveryMoney + "]";
	}

	public int getDeliveryStatus() {
		return deliveryStatus;
	}

	public void setDeliveryStatus(int deliveryStatus) {
		this.deliveryStatus = deliveryStatus;
	}

	/**
	 * Project name and building number have getters but no setters in this class.
	 */
	public String getProjectName() {
		return projectName;
	}

	
	
	public String getBanNo() {
		return banNo;
	}

	
	public String getDeliveryId() {
		return deliveryId;
	}

	public void setDeliveryId(String deliveryId) {
		this.deliveryId = deliveryId;
	}

	
	/**
	 * Building number and room number joined into one text value.
	 */
	public String getOwerAddr() {
		return owerAddr;
	}

	
	public void setOwerAddr(String owerAddr) {
		this.owerAddr = owerAddr;
	}

	
	public String getDeliveryName() {
		return deliveryName;
	}

	
	public void setDeliveryName(String deliveryName) {
		this.deliveryName = deliveryName;
	}

	
	public String getProjectId() {
		return projectId;
	}

	
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}


}
