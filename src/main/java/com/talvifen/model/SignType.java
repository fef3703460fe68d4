package com.talvifen.model;

import java.io.Serializable;

public class SignType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSignTypeId() {
		return id;
	}

	public String getSignTypeName() {
		return name;
	}

	public void setSignTypeId(String id) {
		this.id = id;
	}

	public void setSignTypeName(String name) {
		this.name = name;
	}

}
