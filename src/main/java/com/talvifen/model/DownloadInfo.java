package com.talvifen.model;

import java.io.InputStream;

public class DownloadInfo {
	private InputStream is;
	private String totalLength;
	private String startPosition;

	public InputStream getInputStream() {
		return is;
	}

	public String getStartPosition() {
		return startPosition;
	}

	public String getTotalLength() {
		return totalLength;
	}

	public void setIs(InputStream is) {
		this.is = is;
	}

	public void setStartPoint(String startPosition) {
		this.startPosition = startPosition;
	}

	public void setFilesize(String totalLength) {
		this.totalLength = totalLength;
	}

}
