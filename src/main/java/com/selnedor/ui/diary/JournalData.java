/*
 * Carries a diary entry and its figures as one Serializable object, so one screen can hand it to
 * another through an Intent extra, as SubmitDiaryActivity does under "diary". Every field is a
 * String, with no parsing, defaults or checks. Only the submission flag and the content have
 * setters. Most other fields have a getter that returns whatever was stored, null if nothing was.
 */
package com.selnedor.ui.diary;

import java.io.Serializable;

/**
 * 日志post数据包装类
 */
public class JournalData implements Serializable {
	/**
	 * Keeping this fixed lets serialized copies still load after compatible field changes;
	 * changing it makes older serialized data fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Has a setter but no getter here; its value travels with the object when it is serialized.
	 */
	private String submited;// 是否是提交
	private String topTitle;// 日志标题
	/**
	 * Sent first, ahead of projectId and jobIds, to the leader lookup that SubmitDiaryActivity
	 * runs at startup.
	 */
	private String journalFlag;
	private String journalDate;// 日志日期
	private String journalContent;// 日志内容
	/**
	 * Check-in, check-out and dCheckState are free strings; no date format or allowed state is
	 * enforced here.
	 */
	private String dCheckInDate;
	/**
	 * Second argument to the leader lookup; like every field here it may be null, and the lookup
	 * receives it as is.
	 */
	private String projectId;
	private String dCheckOutDate;
	private String dCheckState;
	/**
	 * Third argument to the leader lookup, held as a single string.
	 */
	private String jobIds;
	private String sentUserId;
	/**
	 * sentUserName, receivedUserIds and receivedUserNames have no getter in this class, so nothing
	 * here reads them back.
	 */
	private String sentUserName;
	private String receivedUserIds;
	private String receivedUserNames;
	/**
	 * The vacation flag and its begin and end times are independent; nothing ties the times to the
	 * flag or orders begin before end.
	 */
	private String dVacationFlag;
	private String dVacationBeginTime;
	private String dVacationEndTime;
	/**
	 * The d and m prefixed names below do not mirror each other one for one, as in
	 * dPtGCAvgWorkTime against mPtGCAvgDayWorkTime, so match each exact spelling when mapping or
	 * adding a field.
	 */
	private String dPtKFNum;
	private String dPtKFCompleteRate;
	private String dPtKFSatisfyRate;
	private String dPtKFOntimeRate;
	private String dPtKFReturnCallRate;
	private String dPtGCTaskNum;
	private String dPtGCReceiveOntimeRate;
	private String dPtGCCoverRate;
	private String dPtGCFindQuesRate;
	private String dPtGCAvgWorkTime;
	/**
	 * Not the same field as dSecurityCoverRate further down; each holds its own value and has its
	 * own getter.
	 */
	private String dPtSecurityCoverRate;
	private String dPtSecurityFindQuesRate;
	private String dPtQualityFindQuesRate;
	private String dPtQualityCompleteRate;
	private String mPtKFTotalTaskNum;
	private String mPtKFCompleteRate;
	private String mPtKFSatisfyRate;
	private String mPtKFOntimeRate;
	private String mPtKFReturnCallRate;
	private String mPtGCWXNum;
	private String mPtGCReceiveOntimeRate;
	private String mPtGCCoverRate;
	private String mPtGCFindQuesRate;
	private String mPtGCAvgDayWorkTime;
	private String mPtSecurityCoverRate;
	private String mPtSecurityFindQuesRate;
	private String mPtQualityFindQuesRate;
	private String mPtQualityTaskCompleteRate;
	private String dBXCompleteNum;
	private String dBSCompleteNum;
	private String dTSCompleteNum;
	private String dBXNCompleteNum;
	private String dBSNCompleteNum;
	private String dTSNCompleteNum;
	private String mBXNum;
	private String mBXCompleteRate;
	private String mBXReceiveOntimeRate;
	private String mBXSatisfyRate;
	private String mBSNum;
	private String mBSCompleteRate;
	private String mBS24hCompleteRate;
	private String mBSSatisfyRate;
	private String mTSNum;
	private String mTSCompleteRate;
	private String mTS24hCompleteRate;
	private String mTSSatisfyRate;
	private String dWXCompleteNum;
	private String dWJCompleteNum;
	private String dWBCompleteNum;
	private String dWXNCompleteNum;
	private String dWJNCompleteNum;
	private String dWBNCompleteNum;
	private String dXJOverdueNum;
	private String dWBOverdueNum;
	private String dWXWorkTime;
	private String dWBWorkTime;
	private String dXJWorkTime;
	private String mWXNum;
	private String mWXCompleteRate;
	private String mWXReceiveOntimeRate;
	private String mXJTaskNum;
	private String mXJCoverRate;
	private String mXJFindQuesRate;
	private String mWBTaskNum;
	private String mWBCompleteRate;
	private String mTotalWorkTime;
	/**
	 * Spelled Findques here but FindQues in the Pt group above; getter names keep each spelling,
	 * so a lookup by name must match case exactly.
	 */
	private String dQualityFindquesNum;
	private String dQualityCompleteRate;
	private String mQualityFindquesNum;
	private String mQualityCompleteRate;
	private String dSecurityCoverRate;
	private String dSecurityFindquesRate;
	private String mSecurityCoverRate;
	private String mSecurityFindquesRate;

