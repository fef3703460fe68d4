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

}
