/*
 * Pairs a room name with its Smack MultiUserChat; both start null and change only through the
 * setters.
 */
package com.selnedor.model;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class ChatRoom {
	
	/** 房间名称*/
	String roomName;
	/** 房间*/
	MultiUserChat multiUser;
	
	
	
	public MultiUserChat getMultiUserChat() {
		return multiUser;
	}
	public void setMultiUserChat(MultiUserChat multiUser) {
		this.multiUser = multiUser;
	}
	public String getRoomName() {
		return roomName;
	}
	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	
	
}
