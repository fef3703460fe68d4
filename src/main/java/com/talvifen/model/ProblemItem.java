package com.talvifen.model;

import java.io.Serializable;

public class ProblemItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String state;
	private String problemLimitDay;
	private String isMaintain;
	private String professional;
	private String profId;
	private String id;
	private String name;

	public String getCompletionDays() {
		return problemLimitDay;
	}

	public String getId() {
		return id;
	}

	public String getIsMaintain() {
		return isMaintain;
	}

	public String getName() {
		return name;
	}

	public String getProblemId() {
		return id;
	}

	public String getProblemLimitDay() {
		return problemLimitDay;
	}

	public String getProblemName() {
		return name;
	}

	public String getRectifyDays() {
		return problemLimitDay;
	}

	public String getState() {
		return state;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIsMaintain(String isMaintain) {
		this.isMaintain = isMaintain;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProblemId(String id) {
		this.id = id;
	}

	public void setProblemLimitDay(String problemLimitDay) {
		this.problemLimitDay = problemLimitDay;
	}

	public void setProblemName(String name) {
		this.name = name;
	}

	public void setProfId(String profId) {
		this.profId = profId;
	}

	public void setProfessional(String professional) {
		this.professional = professional;
	}

	public void setState(String state) {
		this.state = state;
	}

}
