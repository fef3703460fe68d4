/*
 * Serializable record of one work-order action, holding id, name, result status, a version and a
 * previous version string, and int flags for reject, receive, complete and cancel, all behind
 * plain accessors.
 */
package com.talvifen.model;

import java.io.Serializable;

public class ActionInfo implements Serializable {

	/**
	 * Fixed stream id: Java deserialization refuses bytes written under a different
	 * serialVersionUID, so keep this value unless old stored instances should be rejected.
	 */
	private static final long serialVersionUID = 1L;

	private String actionId;
	private String actionName;
	private String resultStatus;
	/**
	 * The flags are plain ints; nothing here limits them to 0 or 1, and a flag that was never set
	 * reads as 0.
	 */
	private int isReject;//是否拒绝接受工单
	private int isRecieve;//是否接受工单
	private int isComplete;//是否完成工单
	private int isCancel;//是否撤销完成工单
	
	/**
	 * Both are kept as opaque strings; no method in this class compares or orders them.
	 */
	private String version;
	private String lastVersion;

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

	public String getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(String resultStatus) {
		this.resultStatus = resultStatus;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getIsReject() {
		return isReject;
	}

	public void setIsReject(int isReject) {
		this.isReject = isReject;
	}

	public int getIsRecieve() {
		return isRecieve;
	}

	public void setIsRecieve(int isRecieve) {
		this.isRecieve = isRecieve;
	}

	public String getVersion() {
		return version;
	}

	// Not in qpi_action: no download sets these, so they stay 0.
	private int isDispatch;
	private int isHandle;

	public int getIsDispatch() {
		return isDispatch;
	}

	public int getIsHandle() {
		return isHandle;
	}

	public String getLastVersion() {
		return lastVersion;
	}

	public void setLastVersion(String lastVersion) {
		this.lastVersion = lastVersion;
	}

	public int getIsComplete() {
		return isComplete;
	}

	public void setIsComplete(int isComplete) {
		this.isComplete = isComplete;
	}

	public int getIsCancel() {
		return isCancel;
	}

	public void setIsCancel(int isCancel) {
		this.isCancel = isCancel;
	}
}
