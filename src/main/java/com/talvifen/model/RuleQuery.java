package com.talvifen.model;

import java.util.List;

public class RuleQuery {

	private String ruleId;
	private String title;
	private String detail;
	private String startDate;
	private String endDate;
	private String state;
	private String userId;
	private String version;
	private String size;
	private String standardTemplateId;
	private String areaIds;
	private List<String> projectIds;
	private List<String> standardTemplateIds;

	public void setAreaIds(String areaIds) {
		this.areaIds = areaIds;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setProjectIds(List<String> projectIds) {
		this.projectIds = projectIds;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setStandardTemplateId(String standardTemplateId) {
		this.standardTemplateId = standardTemplateId;
	}

	public void setStandardTemplateIds(List<String> standardTemplateIds) {
		this.standardTemplateIds = standardTemplateIds;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setVersion(String version) {
		this.version = version;
	}


	public String getRuleId() {
		return ruleId;
	}

	public String getTitle() {
		return title;
	}

	public String getDetail() {
		return detail;
	}

	public String getUserId() {
		return userId;
	}

	public String getState() {
		return state;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public List<String> getProjectIds() {
		return projectIds;
	}

	public List<String> getStandardTemplateIds() {
		return standardTemplateIds;
	}
}