	/**
	 * One of the two setters; it has no matching getter.
	 */
	public void setSubmited(String submited) {
		this.submited = submited;
	}

	public String getJournalFlag() {
		return journalFlag;
	}

	public String getTopTitle() {
		return topTitle;
	}

	public String getJournalDate() {
		return journalDate;
	}

	public String getJournalContent() {
		return journalContent;
	}

	/**
	 * The content's only setter here; SubmitDiaryActivity passes the typed text to the submit call
	 * as its own argument instead.
	 */
	public void setJournalContent(String journalContent) {
		this.journalContent = journalContent;
	}

	/**
	 * Under JavaBeans rules this getter names the property DCheckInDate, not dCheckInDate, since
	 * Introspector keeps the case when the first two letters are uppercase; the same holds for
	 * every D and M getter.
	 */
	public String getDCheckInDate() {
		return dCheckInDate;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getDCheckOutDate() {
		return dCheckOutDate;
	}

	public String getDCheckState() {
		return dCheckState;
	}

	public String getJobIds() {
		return jobIds;
	}

	public String getSentUserId() {
		return sentUserId;
	}

	public String getDVacationFlag() {
		return dVacationFlag;
	}

	public String getDVacationBeginTime() {
		return dVacationBeginTime;
	}

	public String getDVacationEndTime() {
		return dVacationEndTime;
	}

	public String getDPtKFNum() {
		return dPtKFNum;
	}

	public String getDPtKFCompleteRate() {
		return dPtKFCompleteRate;
	}

	public String getDPtKFSatisfyRate() {
		return dPtKFSatisfyRate;
	}

	public String getDPtKFOntimeRate() {
		return dPtKFOntimeRate;
	}

	public String getDPtKFReturnCallRate() {
		return dPtKFReturnCallRate;
	}

	public String getDPtGCTaskNum() {
		return dPtGCTaskNum;
	}

	public String getDPtGCReceiveOntimeRate() {
		return dPtGCReceiveOntimeRate;
	}

	public String getDPtGCCoverRate() {
		return dPtGCCoverRate;
	}

	public String getDPtGCFindQuesRate() {
		return dPtGCFindQuesRate;
	}

	public String getDPtGCAvgWorkTime() {
		return dPtGCAvgWorkTime;
	}

	public String getDPtSecurityCoverRate() {
		return dPtSecurityCoverRate;
	}

	public String getDPtSecurityFindQuesRate() {
		return dPtSecurityFindQuesRate;
	}

	public String getDPtQualityFindQuesRate() {
		return dPtQualityFindQuesRate;
	}

	public String getDPtQualityCompleteRate() {
		return dPtQualityCompleteRate;
	}

	/**
	 * The m Pt KF getters do not mirror the d ones exactly: getMPtKFTotalTaskNum sits where
	 * getDPtKFNum sits above.
	 */
	public String getMPtKFTotalTaskNum() {
		return mPtKFTotalTaskNum;
	}

	public String getMPtKFCompleteRate() {
		return mPtKFCompleteRate;
	}

	public String getMPtKFSatisfyRate() {
		return mPtKFSatisfyRate;
	}

	public String getMPtKFOntimeRate() {
		return mPtKFOntimeRate;
	}

	public String getMPtKFReturnCallRate() {
		return mPtKFReturnCallRate;
	}

	public String getMPtGCWXNum() {
		return mPtGCWXNum;
	}

	public String getMPtGCReceiveOntimeRate() {
		return mPtGCReceiveOntimeRate;
	}

	public String getMPtGCCoverRate() {
		return mPtGCCoverRate;
	}

	public String getMPtGCFindQuesRate() {
		return mPtGCFindQuesRate;
	}

	public String getMPtGCAvgDayWorkTime() {
		return mPtGCAvgDayWorkTime;
	}

	public String getMPtSecurityCoverRate() {
		return mPtSecurityCoverRate;
	}

	public String getMPtSecurityFindQuesRate() {
		return mPtSecurityFindQuesRate;
	}

	public String getMPtQualityFindQuesRate() {
		return mPtQualityFindQuesRate;
	}

	public String getMPtQualityTaskCompleteRate() {
		return mPtQualityTaskCompleteRate;
	}

	public String getDBXCompleteNum() {
		return dBXCompleteNum;
	}

	public String getDBSCompleteNum() {
		return dBSCompleteNum;
	}

	public String getDTSCompleteNum() {
		return dTSCompleteNum;
	}

	public String getDBXNCompleteNum() {
		return dBXNCompleteNum;
	}

	public String getDBSNCompleteNum() {
		return dBSNCompleteNum;
	}

	public String getDTSNCompleteNum() {
		return dTSNCompleteNum;
	}

	public String getMBXNum() {
		return mBXNum;
	}

	public String getMBXCompleteRate() {
		return mBXCompleteRate;
	}

	public String getMBXReceiveOntimeRate() {
		return mBXReceiveOntimeRate;
	}

	public String getMBXSatisfyRate() {
		return mBXSatisfyRate;
	}

	public String getMBSNum() {
		return mBSNum;
	}

	public String getMBSCompleteRate() {
		return mBSCompleteRate;
	}

	public String getMBS24hCompleteRate() {
		return mBS24hCompleteRate;
	}

	public String getMBSSatisfyRate() {
		return mBSSatisfyRate;
	}

	public String getMTSNum() {
		return mTSNum;
	}

	public String getMTSCompleteRate() {
		return mTSCompleteRate;
	}

	public String getMTS24hCompleteRate() {
		return mTS24hCompleteRate;
	}

	public String getMTSSatisfyRate() {
		return mTSSatisfyRate;
	}

	public String getDWXCompleteNum() {
		return dWXCompleteNum;
	}

	public String getDWJCompleteNum() {
		return dWJCompleteNum;
	}

	public String getDWBCompleteNum() {
		return dWBCompleteNum;
	}

	public String getDWXNCompleteNum() {
		return dWXNCompleteNum;
	}

	public String getDWJNCompleteNum() {
		return dWJNCompleteNum;
	}

	public String getDWBNCompleteNum() {
		return dWBNCompleteNum;
	}

	public String getDXJOverdueNum() {
		return dXJOverdueNum;
	}

	public String getDWBOverdueNum() {
		return dWBOverdueNum;
	}

	public String getDWXWorkTime() {
		return dWXWorkTime;
	}

	public String getDWBWorkTime() {
		return dWBWorkTime;
	}

	public String getDXJWorkTime() {
		return dXJWorkTime;
	}

	public String getMWXNum() {
		return mWXNum;
	}

	public String getMWXCompleteRate() {
		return mWXCompleteRate;
	}

	public String getMWXReceiveOntimeRate() {
		return mWXReceiveOntimeRate;
	}

	public String getMXJTaskNum() {
		return mXJTaskNum;
	}

	public String getMXJCoverRate() {
		return mXJCoverRate;
	}

	public String getMXJFindQuesRate() {
		return mXJFindQuesRate;
	}

	public String getMWBTaskNum() {
		return mWBTaskNum;
	}

	public String getMWBCompleteRate() {
		return mWBCompleteRate;
	}

	public String getMTotalWorkTime() {
		return mTotalWorkTime;
	}

	public String getDQualityFindquesNum() {
		return dQualityFindquesNum;
	}

	public String getDQualityCompleteRate() {
		return dQualityCompleteRate;
	}

	public String getMQualityFindquesNum() {
		return mQualityFindquesNum;
	}

	public String getMQualityCompleteRate() {
		return mQualityCompleteRate;
	}

	/**
	 * Reads dSecurityCoverRate, distinct from getDPtSecurityCoverRate; check which one a caller
	 * needs.
	 */
	public String getDSecurityCoverRate() {
		return dSecurityCoverRate;
	}

	public String getDSecurityFindquesRate() {
		return dSecurityFindquesRate;
	}

	public String getMSecurityCoverRate() {
		return mSecurityCoverRate;
	}

	/**
	 * No equals, hashCode or toString is defined, so instances compare by identity and print as
	 * the default Object text.
	 */
	public String getMSecurityFindquesRate() {
		return mSecurityFindquesRate;
	}
}
