/*
 * Holds one follow-up entry on a repair work order as a flat Serializable bean. It carries the
 * order and user identity, the follow record with its state, action and category fields, the
 * status flags, and the satisfaction, response, rejection, remark, material and payment details.
 * Every field is a String or an int, so default Java serialization handles the whole object
 * without custom readObject or writeObject code. The accessors only store and return values:
 * nothing is validated, converted or derived, nulls pass through unchanged, and no call order is
 * required. Most details come as an id field paired with a name field, and the two are set
 * independently.
 */
package com.talvifen.model;

import java.io.Serializable;

public class OrderFollow implements Serializable {
	/**
	 * Fixed at 1 so serialized copies stay readable after compatible edits; changing it makes
	 * previously serialized instances fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/** 工单基本信息*/
	private String repairOrderId;
	private String userId;
	private String userName;
	/** 跟进记录基本*/
	private String followId;
	/** 跟进记录部分数据 */
	private String followName;
	/**
	 * receiptState and stateName are separate id and name fields, as are the cate, project,
	 * action, category-level, satisfaction, respond, reject, remark and missing-material pairs
	 * below; nothing ties the two together, so code that changes one must set the other as well.
	 */
	private String receiptState;
	private String stateName;
	/**
	 * Kept as the text it was set with; nothing here parses it or checks its format.
	 */
	private String submitDate;
	private String extendInfo;
	private String cateId;
	private String cateName;
	private String projectId;
	private String projectName;
	private String subFlow;//工单的环节说明
	/**
	 * An area figure held as text, so any arithmetic needs a parse by the caller first, and that
	 * parse fails on text that is not a number.
	 */
	private String size;//面积
	private String recordId;
	/** 附件 */
	private String attachments;
	/** 动作 */
	private String status;
	/** 动作id */
	private String actionId;
	private String actionName;
	/**
	 * Ordering key; a new instance starts at 0 until setSortNum is called.
	 */
	private int sortNum;
	/** 跟进详情*/
	private String recordDesc;
	/** 三级分类 */
	private String firstCateId;
	private String secondCateId;
	private String secondCateName;
	private String thirdCateId;
	private String thirdCateName;
	private String cateNumber;
	private String stockConsume;
	/** 跟进流程状态标识 */
	private int isStart;
	/**
	 * isStart, isRecieve, isComplete and isReject are independent ints that start at 0; the
	 * setters accept any value, and nothing here stops several of them being set at once.
	 */
	private int isRecieve;
	private int isComplete;
	private int isReject;
	/** 协同维修人员id*/
	private String helpUserIds;
	private String moreCateIds;

    /**
     * Declared apart from userId, with its own accessors directly below; the two fields are stored
     * separately, and neither is ever filled from the other.
     */
    private String currUserId;

    public String getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(String currUserId) {
        this.currUserId = currUserId;
    }

	/** 满意度  */
	private String satisfactionId;
	private String satisfactionName;
	/** 跟进流程说明 */
	private String guidance;
	/**
	 * Another int flag that starts at 0 and is set independently of the four flags above.
	 */
	private int isTimeoutComplete;
	/** 响应信息 */
	private String respondTypeId;
	private String respondTypeName;
	/** 驳回信息 */
	private String rejectReasonId;
	private String rejectReasonName;
	/** 备注信息 */
	private String remarkId;
	private String remarkName;

	/** 是否阅读标识 */
	private String readFlag;

	/** 工单大类 */
	private String definitionName;

	/** 物料费信息 */
	private String totalMoney;

	/** 缺失物料信息 */
	private String lacMaterialTypeId;
    private String lacMaterialType;

	/** 支付状态 */
	private String payTypeId;

