/*
 * Carries a return code and message; only the code can be read.
 */
package com.talvifen.equipment.model;

public class SyncResult {

	private int retCode;
	private String msg;
	public int getRetCode() {
		return retCode;
	}
}
