/*
 * Holds one satisfaction option as an id and a name, two Strings set independently; because it is
 * Serializable with only String fields, it needs no custom serialization code.
 */
package com.talvifen.model;

import java.io.Serializable;

public class SatisfactionItem implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String satisfactionId;
	private String satisfactionName;
	public String getSatisfactionId() {
		return satisfactionId;
	}
	public void setSatisfactionId(String satisfactionId) {
		this.satisfactionId = satisfactionId;
	}
	public String getSatisfactionName() {
		return satisfactionName;
	}
	public void setSatisfactionName(String satisfactionName) {
		this.satisfactionName = satisfactionName;
	}
	
}
