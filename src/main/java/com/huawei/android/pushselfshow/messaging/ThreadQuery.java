package com.huawei.android.pushselfshow.messaging;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.huawei.android.pushselfshow.utils.LogUtil;

/**
 * Holds a thread id and its message count for one address. They stay -1 and 0 until queryThread
 * finds them.
 */
public class ThreadQuery {
	public final static Uri conversationsUri = Uri.withAppendedPath(Uri
			.parse("content://mms-sms/"), "conversations");

	private long threadId;

	private int msgCount;

	public ThreadQuery() {
		threadId = -1;
		msgCount = 0;
	}

	public long getThreadId() {
		return threadId;
	}

	/**
	 * 查看mms-sms中的conversations表，如果得到了thread_id，接着查询这个thread_id 下一共有多少条消息
	 */
	public void queryThread(Context context, String desNo) {
		try {		
			threadId = ThreadIdResolver.resolveThreadId(context, desNo);		
			LogUtil.debug("PushSelfShowLog", "query threads table ,return threadId is " + threadId);
			// The count is read only for a positive id. Otherwise msgCount keeps its previous
			// value.
			if (threadId > 0) {
				Uri queryUri = conversationsUri.buildUpon().
				   appendQueryParameter("simple", "true").build();
				Cursor cursor = context.getContentResolver().query(queryUri, 
					null,"_id=" + threadId, null, null);
				if (cursor != null) {
					try {
						// If several rows match, the last one's count is kept. A missing column
						// throws, and the error is caught and logged.
						while (cursor.moveToNext()) {
							msgCount = cursor.getInt(cursor.getColumnIndex(
									"message_count"));
						}
					} catch (Exception e) {
						LogUtil.warn("PushSelfShowLog",
								"queryThreadsByRecipient get msgCount error "
										+ e.toString(), e);
					} finally {
						cursor.close();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.warn("PushSelfShowLog", "queryThreadsByRecipient error " + e.toString(), e);
		}
		LogUtil.debug("PushSelfShowLog"," after queryThreadsByRecipient, threadId :"
				        + threadId + " has " + msgCount + " msg" );	
	}


	public long getMsgCount() {
		return msgCount;
	}

}
