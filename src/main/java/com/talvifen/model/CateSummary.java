/*
 * Serializable bundle of a Cate list with a count and a man-hour value, both kept as strings;
 * manHour can be set but has no getter here.
 */
package com.talvifen.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CateSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	private String manHour;
	private String cateNum;
	private ArrayList<Cate> cateList;

	public ArrayList<Cate> getCateList() {
		return cateList;
	}

	public void setCateList(ArrayList<Cate> cateList) {
		this.cateList = cateList;
	}

	public String getCateNum() {
		return cateNum;
	}

	public void setCateNum(String cateNum) {
		this.cateNum = cateNum;
	}

	public void setManHour(String manHour) {
		this.manHour = manHour;
	}
}
