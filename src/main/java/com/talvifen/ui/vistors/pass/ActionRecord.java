package com.talvifen.ui.vistors.pass;

import java.io.Serializable;

/**
 * One entry of a visitor pass's action history (entering or leaving), as listed in the pass's
 * actionHistories JSON: actionId, actionName and time.
 */
public class ActionRecord implements Serializable {

	private String actionId;
	private String actionName;
	private String actionTime;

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

	public String getActionTime() {
		return actionTime;
	}

	public void setActionTime(String actionTime) {
		this.actionTime = actionTime;
	}
}
