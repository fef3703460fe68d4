/*
 * Serializable row for a contact list: id, name, nickname, group, pinyin, avatar path, an optional
 * Integer resource value, last message text and date, friend status and a signature. It also holds
 * a reference to the CheckBox view showing the row's selection.
 */
package com.selnedor.model;

import android.widget.CheckBox;

import java.io.Serializable;

public class ContactItem implements Serializable {
	/**serialVersionUID*/
	private static final long serialVersionUID = 1L;
	/**用户ID*/
	private int contact_id;
	
	public void setContactId(int contact_id) {
		this.contact_id = contact_id;
	}
	/**组名*/
	private String group_name = null;
	/**用户名称*/
	private String contact_name;
	
	public String getContactName() {
		return contact_name;
	}

	public void setContactName(String contact_name) {
		this.contact_name = contact_name;
	}
	/**头像路径*/
	private String head_iamge_local_path = null;

	/**用户昵称*/
	private String user_nick = null;
	
	/**
	 * 用户组
	 */
	public String getGroupName() {
		return group_name;
	}

	public void setGroupName(String group_name) {
		this.group_name = group_name;
	}
	
	/**
	 * 头像图片路径
	 */
	public String getHeadImageLocalPath() {
		return head_iamge_local_path;
	}

	public void setHeadImageLocalPath(String head_iamge_local_path) {
		this.head_iamge_local_path = head_iamge_local_path;
	}
	
	/**
	 * 用户昵称
	 */
	public String getUserNick() {
		return user_nick;
	}

	public void setUserNick(String user_nick) {
		this.user_nick = user_nick;
	}
	
	/**
	 * 拼音
	 */
	private String piny_yin;
	
	
	/**
	 * Returns pinyin exactly as set; nothing here derives it from the contact name.
	 */
	public String getPinyin() {
		return piny_yin;
	}

	public void setPinyin(String piny_yin) {
		this.piny_yin = piny_yin;
	}

	/**个性签名*/
	@SuppressWarnings("unused")
	private String signature;
	
	public void setSignature(String signature) {
		this.signature = signature;
	}
	
	
	/**
	 * Holds a live view rather than data. It starts null and nothing in this class clears it.
	 */
	private CheckBox checkBox = null;
	
	public CheckBox getCheckBox() {
		return checkBox;
	}

	public void setCheckBox(CheckBox checkBox) {
		this.checkBox = checkBox;
	}
	
	/**
	 * Integer rather than int, so null means not set and differs from 0.
	 */
	private Integer resourcePath = null;
	public Integer getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(Integer resourcePath) {
		this.resourcePath = resourcePath;
	}
	
	private String lastMessage;
	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}
	/**
	 * Stored as a string, so comparing dates needs the caller to parse them.
	 */
	private String lastMessageDate;
	
	public String getLastMessageDate() {
		return lastMessageDate;
	}

	public void setLastMessageDate(String lastMessageDate) {
		this.lastMessageDate = lastMessageDate;
	}
	
	/**
	 * A String here, while Friend holds its status as an int, so moving values between the two
	 * needs a conversion.
	 */
	private String friend_status;
	
	public String getFriendStatus() {
		return friend_status;
	}

	public void setFriendStatus(String friend_status) {
		this.friend_status = friend_status;
	}
	
	
}
