package com.talvifen.model;

import java.io.Serializable;

public class OrderUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String account;
	private String type;
	private String name;
	private String id;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