	/**
	 * Links this entry to its work order by id only; no RepairOrder reference is held, so the
	 * order itself must be looked up separately.
	 */
	public String getRepairOrderId() {
		return repairOrderId;
	}
	public void setRepairOrderId(String repairOrderId) {
		this.repairOrderId = repairOrderId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getFollowId() {
		return followId;
	}
	public void setFollowId(String followId) {
		this.followId = followId;
	}
	public String getFollowName() {
		return followName;
	}
	public void setFollowName(String followName) {
		this.followName = followName;
	}
	public String getReceiptState() {
		return receiptState;
	}
	public void setReceiptState(String receiptState) {
		this.receiptState = receiptState;
	}
	public String getStateName() {
		return stateName;
	}
	public void setStateName(String stateName) {
		this.stateName = stateName;
	}
	public String getSubmitDate() {
		return submitDate;
	}
	public void setSubmitDate(String submitDate) {
		this.submitDate = submitDate;
	}
	public String getExtendInfo() {
		return extendInfo;
	}
	public void setExtendInfo(String extendInfo) {
		this.extendInfo = extendInfo;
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
	public String getProjectId() {
		return projectId;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public void setSubFlow(String subFlow) {
		this.subFlow = subFlow;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getRecordId() {
		return recordId;
	}
	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}
	/**
	 * All attachments share one String; nothing here splits or counts them, so any list format is
	 * decided by the code that fills the field.
	 */
	public String getAttachments() {
		return attachments;
	}
	public void setAttachments(String attachments) {
		this.attachments = attachments;
	}
	public void setStatus(String status) {
		this.status = status;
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
	public int getSortNum() {
		return sortNum;
	}
	public void setSortNum(int sortNum) {
		this.sortNum = sortNum;
	}
	public String getRecordDesc() {
		return recordDesc;
	}
	public void setRecordDesc(String recordDesc) {
		this.recordDesc = recordDesc;
	}
	public String getFirstCateId() {
		return firstCateId;
	}
	public String getSecondCateId() {
		return secondCateId;
	}
	public void setSecondCateId(String secondCateId) {
		this.secondCateId = secondCateId;
	}
	public String getSecondCateName() {
		return secondCateName;
	}
	public void setSecondCateName(String secondCateName) {
		this.secondCateName = secondCateName;
	}
	public String getThirdCateId() {
		return thirdCateId;
	}
	public void setThirdCateId(String thirdCateId) {
		this.thirdCateId = thirdCateId;
	}
	public String getThirdCateName() {
		return thirdCateName;
	}
	public void setThirdCateName(String thirdCateName) {
		this.thirdCateName = thirdCateName;
	}
	public String getCateNumber() {
		return cateNumber;
	}
	public void setCateNumber(String cateNumber) {
		this.cateNumber = cateNumber;
	}
	public int getIsStart() {
		return isStart;
	}
	public void setIsStart(int isStart) {
		this.isStart = isStart;
	}
	public int getIsRecieve() {
		return isRecieve;
	}
	public void setIsRecieve(int isRecieve) {
		this.isRecieve = isRecieve;
	}
	public int getIsComplete() {
		return isComplete;
	}
	public void setIsComplete(int isComplete) {
		this.isComplete = isComplete;
	}
	public int getIsReject() {
		return isReject;
	}
	public void setIsReject(int isReject) {
		this.isReject = isReject;
	}

	/**
	 * Several helper ids share one String, as do the ids in moreCateIds; the separator is whatever
	 * the caller used, because this class never splits either value.
	 */
	public String getHelpUserIds() {
		return helpUserIds;
	}

	public void setHelpUserIds(String helpUserIds) {
		this.helpUserIds = helpUserIds;
	}
	public String getMoreCateIds() {
		return moreCateIds;
	}
	public void setMoreCateIds(String moreCateIds) {
		this.moreCateIds = moreCateIds;
	}
	public String getSatisfactionId() {
		return satisfactionId;
	}
	public void setSatisfactionId(String satisfactionId) {
		this.satisfactionId = satisfactionId;
	}
	public String getSatisfactionName() {
		return satisfactionName;
	}
	public void setSatisfactionName(String satisfactionName) {
		this.satisfactionName = satisfactionName;
	}
	public String getGuidance() {
		return guidance;
	}
	public void setGuidance(String guidance) {
		this.guidance = guidance;
	}
	public int getIsTimeoutComplete() {
		return isTimeoutComplete;
	}
	public void setIsTimeoutComplete(int isTimeoutComplete) {
		this.isTimeoutComplete = isTimeoutComplete;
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

	public String getRemarkId() {
		return remarkId;
	}
	public void setRemarkId(String remarkId) {
		this.remarkId = remarkId;
	}
	public String getRemarkName() {
		return remarkName;
	}
	public void setRemarkName(String remarkName) {
		this.remarkName = remarkName;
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

	/**
	 * Unlike the int flags above, readFlag is a String, so checks against it must compare text
	 * rather than numbers.
	 */
	public String getReadFlag() {
		return readFlag;
	}
	public void setReadFlag(String readFlag) {
		this.readFlag = readFlag;
	}

	public String getDefinitionName() {
		return definitionName;
	}
	public void setDefinitionName(String definitionName) {
		this.definitionName = definitionName;
	}

	/**
	 * The material cost is held as text, so summing or comparing amounts needs a parse first.
	 */
	public String getTotalMoney() {
		return totalMoney;
	}
	public void setTotalMoney(String totalMoney) {
		this.totalMoney = totalMoney;
	}
	public String getStockConsume() {
		return stockConsume;
	}
	public String getLacMaterialTypeId() {
		return lacMaterialTypeId;
	}

	public void setLacMaterialTypeId(String lacMaterialTypeId) {
		this.lacMaterialTypeId = lacMaterialTypeId;
	}

    public String getLacMaterialType() {
        return lacMaterialType;
    }
    public void setLacMaterialType(String lacMaterialType) {
        this.lacMaterialType = lacMaterialType;
    }

	public String getPayTypeId() {
		return payTypeId;
	}
	public void setPayTypeId(String payTypeId) {
		this.payTypeId = payTypeId;
	}
}
