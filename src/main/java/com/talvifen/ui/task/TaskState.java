/*
 * Mutable holder for the state of one task being worked on: identifiers, the inspection record and
 * detail, scanned location, project, position, attachments, coverage figures and maintenance
 * numbers. It has no logic: each getter returns its field and each setter stores the given value
 * as is.
 */
package com.talvifen.ui.task;

import com.talvifen.model.InspectionDetail;
import com.talvifen.model.InspectionRecord;
import com.talvifen.model.PositionInfo;
import com.talvifen.model.ProjectInfo;
import com.talvifen.model.ScanRecord;

import java.util.ArrayList;

public class TaskState {

	private long id;
	private String taskId;// 任务id
	private String qpiId;
	private String lastTempTaskDetailId;
	private InspectionRecord qpiTaskDetailInfo;// 记录详情
	/**
	 * Both lists are kept by reference. The setter stores the caller's list and the getter returns
	 * that same instance, so edits made on either side change this state.
	 */
	private ArrayList<String> locationIdList;// 巡查点位id列表
	private ArrayList<String> attachments;// 附件
	private ProjectInfo project;// 项目
	/**
	 * The field positon is reached through getPosition and setPosition.
	 */
	private PositionInfo positon;// 位置
	private InspectionDetail taskRecord;// 任务记录
	/**
	 * Starts at -1 until setRecordType is called.
	 */
	private int recordType = -1;// 记录类型
	/**
	 * Both flags start false and change only through their setters.
	 */
	private boolean shouldAssign = false;// 是否需要上报
	private boolean shouldFinish = false;// 是否需要完成
	/**
	 * The rate and the reached flag are set separately; changing one does not update the other.
	 */
	private double taskCoverageRate = 0;// 覆盖率
	private boolean isReachCoverageRate = false;// 是否达到覆盖率
	private ScanRecord locationRecord;// 扫描记录
	private String maintainId;// 维保记录id
	private String maintainNum;// 维保编号
	private String domain;
	private String category;
	/**
	 * The field moudle is read and written through getModule and setModule.
	 */
	private String moudle;
	private String taskFrom;// 任务来源

	public void setId(long id) {
		this.id = id;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getQpiId() {
		return qpiId;
	}

	public void setQpiId(String qpiId) {
		this.qpiId = qpiId;
	}

	public String getLastTempTaskDetailId() {
		return lastTempTaskDetailId;
	}

	public void setLastTempTaskDetailId(String lastTempTaskDetailId) {
		this.lastTempTaskDetailId = lastTempTaskDetailId;
	}

	public InspectionRecord getQpiTaskDetailInfo() {
		return qpiTaskDetailInfo;
	}

	public void setQpiTaskDetailInfo(InspectionRecord qpiTaskDetailInfo) {
		this.qpiTaskDetailInfo = qpiTaskDetailInfo;
	}

	public ArrayList<String> getLocationIdList() {
		return locationIdList;
	}

	public void setLocationIdList(ArrayList<String> locationIdList) {
		this.locationIdList = locationIdList;
	}

	public ArrayList<String> getAttachments() {
		return attachments;
	}

	public void setAttachments(ArrayList<String> attachments) {
		this.attachments = attachments;
	}

	public ProjectInfo getProject() {
		return project;
	}

	public void setProject(ProjectInfo project) {
		this.project = project;
	}

	public PositionInfo getPosition() {
		return positon;
	}

	public void setPosition(PositionInfo positon) {
		this.positon = positon;
	}

	public InspectionDetail getTaskRecord() {
		return taskRecord;
	}

	public void setTaskRecord(InspectionDetail taskRecord) {
		this.taskRecord = taskRecord;
	}

	public int getRecordType() {
		return recordType;
	}

	public void setRecordType(int recordType) {
		this.recordType = recordType;
	}

	public boolean isShouldAssign() {
		return shouldAssign;
	}

	public void setShouldAssign(boolean shouldAssign) {
		this.shouldAssign = shouldAssign;
	}

	public boolean isShouldFinish() {
		return shouldFinish;
	}

	public void setShouldFinish(boolean shouldFinish) {
		this.shouldFinish = shouldFinish;
	}

	public double getTaskCoverageRate() {
		return taskCoverageRate;
	}

	public void setTaskCoverageRate(double taskCoverageRate) {
		this.taskCoverageRate = taskCoverageRate;
	}

	public boolean isReachCoverageRate() {
		return isReachCoverageRate;
	}

	public void setReachCoverageRate(boolean isReachCoverageRate) {
		this.isReachCoverageRate = isReachCoverageRate;
	}

	public ScanRecord getLocationRecord() {
		return locationRecord;
	}

	public void setLocationRecord(ScanRecord locationRecord) {
		this.locationRecord = locationRecord;
	}

	public String getMaintainId() {
		return maintainId;
	}

	public void setMaintainId(String maintainId) {
		this.maintainId = maintainId;
	}

	public String getMaintainNum() {
		return maintainNum;
	}

	public void setMaintainNum(String maintainNum) {
		this.maintainNum = maintainNum;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getModule() {
		return moudle;
	}

	public void setModule(String moudle) {
		this.moudle = moudle;
	}

	public String getTaskFrom() {
		return taskFrom;
	}

	public void setTaskFrom(String taskFrom) {
		this.taskFrom = taskFrom;
	}

}
