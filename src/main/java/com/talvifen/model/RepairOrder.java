/*
 * Represents one repair work order and moves it between memory and the local database.
 * toContentValues flattens the fields into a ContentValues keyed by table column names, ready for
 * an insert or update, and adds the user id from the app preferences as currUserId. initFromCursor
 * does the reverse for the cursor's current row. The two methods cover different column sets, so a
 * round trip restores only the fields that initFromCursor reads, and subAction is read but never
 * written. All fields are Strings or ints, so default serialization works on the whole object.
 */
package com.talvifen.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.talvifen.application.QPIApplication;
import com.talvifen.util.AppUtils;

import java.io.Serializable;

public class RepairOrder implements Serializable {
	/**
	 * Fixed at 1; changing it stops earlier serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 1L;
	private String repairOrderId;
	private String repairOrderCode;
	private String categoryId;
	private String categoryName;
	private String lastVersion;
	private String lacMaterialId;
	private String lacMaterialType;
	private String cateId;
	private String cateName;
	private String location;
	private String version;
	private String projectId;
	private String projectName;
	/**
	 * currId comes from the order itself, while toContentValues writes a separate currUserId
	 * column taken from the preferences; neither value is ever copied into the other.
	 */
	private String currId;
	private String currName;
	private String sourId;
	private String sourName;
	private String submitDate;
	private String receiptState;
	private String definitionName;
	private String status;
	private String buildLocation;
	private String verificationId;
	private String summary;
    /**
     * Stored under the column machine_id, which makes it the only field that toContentValues
     * writes under a key different from its own name.
     */
    private String machineId;

	/**
	 * One String holds all helper info; it is written through nullToEmpty and read back by
	 * initFromCursor.
	 */
	private String helpUserInfo;

	private String deviceId;
	/**
	 * Starts at 0 explicitly; initFromCursor only ever sets 0 or 1 here, but setIsPaid accepts any
	 * int.
	 */
	private int isPaid = 0;
	// 是否上传报修记录
	private int doHasRecordUpload;

	private String repairMaterial; //物料
	private String respondTypeId;  //响应类型id
	private String respondTypeName;//响应类型名称
	private String rejectReasonId;  //驳回原因id
	private String rejectReasonName;//驳回原因名称
	private String taskOperateFlow;

	private String deviceRuleId;
	private String deviceSystemId;
    private String deviceAddrId;//地址
	private String orderFromType;//故障来源

	/**
	 * Kept as text; it is written through nullToEmpty and restored by initFromCursor, so it
	 * survives a database round trip.
	 */
	private String appointTime;

	// 维修信息
	private String ownerId;// 客户
	private String ownerName;// 客户名
	private String ownerPhone;//客户电话
	private String size;// 面积

	private String modifyTime;// 最后跟进时间
	private String taskDesc;// 报修内容
	private String finder;// 报修人
	private String conPhone;// 来电电话
	private String departId;
	private String stockConsume;
	private String departName;
	private String buildAddress;
	private String taskNature;// 工单性质
	private String orderSource;// 工单来源

	private String subAction;// 工单动作

	public String getHelpUserInfo() {
		return helpUserInfo;
	}

	public void setHelpUserInfo(String helpUserInfo) {
		this.helpUserInfo = helpUserInfo;
	}

	public String getRepairOrderId() {
		return repairOrderId;
	}

	public void setRepairOrderId(String repairOrderId) {
		this.repairOrderId = repairOrderId;
	}

	public String getRepairOrderCode() {
		return repairOrderCode;
	}

