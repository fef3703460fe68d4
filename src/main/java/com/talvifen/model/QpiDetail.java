/*
 * Describes one QPI item as a bag of text properties: code, domain, category, score, range,
 * responsible roles, check method, evaluation standard, weight, region ids and names, linked check
 * points, and flags. Score, weight and evaluation score are kept as strings, and nothing here
 * parses them. spaceCoverRate is the only numeric field. Accessors store and return values
 * unchanged, except getFlag, which turns an empty flag into "0". Instances are Serializable under
 * a fixed serialVersionUID.
 */
package com.talvifen.model;

import java.io.Serializable;

import com.talvifen.util.AppUtils;

public class QpiDetail implements Serializable {

	/**
	 * Changing this value makes previously serialized QpiDetail objects fail to deserialize with
	 * InvalidClassException. Adding or removing fields while keeping it leaves old streams
	 * readable.
	 */
	private static final long serialVersionUID = 1801401227983011186L;

	/**
	 * Every String field from here through regionNames starts null, so getters such as getScore,
	 * getWeight or getRegionIds return null until set.
	 */
	private String qpiId = null;

	private String qpiCode = null;

	private String domain = null;

	private String category = null;

	private String score = null;

	private String range = null;

	private String satrap = null;

	private String deptManager = null;

	private String projectManager = null;

	private String contentDesc = null;

	private String checkMethod = null;

	private String investigate = null;

	private String masterInvestigate = null;

	private String type = null;

	private String version = null;

	private String qpiproperty = null;

	private String firstVersion = null;

	private String lastVersion = null;

	private String size = null;

	private String categorySubdivesion = null;

	private String delFlag = null;

	private String evalStandard = null;

	private String companyCheckMethod = null;

	private String evalScore = null;

	private String weight = null;

	private String pointSys = null;

	private String flag = null;
	
	private String checkPoints = null; //关联检查点记录
	
	private String regionIds = null;
	
	private String regionNames = null;
	
	/**
	 * Fields from here on start non-null. standardTemplateId, nextFlag, interval and extendsColoum
	 * start at "". isCheckPointMustRecord and hasSubQpi start at "0", and spaceCoverRate at 0.0.
	 */
	private String standardTemplateId = "";
	
	private String nextFlag = "";
	
	/**
	 * A primitive double, so it can never be null and reads 0.0 until set, unlike the text-valued
	 * score and weight fields.
	 */
	private double spaceCoverRate = 0;
	
	private String interval = "";
	
	private String extendsColoum = "";
	
	/**
	 * Starts as "0", so getIsCheckPointMustRecord returns "0" on a new item; the setter accepts
	 * any other text, including null.
	 */
	private String isCheckPointMustRecord = "0";
	
	private String hasSubQpi = "0";//是否有子检查项的标识
	
	/**
	 * Accessors below hold no logic except getFlag. Each setter stores the given reference, and
	 * each getter returns it unchanged.
	 */
	public String getStandardTemplateId() {
		return standardTemplateId;
	}

	public void setStandardTemplateId(String standardTemplateId) {
		this.standardTemplateId = standardTemplateId;
	}

	public String getQpiCode() {
		return qpiCode;
	}

	public String getQpiId() {
		return qpiId;
	}

	public void setQpiId(String qpiId) {
		this.qpiId = qpiId;
	}

	public void setQpiCode(String qpiCode) {
		this.qpiCode = qpiCode;
	}


	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public String getSatrap() {
		return satrap;
	}

	public void setSatrap(String satrap) {
		this.satrap = satrap;
	}

	public String getDeptManager() {
		return deptManager;
	}

	public void setDeptManager(String deptManager) {
		this.deptManager = deptManager;
	}

	public String getProjectManager() {
		return projectManager;
	}

	public void setProjectManager(String projectManager) {
		this.projectManager = projectManager;
	}

	public String getContentDesc() {
		return contentDesc;
	}

