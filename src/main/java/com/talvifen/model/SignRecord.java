/*
 * Holds one sign-in or sign-off result, with flag carrying a status code. The constants 11 to 20
 * are the codes defined for it, each a distinct value, so a switch on flag can tell every case
 * apart.
 */
package com.talvifen.model;

public class SignRecord {
	
	/** 签到成功*/
	public static final int SIGN_IN_SUCCESS = 11;
	
	/**
	 * Each failure code comes right after its success code: 11 and 12 for sign-in, 13 and 14 for
	 * sign-off.
	 */
	public static final int SIGN_IN_FAIL = 12;
	
	/** 签离成功*/
	public static final int SIGN_OFF_SUCCESS = 13;
	
	public static final int SIGN_OFF_FAIL = 14;
	
	/** 签离异常*/
	public static final int SIGN_OFF_EXCEPTION = 15;
	
	/** 重复签到*/
	public static final int SIGN_IN_AGAIN = 16;
	
	/** 重复签离*/
	public static final int SIGN_OFF_AGAIN = 17;
	
	/** 签到异常*/
	public static final int SIGN_IN_EXCEPTION = 18;
	
	/** 签到超边界异常*/
	public static final int SIGN_IN_OUT_OF_PROJECT = 19;
	
	/** 签离超边界异常*/
	public static final int SIGN_OFF_OUT_OF_PROJECT = 20;
	
	/** 签到状态*/
	private int flag;
	private String checkTime;
	private String buildLocation;
	/** 签到离对应的id*/
	private String signInId;
	private String projectId;
	private String projectName;
	
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public String getCheckTime() {
		return checkTime;
	}
	public void setCheckTime(String checkTime) {
		this.checkTime = checkTime;
	}
	public String getBuildLocation() {
		return buildLocation;
	}
	public void setBuildLocation(String buildLocation) {
		this.buildLocation = buildLocation;
	}
	public String getSignInId() {
		return signInId;
	}
	public void setSignInId(String signInId) {
		this.signInId = signInId;
	}
	
}
