/*
 * Holds one equipment detail entry as five string fields (id, code, name, description, state);
 * code and name can be read and written, while id, description and state can only be set.
 */
package com.talvifen.equipment.model;

public class EquipmentDetail {
	
	private String detailid;
	
	private String detailCode;
	
	private String detailName;
	
	private String detailDesc;
	
	private String state;

	public void setDetailId(String id) {
		detailid = id;
	}

	public String getDetailCode() {
		return detailCode;
	}

	public void setDetailCode(String code) {
		detailCode = code;
	}

	public String getDetailName() {
		return detailName;
	}

	public void setDetailName(String name) {
		detailName = name;
	}

	public void setDetailDesc(String detailDesc) {
		this.detailDesc = detailDesc;
	}

	public void setState(String state) {
		this.state = state;
	}
}
