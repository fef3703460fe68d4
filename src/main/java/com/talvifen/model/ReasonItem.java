/*
 * Pairs a reason's text with its id in two public, serializable fields.
 */
package com.talvifen.model;

import java.io.Serializable;

public class ReasonItem implements Serializable {

	private static final long serialVersionUID = 7298305942534713504L;
	
	public String reasonStr;
	
	public String reasonId;
	
}
