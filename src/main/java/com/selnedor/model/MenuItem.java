/*
 * Serializable menu entry whose id and name resource id are fixed by the constructor, since
 * neither has a setter.
 */
package com.selnedor.model;

import java.io.Serializable;

/**
 * 菜单类
 */
public class MenuItem implements Serializable{

	private int itemId = 0;
	
	private String itemName = null;
	
	private int itemNameResId = 0;
	
	private Object Data = null;
	
	private String itemIcon = null;

	public MenuItem(int itemId, int itemNameResId) {
		super();
		this.itemId = itemId;
		this.itemNameResId = itemNameResId;
	}

	public int getItemId() {
		return itemId;
	}

	public int getItemNameResId() {
		return itemNameResId;
	}
	
	
}
