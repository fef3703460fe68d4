package com.talvifen.model;

public class RateStatistics {

	private String status;
	private String taskCompletionRate;
	private String problemFindingRate;
	private String sweepCoveraeRate;
	private String rectCompletionRate;

	public String getProblemFindingRate() {
		return problemFindingRate;
	}

	public void setProblemFindingRate(String problemFindingRate) {
		this.problemFindingRate = problemFindingRate;
	}

	public String getRectCompletionRate() {
		return rectCompletionRate;
	}

	public void setRectCompletionRate(String rectCompletionRate) {
		this.rectCompletionRate = rectCompletionRate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSweepCoveraeRate() {
		return sweepCoveraeRate;
	}

	public void setSweepCoveraeRate(String sweepCoveraeRate) {
		this.sweepCoveraeRate = sweepCoveraeRate;
	}

	public String getTaskCompletionRate() {
		return taskCompletionRate;
	}

	public void setTaskCompletionRate(String taskCompletionRate) {
		this.taskCompletionRate = taskCompletionRate;
	}

}
