/*
 * Serializable room record: room id, room name and project id can be set, but only room id and
 * name can be read back, and version and sysId have no accessors.
 */
package com.talvifen.model;

import java.io.Serializable;

public class RoomInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String version;//版本号
	private String projectId;//楼宇id
	private String mRoomId;//房间id
	private String mRoomName;//房间名称
	private String sysId;//数据id
	
	public String getRoomId() {
		return mRoomId;
	}

	public void setRoomId(String roomId) {
		mRoomId = roomId;
	}

	public String getRoomName() {
		return mRoomName;
	}

	public void setRoomName(String roomName) {
		mRoomName = roomName;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
}
