/*
 * Plain, non-serializable record of a suggested friend: id, account, avatar path, nickname,
 * priority, type and a recommend marker, with getters and setters and no checks.
 */
package com.selnedor.model;

public class FriendSuggestion {
	/**ID*/
	private int _id;
	/**账号*/
	private String account;
	/**头像路径*/
	private String avater_path;
	/**昵称*/
	private String nickname;
	/**优先级*/
	private int priority;
	/**类型*/
	private int type;
	/** 是否推荐*/
	private int recommend;
	/**
	 * 记录ID
	 */
	public void setId(int id) {
		this._id = id;
	}
	
	
	/**
	 * 账号名称
	 */
	public String getAccount() {
		return account;
	}
	
	public void setAccount(String account) {
		this.account = account;
	}



	/**
	 * 头像路径
	 */
	public String getAvatarPath() {
		return avater_path;
	}

	public void setAvatarPath(String avater_path) {
		this.avater_path = avater_path;
	}



	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * Priority is stored as given; no ordering is applied here.
	 */
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Recommend is an int rather than a boolean and is 0 until set.
	 */
	public int getRecommend() {
		return recommend;
	}

	public void setRecommend(int recommend) {
		this.recommend = recommend;
	}
}
