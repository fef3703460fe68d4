/*
 * Holds one leader entry filled by Gson; only the user name is readable.
 */
package com.selnedor.ui.diary;

import java.io.Serializable;

public class Leader implements Serializable {

	private static final long		serialVersionUID	= 1L;

	private String userId;
	private String userName;

	public String getUserName() {
		return userName;
	}

}
