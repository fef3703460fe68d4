/*
 * Serializable form-template reference for a job: job id, template id, current and maximum version
 * and form type, all strings starting null.
 */
package com.selnedor.model;

import java.io.Serializable;

public class TemplateTask implements Serializable {

	/**
	 * A fixed non-default id; altering it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = -3561313333088655425L;
	/**
	 * 任务ID
	 */
	private String jobId = null;
	/**
	 * 模板ID
	 */
	private String templateId = null;
	/**
	 * 当前版本号
	 */
	private String version = null;
	/**
	 * 最大版本号
	 */
	private String maxVersion = null;
	/**
	 * 表单类型
	 */
	private String type = null;

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	
	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Versions are strings, so comparing them as text ranks "10" below "9"; parse them before
	 * ordering.
	 */
	public String getMaxVersion() {
		return maxVersion;
	}

	public void setMaxVersion(String maxVersion) {
		this.maxVersion = maxVersion;
	}
}
