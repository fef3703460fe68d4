package com.talvifen.model;

public class FilterCondition {

	private String condition;
	private String conditionSort;
	private String conditionGroup;
	private String conditionType;

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getConditionGroup() {
		return conditionGroup;
	}

	public void setConditionGroup(String conditionGroup) {
		this.conditionGroup = conditionGroup;
	}

	public String getConditionSort() {
		return conditionSort;
	}

	public void setConditionSort(String conditionSort) {
		this.conditionSort = conditionSort;
	}

	public String getConditionType() {
		return conditionType;
	}

	public void setConditionType(String conditionType) {
		this.conditionType = conditionType;
	}

}
