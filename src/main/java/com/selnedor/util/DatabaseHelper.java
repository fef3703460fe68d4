/*
 * Keeps one SQLite database per signed-in account, named after the "userAccount" preference. It
 * holds single and group chat records, contacts, friend requests, the user, tasks, task results,
 * public accounts and two kinds of approval records. getInstance caches one helper in static
 * fields until clearInstance drops it; onCreate builds every table and onUpgrade replays version
 * steps guarded by sqlite_master probes. Most methods run one query or write and map cursor rows
 * onto model objects. loadChatSummaries merges group, single, maintain and approval rows with
 * repair orders from QPIPhoneProvider into one sorted conversation list, and the rush-message
 * deletes first remove matching provider rows through the content resolver.
 */
package com.selnedor.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;
import com.selnedor.model.ChatMessage;
import com.selnedor.model.CloseTaskApproval;
import com.selnedor.model.ContactItem;
import com.selnedor.model.FriendSuggestion;
import com.selnedor.model.Friend;
import com.selnedor.model.LeaveApproval;
import com.selnedor.model.TaskRecord;
import com.selnedor.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper subclass at schema version 7; all tables live in the one file whose name
 * getInstance picks, and methods obtain the database through getReadableDatabase or
 * getWritableDatabase on each call instead of keeping their own handle.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Cached helper returned by getInstance; it is replaced only when it or mContext is null, so a
	 * changed account preference takes effect only after clearInstance.
	 */
	private static DatabaseHelper instance;

	/**
	 * Static and overwritten by every constructor call, so it holds the Context of the latest
	 * helper built; the unread counters, loadChatSummaries and the provider deletes read string
	 * resources and the content resolver through it.
	 */
	private static Context mContext;

	/**
	 * Name passed to the latest constructor call: the account value or "test".
	 */
	private static String mDatabaseName;

	/**
	 * 单例模式,获取DatabaseHelper类的唯一实例
	 */
	public static DatabaseHelper getInstance(Context context) {
		// Builds a helper only when none is cached or no Context was stored. The database file is
		// named after the "userAccount" preference with default "test", so each account gets its
		// own file; e.g. an account u100 opens the database u100. The context argument is used
		// only when a new helper is built.
		if (null == instance || null == mContext) {
			String userAccount = QPIApplication.getPreference(
					"userAccount", "test");
			// When AppUtils.isBlank reports the account blank the name falls back to "test";
			// otherwise the preference is read a second time and that value becomes the name.
			if (AppUtils.isBlank(userAccount)) {
				instance = new DatabaseHelper(context, "test");
			} else {
				instance = new DatabaseHelper(context, QPIApplication
						.getPreference("userAccount", "test"));
			}
		}
		return instance;
	}

	public DatabaseHelper(Context context, String databaseName) {
		// Version 7 is the schema version: SQLiteOpenHelper runs onCreate for a new file and
		// onUpgrade when the file records a lower version, so raising this number needs a matching
		// step in the onUpgrade loop.
		super(context, databaseName, null, 7);
		// Because the context field is static, constructing a helper directly also changes the
		// context that the cached instance's methods use.
		mContext = context;
		mDatabaseName = databaseName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		NoticeLogger.info("SQLiteDatabase onCreate");
		// The two chat tables share their columns except that group rows carry room_jid where
		// single rows carry task_id; chat_id is an AUTOINCREMENT key, which is why clearTable can
		// reset it through sqlite_sequence.
		db.execSQL("CREATE TABLE IF NOT EXISTS multi_chat_record_table ("
				+ "chat_id integer primary key autoincrement,"
				+ "chat_to varchar, chat_from varchar, chat_content_type varchar, "
				+ "chat_content varchar, room_jid varchar, contact_name varchar, "
				+ "flag varchar, chat_content_time varchar) ");
		db.execSQL("CREATE TABLE IF NOT EXISTS chat_record_table ("
				+ "chat_id integer primary key autoincrement,"
				+ "chat_to varchar, chat_from varchar, chat_content_type varchar, "
				+ "chat_content varchar, task_id varchar, contact_name varchar, "
				+ "flag varchar, chat_content_time varchar) ");
		// The remaining tables come from DatabaseConstants statements; onUpgrade reuses the
		// public-account, approve and closetask ones, so their current text is also what upgraded
		// databases receive.
		db.execSQL(DatabaseConstants.SQL_CREATE_CONTACT_TABLE);
		db.execSQL(DatabaseConstants.SQL_CREATE_USER_TABLE);
		db.execSQL(DatabaseConstants.SQL_CREATE_NEW_FRIENDS_TABLE);
		db.execSQL(DatabaseConstants.SQL_CREATE_TASK_TABLE);
		// Same statement as the v2-to-v3 step in onUpgrade; the two copies must stay identical so
		// new and upgraded databases end up with the same columns.
		db.execSQL("CREATE TABLE IF NOT EXISTS inspection_task_result_table("
				+ "_id integer primary key autoincrement,"
				+ "task_id TEXT\t, area_id TEXT, revoke_url TEXT, "
				+ "table_value TEXT, is_commited TEXT, user_id TEXT)");
		db.execSQL(DatabaseConstants.SQL_CREATE_PUBLIC_ACCOUNT_TABLE);
		db.execSQL(DatabaseConstants.SQL_CREATE_APPROVE_TABLE);
		db.execSQL(DatabaseConstants.SQL_CREATE_CLOSETASK_APPROVE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		NoticeLogger.info("SQLiteDatabase onUpgrade");
		NoticeLogger.info("oldVersion:" + oldVersion);
		NoticeLogger.info("newVersion:" + newVersion);

		// Each value of i is the step from version i to i+1, so every step between the two
		// versions runs in order; e.g. old 3 and new 7 run i = 3, 4, 5 and 6, creating
		// approve_table and closetask_approve_table and then adding the two columns.
		for (int i = oldVersion; i < newVersion; i++) {
			// Step 1 to 2 adds table_format to task_table; insertTask and updateTaskById also add
			// it on demand, so a database that missed this step still accepts the value.
			if (i == 1) {
				// v1到v2,添加了表格字段table_format
				addColumnIfMissing(db, "task_table", "table_format", "text");
			} else if (i == 2&&!hasTable(db,"inspection_task_result_table")) {
				// v2升级v3,添加用户表单数据表
				db.execSQL("CREATE TABLE IF NOT EXISTS inspection_task_result_table("
						+ "_id integer primary key autoincrement,"
						+ "task_id TEXT\t, area_id TEXT, revoke_url TEXT, "
						+ "table_value TEXT, is_commited TEXT, user_id TEXT)");
			} 
			// Unlike the guarded create above, this runs on every upgrade that passes through
			// version 2: dropping the table discards all stored public accounts before it is
			// rebuilt from the current DatabaseConstants definition.
			if(i == 2) {
				// 重新创建公众号数据表
				db.execSQL("DROP TABLE IF EXISTS public_account_table");
				db.execSQL(DatabaseConstants.SQL_CREATE_PUBLIC_ACCOUNT_TABLE);
			}
			// Steps 3 to 4 and 4 to 5 create the approval tables only when sqlite_master shows
			// them absent, so running a step against a database that already has the table does
			// nothing.
			if(i == 3&&!hasTable(db,"approve_table")) {
				// 添加approve表
				db.execSQL(DatabaseConstants.SQL_CREATE_APPROVE_TABLE);
			}
			if(i== 4&&!hasTable(db,"closetask_approve_table")) {
				db.execSQL(DatabaseConstants.SQL_CREATE_CLOSETASK_APPROVE_TABLE);
			}
			// Steps 5 to 6 and 6 to 7 add chat_record_table.task_id and
			// approve_table.approve_person_realname; hasColumn is checked here and again inside
			// addColumnIfMissing, so the ALTER runs only for a column not yet present.
			if(i == 5) {
				if(!hasColumn(db, "chat_record_table", "task_id")) {
					addColumnIfMissing(db, "chat_record_table", "task_id"," varchar");
					
				}
			}else if(i == 6) {
				if(!hasColumn(db, "approve_table", "approve_person_realname")) {
					addColumnIfMissing(db, "approve_table", "approve_person_realname"," varchar");
					
				}
			}
			
		}
	}

	/**
	 * 为表格添加字段
	 * @param db 数据库
	 * @param tableName 表名
	 * @param columnName 字段名
	 * @param columnType 字段类型
	 */
	private void addColumnIfMissing(SQLiteDatabase db,
			String tableName, String columnName, String columnType) {
		// The statement is built by concatenation, so table, column and type must be literal
		// identifiers from this class; e.g. task_table, table_format, text runs ALTER TABLE
		// task_table ADD table_format text.
		if (!hasColumn(db, tableName, columnName)) {
			db.execSQL("ALTER TABLE " + tableName + " ADD " + columnName + " "
					+ columnType + ";");
		}
	}

	/**
	 * 检查表格里是否有字段
	 * @param db 数据库
	 * @param tableName 表名
	 * @param columnName 字段名
	 */
	private boolean hasColumn(SQLiteDatabase db, String tableName,
			String columnName) {
		boolean hasColumn = false;
		Cursor cursor = null;
		try {
			// Looks the table up in sqlite_master and tests its stored CREATE text with LIKE
			// '%column%'. SQLite rewrites that text on ALTER TABLE ADD, so added columns are found
			// too. The test is a substring match, so a name appearing anywhere in the text counts,
			// e.g. task would match a table that holds task_id.
			cursor = db
					.rawQuery(
							"select * from sqlite_master where name = ? and sql like ?",
							new String[] { tableName, "%" + columnName + "%" });
			if (cursor != null && cursor.moveToFirst()) {
				hasColumn = true;
			} else {
				hasColumn = false;
			}

		} catch (Exception e) {
			// Any failure is logged and false is returned, which makes addColumnIfMissing attempt
			// the ALTER.
			NoticeLogger.error("checkIfColumnExist..." + e.getMessage());
		} finally {
			// Closing in finally releases the cursor even after an exception.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return hasColumn;
	}

	/**
	 * 检查表格是否存在
	 * @param db 数据库对象
	 * @param tabName 表格名
	 */
	private boolean hasTable(SQLiteDatabase db, String tabName) {
		boolean hasCol = false;
		Cursor cursor = null;
		try {
			// Unlike hasColumn this requires type 'table' and an exact name, so an index or view
			// of the same name does not count.
			cursor = db
					.rawQuery(
							"select * from sqlite_master where type='table' and name= ?",
							new String[] { tabName });
			if (cursor != null && cursor.moveToFirst()) {
				hasCol = true;
			} else {
				hasCol = false;
			}

		} catch (Exception e) {
			// Errors are logged and give false, so the calling upgrade step then runs its create
			// statement.
			NoticeLogger.error("checkIfColumnExist..." + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return hasCol;
	}

	/**
	 * 获取两人之间的聊天记录条数
	 * @param currentUser 当前用户
	 * @param contactName 联系人
	 */
	public int countChatMessagesBetween(String currentUser, String contactName) {
		SQLiteDatabase db = getWritableDatabase();
		// Counts the pair's messages in both directions: the first two placeholders match
		// currentUser as recipient, the last two as sender, so the arguments must follow that
		// order.
		String where = " where (chat_to= ? AND chat_from= ?)OR(chat_from= ? AND chat_to= ?)";
		// String.valueOf turns a null name into the text "null", which is then compared as an
		// ordinary value.
		String[] args = new String[] { String.valueOf(currentUser),
				String.valueOf(contactName), String.valueOf(currentUser),
				String.valueOf(contactName) };
		Cursor cursor = db.rawQuery("select count(*) from chat_record_table"
				+ where, args);
		// count(*) always yields exactly one row, so moveToFirst succeeds and getInt(0) is 0 when
		// nothing matches.
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * 获取两人之间的聊天记录条数，排除指定的消息id
	 * @param currentUser 当前用户
	 * @param contactName 联系人
	 * @param excludeWeb 要排除的消息id集合
	 */
	public int countChatMessagesExcluding(String currentUser, String contactName,
			List<String> excludeWeb) {
		SQLiteDatabase db = getWritableDatabase();
		// The direction test is wrapped in an extra pair of parentheses so the later AND chat_id
		// NOT IN applies to both directions, not only the second.
		String where = " where ((chat_to= ? AND chat_from= ?)OR(chat_from= ? AND chat_to= ?))";
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(currentUser));
		args.add(String.valueOf(contactName));
		args.add(String.valueOf(currentUser));
		args.add(String.valueOf(contactName));
		// With ids 3 and 9 the clause becomes AND chat_id NOT IN (?,?) and both ids are appended
		// after the four name arguments, six arguments in placeholder order; a null or empty list
		// adds no clause.
		if (null != excludeWeb && excludeWeb.size() > 0) {
			where += " AND chat_id NOT IN ("
					+ buildPlaceholders(excludeWeb.size()) + ")";
			for (String id : excludeWeb) {
				args.add(String.valueOf(id));
			}
		}
		Cursor cursor = db.rawQuery("select count(*) from chat_record_table"
				+ where, args.toArray(new String[args.size()]));
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * 从数据库得到维修消息列表
	 */
	public List<ChatMessage> getMaintainMessages() {
		// Returns one ChatMessage per maintain_message row carrying only chat_id as msgId and the
		// JSON taskId as msg; loadChatSummaries uses these pairs to decide which maintain
		// conversations to hide.
		List<ChatMessage> weixius = new ArrayList<ChatMessage>();
		SQLiteDatabase db = getWritableDatabase();
		String where = " where chat_content_type= 'maintain_message'";
		Cursor cursor = db.rawQuery("select * from chat_record_table" + where, null);
		if (cursor != null) {
			// Positioning before the first row lets the moveToNext loop visit every row, including
			// the first, and do nothing for an empty cursor.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				ChatMessage chatMessage = new ChatMessage();
				int chatId = cursor.getInt(cursor
						.getColumnIndex("chat_id"));
				String chatContent = cursor.getString(cursor
						.getColumnIndex("chat_content"));
				String web = "";
				// Content that is not JSON or lacks taskId leaves msg as the empty string; the row
				// is still returned.
				try {
					JSONObject json = new JSONObject(chatContent);
					web = json.getString("taskId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				chatMessage.setMsgId(chatId);
				chatMessage.setMsg(web);
				weixius.add(chatMessage);
			}
			cursor.close();
		}
		return weixius;
	}

	/**
	 * 获取某类型消息条数
	 * @param type 消息类型
	 */
	public int countChatMessagesByType(String type) {
		SQLiteDatabase db = getWritableDatabase();
		// Counts rows of one chat_content_type across all contacts and directions; a null type is
		// compared as the text "null".
		String where = " where chat_content_type=?";
		Cursor cursor = db.rawQuery("select count(*) from chat_record_table"
				+ where, new String[] { String.valueOf(type) });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * 获取当前用户 未读消息的条数
	 */
	public int countUnreadChatMessages() {
		int size = 0;
		// Unread count for the account's inbox: rows addressed to the userAccount preference and
		// flagged flag_unread, leaving out warning_record_message rows and the conversations named
		// by the order-rush and equipment-rush title strings. Single quotes in the account are
		// doubled, e.g. o'k becomes 'o''k', so it stays inside one SQL string literal.
		StringBuffer where = new StringBuffer();
		// 当前收件人为自己
		where.append("chat_to= '"
				+ QPIApplication.getPreference("userAccount", "").replace("'", "''")
				+ "' AND chat_content_type != 'warning_record_message' AND contact_name !='"
				+ mContext.getString(R.string.order_rush_title)
				+ "' and contact_name !='"
				+ mContext.getString(R.string.equipment_rush_title)
				+ "' and flag == 'flag_unread'");

		SQLiteDatabase db = getReadableDatabase();
		// If the returned database reports closed, it is fetched once more before querying.
		if (!db.isOpen()) {
			db = getReadableDatabase();
		}
		// The count comes from getCount on a full row query; the ordering does not change the
		// number.
		Cursor cursor = db.query("chat_record_table", null,
				where.toString(), null, null, null, "chat_content_time desc");
		if (null != cursor) {
			size = cursor.getCount();
			cursor.close();
		}
		return size;
	}

	/**
	 * 获取维修告警未读消息的条数
	 */
	public int countUnreadOrderRushMessages() {
		// Counts the account's unread rows in the order-rush title conversation; the predicate
		// mirrors countUnreadChatMessages with the title test turned into equality, so the two
		// counts never overlap.
		int size = 0;
		StringBuffer where = new StringBuffer();
		// 当前收件人为自己
		where.append("chat_to= '"
				+ QPIApplication.getPreference("userAccount", "").replace("'", "''")
				+ "' AND chat_content_type != 'warning_record_message' AND contact_name ='"
				+ mContext.getString(R.string.order_rush_title)
				+ "' and flag == 'flag_unread'");

		SQLiteDatabase db = getReadableDatabase();
		if (!db.isOpen()) {
			db = getReadableDatabase();
		}
		Cursor cursor = db.query("chat_record_table", null,
				where.toString(), null, null, null, "chat_content_time desc");
		if (null != cursor) {
			size = cursor.getCount();
			cursor.close();
		}
		return size;
	}

	/**
	 * 把原生告警未读消息修改成已读
	 */
	public void markOrderRushMessagesRead() {
		// Uses the same WHERE text as countUnreadOrderRushMessages, so after it runs that count is
		// 0 until new unread rows arrive; only the flag column changes.
		StringBuffer where = new StringBuffer();
		// 当前收件人为自己
		where.append("chat_to= '"
				+ QPIApplication.getPreference("userAccount", "").replace("'", "''")
				+ "' AND chat_content_type != 'warning_record_message' AND contact_name ='"
				+ mContext.getString(R.string.order_rush_title)
				+ "' and flag == 'flag_unread'");
		ContentValues cv = new ContentValues();
		cv.put("flag", "flag_read");
		// The update goes through the database from getReadableDatabase, falling back to
		// getWritableDatabase only when that one reports closed.
		SQLiteDatabase db = getReadableDatabase();
		if (!db.isOpen()) {
			db = getWritableDatabase();
		}
		db.update("chat_record_table", cv, where.toString(), null);
	}

	/**
	 * 根据条件加载聊天记录
	 * @param list 聊天记录列表
	 * @param contactName 联系人
	 * @param currentUser 当前用户
	 * @param startIndex 开始索引
	 * @param maxCount 最大行数
	 */
	public ArrayList<ChatMessage> loadChatMessagesByContact(
			ArrayList<ChatMessage> list, String contactName,
			String currentUser, int startIndex, int maxCount) {
		// Appends one page of a contact's messages to the caller's list and returns that same
		// list. IN with one placeholder acts as equality. LIMIT ?,? takes offset then count:
		// startIndex 20 and maxCount 10 give at most rows 21 to 30. There is no ORDER BY, so pages
		// follow whatever order SQLite returns.
		SQLiteDatabase db = getReadableDatabase();
		String where = " where contact_name  IN( ? )";
		String sql = "select * from chat_record_table" + where
				+ " limit ?,?";
		NoticeLogger.info("sql:" + sql);
		Cursor cursor = db.rawQuery(sql, new String[] {
				String.valueOf(contactName),
				String.valueOf(startIndex), String.valueOf(maxCount) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Rich media rows are not mapped here: ApiClient.parseArticles receives the JSON, the
			// list and the row's time and adds to the list itself.
			if ("rich_media_message".equals(cursor.getString(cursor
							.getColumnIndex("chat_content_type")))) {
				String content = cursor.getString(cursor
						.getColumnIndex("chat_content"));
				ApiClient apiClient = new ApiClient();
				apiClient
						.parseArticles(content, list, cursor.getString(cursor
								.getColumnIndex("chat_content_time")));
			} else {

				// Every other row becomes one ChatMessage copying the stored columns unchanged.
				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setUserTo(cursor.getString(cursor
						.getColumnIndex("chat_to")));
				chatMessage.setUserFrom(cursor.getString(cursor
						.getColumnIndex("chat_from")));
				chatMessage
						.setDate(cursor.getString(cursor
								.getColumnIndex("chat_content_time")));
				chatMessage.setMsg(cursor.getString(cursor
						.getColumnIndex("chat_content")));
				chatMessage.setMsgType(cursor.getString(cursor
						.getColumnIndex("chat_content_type")));
				chatMessage.setMsgId(cursor.getInt(cursor
						.getColumnIndex("chat_id")));
				chatMessage.setFlag(cursor.getString(cursor
						.getColumnIndex("flag")));

				// query contact_table
				Cursor cursorTemp = db.query("contact_table",
						null, "contact_name = ?",
						new String[] { String.valueOf(contactName) }, null, null, null);
				// The head icon comes from the last contact_table row with the contact's name; the
				// lookup runs once per message row, and a contact without a row leaves the icon
				// unset.
				if (cursorTemp.moveToLast()) {
					chatMessage.setHeadIcon(cursorTemp.getString(cursorTemp
							.getColumnIndex("head_iamge_local_path")));
				}
				if (cursorTemp != null && !cursorTemp.isClosed()) {
					cursorTemp.close();
				}

				// New messages go after anything the caller already put in the list.
				list.add(chatMessage);
			}
			cursor.moveToNext();
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 根据条件加载聊天记录
	 * @param list 聊天记录列表
	 * @param contactName 联系人
	 * @param currentUser 当前用户
	 * @param startIndex 开始索引
	 * @param maxCount 最大行数
	 * @param excludeWebIds 不包括的id
	 */
	public ArrayList<ChatMessage> loadChatMessagesByContactExcluding(
			ArrayList<ChatMessage> list, String contactName,
			String currentUser, int startIndex, int maxCount,
			List<String> excludeWebIds) {
		SQLiteDatabase db = getReadableDatabase();
		String where = " where contact_name= ?";
		// Same mapping as loadChatMessagesByContact with an optional chat_id exclusion. Arguments
		// must follow placeholder order: contact, excluded ids, then offset and count; e.g.
		// contact c1, excludes 4 and 7, start 0, max 15 give c1, 4, 7, 0, 15.
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(contactName));
		if (null != excludeWebIds && excludeWebIds.size() > 0) {
			where += " AND chat_id NOT IN ("
					+ buildPlaceholders(excludeWebIds.size()) + ")";
			for (String id : excludeWebIds) {
				args.add(String.valueOf(id));
			}
		}
		// Offset and count are added last because LIMIT ?,? comes after the WHERE placeholders in
		// the SQL.
		args.add(String.valueOf(startIndex));
		args.add(String.valueOf(maxCount));
		String sql = "select * from chat_record_table" + where
				+ " limit ?,?";
		NoticeLogger.info("sql:" + sql);
		Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if ("rich_media_message".equals(cursor.getString(cursor
							.getColumnIndex("chat_content_type")))) {
				String content = cursor.getString(cursor
						.getColumnIndex("chat_content"));
				ApiClient apiClient = new ApiClient();
				apiClient
						.parseArticles(content, list, cursor.getString(cursor
								.getColumnIndex("chat_content_time")));
			} else {
				ChatMessage chatMessage = new ChatMessage();
				chatMessage.setUserTo(cursor.getString(cursor
						.getColumnIndex("chat_to")));
				chatMessage.setUserFrom(cursor.getString(cursor
						.getColumnIndex("chat_from")));
				chatMessage
						.setDate(cursor.getString(cursor
								.getColumnIndex("chat_content_time")));
				chatMessage.setMsg(cursor.getString(cursor
						.getColumnIndex("chat_content")));
				chatMessage.setMsgType(cursor.getString(cursor
						.getColumnIndex("chat_content_type")));
				chatMessage.setMsgId(cursor.getInt(cursor
						.getColumnIndex("chat_id")));
				chatMessage.setFlag(cursor.getString(cursor
						.getColumnIndex("flag")));

				// query contact_table
				Cursor cursorTemp = db.query("contact_table",
						null, "contact_name = ?",
						new String[] { String.valueOf(contactName) }, null, null, null);
				if (cursorTemp.moveToLast()) {
					chatMessage.setHeadIcon(cursorTemp.getString(cursorTemp
							.getColumnIndex("head_iamge_local_path")));
				}
				if (cursorTemp != null && !cursorTemp.isClosed()) {
					cursorTemp.close();
				}
				list.add(chatMessage);
			}
			cursor.moveToNext();
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 根据条件加载聊天记录
	 * @param list 聊天记录列表
	 * @param messageType 消息类型
	 * @param startIndex 开始索引
	 * @param maxCount 最大行数
	 */
	public ArrayList<ChatMessage> loadChatMessagesByType(
			ArrayList<ChatMessage> list, String messageType, int startIndex,
			int maxCount) {
		// Pages through one message type across all contacts, offset then count as in the other
		// loaders. Unlike them it fills contactName and taskId from each row and looks up the head
		// icon by that row's own contact, so rows from different contacts get different icons.
		SQLiteDatabase db = getReadableDatabase();
		String where = " where chat_content_type=?";
		Cursor cursor = db.rawQuery("select * from chat_record_table"
				+ where + " limit ?,?", new String[] {String.valueOf(messageType),
						String.valueOf(startIndex),String.valueOf(maxCount) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setMsgType(messageType);
			chatMessage.setContactName(cursor.getString(cursor
					.getColumnIndex("contact_name")));
			chatMessage.setUserTo(cursor.getString(cursor
					.getColumnIndex("chat_to")));
			chatMessage.setUserFrom(cursor.getString(cursor
					.getColumnIndex("chat_from")));
			chatMessage.setDate(cursor.getString(cursor
					.getColumnIndex("chat_content_time")));
			chatMessage.setMsg(cursor.getString(cursor
					.getColumnIndex("chat_content")));
			chatMessage.setMsgId(cursor.getInt(cursor
					.getColumnIndex("chat_id")));
			chatMessage.setFlag(cursor.getString(cursor
					.getColumnIndex("flag")));
			chatMessage.setTaskId(cursor.getString(cursor.getColumnIndex("task_id")));
			// query contact_table
			Cursor cursorTemp = db.query("contact_table", null,
					"contact_name = ?",
					new String[] { String.valueOf(chatMessage.getContactName()) }, null, null,
					null);
			// A row whose contact_name is null looks up the text "null", through String.valueOf.
			if (cursorTemp.moveToLast()) {
				chatMessage.setHeadIcon(cursorTemp.getString(cursorTemp
						.getColumnIndex("head_iamge_local_path")));
			}
			if (cursorTemp != null && !cursorTemp.isClosed()) {
				cursorTemp.close();
			}

			list.add(chatMessage);
			cursor.moveToNext();
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 获取联系人的头像路径
	 * @param contactName 联系人(userName)
	 */
	public String getContactHeadPath(String contactName) {
		// Returns the head path from the last matching contact row, or "" when no row matches; a
		// stored NULL path comes back as null.
		SQLiteDatabase db = getReadableDatabase();
		// query contact_table
		Cursor cursor = db.query("contact_table", null,
				"contact_name = ?", new String[] { String.valueOf(contactName) },
				null, null, null);
		String headIcon = "";
		if (cursor.moveToLast()) {
			headIcon = cursor.getString(cursor
					.getColumnIndex("head_iamge_local_path"));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return headIcon;
	}

	/**
	 * 加载群聊消息记录
	 * @param list 聊天记录列表
	 * @param roomJid 群聊id
	 */
	public ArrayList<ChatMessage> loadGroupChatMessages(
			ArrayList<ChatMessage> list, String roomJid) {
		// Loads every message of one room with no paging or ORDER BY and stamps each with the
		// given roomJid; rows are appended to the caller's list, which is returned.
		SQLiteDatabase db = getReadableDatabase();
		String where = "room_jid= ?";
		Cursor cursor = db.query("multi_chat_record_table", null, where,
				new String[] { String.valueOf(roomJid) }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setUserTo(cursor.getString(cursor
					.getColumnIndex("chat_to")));
			chatMessage.setUserFrom(cursor.getString(cursor
					.getColumnIndex("chat_from")));
			chatMessage.setDate(cursor.getString(cursor
					.getColumnIndex("chat_content_time")));
			chatMessage.setMsg(cursor.getString(cursor
					.getColumnIndex("chat_content")));
			chatMessage.setMsgType(cursor.getString(cursor
					.getColumnIndex("chat_content_type")));
			chatMessage.setMsgId(cursor.getInt(cursor
					.getColumnIndex("chat_id")));
			chatMessage.setFlag(cursor.getString(cursor
					.getColumnIndex("flag")));
			chatMessage.setRoomJid(roomJid);
			list.add(chatMessage);
			cursor.moveToNext();
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * 存储消息记录
	 * @param mChatMessage 聊天记录
	 */
	public long insertChatMessage(ChatMessage mChatMessage) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("chat_to", mChatMessage.getUserTo());
		values.put("chat_from", mChatMessage.getUserFrom());
		values.put("chat_content", mChatMessage.getMsg());
		values.put("chat_content_time", mChatMessage.getDate());
		values.put("flag", mChatMessage.getFlag());
		values.put("chat_content_type", mChatMessage.getMsgType());
		values.put("contact_name", mChatMessage.getContactName());
		values.put("task_id", mChatMessage.getTaskId());
		// SQLiteDatabase.insert returns the new row id or -1 on failure; the value is narrowed to
		// int and written back as the message id, so a failed insert leaves msgId -1.
		long result = db.insert("chat_record_table", null, values);
		mChatMessage.setMsgId((int) result);
		return result;
	}

	/**
	 * 存储消息记录(与任务关联)
	 * @param mChatMessage 聊天记录
	 * @return chat_id of the inserted row, or of the first row with that task_id when updated
	 */
	public long saveChatMessageByTask(ChatMessage mChatMessage) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("chat_to", mChatMessage.getUserTo());
		values.put("chat_from", mChatMessage.getUserFrom());
		values.put("chat_content", mChatMessage.getMsg());
		values.put("chat_content_time", mChatMessage.getDate());
		values.put("flag", mChatMessage.getFlag());
		values.put("chat_content_type", mChatMessage.getMsgType());
		values.put("contact_name", mChatMessage.getContactName());
		values.put("task_id", mChatMessage.getTaskId());
		String where = "task_id=?";
		String[] whereArgs = new String[] { String.valueOf(mChatMessage.getTaskId()) };
		long result = 0;
		long chatId = 0;
		boolean isExist = false;//数据库中是否存在
		// Upsert by task_id. A blank task id always inserts. Otherwise, when a row exists, every
		// row with that task_id is overwritten and the chat_id of the first row the query returned
		// is kept, e.g. rows 5 and 8 sharing T1 are both updated and 5 is returned. When none
		// exists, the insert result becomes the id.
		if(!AppUtils.isBlank(mChatMessage.getTaskId())) {
			Cursor cursor = db.rawQuery("select * from chat_record_table"
					+ " where "+where, whereArgs);
			if(cursor!= null) {
				if(cursor.getCount() > 0) {
					//存在
					isExist = true;
					cursor.moveToFirst();
					chatId = cursor.getLong(cursor.getColumnIndex("chat_id"));
				}
				cursor.close();
			}
		}
		// Both branches leave the id to report in chatId, which is what is written back onto the
		// message and returned.
		if(isExist) {
			result = db.update("chat_record_table", values,
					where,whereArgs);
		}else {
			result = db.insert("chat_record_table", null, values);
			chatId = result;
		}
		
		mChatMessage.setMsgId((int) chatId);
		return chatId;
	}

	/**
	 * 删除消息记录
	 * @param msgId 消息的id
	 */
	public long deleteChatMessageById(String msgId) {
		SQLiteDatabase db = getWritableDatabase();
		// Returns the number of rows deleted, 0 when the id is absent.
		return db.delete("chat_record_table", "chat_id=?",
				new String[] { msgId });
	}

	/**
	 * 通过内容查找消息id
	 * @param content 消息内容
	 */
	public String findChatIdByContent(String content) {
		String chatId = null;
		SQLiteDatabase db = getWritableDatabase();
		// Substring search with LIKE, which treats % and _ inside content as wildcards and
		// compares ASCII letters without case. The loop keeps overwriting chatId, so the last row
		// returned wins; null when nothing matches.
		Cursor cursor = db.query("chat_record_table",
				new String[]{"chat_id"},
				"chat_content LIKE ?", new String[] {"%"+content+"%" }, null,
				null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			chatId = cursor.getString(cursor.getColumnIndex("chat_id"));
			cursor.moveToNext();
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return chatId;
	}
	/**
	 * 根据消息id查看消息内容
	 * @param chatId 消息id
	 */
	public String getChatContentById(String chatId) {
		String chatContent = null;
		SQLiteDatabase db = getWritableDatabase();
		NoticeLogger.infoWithTag("消息表新增数据","select字段："+chatId);
		// chat_id is the primary key, so at most one row matches; the loop leaves null when the id
		// is absent.
		Cursor cursor = db.query("chat_record_table",
				new String[]{"chat_content"},
				"chat_id = ?", new String[] {chatId},
				null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			chatContent = cursor.getString(cursor.getColumnIndex("chat_content"));
			cursor.moveToNext();
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		NoticeLogger.infoWithTag("消息表新增数据","return字段："+chatContent);
		return chatContent;
	}

	/**
	 * 按条件查找最后一条消息id ，错误返回-1
	 * @param where 查询条件
	 */
	public int findLastChatIdWhere(String currentUser, String where) {
		SQLiteDatabase db = getReadableDatabase();
		// The where text reaches SQLite as is, so callers must supply a complete expression, and
		// null matches every row. The last row returned supplies the id, -1 when none.
		Cursor cursor = db.query("chat_record_table", null, where, null,
				null, null, null);
		int chatId = -1;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			chatId = cursor.getInt(cursor.getColumnIndex("chat_id"));
			cursor.moveToNext();
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return chatId;
	}

	/**
	 * 获取最后一条巡检任务消息id ，错误返回-1
	 */
	public int getLastTaskMessageId() {
		SQLiteDatabase db = getReadableDatabase();
		// Walks all task_message rows and keeps the chat_id of the last one returned; -1 when
		// there are none. The moveToFirst result is only logged.
		String where = "chat_content_type= 'task_message' ";
		Cursor cursor = db.query("chat_record_table", null, where, null,
				null, null, null);
		int chatId = -1;
		boolean isTaskMessageExist = cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			chatId = cursor.getInt(cursor.getColumnIndex("chat_id"));
			cursor.moveToNext();
		}
		NoticeLogger.info("isTaskMessageExist:" + isTaskMessageExist);
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return chatId;
	}

	/**
	 * 插入任务记录
	 * @param taskRecord 任务记录
	 */
	public long insertTask(TaskRecord taskRecord) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("task_id", taskRecord.getTaskId());
		values.put("task_name", taskRecord.getTaskName());
		values.put("task_type", taskRecord.getTaskType());
		values.put("area_id", taskRecord.getAreaId());
		values.put("area_name", taskRecord.getAreaName());
		values.put("exec_time", taskRecord.getExecTime());
		values.put("exec_method", taskRecord.getExecMethod());
		values.put("revoke_url", taskRecord.getRevokeUrl());
		values.put("task_status", taskRecord.getTaskStatus());
		// Ensuring the column on every insert lets a database whose upgrade never added
		// table_format still accept the value, at the cost of one sqlite_master query per call.
		addColumnIfMissing(db, "task_table", "table_format", "text");
		values.put("table_format", taskRecord.getTableFormat());
		return db.insert("task_table", null, values);
	}

	/**
	 * 更新任务记录
	 * @param taskRecord 任务记录
	 */
	public long updateTaskById(TaskRecord taskRecord) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("task_name", taskRecord.getTaskName());
		values.put("task_type", taskRecord.getTaskType());
		values.put("area_id", taskRecord.getAreaId());
		values.put("area_name", taskRecord.getAreaName());
		values.put("exec_time", taskRecord.getExecTime());
		values.put("exec_method", taskRecord.getExecMethod());
		values.put("revoke_url", taskRecord.getRevokeUrl());
		values.put("task_status", taskRecord.getTaskStatus());
		addColumnIfMissing(db, "task_table", "table_format", "text");
		values.put("table_format", taskRecord.getTableFormat());
		// Rows are matched by task_id, not the _id key, and the return value is the number of rows
		// changed.
		return db.update("task_table", values,
				"task_id=?",
				new String[]{taskRecord.getTaskId()});
	}

	/**
	 * 获取所有任务
	 */
	public List<TaskRecord> getAllTasks() {
		List<TaskRecord> tasks = new ArrayList<TaskRecord>();
		SQLiteDatabase db = getReadableDatabase();
		// Ordered by task_status then exec_time, both ascending; exec_time is read as a long and
		// task_status as an int.
		Cursor cursor = db.query("task_table", null, null,
				null, null, null,
				"task_status ,exec_time ");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TaskRecord taskRecord = new TaskRecord();
			taskRecord.setId(cursor.getInt(cursor
					.getColumnIndex("_id")));
			taskRecord.setTaskId(cursor.getString(cursor
					.getColumnIndex("task_id")));
			taskRecord.setTaskType(cursor.getString(cursor
					.getColumnIndex("task_type")));
			taskRecord.setTaskName(cursor.getString(cursor
					.getColumnIndex("task_name")));
			taskRecord.setAreaId(cursor.getString(cursor
					.getColumnIndex("area_id")));
			taskRecord.setAreaName(cursor.getString(cursor
					.getColumnIndex("area_name")));
			taskRecord.setExecTime(cursor.getLong(cursor
					.getColumnIndex("exec_time")));
			taskRecord.setExecMethod(cursor.getString(cursor
					.getColumnIndex("exec_method")));
			taskRecord.setRevokeUrl(cursor.getString(cursor
					.getColumnIndex("revoke_url")));
			taskRecord.setTaskStatus(cursor.getInt(cursor
					.getColumnIndex("task_status")));
			taskRecord.setTableFormat(cursor.getString(cursor
					.getColumnIndex("table_format")));
			NoticeLogger.info("taskId:" + taskRecord.getTaskId());
			NoticeLogger.info("taskStatus:" + taskRecord.getTaskStatus());
			tasks.add(taskRecord);
			cursor.moveToNext();
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}
		return tasks;
	}

	/**
	 * 获取对应区域的任务的报修url
	 * @param areaId  区域id
	 */
	public Bundle getTaskInfoByArea(String areaId) {
		Bundle b = new Bundle();
		SQLiteDatabase db = getReadableDatabase();
		// Only tasks in status 0 or 1 count. isExist is true when any row matches; revokeUrl and
		// taskId come from the last row the loop visits and stay "" when none does. The Bundle
		// keys are isExist, revokeUrl and taskId.
		String where = "area_id= ?  and (task_status= 0  or task_status= 1 )";
		Cursor cursor = db.query("task_table", null,
				where, new String[] { String.valueOf(areaId) }, null, null, null);
		boolean isExist = cursor.moveToFirst();
		String url = "";
		String taskId = "";
		while (!cursor.isAfterLast()) {
			url = cursor.getString(cursor
					.getColumnIndex("revoke_url"));
			taskId = cursor
					.getString(cursor.getColumnIndex("task_id"));
			cursor.moveToNext();
		}
		b.putBoolean("isExist", isExist);
		b.putString("revokeUrl", url);
		b.putString("taskId", taskId);
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return b;
	}

	/**
	 * 检查任务是否存在
	 * @param taskId  任务id
	 */
	public boolean isTaskExist(String taskId) {
		SQLiteDatabase db = getReadableDatabase();
		String where = "task_id= ? ";
		Cursor cursor = db.query("task_table", null,
				where, new String[] { String.valueOf(taskId) }, null, null, null);
		// moveToFirst returning true is the existence test; no row data is read.
		boolean isExist = cursor.moveToFirst();
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return isExist;
	}

	/**
	 * 修改某区域的任务
	 * @param  data 任务字段
	 * @param  areaId 区域id
	 * @param  taskId 任务id
	 */
	public int updateTaskInArea(ContentValues data, String areaId,String taskId) {
		SQLiteDatabase db = getWritableDatabase();
		// The update applies only while the task is in status 0 or 1, so a task in any other
		// status returns 0 rows changed.
		String where = "area_id = ?  and (task_status= 0  or task_status= 1 ) and task_id = ? ";
		NoticeLogger.info("updateTask where:" + where);
		return db.update("task_table", data, where,
				new String[] { String.valueOf(areaId), String.valueOf(taskId) });
	}

	/**
	 * 把状态为0的任务改为状态1
	 */
	public int resetPendingTasks() {
		SQLiteDatabase db = getReadableDatabase();
		ContentValues value = new ContentValues();
		// Moves every task in status 0 to status 1 in one update.
		value.put("task_status", 1);
		db.update("task_table",
				value,
				"task_status= ?",
				new String[] { String.valueOf(0) });
		return 0;
	}

	/**
	 *  根据id修改chatmessage
	 * @param contentValue 修改后的值
	 * @param msgId 消息id
	 */
	public int updateChatMessageById(ContentValues contentValue, int msgId) {
		SQLiteDatabase db = getWritableDatabase();
		// The id is an int, so the concatenated condition is plain numeric; the return value is
		// the number of rows changed.
		return db.update("chat_record_table", contentValue,
				"chat_id = " + msgId, null);
	}

	/**
	 * 根据名字删除chatmessage
	 * @param contactName 联系人
	 */
	public void deleteChatByContact(String contactName) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("chat_record_table", "contact_name = ?", new String[] { contactName });
	}

	/**
	 *  根据消息id，删除聊天记录，isDealOrder表示是否处理抢单
	 * @param msgId 消息id
	 * @param isDealOrder 是否处理抢单
	 */
	public void deleteChatMessage(String msgId, boolean isDealOrder) {
		SQLiteDatabase db = getWritableDatabase();
		// With isDealOrder, the row is read back only if it is an order_rush_message, and each
		// parsable taskId in its JSON goes to deleteRepairOrdersOnServer before the chat row is
		// removed. Rows of other types, or calls without isDealOrder, are simply deleted by
		// chat_id.
		if (isDealOrder) {// 如果是原生告警异常，则取消掉该条会话相关信息(抢单列表物理删除)
			List<String> ids = new ArrayList<String>();
			String where = "chat_content_type=? and chat_id=?";
			Cursor cursorA = db.query("chat_record_table",
					new String[] { "chat_content" }, where, new String[] {
							"order_rush_message", msgId }, null, null, null);
			if (cursorA != null) {
				cursorA.moveToPosition(-1);
				while (cursorA.moveToNext()) {
					try {
						JSONObject json = new JSONObject(cursorA.getString(0));
						String repairOrderId = json.getString("taskId");
						ids.add(repairOrderId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				cursorA.close();
			}
			if (ids.size() > 0) {
				deleteRepairOrdersOnServer(ids);
			}
		}
		db.delete("chat_record_table", "chat_id = ?",
				new String[] { msgId });
		NoticeLogger.info("deleteChatRecordById : msgId = " + msgId);
	}

	/**
	 *  只传表的名字，清空某张表
	 * @param tableName 表格名
	 */
	public int clearTable(String tableName) {
		SQLiteDatabase db = getWritableDatabase();
		// Deletes all rows, then sets the table's sqlite_sequence counter to 0 so the next
		// AUTOINCREMENT id starts at 1, and closes the database; the next getReadableDatabase or
		// getWritableDatabase call opens it again.
		int result = db.delete(tableName, null, null);
		db.execSQL("update sqlite_sequence set seq=0 where name='" + tableName
				+ "'");
		db.close();
		return result;
	}

	/**
	 * 获得所有等待验证的好友
	 * @return 好友名的list
	 */
	public ArrayList<String> getPendingFriendNames() {
		ArrayList<String> pendingFriendImgPaths = new ArrayList<String>();
		SQLiteDatabase db = getReadableDatabase();
		// Returns the friends_name of each new_friends_table row whose status is '1', in table
		// order.
		String where = "friend_status= '1' ";
		NoticeLogger.info("where=" + where);
		Cursor cursor = db.query("new_friends_table", null,
				where, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			pendingFriendImgPaths.add(cursor.getString(cursor
					.getColumnIndex("friends_name")));
			cursor.moveToNext();
		}
		NoticeLogger.info("所有等待验证的好友数量：" + pendingFriendImgPaths);
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return pendingFriendImgPaths;
	}

	/**
	 * 插入联系人
	 * @param contact 联系人实体
	 */
	public long insertContact(ContactItem contact) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("contact_name", contact.getContactName());
		cv.put("head_iamge_local_path",
				contact.getHeadImageLocalPath());
		cv.put("user_nick", contact.getUserNick());
		cv.put("group_name", contact.getGroupName());
		cv.put("pin_yin", contact.getPinyin());
		cv.put("friend_status", contact.getFriendStatus());
		// The shared database is closed after the insert and reopened by the helper on the next
		// get call; insert returns the new row id or -1.
		long result = db.insert("contact_table", null, cv);
		db.close();
		return result;
	}
	/**
	 * 删除联系人
	 * @param contact 联系人实体
	 */
	public int deleteContact(ContactItem contact) {
		SQLiteDatabase db = getWritableDatabase();
		// Removes every contact row with that name and returns the count; the contact's chat rows
		// are removed separately by deleteContactChats.
		int result = db.delete("contact_table",
				"contact_name=?",
				new String[] { String.valueOf(contact.getContactName()) });
		db.close();
		return result;
	}

	/**
	 * 删除新朋友
	 * @param friend 联系人实体
	 */
	public int deleteNewFriend(Friend friend) {
		SQLiteDatabase db = getWritableDatabase();
		int result = db.delete("new_friends_table",
				"friends_name=?",
				new String[] { String.valueOf(friend.getFriendsName()) });
		db.close();
		return result;
	}

	/**
	 * 根据联系人，删除对应的聊天记录
	 * @param contact 联系人实体
	 */
	public int deleteContactChats(ContactItem contact) {
		SQLiteDatabase db = getWritableDatabase();
		int result = db.delete("chat_record_table", "contact_name=?",
				new String[] { String.valueOf(contact.getContactName()) });
		db.close();
		return result;
	}

	/**
	 * 根据群成员，删除这群对应的聊天记录
	 * @param contact 联系人
	 */
	public int deleteGroupChats(ContactItem contact) {
		SQLiteDatabase db = getWritableDatabase();
		// The contact name is used as the room_jid, matching loadChatSummaries, which stores the
		// room JID as a group item's contact name.
		int result = db.delete("multi_chat_record_table", "room_jid=?",
				new String[] { String.valueOf(contact.getContactName()) });
		db.close();
		return result;
	}
	/**
	 * 插入新朋友
	 * @param friend 朋友实体
	 */
	public long insertNewFriend(Friend friend) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("friends_name", friend.getFriendsName());
		cv.put("head_iamge_local_path",
				friend.getHeadImageLocalPath());
		cv.put("nick_name", friend.getNickName());
		cv.put("friend_status", friend.getFriendStatus());
		long result = db.insert("new_friends_table", null, cv);
		db.close();
		return result;
	}

	/**
	 * 添加用户
	 * @param user 用户实体
	 */
	public long insertUser(User user) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("user_name", user.getUserName());
		cv.put("user_nick", user.getUserNick());
		cv.put("head_iamge_local_path", user.getHeadImageLocalPath());
		long result = db.insert("user_table", null, cv);
		db.close();
		return result;
	}

	/**
	 * 修改用户
	 * @param cv 值
	 * @param userId 用户id
	 */
	public int updateUser(ContentValues cv, String userId) {
		SQLiteDatabase db = getWritableDatabase();
		// Returns the number of rows changed for that user_id.
		return db.update("user_table", cv, "user_id = ?", new String[] { userId });
	}

	/**
	 * 搜索联系人
	 * @param likeKey  搜索关键字
	 */
	public ArrayList<ContactItem> searchContacts(String likeKey) {
		ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
		SQLiteDatabase db = getReadableDatabase();
		String where = "";
		String[] whereArgs = null;
		// A blank key lists every contact outside the 'service' group with friend_status 'both';
		// otherwise contact_name must contain the key, e.g. li becomes the pattern %li%. Results
		// are ordered by pin_yin.
		if (AppUtils.isBlank(likeKey)) {
			where = "group_name!= 'service' and friend_status= 'both'";
		} else {
			where = "contact_name like ? and group_name != 'service' and friend_status= 'both'";
			whereArgs = new String[] { "%" + likeKey + "%" };
		}
		NoticeLogger.info("where=" + where);
		Cursor cursor = db.query("contact_table", null, where, whereArgs,
				null, null, "pin_yin");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ContactItem contactItem = new ContactItem();
			contactItem
					.setContactId(cursor.getInt(cursor
							.getColumnIndex("contact_id")));
			contactItem.setContactName(cursor.getString(cursor
					.getColumnIndex("contact_name")));
			contactItem
					.setHeadImageLocalPath(cursor.getString(cursor
							.getColumnIndex("head_iamge_local_path")));
			contactItem.setPinyin(cursor.getString(cursor
					.getColumnIndex("pin_yin")));
			contactItem.setGroupName(cursor.getString(cursor
					.getColumnIndex("group_name")));
			contactItem.setSignature(cursor.getString(cursor
					.getColumnIndex("signature")));
			contactItem.setUserNick(cursor.getString(cursor
					.getColumnIndex("user_nick")));

			contactItem.setFriendStatus(cursor.getString(cursor
					.getColumnIndex("friend_status")));

			contacts.add(contactItem);
			cursor.moveToNext();
		}
		NoticeLogger.info("好友数量：" + contacts);
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return contacts;
	}

	/**
	 * 是否是新朋友
	 * @param name  新朋友名字
	 */
	public boolean isNewFriendExist(String name) {
		SQLiteDatabase db = getReadableDatabase();
		String where = "friends_name= ? ";
		Cursor cursor = db.query("new_friends_table", null,
				where, new String[] { String.valueOf(name) }, null, null, null);
		// moveToFirst returning true is the existence test; only the row count matters.
		boolean isNewFriendExist = cursor.moveToFirst();
		NoticeLogger.info("isNewFriendExist:" + isNewFriendExist);
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return isNewFriendExist;
	}

	/**
	 * 判断是否是好友
	 * @param name  联系人
	 */
	public boolean isContactExist(String name) {
		SQLiteDatabase db = getReadableDatabase();
		String where = "contact_name= ? ";

		NoticeLogger.info("isFriendExist where=" + where);
		Cursor cursor = db.query("contact_table", null, where,
				new String[] { String.valueOf(name) }, null, null, null);
		boolean isExist = cursor.moveToFirst();
		NoticeLogger.info("isFriendExist:" + isExist);
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return isExist;
	}

	/**
	 * 是否有好友请求
	 * @param name  关键字
	 */
	public boolean hasFriendRequest(String name) {
		SQLiteDatabase db = getReadableDatabase();
		// A request counts while its status is '0' or '1'; other statuses are ignored.
		String where = "friends_name= ?  and (friend_status= '0'or friend_status= '1')";

		NoticeLogger.info("isHasFriendRequest where=" + where);
		Cursor cursor = db.query("new_friends_table", null,
				where, new String[] { String.valueOf(name) }, null, null, null);
		boolean isHasFriendRequest = cursor.moveToFirst();
		NoticeLogger.info("isHasFriendRequest:" + isHasFriendRequest);
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return isHasFriendRequest;
	}

	/**
	 * 获取朋友
	 * @param name  联系人
	 */
	public ContactItem getFriendContact(String name) {
		ContactItem contactItem = null;
		SQLiteDatabase db = getReadableDatabase();
		// Only a mutual ('both') contact is returned; with several rows the last one wins, and
		// null means no mutual contact has that name.
		String where = "contact_name= ? and friend_status= 'both'";

		Cursor cursor = db.query("contact_table", null, where,
				new String[] { String.valueOf(name) }, null, null, "pin_yin");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			contactItem = new ContactItem();
			contactItem.setContactName(cursor.getString(cursor
					.getColumnIndex("contact_name")));
			contactItem
					.setHeadImageLocalPath(cursor.getString(cursor
							.getColumnIndex("head_iamge_local_path")));
			contactItem.setPinyin(cursor.getString(cursor
					.getColumnIndex("pin_yin")));
			contactItem.setGroupName(cursor.getString(cursor
					.getColumnIndex("group_name")));
			contactItem.setSignature(cursor.getString(cursor
					.getColumnIndex("signature")));

			cursor.moveToNext();
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return contactItem;
	}

	/**
	 * 获得由最新到最旧的消息列表呢
	 * @param currentUser 当前用户
	 */
	public ArrayList<ContactItem> loadChatSummaries(String currentUser) {
		// Builds the conversation list in four passes: one item per group room, one per
		// single-chat contact, at most one maintain-message item, and an optional leave-approval
		// placeholder; everything is then sorted with ModelComparator.
		ArrayList<ContactItem> contactList = new ArrayList<ContactItem>();
		SQLiteDatabase db = getWritableDatabase();
		// 获得所有整群消息的联系人（也即所有进入过的群）
		Cursor cursorRoom = db.query("multi_chat_record_table", new String[] { "*", "max(chat_id)" }, null,
				null, "room_jid", null, null);
		Cursor cursorTemp = null;
		// GROUP BY room_jid with all columns selected yields one row per room; with max(chat_id)
		// SQLite takes the content and time from the room's newest message.
		cursorRoom.moveToFirst();
		while (!cursorRoom.isAfterLast()) {
			ContactItem chatMessage = new ContactItem();
			chatMessage
					.setLastMessage(cursorRoom.getString(cursorRoom
							.getColumnIndex("chat_content")));
			chatMessage
					.setLastMessageDate(cursorRoom.getString(cursorRoom
							.getColumnIndex("chat_content_time")));
			String roomJid = cursorRoom.getString(cursorRoom
					.getColumnIndex("room_jid"));
			// The nickname is the part of the room JID before the first '@', e.g. a JID starting
			// room1@ gives room1; a JID without '@' is used whole.
			String[] temp = roomJid.split("@");
			chatMessage.setContactName(roomJid);
			chatMessage.setGroupName("multi_group_name");
			chatMessage.setUserNick(temp[0]);
			contactList.add(chatMessage);
			cursorRoom.moveToNext();
		}
		if (!cursorRoom.isClosed()) {
			cursorRoom.close();
		}

		// Maintain messages are hidden when their taskId belongs to a repair order of this user
		// whose currId differs from the user. The arguments are userId twice, for currUserId and
		// currId, followed by one taskId per maintain message, matching the placeholders built
		// from webs.size().
		List<String> excludeWebIds = new ArrayList<String>();
		List<ChatMessage> webs = getMaintainMessages();
		// userId is the preferences' userId entry, separate from the userAccount value that names
		// the database file.
		String userId = QPIApplication.sharedPreferences.getString("userId", "");
		List<String> webArgs = new ArrayList<String>();
		webArgs.add(userId);
		webArgs.add(userId);
		for (int i = 0; i < webs.size(); i++) {
			webArgs.add(String.valueOf(webs.get(i).getMsg()));
		}
		List<String> repairOrderIds = new ArrayList<String>();
		Cursor cA = QPIApplication.context.getContentResolver().query(
				QPIPhoneProvider.REPAIR_ORDER_URI, new String[] {"repairOrderId"}, "currUserId=?" +
				" AND currId<>?" + " AND repairOrderId IN ("
						+ buildPlaceholders(webs.size()) + ")",
				webArgs.toArray(new String[webArgs.size()]), null);
		// A null cursor leaves repairOrderIds empty, and then no maintain message is hidden.
		if(cA != null) {
			cA.moveToPosition(-1);
			while (cA.moveToNext()) {
				repairOrderIds.add(cA.getString(0));
			}
			cA.close();
		}
		// excludeWebIds receives chat_id strings, not task ids, because the maintain pass below
		// compares them against chat_id.
		if(repairOrderIds.size() > 0) {
			for (ChatMessage webTemp : webs) {
				if(repairOrderIds.contains(webTemp.getMsg())) {
					excludeWebIds.add(webTemp.getMsgId()+"");
				}
			}
		}
			
		ContactItem contactItemA = null;
		ContactItem approveItem = null;
		// 获得所有单聊消息的联系人
		Cursor cursor = db.query("chat_record_table", null,
				"chat_content_type != 'maintain_message' and chat_content_type != 'custom_menu' and contact_name !='"
						+ mContext.getString(R.string.order_rush_title) + "' and contact_name !='"
						+ mContext.getString(R.string.equipment_rush_title)
						+ "' and chat_content_type != 'inspect_task_rush_message'", null,
				"contact_name", null, "chat_content_time desc");

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			ContactItem contactItemB = new ContactItem();

			String contactName = cursor.getString(cursor
					.getColumnIndex("contact_name"));
			contactItemB.setContactName(contactName);
			// The preview depends on the type: rich media shows the first article title from
			// ApiClient, other types besides normal and task messages are decoded from their JSON
			// content, and normal and task messages show stored content.
			String messageType = cursor.getString(cursor
					.getColumnIndex("chat_content_type"));
			// 是否是公众号文章:公众号发送的是富文本消息
			if ("rich_media_message".equals(messageType)) {
				String content = cursor.getString(cursor
						.getColumnIndex("chat_content"));
				ApiClient apiClient = new ApiClient();
				contactItemB.setLastMessage(apiClient
						.getFirstArticleTitle(content));
				contactItemB
						.setLastMessageDate(cursor.getString(cursor
								.getColumnIndex("chat_content_time")));

				// 不是普通消息或任务消息:工单等特定会话信息
			} else if (!"normal_message".equals(messageType)
					&& !"task_message".equals(messageType)) {
				// Matching uses contains, so any type whose name includes order_rush_message takes
				// this branch. The preview is the repair order's location, two spaces, then
				// taskDesc, e.g. location B2 and desc leak give "B2  leak"; with no order or no
				// taskId only the spaces and description remain.
				if (messageType.contains("order_rush_message")) {
					String content = cursor.getString(cursor
							.getColumnIndex("chat_content"));
					String taskId = "", taskDesc = "";
					try {
						// getString throws when a key is missing; the catch keeps what was read
						// before the failure, so a missing taskDesc keeps the taskId but leaves
						// the description empty.
						JSONObject json = new JSONObject(content);
						taskId = json.getString("taskId");
						taskDesc = json.getString("taskDesc");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					StringBuilder extra = new StringBuilder();
					if (!AppUtils.isBlank(taskId)) {
						Cursor cursorA = mContext.getContentResolver().query(
								QPIPhoneProvider.REPAIR_ORDER_URI,
								null,
								"repairOrderId=? AND currUserId=?",
								new String[] { taskId, userId }, null);
						if (cursorA != null) {
							if (cursorA.moveToFirst()) {
								extra.append(cursorA
										.getString(cursorA
												.getColumnIndex("location")));
							}
							cursorA.close();
						}
					}
					contactItemB.setLastMessage(extra.toString() + "  "
							+ taskDesc);

					contactItemB
							.setLastMessageDate(cursor
									.getString(cursor
											.getColumnIndex("chat_content_time")));
				} else if (messageType.contains("inspect_task_rush_message")) {
					String content = cursor.getString(cursor
							.getColumnIndex("chat_content"));
					String body = "";
					try {
						JSONObject json = new JSONObject(content);
						body = json.getString("body");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					contactItemB.setLastMessage(body);

					contactItemB
							.setLastMessageDate(cursor
									.getString(cursor
											.getColumnIndex("chat_content_time")));
				} else if ("leave_message".equals(messageType)) {
					// Leave messages are shown under the leave-approval title string instead of
					// the sender. chat_content holds the approve_id; getApproveById returns an
					// empty LeaveApproval when no row exists, and the preview is built from
					// whatever that object holds. The item is remembered so the placeholder at the
					// end is not added.
					contactItemB
							.setContactName(QPIApplication.context
									.getString(R.string.leave_approve));
					String content = cursor.getString(cursor
							.getColumnIndex("chat_content"));
					LeaveApproval approve = getApproveById(content);
					if (approve != null) {
						contactItemB.setLastMessage(approve.getPersonName()
								+ " 申请 " + approve.getLeaveType() + " "
								+ approve.getLeaveDays() + "天");
					}
					contactItemB
							.setLastMessageDate(cursor
									.getString(cursor
											.getColumnIndex("chat_content_time")));
					approveItem = contactItemB;
				} else if ("closetask_message".equals(messageType)) {
					// Close-task messages likewise use the task-approval title; chat_content is a
					// closetask_id resolved through getCloseTaskById.
					contactItemB
							.setContactName(QPIApplication.context
									.getString(R.string.task_approve));
					String content = cursor.getString(cursor
							.getColumnIndex("chat_content"));
					CloseTaskApproval approve = getCloseTaskById(content);
					if (approve != null) {
						contactItemB.setLastMessage(approve.getCloseTaskPersonName()
								+ " " + approve.getCloseTaskCause());
					}
					contactItemB
							.setLastMessageDate(cursor
									.getString(cursor
											.getColumnIndex("chat_content_time")));
				} else if ("voice_message".equals(messageType)) {
					// Voice messages show a fixed string resource instead of their content.
					contactItemB.setLastMessage(QPIApplication.context
							.getString(R.string.voice_message));
					contactItemB
							.setLastMessageDate(cursor
									.getString(cursor
											.getColumnIndex("chat_content_time")));
				} else if ("feedback_deal_message".equals(messageType)) {
					String content = cursor.getString(cursor
							.getColumnIndex("chat_content"));
					String body = "";
					try {
						// All four keys are read before any lookup, so one missing key leaves the
						// preview empty. crmFeedBackTask shows the order's feedbackClassifyName
						// and taskDesc; crmFeedBackPress shows the urge text and the copied
						// person; other messageType values, or no matching order, leave it empty.
						JSONObject json = new JSONObject(content);
						String feedBackOrderId = json.getString("feedbackOrderId");
						String urgeFeedbackOrderContent = json.getString("urgeOrderContent");
						String urgeFeedbackOrdercarbonCopyPerson = json.getString("carbonCopyPerson");
						String messagetype = json.getString("messageType");
						if(!AppUtils.isBlank(feedBackOrderId)) {
							Cursor cursorC = mContext.getContentResolver().query(
									QPIPhoneProvider.FEEDBACK_ORDER_URI, null,
									"feedbackOrderId=?", new String[] {feedBackOrderId}, null);
							if(cursorC != null && cursorC.moveToFirst()) {
								if ("crmFeedBackTask".equals(messagetype)) {// 工单派发
									String serverity = cursorC.getString(cursorC
											.getColumnIndex("feedbackClassifyName"));
									String taskDesc = cursorC.getString(cursorC
											.getColumnIndex("taskDesc"));
									body = serverity + "  " + taskDesc;
								} else if ("crmFeedBackPress".equals(messagetype)) {// 工单催单
									body = urgeFeedbackOrderContent + "  抄送:" + urgeFeedbackOrdercarbonCopyPerson;
								}
							}
							if (cursorC != null) {
								cursorC.close();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					contactItemB.setLastMessage(body);
					contactItemB
							.setLastMessageDate(cursor
									.getString(cursor
											.getColumnIndex("chat_content_time")));
				} else {
					// Any remaining type is read for a JSON body field; without it the preview is
					// empty.
					String content = cursor.getString(cursor
							.getColumnIndex("chat_content"));
					String body = "";
					try {
						JSONObject json = new JSONObject(content);
						body = json.getString("body");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					contactItemB.setLastMessage(body);
					contactItemB
							.setLastMessageDate(cursor
									.getString(cursor
											.getColumnIndex("chat_content_time")));
				}
			} else {
				// 是否是巡检工单任务
				String extra = "";
				String body = "";
				// Only task_message rows are parsed here; when their JSON messageType is xmhecha
				// the body is shown, otherwise the raw stored content, which for normal messages
				// is the text itself.
				if ("task_message".equals(messageType)) {
					try {
						String content = cursor.getString(cursor
								.getColumnIndex("chat_content"));
						JSONObject json = new JSONObject(content);
						extra = json.getString("messageType");
						body = json.getString("body");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if ("xmhecha".equals(extra)) {
					contactItemB.setLastMessage(body);
				} else {
					contactItemB.setLastMessage(cursor
							.getString(cursor
									.getColumnIndex("chat_content")));
				}

				contactItemB.setLastMessageDate(cursor.getString(cursor
						.getColumnIndex("chat_content_time")));
				// The ebeiweixiu conversation is remembered so the maintain pass below can replace
				// it in place.
				if ("ebeiweixiu".equals(contactName)) {
					contactItemA = contactItemB;
				}
			}
			// query contact_table
			cursorTemp = db.query("contact_table", null,
					"contact_name = ?",
					new String[] { String.valueOf(contactName) }, null, null, null);
			// Nick, head path and group come from the last contact row for the name; without a row
			// they stay unset.
			if (cursorTemp.moveToLast()) {
				contactItemB.setUserNick(cursorTemp.getString(cursorTemp
						.getColumnIndex("user_nick")));
				contactItemB.setHeadImageLocalPath(cursorTemp.getString(cursorTemp
						.getColumnIndex("head_iamge_local_path")));
				contactItemB.setGroupName(cursorTemp.getString(cursorTemp
						.getColumnIndex("group_name")));
			}
			cursorTemp.close();
			// 巡检任务消息置顶
			if ("task_message".equals(messageType)) {
				// Task conversations are put first at this point, but the final sort by
				// ModelComparator decides the returned order.
				contactList.add(0, contactItemB);
			} else {
				contactList.add(contactItemB);
			}
			cursor.moveToNext();
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		// 获得最新一条维修消息
		Cursor cursorA = db.query("chat_record_table", null,
				"chat_content_type = 'maintain_message'", null, null, null,
				"chat_content_time desc");
		// Rows are read newest first by chat_content_time; excluded chat_ids are skipped and the
		// loop breaks after building the first remaining one, so at most one maintain item is
		// produced.
		cursorA.moveToFirst();
		while (!cursorA.isAfterLast()) {
			if (excludeWebIds.size() > 0) {
				if(excludeWebIds.contains(cursorA.getString(cursorA.getColumnIndex("chat_id")))) {
					cursorA.moveToNext();
					continue;
				}
			}
			ContactItem contactItemC = new ContactItem();
			contactItemC.setContactName(cursorA.getString(cursorA
					.getColumnIndex("contact_name")));

			String content = cursorA.getString(cursorA
					.getColumnIndex("chat_content"));
			String taskId = "", extra = "";
			try {
				JSONObject json = new JSONObject(content);
				taskId = json.getString("taskId");
				extra = json.getString("taskDesc");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			StringBuilder sb = new StringBuilder();
			if (!AppUtils.isBlank(taskId)) {
				Cursor cursorB = mContext.getContentResolver().query(
						QPIPhoneProvider.REPAIR_ORDER_URI, null,
						"repairOrderId=? AND currUserId=?",
						new String[] { taskId, userId }, null);
				if(cursorB != null) {
					if (cursorB.moveToFirst()) {
						sb.append(cursorB.getString(cursorB
								.getColumnIndex("location")));
					}
					cursorB.close();
				}
			}

			// Same preview format as the order-rush branch: location, two spaces, taskDesc.
			contactItemC.setLastMessage(sb.toString() + "  " +  extra);
			contactItemC
					.setLastMessageDate(cursorA.getString(cursorA
							.getColumnIndex("chat_content_time")));
			// Without an ebeiweixiu conversation the maintain item is appended; otherwise it takes
			// that conversation's slot, found through indexOf and so through ContactItem.equals.
			if(contactItemA == null) {
				contactList.add(contactItemC);
			}else {
				int index = contactList.indexOf(contactItemA);
				if(index > -1 && index < contactList.size()) {
					contactList.set(index, contactItemC);
				}
			}
			
			break;
		}
		// 维修
		String currentPermission = QPIApplication.getPreference(
				"permission", "");
		if (currentPermission.contains("weixiu")) {
		} 
		// When no leave_message conversation was seen and the permission preference contains
		// xiujia, a placeholder leave-approval entry with an empty date and a welcome text is
		// added.
		if(approveItem == null && currentPermission.contains("xiujia")){
			ContactItem item= new ContactItem();
			item.setContactName(mContext.getString(R.string.leave_approve));
			item.setLastMessage("欢迎进入"+item.getContactName()+"列表");
			item.setLastMessageDate("");
			contactList.add(item);
		} 
		// 排序
		Collections.sort(contactList, new ModelComparator());
		if (!cursorA.isClosed()) {
			cursorA.close();
		}
		// Each per-row cursorTemp was closed inside the loop, so this check finds it closed, or
		// null when no single-chat row existed.
		if (cursorTemp != null && !cursorTemp.isClosed()) {
			cursorTemp.close();
		}
		return contactList;
	}

	/**
	 * 获取当前用户信息
	 */
	public User getCurrentUser() {
		// Reads only the first user_table row; an empty table yields a blank User rather than
		// null.
		SQLiteDatabase db = getReadableDatabase();
		// query user_table
		Cursor userCursor = db.query("user_table", null, null,
				null, null, null, null);
		User myUser = new User();
		if (null != userCursor) {
			if (userCursor != null && !userCursor.isClosed()
					&& userCursor.moveToFirst()) {
				int userId = userCursor.getInt(userCursor
						.getColumnIndex("user_id"));
				String userName = userCursor.getString(userCursor
						.getColumnIndex("user_name"));
				String userNick = userCursor.getString(userCursor
						.getColumnIndex("user_nick"));
				String groupName = userCursor.getString(userCursor
						.getColumnIndex("group_name"));
				String headIamgeLocalPath = userCursor.getString(userCursor
						.getColumnIndex("head_iamge_local_path"));
				String textArea = userCursor.getString(userCursor
						.getColumnIndex("area"));
				String textSignature = userCursor.getString(userCursor
						.getColumnIndex("signature"));
				String textSex = userCursor.getString(userCursor
						.getColumnIndex("gender"));
				myUser.setUserId(userId);
				myUser.setUserName(userName);
				myUser.setUserNick(userNick);
				myUser.setGroupName(groupName);
				myUser.setHeadImageLocalPath(headIamgeLocalPath);
				myUser.setArea(textArea);
				myUser.setSignature(textSignature);
				myUser.setGender(textSex);
			}

		}
		if (!userCursor.isClosed()) {
			userCursor.close();
		}
		return myUser;
	}

	/**
	 * 获取新朋友请求数量
	 */
	public int countPendingFriendRequests() {
		SQLiteDatabase db = getReadableDatabase();
		// Counts status '0' requests, the same status acceptAllNewFriends changes to 1.
		String where = "friend_status= '0'";

		NoticeLogger.info("where=" + where);
		Cursor cursor = db.query("new_friends_table", null,
				where, null, null, null, null);

		cursor.moveToFirst();
		int newFriendCount = cursor.getCount();
		NoticeLogger.info("新朋友数量：" + newFriendCount);
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return newFriendCount;
	}

	/**
	 * 获取所有的新朋友
	 */
	public ArrayList<Friend> getNewFriends() {
		ArrayList<Friend> newFriends = new ArrayList<Friend>();

		SQLiteDatabase db = getReadableDatabase();
		// Returns every request regardless of status, with friend_status read as an int.
		Cursor newFriendCursor = db.query("new_friends_table",
				null, null, null, null, null, null);
		newFriendCursor.moveToFirst();
		while (!newFriendCursor.isAfterLast()) {
			Friend newFriend = new Friend();

			newFriend
					.setFriendsId(newFriendCursor.getInt(newFriendCursor
							.getColumnIndex("friends_id")));
			newFriend.setFriendsName(newFriendCursor.getString(newFriendCursor
					.getColumnIndex("friends_name")));
			newFriend
					.setHeadImageLocalPath(newFriendCursor.getString(newFriendCursor
							.getColumnIndex("head_iamge_local_path")));
			newFriend.setNickName(newFriendCursor.getString(newFriendCursor
					.getColumnIndex("nick_name")));
			newFriend.setFriendStatus(newFriendCursor.getInt(newFriendCursor
					.getColumnIndex("friend_status")));

			newFriends.add(newFriend);
			newFriendCursor.moveToNext();
		}
		NoticeLogger.info("新朋友数量：" + newFriends);
		if (!newFriendCursor.isClosed()) {
			newFriendCursor.close();
		}
		return newFriends;
	}

	/**
	 * 同意所有请求添加好友请求
	 */
	public int acceptAllNewFriends() {
		SQLiteDatabase db = getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("friend_status", 1);

		// Each pending ('0') row is updated to status 1 by friends_id one at a time while the
		// query cursor stays open, and the per-row counts are summed, e.g. three pending rows
		// return 3.
		Cursor cursor = db.query("new_friends_table", null,
				"friend_status= '0'", null, null, null, null);

		int result = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int newFriendId = cursor.getInt(cursor
					.getColumnIndex("friends_id"));
			result += db.update("new_friends_table", cv,
					"friends_id = ?",
					new String[] { String.valueOf(newFriendId) });
			cursor.moveToNext();
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		return result;
	}

	/**
	 * 通用的更新一个好友请求的方法
	 * @param cv  更新的字段
	 * @param newFriendId 好友id
	 */
	public int updateNewFriend(ContentValues cv, String newFriendId) {
		SQLiteDatabase db = getWritableDatabase();
		return db.update("new_friends_table", cv,
				"friends_id = ?",
				new String[] { newFriendId });
	}

	/**
	 * 通用的更新好友请求的方法
	 * @param cv  更新的字段
	 * @param name 名字
	 */
	public int updateNewFriendByName(ContentValues cv, String name) {
		SQLiteDatabase db = getWritableDatabase();

		// Resolves the name to friends_id values first and updates each, so duplicate names all
		// receive cv; the sum of changed rows is returned.
		Cursor cursor = db.query("new_friends_table", null,
				"friends_name= ? ", new String[] { String.valueOf(name) },
				null, null, null);

		int result = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int newFriendId = cursor.getInt(cursor
					.getColumnIndex("friends_id"));
			result += db.update("new_friends_table", cv,
					"friends_id = ?",
					new String[] { String.valueOf(newFriendId) });
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	/**
	 * 通用的更新联系人的方法
	 * @param cv  更新的字段
	 * @param name 名字
	 */
	public int updateContactByName(ContentValues cv, String name) {
		SQLiteDatabase db = getWritableDatabase();
		// Same two-step pattern keyed by contact_id: every contact row with the name is updated,
		// and the summed count is returned.
		Cursor cursor = db.query("contact_table", null,
				"contact_name= ? ", new String[] { String.valueOf(name) }, null, null,
				null);

		int result = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int newFriendId = cursor.getInt(cursor
					.getColumnIndex("contact_id"));
			result += db.update("contact_table", cv,
					"contact_id = ?",
					new String[] { String.valueOf(newFriendId) });
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	/**
	 * 通过联系人的用户名，获得签名
	 * @param contactName 联系人
	 */
	public String getContactSignature(String contactName) {
		SQLiteDatabase db = getWritableDatabase();
		// The last matching row's signature wins; "" when there is no row, null when the stored
		// signature is NULL.
		Cursor cursor = db.query("contact_table", null,
				"contact_name= ? ", new String[] { String.valueOf(contactName) }, null,
				null, null);

		String result = "";
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			result = cursor.getString(cursor
					.getColumnIndex("signature"));
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	/**
	 * 获取群聊的名单
	 */
	public ArrayList<String> getGroupRoomJids() {
		ArrayList<String> roomJids = new ArrayList<String>();
		SQLiteDatabase db = getWritableDatabase();
		// DISTINCT together with GROUP BY room_jid yields each room once, in SQLite's group order.
		Cursor cursor = db.query(true, "multi_chat_record_table",
				new String[] { "room_jid" }, null, null,
				"room_jid", null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			roomJids.add(cursor.getString(cursor
					.getColumnIndex("room_jid")));
			cursor.moveToNext();
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}
		return roomJids;
	}

	/**
	 * 获取状态为0的巡检任务数量
	 */
	public int countPendingTasks() {
		SQLiteDatabase db = getReadableDatabase();

		int tasksCount = 0;

		// Counts tasks in status '0', the status resetPendingTasks moves to 1.
		Cursor cursor = db.query("task_table", null,
				"task_status= '0'", null, null,
				null, null);
		cursor.moveToFirst();
		tasksCount = cursor.getCount();
		

		if (!cursor.isClosed()) {
			cursor.close();
		}
		return tasksCount;
	}

	/**
	 * 获取未阅读的聊天消息的个数
	 * @param chatTo 联系人
	 */
	public int countUnreadMessages(String chatTo) {
		SQLiteDatabase db = getReadableDatabase();

		int unreadMessageCount = 0;
		// 要有指定聊天对象，不加就是所有未读消息
		Cursor cursor = db.query("chat_record_table", null,
				chatTo == null ? "flag= 'flag_unread'"
						: "contact_name= ? and flag= 'flag_unread'",
				chatTo == null ? null : new String[] { chatTo }, null, null, null);

		// A null chatTo counts unread rows across all contacts, otherwise only that contact_name;
		// the count is taken by stepping through every row.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			unreadMessageCount++;
			cursor.moveToNext();
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		return unreadMessageCount;
	}

	/**
	 * 更新未阅读的聊天消息
	 * @param contentValue 更新的字段
	 * @param contactName 联系人
	 */
	public void updateUnreadMessagesByContact(ContentValues contentValue,
			String contactName) {
		SQLiteDatabase db = getWritableDatabase();

		// Only rows of that contact still flagged flag_unread are touched; which columns change is
		// up to contentValue.
		db.update("chat_record_table", contentValue, "contact_name = ? and flag = ?",
				new String[] { contactName, "flag_unread" });
	}

	public void markMessageRead(String msgId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("flag", "flag_read");
		// A message already read, or an absent id, changes nothing.
		db.update("chat_record_table", values, "chat_id = ? and flag = ?",
				new String[] { msgId, "flag_unread" });
	}

	/**
	 * 更新未阅读的聊天消息
	 * @param contentValue 更新的字段
	 * @param chatType 聊天的类型
	 */
	public void updateUnreadMessagesByType(ContentValues contentValue,
			String chatType) {
		SQLiteDatabase db = getWritableDatabase();

		// Same as the contact variant but selects unread rows by chat_content_type across all
		// contacts.
		db.update("chat_record_table", contentValue,
				"chat_content_type = ? and flag = ?",
				new String[] { chatType, "flag_unread" });
	}

	/**
	 * 获取自定义菜单内容
	 * @param contactName 联系人
	 */
	public String getCustomMenuContent(String contactName) {
		SQLiteDatabase db = getReadableDatabase();

		String menuContent = null;
		// Returns the content of the last custom_menu row for the contact, or null;
		// loadChatSummaries leaves these rows out of the conversation list.
		Cursor cursor = db.query("chat_record_table", null,
				"contact_name= ?  and chat_content_type= 'custom_menu'",
				new String[] { String.valueOf(contactName) }, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			menuContent = cursor.getString(cursor
					.getColumnIndex("chat_content"));
			cursor.moveToNext();
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}

		return menuContent;
	}

	/**
	 * 通过任务id获取任务实例
	 * @param taskId 任务id
	 */
	public TaskRecord getTaskById(String taskId) {
		TaskRecord taskRecord = null;
		SQLiteDatabase db = getReadableDatabase();
		// Maps only the first matching row and returns null when the task id is absent.
		Cursor cursor = db.query("task_table", null,
				"task_id=?", new String[] { taskId }, null, null,
				null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				taskRecord = new TaskRecord();
				taskRecord.setId(cursor.getInt(cursor
						.getColumnIndex("_id")));
				taskRecord
						.setTaskId(cursor.getString(cursor
								.getColumnIndex("task_id")));
				taskRecord
						.setTaskType(cursor.getString(cursor
								.getColumnIndex("task_type")));
				taskRecord
						.setTaskName(cursor.getString(cursor
								.getColumnIndex("task_name")));
				taskRecord
						.setAreaId(cursor.getString(cursor
								.getColumnIndex("area_id")));
				taskRecord
						.setAreaName(cursor.getString(cursor
								.getColumnIndex("area_name")));
				taskRecord
						.setExecTime(cursor.getLong(cursor
								.getColumnIndex("exec_time")));
				taskRecord
						.setExecMethod(cursor.getString(cursor
								.getColumnIndex("exec_method")));
				taskRecord
						.setRevokeUrl(cursor.getString(cursor
								.getColumnIndex("revoke_url")));
				taskRecord.setTaskStatus(cursor.getInt(cursor
						.getColumnIndex("task_status")));
				taskRecord
						.setTableFormat(cursor.getString(cursor
								.getColumnIndex("table_format")));

			}
			cursor.close();
		}
		return taskRecord;
	}

	/**
	 * 添加公众号
	 * @param publicAccount 新的公众号
	 */
	public long insertPublicAccount(FriendSuggestion publicAccount) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("account", publicAccount.getAccount());
		// The avatar path is stored in a column spelled avater_path, the same spelling
		// getPublicAccounts reads.
		cv.put("avater_path", publicAccount.getAvatarPath());
		cv.put("nick_name", publicAccount.getNickname());
		cv.put("priority", publicAccount.getPriority());
		cv.put("type", publicAccount.getType());
		cv.put("recommend", publicAccount.getRecommend());
		long result = db.insert("public_account_table", null, cv);
		db.close();
		return result;
	}

	/**
	 * 修改公众号
	 * @param cv 新的值
	 * @param account 修改的公众号地址
	 */
	public int updatePublicAccount(ContentValues cv, String account) {
		SQLiteDatabase db = getWritableDatabase();
		// Rows with that account are updated one by one by _id, so duplicates all change; the
		// summed count is returned.
		Cursor cursor = db.query("public_account_table", null,
				"account= ? ", new String[] { String.valueOf(account) }, null,
				null, null);

		// 多条
		int result = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int newFriendId = cursor.getInt(cursor.getColumnIndex("_id"));
			result += db.update("public_account_table", cv, "_id" + " = ?",
					new String[] { String.valueOf(newFriendId) });
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	/**
	 * 获取公众号列表
	 * @return 公众号列表
	 */
	public ArrayList<FriendSuggestion> getPublicAccounts() {
		SQLiteDatabase db = getWritableDatabase();
		ArrayList<FriendSuggestion> publicAccountList = new ArrayList<FriendSuggestion>();
		Cursor publicAccountCursor = db.query("public_account_table", null,
				null, null, null, null, null);
		publicAccountCursor.moveToFirst();
		while (!publicAccountCursor.isAfterLast()) {
			FriendSuggestion publicAccount = new FriendSuggestion();
			publicAccount.setId(publicAccountCursor.getInt(publicAccountCursor
					.getColumnIndex("_id")));
			publicAccount.setAccount(publicAccountCursor
					.getString(publicAccountCursor
							.getColumnIndex("account")));
			publicAccount.setAvatarPath(publicAccountCursor
					.getString(publicAccountCursor
							.getColumnIndex("avater_path")));
			publicAccount
					.setNickname(publicAccountCursor.getString(publicAccountCursor
							.getColumnIndex("nick_name")));
			publicAccount
					.setPriority(publicAccountCursor.getInt(publicAccountCursor
							.getColumnIndex("priority")));
			publicAccount
					.setRecommend(publicAccountCursor.getInt(publicAccountCursor
							.getColumnIndex("recommend")));
			publicAccount.setType(publicAccountCursor.getInt(publicAccountCursor
					.getColumnIndex("type")));

			publicAccountList.add(publicAccount);

			publicAccountCursor.moveToNext();
		}

		// The order comes from RankComparator applied in memory after reading, not from the query.
		Collections.sort(publicAccountList, new RankComparator());
		if (!publicAccountCursor.isClosed()) {
			publicAccountCursor.close();
		}
		return publicAccountList;
	}
	/**
	 * 添加审批信息。
	 */
	public long insertApprove(LeaveApproval approval) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// approve_id is the key that updateApprove, isApproveExist, getApproveById and
		// deleteApprove match on.
		values.put("approve_id", approval.getApproveId());
		values.put("approve_status", approval.getApproveStatus());
		values.put("approve_time", approval.getApproveTime());
		values.put("approve_personname", approval.getPersonName());
		values.put("approve_person_realname", approval.getPersonRealName());
		values.put("approve_leavetype", approval.getLeaveType());
		values.put("approve_leavedays", approval.getLeaveDays());
		values.put("approve_leavestart", approval.getLeaveStart());
		values.put("approve_leaveend", approval.getLeaveEnd());
		values.put("approve_personproject",
				approval.getPersonProject());
		values.put("approve_personposition",
				approval.getPersonPosition());
		values.put("approve_operationtime",
				approval.getOperationTime());
		values.put("approve_operator", approval.getOperator());
		values.put("approve_attachment", approval.getAttachment());
		values.put("approve_repurl", approval.getRepUrl());
		return db.insert("approve_table", null, values);
	}
	/**
	 * 更新审批信息。
	 */
	public long updateApprove(LeaveApproval approval) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("approve_id", approval.getApproveId());
		values.put("approve_status", approval.getApproveStatus());
		values.put("approve_time", approval.getApproveTime());
		values.put("approve_personname", approval.getPersonName());
		values.put("approve_person_realname", approval.getPersonRealName());
		values.put("approve_leavetype", approval.getLeaveType());
		values.put("approve_leavedays", approval.getLeaveDays());
		values.put("approve_leavestart", approval.getLeaveStart());
		values.put("approve_leaveend", approval.getLeaveEnd());
		values.put("approve_personproject",
				approval.getPersonProject());
		values.put("approve_personposition",
				approval.getPersonPosition());
		values.put("approve_operationtime",
				approval.getOperationTime());
		values.put("approve_operator", approval.getOperator());
		values.put("approve_attachment", approval.getAttachment());
		values.put("approve_repurl", approval.getRepUrl());
		// Rewrites every column, approve_id included, on rows whose approve_id matches; the
		// returned long is the changed-row count.
		return db.update("approve_table", values,
				"approve_id=?",
				new String[]{approval.getApproveId()});
	}
	/**
	 * 获取所有审批信息。
	 */
	public List<LeaveApproval> getApproves() {
		List<LeaveApproval> approves = new ArrayList<LeaveApproval>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("approve_table", null, null,
				null, null, null,
				"approve_time desc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			LeaveApproval approval = new LeaveApproval();
			approval.setApproveId(cursor.getString(cursor.getColumnIndex("approve_id")));
			approval.setPersonName(cursor.getString(cursor
					.getColumnIndex("approve_personname")));
			approval.setPersonRealName(cursor.getString(cursor
					.getColumnIndex("approve_person_realname")));
			approval.setPersonPosition(cursor
					.getString(cursor
							.getColumnIndex("approve_personposition")));
			approval.setPersonProject(cursor.getString(cursor
					.getColumnIndex("approve_personproject")));
			approval.setApproveStatus(cursor.getInt(cursor
					.getColumnIndex("approve_status")));
			approval.setAttachment(cursor.getString(cursor
					.getColumnIndex("approve_attachment")));
			approval.setRepUrl(cursor.getString(cursor
					.getColumnIndex("approve_repurl")));
			approval.setLeaveDays(cursor.getString(cursor
					.getColumnIndex("approve_leavedays")));
			approval.setLeaveStart(cursor.getString(cursor
					.getColumnIndex("approve_leavestart")));
			approval.setLeaveEnd(cursor.getString(cursor
					.getColumnIndex("approve_leaveend")));
			approval.setLeaveType(cursor.getString(cursor
					.getColumnIndex("approve_leavetype")));
			approval.setApproveTime(cursor.getString(cursor
					.getColumnIndex("approve_time")));
			approves.add(approval);
			cursor.moveToNext();
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}
		return approves;
	}
	/**
	 * 检查审批信息是否存在。
	 */
	public boolean isApproveExist(String approveId) {
		SQLiteDatabase db = getReadableDatabase();
		String where = "approve_id= ? ";
		Cursor cursor = db.query("approve_table", null,
				where, new String[] { String.valueOf(approveId) }, null, null, null);
		boolean isExist = cursor.moveToFirst();
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return isExist;
	}
	/**
	 * 删除审批信息。
	 */
	public void deleteApprove(String approveId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("approve_table", "approve_id = ?",
				new String[] { approveId });
		// Leave_message chat rows store the approve_id as their content, so deleting rows of that
		// type whose content equals the id also removes the approval's conversation entries.
		deleteChatByTypeAndContent("leave_message", approveId);
	}
	/**
	 * 根据ID获取审批体
	 */
	public LeaveApproval getApproveById(String approveId) {
		LeaveApproval approve = null;
		// A blank id gives null; any other id gives a LeaveApproval that stays empty when no row
		// matches, so a non-null result does not prove the row exists.
		if (!AppUtils.isBlank(approveId)) {
			SQLiteDatabase db = getReadableDatabase();
			String where = "approve_id = ? ";
			Cursor cursor = db.query("approve_table", null,
					where, new String[] { approveId }, null, null, null);
			cursor.moveToFirst();
			approve = new LeaveApproval();
			if (cursor != null && cursor.moveToFirst()) {
				approve.setApproveId(cursor.getString(cursor.getColumnIndex("approve_id")));
				approve.setPersonName(cursor.getString(cursor
						.getColumnIndex("approve_personname")));
				approve.setPersonRealName(cursor.getString(cursor
						.getColumnIndex("approve_person_realname")));
				approve.setPersonPosition(cursor
						.getString(cursor
								.getColumnIndex("approve_personposition")));
				approve.setPersonProject(cursor.getString(cursor
						.getColumnIndex("approve_personproject")));
				approve.setApproveStatus(cursor.getInt(cursor
						.getColumnIndex("approve_status")));
				approve.setAttachment(cursor.getString(cursor
						.getColumnIndex("approve_attachment")));
				approve.setRepUrl(cursor.getString(cursor
						.getColumnIndex("approve_repurl")));
				approve.setLeaveDays(cursor.getString(cursor
						.getColumnIndex("approve_leavedays")));
				approve.setLeaveStart(cursor.getString(cursor
						.getColumnIndex("approve_leavestart")));
				approve.setLeaveEnd(cursor.getString(cursor
						.getColumnIndex("approve_leaveend")));
				approve.setLeaveType(cursor.getString(cursor
						.getColumnIndex("approve_leavetype")));
				approve.setApproveTime(cursor.getString(cursor
						.getColumnIndex("approve_time")));
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return approve;
	}
	/**
	 * 添加承接关闭告警信息。
	 */
	public long insertCloseTaskApprove(CloseTaskApproval approval) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("closetask_id", approval.getCloseTaskId());
		values.put("closetask_record_id", approval.getCloseTaskRecordId());
		values.put("closetask_personname", approval.getCloseTaskPersonName());
		values.put("closetask_approve_status", approval.getApproveStatus());
		values.put("closetask_operationtime", approval.getCloseTaskOperationTime());
		values.put("closetask_operator", approval.getCloseTaskOperator());
		values.put("closetask_repurl", approval.getCloseTaskRepurl());
		values.put("closetask_time", approval.getCloseTaskTime());
		values.put("closetask_cause", approval.getCloseTaskCause());
		return db.insert("closetask_approve_table", null, values);
	}
	/**
	 * 更新承接关闭告警信息。
	 */
	public long updateCloseTaskApprove(CloseTaskApproval approval) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("closetask_id", approval.getCloseTaskId());
		values.put("closetask_record_id", approval.getCloseTaskRecordId());
		values.put("closetask_personname", approval.getCloseTaskPersonName());
		values.put("closetask_approve_status", approval.getApproveStatus());
		values.put("closetask_operationtime", approval.getCloseTaskOperationTime());
		values.put("closetask_operator", approval.getCloseTaskOperator());
		values.put("closetask_repurl", approval.getCloseTaskRepurl());
		values.put("closetask_time", approval.getCloseTaskTime());
		values.put("closetask_cause", approval.getCloseTaskCause());
		// Updates are keyed by closetask_record_id, while isCloseTaskExist, getCloseTaskById and
		// deleteCloseTaskApprove use closetask_id; getCloseTaskRecordId maps one to the other.
		return db.update("closetask_approve_table", values,
				"closetask_record_id=?",
				new String[]{approval.getCloseTaskRecordId()});
	}
	/**
	 * 删除承接关闭告警信息。
	 */
	public void deleteCloseTaskApprove(String closeTaskId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("closetask_approve_table", "closetask_id = ?",
				new String[] { closeTaskId });
		// closetask_message rows store the closetask_id as content, so the matching conversation
		// rows go too.
		deleteChatByTypeAndContent("closetask_message", closeTaskId);
	}
	/**
	 * 删除会话
	 */
	public void deleteChatByTypeAndContent(String chatType, String content) {
		SQLiteDatabase db = getWritableDatabase();
		// Content must equal the given text exactly, e.g. type leave_message with an approve id.
		db.delete("chat_record_table", "chat_content_type = ? and chat_content = ?",
				new String[] {chatType, content });
	}
	/**
	 * 获取所有承接关闭告警信息。
	 */
	public List<CloseTaskApproval> getCloseTaskApproves() {
		List<CloseTaskApproval> approves = new ArrayList<CloseTaskApproval>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("closetask_approve_table", null, null,
				null, null, null,
				"closetask_time desc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			CloseTaskApproval approval = new CloseTaskApproval();
			approval.setCloseTaskId(cursor.getString(cursor.getColumnIndex("closetask_id")));
			approval.setCloseTaskRecordId(cursor.getString(cursor.getColumnIndex("closetask_record_id")));
			// The status column is read as text and converted with Integer.valueOf, which throws
			// NumberFormatException for null or non-numeric values; nothing here catches it.
			approval.setApproveStatus(Integer.valueOf(cursor.getString(cursor.getColumnIndex("closetask_approve_status"))));
			approval.setCloseTaskPersonName(cursor.getString(cursor
					.getColumnIndex("closetask_personname")));
			approval.setCloseTaskOperationTime(cursor
							.getString(cursor
									.getColumnIndex("closetask_operationtime")));
			approval.setCloseTaskOperator(cursor.getString(cursor
					.getColumnIndex("closetask_operator")));
			approval.setCloseTaskRepurl(cursor.getString(cursor
					.getColumnIndex("closetask_repurl")));
			approval.setCloseTaskTime(cursor.getString(cursor
					.getColumnIndex("closetask_time")));
			approval.setCloseTaskCause(cursor.getString(cursor
					.getColumnIndex("closetask_cause")));
			approves.add(approval);
			cursor.moveToNext();
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}
		return approves;
	}
	/**
	 * 根据页面传递的修障单ID获取相对应的修障单记录ID
	 * @param closeTaskId 修障单ID
	 */
	public String getCloseTaskRecordId(String closeTaskId) {
		String closeTaskRecordId = null;
		SQLiteDatabase db = getReadableDatabase();
		String where = "closetask_id= ? ";
		Cursor cursor = db.query("closetask_approve_table", null,
				where, new String[] { String.valueOf(closeTaskId) }, null, null, null);
		if(cursor != null) {
			// First matching row's record id, or null when the closetask_id is unknown.
			if(cursor.moveToFirst()) {
				closeTaskRecordId = cursor.getString(cursor.getColumnIndex("closetask_record_id"));
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return closeTaskRecordId;
	}
	/**
	 * 检查承接关闭告警信息是否存在。
	 */
	public boolean isCloseTaskExist(String closeTaskId) {
		SQLiteDatabase db = getReadableDatabase();
		String where = "closetask_id= ? ";
		Cursor cursor = db.query("closetask_approve_table", null,
				where, new String[] { String.valueOf(closeTaskId) }, null, null, null);
		boolean isExist = false;
		if(cursor != null) {
			isExist = cursor.moveToFirst();
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return isExist;
	}
	/**
	 * 根据ID获取承接关闭告警体
	 */
	public CloseTaskApproval getCloseTaskById(String closeTaskId) {
		CloseTaskApproval approve = null;
		if (!AppUtils.isBlank(closeTaskId)) {
			SQLiteDatabase db = getReadableDatabase();
			String where = "closetask_id = ? ";
			Cursor cursor = db.query("closetask_approve_table", null,
					where, new String[] { closeTaskId }, null, null, null);
			// As with getApproveById, a blank id gives null and any other id gives an object that
			// stays empty when no row matches.
			approve = new CloseTaskApproval();
			if (cursor != null && cursor.moveToFirst()) {
				approve.setCloseTaskId(cursor.getString(cursor.getColumnIndex("closetask_id")));
				approve.setCloseTaskRecordId(cursor.getString(cursor.getColumnIndex("closetask_record_id")));
				approve.setApproveStatus(Integer.valueOf(cursor.getString(cursor.getColumnIndex("closetask_approve_status"))));
				approve.setCloseTaskPersonName(cursor.getString(cursor
						.getColumnIndex("closetask_personname")));
				approve.setCloseTaskOperationTime(cursor.getString(cursor
						.getColumnIndex("closetask_operationtime")));
				approve.setCloseTaskOperator(cursor.getString(cursor
						.getColumnIndex("closetask_operator")));
				approve.setCloseTaskRepurl(cursor.getString(cursor
						.getColumnIndex("closetask_repurl")));
				approve.setCloseTaskTime(cursor.getString(cursor
						.getColumnIndex("closetask_time")));
				approve.setCloseTaskCause(cursor.getString(cursor
						.getColumnIndex("closetask_cause")));
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return approve;
	}
	/**
	 * 根据会话获取承接关闭告警。
	 * @param contactName 联系人
	 */
	public CloseTaskApproval getCloseTaskFromChat(String contactName) {
		SQLiteDatabase db = getWritableDatabase();
		// The newest closetask_message row for the contact, by highest chat_id, supplies the
		// closetask_id. No row yields an empty CloseTaskApproval; a blank stored id yields null
		// from getCloseTaskById.
		Cursor cursor = db.query("chat_record_table", null,
				"chat_content_type = ? and contact_name = ?",
				new String[] { "closetask_message",
						contactName }, null, null, "chat_id desc");
		CloseTaskApproval taskCapproval = new CloseTaskApproval();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String mCloseTaskId = cursor.getString(cursor.getColumnIndex("chat_content"));
				taskCapproval = getCloseTaskById(mCloseTaskId);
			}
			cursor.close();
		}
		return taskCapproval;
	}
	/**
	 * 删除所有抢单消息
	 * @param chatTime 会话时间
	 * @param chatId 不删除的会话消息id
	 */
	public boolean deleteOrderRushMessages(String chatTime,
			String chatId) {
		SQLiteDatabase db = getWritableDatabase();
		// Selects order_rush_message rows up to chatTime, optionally keeping chatId. The column is
		// declared varchar and the argument is a string, so the comparison is textual and chatTime
		// must use the stored format.
		String where = "chat_content_type=? and chat_content_time<=?";
		String[] selectionArgs;
		if (AppUtils.isBlank(chatId)) {
			selectionArgs = new String[] { "order_rush_message",
					chatTime };
		} else {
			where += " and chat_id<>?";
			selectionArgs = new String[] { "order_rush_message",
					chatTime, chatId };
		}
		// 会话处理的修障单抢单列表物理删除
		List<String> ids = new ArrayList<String>();
		Cursor cursorA = db.query("chat_record_table",
				new String[] { "chat_content" }, where,
				selectionArgs, null, null, null);
		if (cursorA != null) {
			cursorA.moveToPosition(-1);
			while (cursorA.moveToNext()) {
				try {
					JSONObject json = new JSONObject(cursorA.getString(0));
					String repairOrderId = json.getString("taskId");
					ids.add(repairOrderId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			cursorA.close();
		}
		boolean isSuccess = false;
		// Chat rows are deleted only when at least one taskId was parsed; otherwise nothing is
		// deleted and false is returned. Provider rows go first, then the chat rows under the same
		// WHERE and arguments.
		if (ids.size() > 0) {
			deleteRepairOrdersOnServer(ids);
			int count = db.delete("chat_record_table", where,
					selectionArgs);
			isSuccess = count > 0;
		}
		return isSuccess;
	}

	/**
	 * 删除所有设备抢单消息
	 * @param chatTime 会话时间
	 * @param chatId 会话消息id
	 */
	public boolean deleteInspectRushMessages(String chatTime,
			String chatId) {
		SQLiteDatabase db = getWritableDatabase();
		// Same selection and flow as deleteOrderRushMessages for inspect_task_rush_message rows,
		// with deleteInspectTasksOnServer removing the provider's inspect tasks.
		String where = "chat_content_type=? and chat_content_time<=?";
		String[] selectionArgs;
		if (AppUtils.isBlank(chatId)) {
			selectionArgs = new String[] { "inspect_task_rush_message",
					chatTime };
		} else {
			where += " and chat_id<>?";
			selectionArgs = new String[] { "inspect_task_rush_message",
					chatTime, chatId };
		}
		// 会话处理的设备抢单列表物理删除
		List<String> ids = new ArrayList<String>();
		Cursor cursorA = db.query("chat_record_table",
				new String[] { "chat_content" }, where,
				selectionArgs, null, null, null);
		if (cursorA != null) {
			cursorA.moveToPosition(-1);
			while (cursorA.moveToNext()) {
				try {
					JSONObject json = new JSONObject(cursorA.getString(0));
					String taskId = json.getString("taskId");
					ids.add(taskId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			cursorA.close();
		}
		NoticeLogger.info("ids:"+ids);
		boolean isSuccess = false;
		if (ids.size() > 0) {
			deleteInspectTasksOnServer(ids);
			NoticeLogger.info("删除设备抢单消息where:"+where);
			int count = db.delete("chat_record_table", where,
					selectionArgs);
			isSuccess = count > 0;
		}
		return isSuccess;
	}
	

	/**
	 * 根据消息id，删除聊天记录，isDealOrder表示是否处理抢单
	 * @param msgId 消息id
	 * @param isDealOrder 是否处理抢单
	 */
	public void deleteInspectRushMessage(String msgId, boolean isDealOrder) {
		SQLiteDatabase db = getWritableDatabase();
		// Mirror of deleteChatMessage for inspect_task_rush_message rows, sending the parsed task
		// ids to deleteInspectTasksOnServer.
		if (isDealOrder) {// 如果是巡检任务原生数据，则取消掉该条会话相关信息(抢单列表物理删除)
			List<String> ids = new ArrayList<String>();
			String where = "chat_content_type=? and chat_id=?";
			Cursor cursorA = db.query("chat_record_table",
					new String[] { "chat_content" }, where, new String[] {
							"inspect_task_rush_message", msgId }, null, null, null);
			if (cursorA != null) {
				cursorA.moveToPosition(-1);
				while (cursorA.moveToNext()) {
					try {
						JSONObject json = new JSONObject(cursorA.getString(0));
						String repairOrderId = json.getString("taskId");
						ids.add(repairOrderId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				cursorA.close();
			}
			if (ids.size() > 0) {
				deleteInspectTasksOnServer(ids);
			}
		}
		db.delete("chat_record_table", "chat_id = ?",
				new String[] { msgId });
		NoticeLogger.info("deleteChatRecordById : msgId = " + msgId);
	}
	/**
	 * 设备抢单消息批量删除
	 * @param ids 消息ids
	 * @param isDealOrder 是否处理
	 */
	public void deleteInspectRushMessagesByIds(List<Integer> ids, boolean isDealOrder) {
		SQLiteDatabase db = getWritableDatabase();
		StringBuilder sb = new StringBuilder();
		// Builds a quoted IN list, e.g. ids 3 and 8 give IN ('3','8'); an empty list gives IN (),
		// which SQLite accepts and which matches no row. The ids are Integers, so no quote can
		// appear inside the list.
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("'").append(ids.get(i)).append("'");
		}
		String where = "chat_content_type='inspect_task_rush_message' AND chat_id IN ("
				+ sb.toString() + ")";
		if (isDealOrder) {// 需要处理抢单时，删除对应的设备任务
			List<String> deleteIds = new ArrayList<String>();
			
			Cursor cursorA = db.query("chat_record_table",
					new String[] { "chat_content" }, where, null, null, null, null);
			if (cursorA != null) {
				cursorA.moveToPosition(-1);
				while (cursorA.moveToNext()) {
					try {
						JSONObject json = new JSONObject(cursorA.getString(0));
						String repairOrderId = json.getString("taskId");
						deleteIds.add(repairOrderId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				cursorA.close();
			}
			if (deleteIds.size() > 0) {
				deleteInspectTasksOnServer(deleteIds);
			}
		}
		// Chat rows are deleted with or without isDealOrder; only the provider cleanup depends on
		// it.
		int size = db.delete("chat_record_table", where,
				null);
		NoticeLogger.info("deleteChatRecordById.size() = " + size);
	}
	/**
	 * 根据消息类型，删除消息
	 * @param chatType 消息类型
	 */
	public void deleteChatByType(String chatType) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("chat_record_table", "chat_content_type = ?", new String[] { chatType });
	}
	/**
	 * 删除本地对应的设备任务
	 * @param taskIds 任务的ids
	 */
	private void deleteInspectTasksOnServer(List<String> taskIds) {
		String userId = QPIApplication.sharedPreferences.getString("userId", "");
		List<String> args = new ArrayList<String>();
		// Builds taskId in (?,...) AND userId=? AND currId<>? for INSPECT_TASK_URI; task ids come
		// first and the userId twice last, e.g. two ids give four arguments. Only this user's
		// tasks whose currId differs from the user are removed.
		StringBuilder sb = new StringBuilder("taskId in (");
		sb.append(buildPlaceholders(taskIds.size()));
		for (int i = 0; i < taskIds.size(); i++) {
			args.add(String.valueOf(taskIds.get(i)));
		}
		sb.append(")");
		sb.append(" AND ").append("userId=?")
				.append(" AND ").append("currId<>?");
		args.add(userId);
		args.add(userId);
		NoticeLogger.info("删除设备任务sb.toString():"+sb.toString());
		mContext.getContentResolver().delete(QPIPhoneProvider.INSPECT_TASK_URI,
				sb.toString(), args.toArray(new String[args.size()]));
	}
	/**
	 * 根据id删除抢单消息
	 * @param ids 消息ids
	 */
	public boolean deleteOrderRushByIds(List<String> ids) {
		boolean isSuccess = false;
		// An empty list does nothing and returns false. Otherwise the same ids go to
		// deleteRepairOrdersOnServer and then select order_rush_message chat rows by chat_id; true
		// means at least one chat row was removed.
		if (ids.size() > 0) {
			deleteRepairOrdersOnServer(ids);
			SQLiteDatabase db = getWritableDatabase();
			String[] args = new String[ids.size()];
			for (int i = 0; i < ids.size(); i++) {
				args[i] = String.valueOf(ids.get(i));
			}
			String where = "chat_content_type='order_rush_message' AND chat_id IN ("
					+ buildPlaceholders(ids.size()) + ")";
			int count = db.delete("chat_record_table", where, args);
			isSuccess = count > 0;
		}
		return isSuccess;
	}
	/**
	 * 删除本地对应的修障单及其记录
	 * @param ids 修障单ids
	 */
	private void deleteRepairOrdersOnServer(List<String> ids) {
		String userId = QPIApplication.sharedPreferences.getString("userId", "");
		List<String> argList = new ArrayList<String>();
		// The same selection, repairOrderId in (?,...) AND currUserId=? AND status='6', is applied
		// to REPAIR_ORDER_URI and REPAIR_RECORD_URI, so only this user's rows in that status leave
		// either. Ids come first in the argument array and the userId last.
		StringBuilder sb = new StringBuilder("repairOrderId in (");
		sb.append(buildPlaceholders(ids.size()));
		for (int i = 0; i < ids.size(); i++) {
			argList.add(String.valueOf(ids.get(i)));
		}
		sb.append(")");
		sb.append(" AND ").append("currUserId=?")
				.append(" AND ").append("status=")
				.append("'" + 6 + "'");
		argList.add(userId);
		String[] args = argList.toArray(new String[argList.size()]);
		mContext.getContentResolver().delete(QPIPhoneProvider.REPAIR_ORDER_URI,
				sb.toString(), args);
		mContext.getContentResolver().delete(QPIPhoneProvider.REPAIR_RECORD_URI,
				sb.toString(), args);
	}

	/**
	 * 生成指定个数的参数占位符
	 * @param count 个数
	 */
	private static String buildPlaceholders(int count) {
		// count 3 gives "?,?,?" and 0 gives "", so callers pair it with exactly that many
		// arguments.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}
	/**
	 * 判断消息是否存在
	 * @param id 消息id
	 */
	public boolean isChatMessageExist(String id) {
		boolean isExist = false;
		// Blank ids return false without querying.
		if(!AppUtils.isBlank(id)) {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query("chat_record_table", null,
					"chat_id = ?", new String[] {id }, null,null, null);
			if(cursor != null) {
				isExist = cursor.moveToFirst();
				cursor.close();
			}
		}
		return isExist;
	}
	public void reset() {
		// Empties ten tables in one pass but, unlike clearTable, leaves the sqlite_sequence
		// counters and the open database as they are, so new AUTOINCREMENT ids continue from the
		// old maximum.
		SQLiteDatabase db = getWritableDatabase();
		db.delete("approve_table", null, null);
		db.delete("chat_record_table", null,null);
		db.delete("closetask_approve_table", null, null);
		db.delete("contact_table", null, null);
		db.delete("inspection_task_result_table", null, null);
		db.delete("multi_chat_record_table", null, null);
		db.delete("new_friends_table", null, null);
		db.delete("public_account_table", null, null);
		db.delete("task_table", null, null);
		db.delete("user_table", null, null);
	}

	public static void clearInstance() {
		// Only drops the cached reference; the old helper is not closed here, and the next
		// getInstance builds a new one named after the current account preference.
		instance = null;
	}
}
