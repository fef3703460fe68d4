/*
 * Serializable holder for an inspection plan's cycle settings, owning project and location, DMS
 * rule and two device counters; each field is read or written directly by its own accessor.
 */
package com.talvifen.model.inspect;

import java.io.Serializable;

public class InspectPlanInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Cycle type and length are both stored as text, so turning the length into a number is left
	 * to callers.
	 */
	private String intervalType;// 巡检周期类型
	private String intervalNum;// 巡检周期

	/**
	 * Project and location are each kept as an id plus a display name, with no link enforced
	 * between the pair.
	 */
	private String projectId;// 所属项目
	private String projectName;// 所属项目

	private String locationId;// 所属位置
	private String locationName;// 所属位置
	private String dmsRuleId;// dms规则id
	private String dmsRuleName;// dms规则name

	/**
	 * Both counters start at 0 and are set independently, so nothing here keeps checkedDCount at
	 * or below totalDCount.
	 */
	private int totalDCount;
	private int checkedDCount;
	
	public String getIntervalType() {
		return intervalType;
	}

	public void setIntervalType(String intervalType) {
		this.intervalType = intervalType;
	}

	public String getIntervalNum() {
		return intervalNum;
	}

	public void setIntervalNum(String intervalNum) {
		this.intervalNum = intervalNum;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getDmsRuleId() {
		return dmsRuleId;
	}

	public void setDmsRuleId(String dmsRuleId) {
		this.dmsRuleId = dmsRuleId;
	}

	public String getDmsRuleName() {
		return dmsRuleName;
	}

	public void setDmsRuleName(String dmsRuleName) {
		this.dmsRuleName = dmsRuleName;
	}

	public int getTotalDCount() {
		return totalDCount;
	}

	public void setTotalDCount(int totalDCount) {
		this.totalDCount = totalDCount;
	}

	public int getCheckedDCount() {
		return checkedDCount;
	}

	public void setCheckedDCount(int checkedDCount) {
		this.checkedDCount = checkedDCount;
	}
}
