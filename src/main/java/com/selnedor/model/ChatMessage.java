/*
 * Serializable chat message carrying type, text, sender, recipient, title, link, picture, read
 * flag and owning room, with plain getters and setters. Equality and hash are both keyed on msg_id
 * alone, so hash-based collections treat two messages with the same id as one.
 */
package com.selnedor.model;

import java.io.Serializable;

public class ChatMessage implements Serializable {
	/**serialVersionUID*/
	private static final long serialVersionUID = 1L;
	/**消息类型*/
	String msgType;
	/**消息内容*/
	String msg;
	/**消息ID*/
	int msg_id;
	/**消息发送日期*/
	String date;
	/**联系人*/
	String contact_name;
	/**来自*/
	String user_from;
	/**发送到*/
	String user_to;
	/**标题*/
	String title;
	/**简介*/
	String description;
	/**链接地址*/
	String url;
	/**图片地址*/
	String picUrl;
	/**是否已读*/
	boolean readStatus = false;
	/**
	 * These four fields are stored as given; nothing here gives roundState, flag, headIcon or
	 * taskId any meaning.
	 */
	int roundState;
	String flag;
	String headIcon;
	String taskId;
	/** 消息所属聊天室*/
	String roomJid;

	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}

	public String getMsgType() {
		return msgType;
	}
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	public String getUserFrom() {
		return user_from;
	}
	public void setUserFrom(String user_from) {
		this.user_from = user_from;
	}
	public String getUserTo() {
		return user_to;
	}
	public void setUserTo(String user_to) {
		this.user_to = user_to;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getPicUrl() {
		return picUrl;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public int getRoundState() {
		return roundState;
	}
	public void setRoundState(int roundState) {
		this.roundState = roundState;
	}
	public int getMsgId() {
		return msg_id;
	}
	public void setMsgId(int msg_id) {
		this.msg_id = msg_id;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	
	public void setRoomJid(String roomJid) {
		this.roomJid = roomJid;
	}
	
	public String getContactName() {
		return contact_name;
	}
	public void setContactName(String contact_name) {
		this.contact_name = contact_name;
	}
	public String getHeadIcon() {
		return headIcon;
	}
	public void setHeadIcon(String headIcon) {
		this.headIcon = headIcon;
	}
	
	
	public void setReadStatus(boolean readStatus) {
		this.readStatus = readStatus;
	}
	
	
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	@Override
	public boolean equals(Object o) {
		// Any other ChatMessage with the same msg_id is equal regardless of its content. A message
		// whose id was never set keeps 0, so all such messages equal each other. Otherwise the
		// check falls back to Object identity.
		if(o instanceof ChatMessage){
			if(((ChatMessage) o).msg_id == this.msg_id){
				return true;
			}
		}
		return super.equals(o);
	}
	
	@Override
	public int hashCode() {
		// Returns the id itself, consistent with equals: two messages with id 42 both hash to 42,
		// so adding the second to a HashSet returns false.
		return msg_id;
	}
	
}
