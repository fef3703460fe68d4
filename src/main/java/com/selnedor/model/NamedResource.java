/*
 * Plain holder of a type, a name and one string that may be a key or an address. Nothing here
 * records which form that string takes, and all three fields start null.
 */
package com.selnedor.model;

public class NamedResource {

	String type;
	/**
	 * 获取资源类型
	 */
	public String getType() {
		return type;
	}
	
	
	
	/**
	 * 设置资源类型
	 */
	public void setType(String type) {
		this.type = type;
	}

	String name;
	/**
	 * 获取资源名称
	 */
	public String getName() {
		return name;
	}
	/**
	 * 设置资源名称
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	String keyOrUrl;
	/**
	 * 获取资源key或地址
	 */
	public String getKeyOrUrl() {
		return keyOrUrl;
	}
	/**
	 * 设置资源key或地址
	 */
	public void setKeyOrUrl(String keyOrUrl) {
		this.keyOrUrl = keyOrUrl;
	}
	
	
}
