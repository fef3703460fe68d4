package com.talvifen.model;

import java.util.List;

public class CompanyTask {

	private String title;
	private String detail;
	private String startDate;
	private String endDate;
	private String ruleId;
	private String standardTemplateId;
	private String areaIds;
	private List<String> standardTemplateIds;
	private List<String> projectIds;

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public List<String> getProjectIds() {
		return projectIds;
	}

	public void setProjectIds(List<String> projectIds) {
		this.projectIds = projectIds;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getStandardTemplateId() {
		return standardTemplateId;
	}

	public void setStandardTemplateId(String standardTemplateId) {
		this.standardTemplateId = standardTemplateId;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAreaIds(String areaIds) {
		this.areaIds = areaIds;
	}

	public void setStandardTemplateIds(List<String> standardTemplateIds) {
		this.standardTemplateIds = standardTemplateIds;
	}

}
