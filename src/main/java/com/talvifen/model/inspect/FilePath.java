/*
 * Serializable holder for a single path string, read and written through one accessor pair.
 */
package com.talvifen.model.inspect;

import java.io.Serializable;

public class FilePath implements Serializable {
	private static final long serialVersionUID = 1L;
	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
