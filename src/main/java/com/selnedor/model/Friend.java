/*
 * Serializable friend record: int id, name, avatar path, nickname and int status, each with a
 * plain getter and setter.
 */
package com.selnedor.model;

import java.io.Serializable;

public class Friend implements Serializable {
	/**
	 * Fixed at 1; altering it breaks deserializing instances written before the change.
	 */
	private static final long serialVersionUID = 1L;
	/** 好友ID*/
	private int friends_id;
	/** 好友名称*/
	private String friends_name;
	/**个人头像*/
	private String head_iamge_local_path;
	/**个人昵称*/
	private String nick_name;
	/**好友状态*/
	private int friend_status;
	
	public int getFriendsId() {
		return friends_id;
	}
	public void setFriendsId(int friends_id) {
		this.friends_id = friends_id;
	}
	public String getFriendsName() {
		return friends_name;
	}
	public void setFriendsName(String friends_name) {
		this.friends_name = friends_name;
	}
	public String getHeadImageLocalPath() {
		return head_iamge_local_path;
	}
	public void setHeadImageLocalPath(String head_iamge_local_path) {
		this.head_iamge_local_path = head_iamge_local_path;
	}
	public String getNickName() {
		return nick_name;
	}
	public void setNickName(String nick_name) {
		this.nick_name = nick_name;
	}
	/**
	 * Status is an int that stays 0 until set; ContactItem stores its friend status as a String
	 * instead.
	 */
	public int getFriendStatus() {
		return friend_status;
	}
	public void setFriendStatus(int friend_status) {
		this.friend_status = friend_status;
	}
	

}