	public void setContentDesc(String contentDesc) {
		this.contentDesc = contentDesc;
	}

	public String getCheckMethod() {
		return checkMethod;
	}

	public void setCheckMethod(String checkMethod) {
		this.checkMethod = checkMethod;
	}

	public String getInvestigate() {
		return investigate;
	}

	public void setInvestigate(String investigate) {
		this.investigate = investigate;
	}

	public String getMasterInvestigate() {
		return masterInvestigate;
	}

	public void setMasterInvestigate(String masterInvestigate) {
		this.masterInvestigate = masterInvestigate;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setQpiproperty(String qpiproperty) {
		this.qpiproperty = qpiproperty;
	}

	public String getQpiproperty() {
		return this.qpiproperty;
	}

	public void setFirstVersion(String firstVersion) {
		this.firstVersion = firstVersion;
	}

	public void setLastVersion(String lastVersion) {
		this.lastVersion = lastVersion;
	}

	public String getLastVersion() {
		return this.lastVersion;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setCategorySubdivesion(String categorySubdivesion) {
		this.categorySubdivesion = categorySubdivesion;
	}

	public String getCategorySubdivesion() {
		return this.categorySubdivesion;
	}

	public void setDelFlag(String delFlag) {
		this.delFlag = delFlag;
	}

	public String getDelFlag() {
		return this.delFlag;
	}

	public String getEvalStandard() {
		return evalStandard;
	}

	public void setEvalStandard(String evalStandard) {
		this.evalStandard = evalStandard;
	}

	public String getCompanyCheckMethod() {
		return companyCheckMethod;
	}

	public void setCompanyCheckMethod(String companyCheckMethod) {
		this.companyCheckMethod = companyCheckMethod;
	}

	public String getEvalScore() {
		return evalScore;
	}

	public void setEvalScore(String evalScore) {
		this.evalScore = evalScore;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getPointSys() {
		return pointSys;
	}

	public void setPointSys(String pointSys) {
		this.pointSys = pointSys;
	}

	/**
	 * Substitutes "0" whenever AppUtils.isEmpty reports the stored flag as empty, so callers get
	 * "0" instead of that value. Any other stored flag passes through unchanged, and setFlag
	 * itself keeps whatever it is given.
	 */
	public String getFlag() {
		return AppUtils.isEmpty(flag) ? "0" : flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getCheckPoints() {
		return checkPoints;
	}

	public void setCheckPoints(String checkPoints) {
		this.checkPoints = checkPoints;
	}

	public String getRegionIds() {
		return regionIds;
	}

	public void setRegionIds(String regionIds) {
		this.regionIds = regionIds;
	}

	public String getRegionNames() {
		return regionNames;
	}

	public void setRegionNames(String regionNames) {
		this.regionNames = regionNames;
	}

	public String getNextFlag() {
		return nextFlag;
	}

	public void setNextFlag(String nextFlag) {
		this.nextFlag = nextFlag;
	}

	public double getSpaceCoverRate() {
		return spaceCoverRate;
	}

	public void setSpaceCoverRate(double spaceCoverRate) {
		this.spaceCoverRate = spaceCoverRate;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getInterval() {
		return interval;
	}

	public String getExtendsColoum() {
		return extendsColoum;
	}

	public void setExtendsColoum(String extendsColoum) {
		this.extendsColoum = extendsColoum;
	}

	public String getIsCheckPointMustRecord() {
		return isCheckPointMustRecord;
	}

	public void setIsCheckPointMustRecord(String isCheckPointMustRecord) {
		this.isCheckPointMustRecord = isCheckPointMustRecord;
	}

	/**
	 * 获取hasSubQpi字段值
	 */
	public String getHasSubQpi() {
		return hasSubQpi;
	}

	/**
	 * 设置hasSubQpi字段值
	 */
	public void setHasSubQpi(String hasSubQpi) {
		this.hasSubQpi = hasSubQpi;
	}
}
