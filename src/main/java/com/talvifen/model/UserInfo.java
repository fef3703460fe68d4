/*
 * Holds a user's account, project, department, role, permission, contact and face-registration
 * data, plus lists of positions, areas and projects. Five identity fields (userid, userAccount,
 * userName, projectName and projectId) round-trip through a small JSON string: toString writes
 * them with org.json and the String constructor reads them back. Every other field moves only
 * through its setter and getter or through Java serialization.
 */
package com.talvifen.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable {

	/**
	 * Kept at 1L, so adding or removing fields does not stop already serialized users from
	 * deserializing.
	 */
	private static final long serialVersionUID = 1L;
	
	private String userid;

	private String userAccount;

	private String userName;

	private String projectName;
	
	private String projectId;

	/**
	 * This field and all those after it start null, except level, which starts at 0. The JSON
	 * constructor and toString never touch them.
	 */
	private String password = null;

	private String status = null;

	private String conPhone = null;

	private int level = 0;

	private String permission = null;

	private String area = null;
	
	private String departId = null;

	private String departName = null;

	private String userRole = null;

	/**
	 * The position, area and project lists start null rather than empty, so a caller must
	 * null-check before iterating. Their setters store the given list itself.
	 */
	private ArrayList<PositionInfo> positions = null;
	
	private ArrayList<PositionArea> areas = null;

	private ArrayList<ProjectInfo> projects = null;

	private String historyTime = null;

	private String address = null;

	private String receiveTypes = null;
	
	private String lastLoginTime = null;
	
	private String isMaintainMan = null;
	
	private String systemSetting = null;
	
	private String hasNewVersion = null;
	
	private String faceId = null;//人脸ID
	
	private String faceRegTime = null;//人脸录入时间
	
	private String userSig = null;
	
	/**
	 * Leaves every field at its declared default.
	 */
	public UserInfo() {
		super();
	}

	/**
	 * Reads userid, userAccount, userName, projectName and projectId in that order with getString,
	 * which throws JSONException for a missing key or unparsable text. The exception is caught, so
	 * fields read before the failure keep their values and the rest stay null. For example,
	 * {"userid":"7","userAccount":"a"} sets the first two and leaves userName, projectName and
	 * projectId null.
	 */
	public UserInfo(String str) {
		try {
			JSONObject object = new JSONObject(str);
			userid = object.getString("userid");
			userAccount = object.getString("userAccount");
			userName = object.getString("userName");
			projectName = object.getString("projectName");
			projectId = object.getString("projectId");
		} catch (JSONException e) {
			e.printStackTrace();
			new UserInfo();
		}
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public ArrayList<PositionInfo> getPositions() {
		return positions;
	}

	public void setPositions(ArrayList<PositionInfo> positions) {
		this.positions = positions;
	}

	public String getConPhone() {
		return conPhone;
	}

	public void setConPhone(String conPhone) {
		this.conPhone = conPhone;
	}

	public String getDepartId() {
		return departId;
	}

	public void setDepartId(String departId) {
		this.departId = departId;
	}
	
	public String getDepartName() {
		return departName;
	}

	public void setDepartName(String departName) {
		this.departName = departName;
	}

	public String getUserRole() {
		return userRole;
	}

	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}

	public ArrayList<ProjectInfo> getProjects() {
		return projects;
	}

	public void setProjects(ArrayList<ProjectInfo> projects) {
		this.projects = projects;
	}

	public String getHistoryTime() {
		return historyTime;
	}

	public void setHistoryTime(String historyTime) {
		this.historyTime = historyTime;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getReceiveTypes() {
		return receiveTypes;
	}

	public void setReceiveTypes(String receiveTypes) {
		this.receiveTypes = receiveTypes;
	}

	public void setLastLoginTime(String lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public String getLastLoginTime() {
		return this.lastLoginTime;
	}

	public String getIsMaintainMan() {
		return isMaintainMan;
	}

	public void setIsMaintainMan(String isMaintainMan) {
		this.isMaintainMan = isMaintainMan;
	}

	public void setSystemSetting(String systemSetting) {
		this.systemSetting = systemSetting;
	}

	public String getSystemSetting() {
		return systemSetting;
	}

	public String getFaceId() {
		return faceId;
	}

	public void setFaceId(String faceId) {
		this.faceId = faceId;
	}

	public String getFaceRegTime() {
		return faceRegTime;
	}

	public void setFaceRegTime(String faceRegTime) {
		this.faceRegTime = faceRegTime;
	}

	public ArrayList<PositionArea> getAreas() {
		return areas;
	}

	public void setAreas(ArrayList<PositionArea> areas) {
		this.areas = areas;
	}

	public String getUserSig() {
		return userSig;
	}

	public void setUserSig(String userSig) {
		this.userSig = userSig;
	}

	/**
	 * Writes the same five keys the String constructor reads, so new UserInfo(u.toString())
	 * restores userid, userAccount, userName, projectName and projectId when all five are
	 * non-null. Every other field, including password and the lists, is left out of the output.
	 */
	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put("userid", userid);
			object.put("userAccount", userAccount);
			object.put("userName", userName);
			object.put("projectName", projectName);
			object.put("projectId", projectId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
}
