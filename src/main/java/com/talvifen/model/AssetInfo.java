package com.talvifen.model;

public class AssetInfo {

	private String assertCode;
	private String description;
	private String installationSpot;
	private String installationTime;
	private String brand;
	private String model;
	private String assertName;

	public String getAssertCode() {
		return assertCode;
	}

	public void setAssertCode(String assertCode) {
		this.assertCode = assertCode;
	}

	public String getAssertName() {
		return assertName;
	}

	public void setAssertName(String assertName) {
		this.assertName = assertName;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInstallationSpot() {
		return installationSpot;
	}

	public void setInstallationSpot(String installationSpot) {
		this.installationSpot = installationSpot;
	}

	public String getInstallationTime() {
		return installationTime;
	}

	public void setInstallationTime(String installationTime) {
		this.installationTime = installationTime;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

}
