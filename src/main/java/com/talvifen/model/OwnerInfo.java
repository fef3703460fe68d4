/*
 * Serializable record of an owner's name and address plus a project name and id, all strings with
 * plain accessors; the fixed serialVersionUID keeps stored instances readable as long as the
 * fields stay compatible.
 */
package com.talvifen.model;

import java.io.Serializable;

public class OwnerInfo implements Serializable {
	
	private static final long serialVersionUID = 6377844084575293522L;
	
	private String owerName;//业主名称
	private String owerAddr;//地址
	private String projectName;//小区名称
	private String projectid;//小区ID
	
	public String getOwerAddr() {
		return owerAddr;
	}
	public void setOwerAddr(String owerAddr) {
		this.owerAddr = owerAddr;
	}

	public String getOwerName() {
		return owerName;
	}

	public void setOwerName(String owerName) {
		this.owerName = owerName;
	}

	public String getProjectName() {
		return projectName;
	}
	
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	
	public String getProjectid() {
		return projectid;
	}
	
	public void setProjectid(String projectid) {
		this.projectid = projectid;
	}
}
