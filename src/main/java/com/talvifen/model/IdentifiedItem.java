package com.talvifen.model;

import java.io.Serializable;

public class IdentifiedItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private int counts;
	private int flag;

	public int getCount() {
		return counts;
	}

	public int getCounts() {
		return counts;
	}

	public int getFlag() {
		return flag;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setCounts(int counts) {
		this.counts = counts;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

}
