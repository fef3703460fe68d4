/*
 * Holds a single display text string with a getter and setter.
 */
package com.selnedor.model;

/**
 * 文本项
 */
public class TextItem {

	private String itemText;

	
	
	public String getItemText() {
		return itemText;
	}

	public void setItemText(String itemText) {
		this.itemText = itemText;
	}
	
}
