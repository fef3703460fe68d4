/*
 * Checked exception for VPN operations, built either with no message or with a message passed on
 * to Exception.
 */
package com.garsadex.vpn;

/**
 * VPN操作异常类
 */
public class VpnException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * 构造一个<code>VPNException</code>对象
	 */
	public VpnException() {
	}

	/**
	 * 构造一个包含异常信息的<code>VPNException</code>对象
	 * @param s 异常信息字符串
	 */
	public VpnException(String s) {
		super(s);
	}

}
