package com.huawei.android.pushselfshow.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.huawei.android.pushselfshow.utils.LogUtil;
import com.huawei.android.pushselfshow.utils.PushUtil;

/**
 * Writes one received SMS into the inbox. Success is confirmed by the sender thread's message
 * count growing.
 */
public class SmsInserter {
	public Context context;

	public String from;

	public String body;

	private static Uri smsInboxUri = Uri.parse("content://sms/inbox");

	public SmsInserter(Context context, String from, String body) {
		this.context = context;
		this.from = from;
		this.body = body;
	}
	/**
	 * 插入短信内容
	 * 
	 * @return 插入成败与否，false:失败，true:成功
	 */
	public boolean insertSms() {
		try {
			// Returns before any status is set.
			if (context == null || from == null || body == null) {
				LogUtil.debug("PushSelfShowLog",
						"before insertSMS ,param is ilegle ,context = "
								+ context
								+ ",m_from = "
								+ from
								+ ",m_subject = "
								+ body);
				return false;
			}
			
			PushUtil.setMessageStatus(context, 0);
			
			ThreadQuery queryBefore = new ThreadQuery();
			queryBefore.queryThread(context, from);
			LogUtil.debug("PushSelfShowLog", "query theads table ,the _id is "
					+ queryBefore.getThreadId() + " the msgcount is "
					+ queryBefore.getMsgCount());
			// A failed thread lookup falls through to status 1 and false.
			if (queryBefore.getThreadId() <= 0) {
				LogUtil.debug("PushSelfShowLog", "insert sms may be insert fail or query fail ,");
			} else {

				ContentValues values = new ContentValues();
				values.put("address", from);
				values.put("body", body);
				// Stored in milliseconds.
				values.put("date", System.currentTimeMillis());
				values.put("read", 0);
				values.put("type", 1);

				LogUtil.debug("PushSelfShowLog", "insert into sms inbox ,param is "
						+ values.toString());
				context.getContentResolver().insert(smsInboxUri, values);

				ThreadQuery queryAfter = new ThreadQuery();
				queryAfter.queryThread(context, from);
				LogUtil.debug("PushSelfShowLog",
						"after insert sms ,query theads table ,the _id is "
								+ queryAfter.getThreadId() + "the msgCount is "
								+ queryAfter.getMsgCount() );

				// An unchanged count gives false and status 1, even if the row was written.
				if (queryAfter.getMsgCount() > queryBefore.getMsgCount()) {
					LogUtil.debug("PushSelfShowLog", "insert sms success ,msgCount now is "
							+ queryAfter.getMsgCount() + ",and before is "
							+ queryBefore.getMsgCount() );					
					return true;
				} else {
					LogUtil.debug("PushSelfShowLog", "insert sms may be insert fail or query fail ,");
				}
			}
		} catch (Exception e) {
			LogUtil.warn("PushSelfShowLog", "insert sms fail ,", e);
		}
		PushUtil.setMessageStatus(context, 1);
		
		return false;
	}

}