	public void setRepairOrderCode(String repairOrderCode) {
		this.repairOrderCode = repairOrderCode;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getReceiptState() {
		return receiptState;
	}

	public void setReceiptState(String receiptState) {
		this.receiptState = receiptState;
	}

	public String getDefinitionName() {
		return definitionName;
	}

	public void setDefinitionName(String definitionName) {
		this.definitionName = definitionName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getCurrId() {
		return currId;
	}

	public void setCurrId(String currId) {
		this.currId = currId;
	}

	public String getCurrName() {
		return currName;
	}

	public void setCurrName(String currName) {
		this.currName = currName;
	}

	public String getSourId() {
		return sourId;
	}

	public void setSourId(String sourId) {
		this.sourId = sourId;
	}

	public String getSourName() {
		return sourName;
	}

	public void setSourName(String sourName) {
		this.sourName = sourName;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getOwnerPhone() {
		return ownerPhone;
	}

	public void setOwnerPhone(String ownerPhone) {
		this.ownerPhone = ownerPhone;
	}

	public String getCateId() {
		return cateId;
	}

	public void setCateId(String cateId) {
		this.cateId = cateId;
	}

	public String getCateName() {
		return cateName;
	}

	public void setCateName(String cateName) {
		this.cateName = cateName;
	}

	public String getSubmitDate() {
		return submitDate;
	}

	public void setSubmitDate(String submitDate) {
		this.submitDate = submitDate;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getTaskDesc() {
		return taskDesc;
	}

	public void setTaskDesc(String taskDesc) {
		this.taskDesc = taskDesc;
	}

	public String getFinder() {
		return finder;
	}

	public void setFinder(String finder) {
		this.finder = finder;
	}

	public String getConPhone() {
		return conPhone;
	}

	public void setConPhone(String conPhone) {
		this.conPhone = conPhone;
	}

	public String getLastVersion() {
		return lastVersion;
	}

	public void setLastVersion(String lastVersion) {
		this.lastVersion = lastVersion;
	}

	public String getBuildLocation() {
		return buildLocation;
	}

	public void setBuildLocation(String buildLocation) {
		this.buildLocation = buildLocation;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getVerificationId() {
		return verificationId;
	}

	public void setVerificationId(String verificationId) {
		this.verificationId = verificationId;
	}

	public int getDoHasRecordUpload() {
		return doHasRecordUpload;
	}

	public void setDoHasRecordUpload(int doHasRecordUpload) {
		this.doHasRecordUpload = doHasRecordUpload;
	}

	public String getDepartId() {
		return departId;
	}

	public void setDepartId(String departId) {
		this.departId = departId;
	}

	public String getDepartName() {
		return departName;
	}

	public void setDepartName(String departName) {
		this.departName = departName;
	}

	public String getTaskNature() {
		return taskNature;
	}

	public void setTaskNature(String taskNature) {
		this.taskNature = taskNature;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOrderSource() {
		return orderSource;
	}

	public void setOrderSource(String orderSource) {
		this.orderSource = orderSource;
	}

	public int getIsPaid() {
		return isPaid;
	}

	public void setIsPaid(int isPaid) {
		this.isPaid = isPaid;
	}

	public String getRepairMaterial() {
		return repairMaterial;
	}

	public void setRepairMaterial(String repairMaterial) {
		this.repairMaterial = repairMaterial;
	}

	public String getRespondTypeId() {
		return respondTypeId;
	}

	public void setRespondTypeId(String respondTypeId) {
		this.respondTypeId = respondTypeId;
	}

	public String getRespondTypeName() {
		return respondTypeName;
	}

	public void setRespondTypeName(String respondTypeName) {
		this.respondTypeName = respondTypeName;
	}

	public String getRejectReasonId() {
		return rejectReasonId;
	}

	public void setRejectReasonId(String rejectReasonId) {
		this.rejectReasonId = rejectReasonId;
	}

	public String getRejectReasonName() {
		return rejectReasonName;
	}

	public void setRejectReasonName(String rejectReasonName) {
		this.rejectReasonName = rejectReasonName;
	}

	public String getTaskOperateFlow() {
		return taskOperateFlow;
	}

	public void setTaskOperateFlow(String taskOperateFlow) {
		this.taskOperateFlow = taskOperateFlow;
	}

	public String getFcodeId() {
		return fcodeId;
	}

	public void setFcodeId(String fcodeId) {
		this.fcodeId = fcodeId;
	}

	public String getFcodeName() {
		return fcodeName;
	}

	public void setFcodeName(String fcodeName) {
		this.fcodeName = fcodeName;
	}

    public String getSummary(){
        return summary;
    }

    public void setSummary(String summary){
        this.summary=summary;
    }

	/**
	 * fcodeId and fcodeName are stored as a pair through nullToEmpty in toContentValues and read
	 * back together by initFromCursor.
	 */
	private String fcodeId;

	private String fcodeName;

	public String getBuildAddress() {
		return buildAddress;
	}

	public void setBuildAddress(String buildAddress) {
		this.buildAddress = buildAddress;
	}

	private String followType;
	private String remark;

	public String getFollowType() {
		return followType;
	}

	public void setFollowType(String followType) {
		this.followType = followType;
	}

	public String getDeviceRuleId() {
		return deviceRuleId;
	}

	public void setDeviceRuleId(String deviceRuleId) {
		this.deviceRuleId = deviceRuleId;
	}

	public String getDeviceSystemId() {
		return deviceSystemId;
	}

	public void setDeviceSystemId(String deviceSystemId) {
		this.deviceSystemId = deviceSystemId;
	}

    public String getDeviceAddrId(){
        return deviceAddrId;
    }

    public void setDeviceAddrId(String deviceAddrId){
        this.deviceAddrId=deviceAddrId;
    }

	public String getMachineId(){return machineId;}

	public void setMachineId(String machineId){this.machineId=machineId;}

    public String getOrderFromType(){
        return orderFromType;
    }

    public void setOrderFromType(String orderFromType){
        this.orderFromType=orderFromType;
    }

	public String getAppointTime() {
		return appointTime;
	}

	public void setAppointTime(String appointTime) {
		this.appointTime = appointTime;
	}

	/**
	 * 根据工单生成数据库生成字典
     *
	 * @return 数据字典
     */
	public ContentValues toContentValues() {
        // The user id is read fresh on each call, so the row is tagged with whatever id the
        // preferences hold at conversion time, not with any field of this order; "" is passed as
        // the fallback.
        String userId = QPIApplication.getPreference("userId", "");
		// Each key must name a real column in the target table; a key with no matching column
		// makes the insert or update fail.
		ContentValues values = new ContentValues();

		// Plain fields go in as they are, so a null getter result becomes a null column value; the
		// fields wrapped in AppUtils.nullToEmpty pass through that helper first.
		values.put("repairOrderId", getRepairOrderId());
		values.put("repairOrderCode", getRepairOrderCode());
		values.put("cateId", getCateId());
		values.put("cateName", getCateName());
		values.put("categoryId", getCategoryId());
		values.put("categoryName", getCategoryName());
		// isPaid and doHasRecordUpload are stored as ints, while initFromCursor later reads isPaid
		// back as text.
		values.put("isPaid", getIsPaid());
		values.put("location", getLocation());
		values.put("buildLocation", getBuildLocation());
		values.put("buildAddress", AppUtils.nullToEmpty(getBuildAddress()));
		values.put("receiptState", getReceiptState());
		values.put("definitionName", getDefinitionName());
		values.put("version", getVersion());
		values.put("projectId", getProjectId());
		values.put("projectName", getProjectName());
		values.put("currId", getCurrId());
		values.put("sourId", getSourId());
		values.put("sourName", getSourName());
		values.put("status", getStatus());
		values.put("submitDate", getSubmitDate());
		values.put("modifyTime", getModifyTime());
		values.put("taskDesc", getTaskDesc());
		values.put("finder", getFinder());
		values.put("conPhone", getConPhone());
		values.put("departId", getDepartId());
		values.put("departName", getDepartName());
		values.put("ownerId", getOwnerId());
		values.put("ownerName", getOwnerName());
		values.put("ownerPhone", getOwnerPhone());
		values.put("currUserId", userId);
		values.put("orderSource", getOrderSource());
		values.put("taskNature", getTaskNature());
		values.put("verificationId", getVerificationId());
		// When orderFromType is empty, the key is left out entirely, so an update keeps the
		// column's current value and an insert gets the column default instead.
		if (!AppUtils.isEmpty(getOrderFromType())){
			values.put("orderFromType", getOrderFromType());
		}
		values.put("doHasRecordUpload", getDoHasRecordUpload());
		values.put("repairMaterial", AppUtils.nullToEmpty(getRepairMaterial()));
		values.put("respondTypeId", AppUtils.nullToEmpty(getRespondTypeId()));
		values.put("respondTypeName", AppUtils.nullToEmpty(getRespondTypeName()));
		values.put("rejectReasonId", AppUtils.nullToEmpty(getRejectReasonId()));
		values.put("rejectReasonName", AppUtils.nullToEmpty(getRejectReasonName()));
		values.put("taskOperateFlow", AppUtils.nullToEmpty(getTaskOperateFlow()));
		values.put("helpUserInfo", AppUtils.nullToEmpty(getHelpUserInfo()));
		// deviceId is put without nullToEmpty, unlike the device ids after it, so a null deviceId
		// is written as null.
		values.put("deviceId",getDeviceId());
        values.put("deviceRuleId",AppUtils.nullToEmpty(getDeviceRuleId()));
        values.put("deviceSystemId",AppUtils.nullToEmpty(getDeviceSystemId()));
        values.put("deviceAddrId",AppUtils.nullToEmpty(getDeviceAddrId()));
		values.put("fcodeId",AppUtils.nullToEmpty(getFcodeId()));
		values.put("fcodeName",AppUtils.nullToEmpty(getFcodeName()));
        values.put("machine_id",AppUtils.nullToEmpty(getMachineId()));
        values.put("summary",AppUtils.nullToEmpty(getSummary()));
		values.put("appointTime",AppUtils.nullToEmpty(getAppointTime()));

		// A new ContentValues is built on every call, so changing the returned map does not touch
		// this order.
		return values;
	}

    /**
     * 根据游标数据填充工单对象
     */
	public void initFromCursor(Cursor cursor) {
		// The cursor must already be positioned on a row. Every column except subAction is looked
		// up without a check, so the query has to select all of them: getColumnIndex returns -1
		// for a missing column, and getString then fails.
		setRepairOrderId(cursor.getString(cursor
				.getColumnIndex("repairOrderId")));
		setRepairOrderCode(cursor.getString(cursor
				.getColumnIndex("repairOrderCode")));
		setCategoryId(cursor.getString(cursor.getColumnIndex("categoryId")));
		setCategoryName(cursor.getString(cursor.getColumnIndex("categoryName")));
		setCateId(cursor.getString(cursor.getColumnIndex("cateId")));
		setCateName(cursor.getString(cursor.getColumnIndex("cateName")));
		setCurrId(cursor.getString(cursor.getColumnIndex("currId")));
		setReceiptState(cursor.getString(cursor.getColumnIndex("receiptState")));
		setDefinitionName(cursor.getString(cursor.getColumnIndex("definitionName")));
		setLocation(cursor.getString(cursor.getColumnIndex("location")));
		setBuildLocation(cursor.getString(cursor.getColumnIndex("buildLocation")));
		setOwnerId(cursor.getString(cursor.getColumnIndex("ownerId")));
		setOwnerName(cursor.getString(cursor.getColumnIndex("ownerName")));
		setOwnerPhone(cursor.getString(cursor.getColumnIndex("ownerPhone")));
		setProjectId(cursor.getString(cursor.getColumnIndex("projectId")));
		setProjectName(cursor.getString(cursor.getColumnIndex("projectName")));
		setSourId(cursor.getString(cursor.getColumnIndex("sourId")));
		setSourName(cursor.getString(cursor
				.getColumnIndex("sourName")));
		setSubmitDate(cursor.getString(cursor
				.getColumnIndex("submitDate")));
		setTaskDesc(cursor.getString(cursor
				.getColumnIndex("taskDesc")));
		setFinder(cursor.getString(cursor
				.getColumnIndex("finder")));
		setConPhone(cursor.getString(cursor
				.getColumnIndex("conPhone")));
		setStatus(cursor.getString(cursor
				.getColumnIndex("status")));
		setRepairMaterial(cursor.getString(cursor
				.getColumnIndex("repairMaterial")));
		setRespondTypeId(cursor.getString(cursor
				.getColumnIndex("respondTypeId")));
		setRespondTypeName(cursor.getString(cursor
				.getColumnIndex("respondTypeName")));
		setTaskOperateFlow(cursor.getString(cursor
				.getColumnIndex("taskOperateFlow")));

		setHelpUserInfo(cursor.getString(cursor
				.getColumnIndex("helpUserInfo")));
		// The column is read as text, and only "1" counts as paid: a stored 1 reads as "1" and
		// gives 1, while 0, any other number or a null value gives 0.
		setIsPaid("1".equals(cursor.getString(cursor
				.getColumnIndex("isPaid")))?1:0);
		setDeviceId(cursor.getString(cursor
				.getColumnIndex("deviceId")));
		setFcodeId(cursor.getString(cursor
				.getColumnIndex("fcodeId")));
		setFcodeName(cursor.getString(cursor
				.getColumnIndex("fcodeName")));
        setSummary(cursor.getString(cursor
                .getColumnIndex("summary")));
		setAppointTime(cursor.getString(cursor
				.getColumnIndex("appointTime")));
		// subAction is optional: when the query did not select it, getColumnIndex returns -1, the
		// setter is skipped, and the field keeps its previous value.
		if (cursor.getColumnIndex("subAction") > -1) {
			setSubAction(cursor.getString(cursor.getColumnIndex("subAction")));
		}
	}

	/**
	 * Within this class, only initFromCursor calls this, and only when the cursor has a subAction
	 * column; toContentValues never writes the value.
	 */
	public void setSubAction(String subAction) {
		this.subAction = subAction;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}


	// Set by the sync before toContentValues, which stores neither (the caller puts isUpdated itself).
	private String isUpdated;
	private int checkType;
	// The download reply's totalCount and newestVersion (XmlParseTool.parseRepairOrders).
	private String totalCount;
	private String newestVersion;

	public void setIsUpdated(String isUpdated) {
		this.isUpdated = isUpdated;
	}

	public void setCheckType(int checkType) {
		this.checkType = checkType;
	}

	public String getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}

	public String getNewestVersion() {
		return newestVersion;
	}

	public void setNewestVersion(String newestVersion) {
		this.newestVersion = newestVersion;
	}
}
