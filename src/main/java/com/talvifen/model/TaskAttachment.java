package com.talvifen.model;

public class TaskAttachment {

	private String taskDetailId;
	private String type;
	private String fileId;
	private String fileName;
	private String doModified;
	private String netPath;

	public void setDoModified(String doModified) {
		this.doModified = doModified;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setNetPath(String netPath) {
		this.netPath = netPath;
	}

	public void setTaskDetailId(String taskDetailId) {
		this.taskDetailId = taskDetailId;
	}

	public void setType(String type) {
		this.type = type;
	}


	public String getFileId() {
		return fileId;
	}

	public String getTaskDetailId() {
		return taskDetailId;
	}

	public String getType() {
		return type;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDoModified() {
		return doModified;
	}
}
