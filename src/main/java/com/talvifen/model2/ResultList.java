/*
 * Wraps a list of ProjectAreaInfo items and a total kept as a string; only the list is exposed.
 */
package com.talvifen.model2;

import java.util.List;

public class ResultList {
	private List<ProjectAreaInfo> items;
	String resultTotal;

	public List<ProjectAreaInfo> getItems() {
		return items;
	}
}
