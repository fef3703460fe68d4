/*
 * Plain holder for a selectable entry, with id, name, code and description strings plus a checked
 * flag that starts false. It does not override equals, so two items compare by identity.
 */
package com.talvifen.model;

public class CheckableItem {

	private String id;
	private String name;
	private String code;
	private String desc;
	private boolean isChecked = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

}
