/*
 * Describes the schema of the app's local SQLite database NOTICE.db as string constants: table
 * names, column names, and CREATE statements built by joining those names. It also holds key
 * strings for push messages and a few group and avatar marker values. Every field is static final
 * and built only from literals, so the statements are compile-time constants and callers get the
 * joined text inlined. One constant such as TASK_ID or HEAD_IMAGE_LOCAL_PATH can name a column in
 * several statements at once. Every table statement except the temporary one uses IF NOT EXISTS,
 * so running it against an existing database leaves that table's current columns as they are.
 */
package com.selnedor.util;

public class DatabaseConstants {

    /**
     * _id is the autoincrement primary key of the task, approve, close-task approve, public
     * account and inspection result tables. The contact, user, new friends and both chat tables
     * use their own key columns instead.
     */
    public final static String _ID = "_id";

    /**
     * 数据库名称
     */
    public final static String DATABASE_NAME = "NOTICE.db";

    /**
     * Schema version kept next to DATABASE_NAME. The CREATE statements skip tables that already
     * exist, so on their own they never change the columns of a table already on a device.
     */
    public final static int DATABASE_VERSION = 7;

    /**
     * 联系人表 contact_table
     */
    public final static String CONTACT_TABLE = "contact_table";
    /**
     * Integer autoincrement key of the contact table.
     */
    public final static String CONTACT_ID = "contact_id";
    /**
     * Also a column of both chat record tables, where it sits beside the message fields.
     */
    public final static String CONTACT_NAME = "contact_name";
    /**
     * Shared by the contact and user tables.
     */
    public final static String GROUP_NAME = "group_name";
    /**
     * The SQL column name is the literal value, not the constant's name. It must stay spelled
     * exactly as it is, or existing contact, user and new friends tables will no longer match.
     */
    public final static String HEAD_IMAGE_LOCAL_PATH = "head_iamge_local_path";
    /**
     * Used by the contact and user tables; the new friends table stores its nickname under
     * NICK_NAME instead.
     */
    public final static String USER_NICK = "user_nick";
    public final static String PIN_YIN = "pin_yin";
    /**
     * Declared text in the contact table but integer in the new friends table, so the same column
     * name has a different type in each.
     */
    public final static String FRIENDS_STATUS = "friend_status";
    /**
     * Last column of both the contact and user tables.
     */
    public final static String SIGNATURE = "signature";

    /**
     * 用户信息表 user_table
     */
    public final static String USER_TABLE = "user_table";
    /**
     * Integer autoincrement key in the user table, but a plain TEXT column in the inspection
     * result table.
     */
    public final static String USER_ID = "user_id";
    public final static String USER_NAME = "user_name";
    /**
     * Used by the new friends and public account tables, not by the user table.
     */
    public final static String NICK_NAME = "nick_name";
    /**
     * Together with GENDER, this appears only in the user table.
     */
    public final static String AREA = "area";
    public final static String GENDER = "gender";

    /**
     * 新的朋友表 new_friends_table
     */
    public final static String NEW_FRIENDS_TABLE = "new_friends_table";
    /**
     * Integer autoincrement key of the new friends table.
     */
    public final static String FRIENDS_ID = "friends_id";
    public final static String FRIENDS_NAME = "friends_name";
    /**
     * Not a column in any CREATE statement here.
     */
    public final static String MY_NAME = "my_name";

    /**
     * 聊天记录表 chat_record_table
     */
    public final static String CHAT_RECORD_TABLE = "chat_record_table";
    /**
     * Rows are keyed by _id. task_id is an unconstrained text column, so the schema does not
     * reject two rows with the same task_id.
     */
    public final static String TASK_TABLE = "task_table";
    public final static String APPROVE_TABLE = "approve_table";
    public final static String CLOSETASK_APPROVE_TABLE = "closetask_approve_table";
    /**
     * Integer autoincrement key of both chat record tables.
     */
    public final static String CHAT_ID = "chat_id";
    /**
     * No CREATE statement here uses this; both chat tables keep direction in separate CHAT_TO and
     * CHAT_FROM columns.
     */
    public final static String CHAT_TO_OR_FROM = "chat_to_or_from";
    /**
     * The constant is called MESSAGE_TYPE, but the column it creates is chat_content_type.
     */
    public final static String MESSAGE_TYPE = "chat_content_type";
    public final static String CHAT_CONTENT = "chat_content";
    public final static String TASK_ID = "task_id";
    /**
     * A varchar column in both chat tables.
     */
    public final static String FLAG = "flag";
    /**
     * Stored as varchar in both chat tables, so it holds whatever text the writer supplies.
     */
    public final static String CHAT_CONTENT_TIME = "chat_content_time";
    /**
     * Together with FLAG_READ, this is not a column in any statement here.
     */
    public final static String FLAG_UNREAD = "flag_unread";
    public final static String FLAG_READ = "flag_read";
    public final static String TASK_TYPE = "task_type";
    public final static String TASK_NAME = "task_name";
    public final static String TASK_STATUS = "task_status";
    /**
     * Declared as long in the task table. SQLite accepts this type name and gives it NUMERIC
     * affinity, because it contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB.
     */
    public final static String EXEC_TIME = "exec_time";
    public final static String EXEC_METHOD = "exec_method";
    /**
     * A text column of the approve table, separate from its _id key.
     */
    public final static String APPROVE_ID = "approve_id";
    /**
     * Declared integer in the approve table.
     */
    public final static String APPROVE_STATUS = "approve_status";
    public final static String APPROVE_TIME = "approve_time";
    public final static String APPROVE_PERSONNAME = "approve_personname";
    public final static String APPROVE_REALPERSONNAME = "approve_person_realname";
    public final static String APPROVE_LEAVETYPE = "approve_leavetype";
    public final static String APPROVE_LEAVEDAYS = "approve_leavedays";
    public final static String APPROVE_LEAVESTART = "approve_leavestart";
    public final static String APPROVE_LEAVEEND = "approve_leaveend";
    public final static String APPROVE_PERSONPROJECT = "approve_personproject";
    public final static String APPROVE_PERSONPOSITION = "approve_personposition";
    public final static String APPROVE_OPERATIONTIME = "approve_operationtime";
    public final static String APPROVE_OPERATOR = "approve_operator";
    public final static String APPROVE_ATTACHMENT = "approve_attachment";
    public final static String APPROVE_REPURL = "approve_repurl";
    /**
     * Together with APPROVE_STATUS_AGREE, these are strings rather than columns; the
     * approve_status column itself is an integer.
     */
    public final static String APPROVE_STATUS_DENIED = "approve_denied";
    public final static String APPROVE_STATUS_AGREE = "approve_agree";
    /**
     * A text column of the close-task approve table, next to closetask_id.
     */
    public final static String CLOSETASK_RECORD_ID = "closetask_record_id";
    /**
     * The constant's name ends in TASK_ID, but the column it creates is closetask_id.
     */
    public final static String CLOSETASK_TASK_ID = "closetask_id";
    /**
     * Declared integer in the close-task approve table.
     */
    public final static String CLOSETASK_APPROVE_STATUS = "closetask_approve_status";
    public final static String CLOSETASK_OPERATIONTIME = "closetask_operationtime";
    public final static String CLOSETASK_OPERATOR = "closetask_operator";
    public final static String CLOSETASK_CAUSE = "closetask_cause";
    public final static String CLOSETASK_REPURL = "closetask_repurl";
    public final static String CLOSETASK_TIME = "closetask_time";
    public final static String CLOSETASK_PERSONNAME = "closetask_personname";
    /**
     * 缓存表 chat_temp_table
     */
    public final static String CHAT_TEMP_TABLE = "chat_temp_table";

    /**
     * 公众号表
     */
    public final static String PUBLIC_ACCOUNT_TABLE = "public_account_table";
    /**
     * This constant and those below, through EXPAND5, are columns of the public account table,
     * keyed by _id.
     */
    public final static String ACCOUNT = "account";
    /**
     * The column name is this literal value as written.
     */
    public final static String AVATER_PATH = "avater_path";
    /**
     * PRIORITY, TYPE and RECOMMEND are the integer columns of the public account table; its other
     * columns are text.
     */
    public final static String PRIORITY = "priority";
    public final static String TYPE = "type";
    public final static String RECOMMEND = "recommend";
    /**
     * EXPAND1 to EXPAND5 are text columns used by no other table here.
     */
    public final static String EXPAND1 = "expand1";
    public final static String EXPAND2 = "expand2";
    public final static String EXPAND3 = "expand3";
    public final static String EXPAND4 = "expand4";
    public final static String EXPAND5 = "expand5";
    /**
     * Not a column in any CREATE statement here.
     */
    public final static String SHOW_ALL_FRIENDS = "show_all_friends";

    /**
     * 巡检表
     */
    public final static String INSPECTION_TASK_RESULT_TABLE = "inspection_task_result_table";
    /**
     * Shared by the task and inspection result tables.
     */
    public final static String AREA_ID = "area_id";
    public final static String AREA_NAME = "area_name";
    /**
     * Shared by the task and inspection result tables.
     */
    public final static String REVOKE_URL = "revoke_url";
    /**
     * Appears only in the task table.
     */
    public final static String TABLE_FORMAT = "table_format";
    /**
     * The constant is called INSPECTION_RESULT_JSON, but the column it creates is table_value.
     */
    public final static String INSPECTION_RESULT_JSON = "table_value";
    /**
     * Stored as TEXT rather than integer in the inspection result table.
     */
    public final static String INSPECTION_RESULT_IS_COMMITTED = "is_commited";

    /**
     * 推送消息对应的key
     */
    public static final String TASK_MESSAGE = "task_message";
    /**
     * None of these message keys is used by any statement in this file.
     */
    public static final String INSPECT_TASK_MESSAGE = "inspect_task_message";
    public static final String INSPECT_TASK_RUSH_MESSAGE = "inspect_task_rush_message";
    public static final String PAIFA_TASK_MESSAGE = "paifa_task_message";
    public static final String FEEDBACK_DEAL_MESSAGE = "feedback_deal_message";
    /**
     * The constant is called HECHA_TASK_TIMEOUT_MESSAGE, but its value is hecha_task_message.
     */
    public static final String HECHA_TASK_TIMEOUT_MESSAGE = "hecha_task_message";
    public static final String LEAVE_MESSAGE = "leave_message";
    public static final String MAINTAIN_MESSAGE = "maintain_message";
    public static final String REMIND_MESSAGE = "remind_message";
    public static final String RICH_MEDIA_MESSAGE = "rich_media_message";
    public static final String CLOSETASKAPPROVE_MESSAGE = "closetask_message";
    public static final String NORMAL_MESSAGE = "normal_message";
    public static final String VOICE_MESSAGE = "voice_message";

    public static final String ORDER_RUSH_MESSAGE = "order_rush_message";
    /**
     * The constant is spelled TASK_READTIMR_MESSAGE, but its value is task_readtime_message.
     */
    public static final String TASK_READTIMR_MESSAGE = "task_readtime_message";
    public static final String WARNING_RECORD_MESSAGE = "warning_record_message";
    public static final String ORDER_APPROVE_PARTTIME_RESULT_MESSAGE = "order_approve_parttime_result_message";
    public static final String ORDER_APPROVE_PARTTIME_MESSAGE = "order_approve_parttime_message";
    /**
     * 自定义菜单key值
     */
    public static final String CUSTOM_MANU = "custom_menu";

    /**
     * 群组JID，Jabber ID的缩写
     */
    public static final String ROOM_JID = "room_jid";
    /**
     * CHAT_FROM and CHAT_TO are varchar columns of both chat tables.
     */
    public static final String CHAT_FROM = "chat_from";
    public static final String CHAT_TO = "chat_to";

    /**
     * Same layout as the chat record table, except room_jid takes the place of task_id.
     */
    public static final String MULTI_CHAT_RECORD_TABLE = "multi_chat_record_table";

    public static final String FRIENDS_GROUP = "Friends";
    public static final String SERVICE_GROUP = "service";

    /**
     * A marker value, not a column in any statement here.
     */
    public static final String AVATAR_IS_NULL = "no_avatar";
    /**
     * 创建联系人表
     */
    public final static String SQL_CREATE_CONTACT_TABLE = "Create table if not exists "
            + CONTACT_TABLE
            + " ("
            + CONTACT_ID
            + " integer primary key autoincrement,"
            + CONTACT_NAME
            + " text,"
            + GROUP_NAME
            + " text,"
            + HEAD_IMAGE_LOCAL_PATH
            + " text,"
            + USER_NICK
            + " text,"
            + PIN_YIN
            + " text,"
            + FRIENDS_STATUS
            + " text,"
            + SIGNATURE + " text)";

    /**
     * 创建用户信息表
     */
    public final static String SQL_CREATE_USER_TABLE = "Create table if not exists "
            + USER_TABLE
            + " ("
            + USER_ID
            + " integer primary key autoincrement,"
            + USER_NAME
            + " text,"
            + USER_NICK
            + " text,"
            + GROUP_NAME
            + " text,"
            + HEAD_IMAGE_LOCAL_PATH
            + " text,"
            + AREA
            + " text,"
            + GENDER
            + " text,"
            + SIGNATURE + " text)";

    /**
     * 创建新的朋友表
     */
    public final static String SQL_CREATE_NEW_FRIENDS_TABLE = "Create table if not exists "
            + NEW_FRIENDS_TABLE
            + " ("
            + FRIENDS_ID
            + " integer primary key autoincrement,"
            + FRIENDS_NAME
            + " text,"
            + NICK_NAME
            + " text,"
            + HEAD_IMAGE_LOCAL_PATH
            + " text,"
            + FRIENDS_STATUS + " integer)";

    /**
     * 创建task表
     */
    public final static String SQL_CREATE_TASK_TABLE = "Create table if not exists "
            + TASK_TABLE
            + " ("
            + _ID
            + " integer primary key autoincrement,"
            + TASK_ID
            + " text,"
            + TASK_TYPE
            + " text,"
            + TASK_NAME
            + " text,"
            + AREA_ID
            + " text,"
            + AREA_NAME
            + " text,"
            + EXEC_TIME
            + " long,"
            + EXEC_METHOD
            + " text,"
            + REVOKE_URL
            + " text,"
            + TABLE_FORMAT
            + " text,"
            + TASK_STATUS + " integer)";

    /**
     * 创建 群聊表
     */
    public final static String SQL_CREAT_MULTI_CHAT_TABLE = "CREATE TABLE IF NOT EXISTS "
            + MULTI_CHAT_RECORD_TABLE
            + " ("
            + CHAT_ID
            + " integer primary key autoincrement,"
            + CHAT_TO
            + " varchar, "
            + CHAT_FROM
            + " varchar, "
            + MESSAGE_TYPE
            + " varchar, "
            + CHAT_CONTENT
            + " varchar, "
            + ROOM_JID
            + " varchar, "
            + CONTACT_NAME
            + " varchar, "
            + FLAG
            + " varchar, "
            + CHAT_CONTENT_TIME + " varchar) ";

    /**
     * 创建聊天记录表
     */
    public final static String SQL_CREAT_CHAT_TABLE = "CREATE TABLE IF NOT EXISTS "
            + CHAT_RECORD_TABLE
            + " ("
            + CHAT_ID
            + " integer primary key autoincrement,"
            + CHAT_TO
            + " varchar, "
            + CHAT_FROM
            + " varchar, "
            + MESSAGE_TYPE
            + " varchar, "
            + CHAT_CONTENT
            + " varchar, "
            + TASK_ID
            + " varchar, "
            + CONTACT_NAME
            + " varchar, "
            + FLAG
            + " varchar, "
            + CHAT_CONTENT_TIME + " varchar) ";

    /**
     * 创建Approve表
     */
    public final static String SQL_CREATE_APPROVE_TABLE = "Create table if not exists "
            + APPROVE_TABLE
            + " ("
            + _ID
            + " integer primary key autoincrement,"
            + APPROVE_ID
            + " text,"
            + APPROVE_STATUS
            + " integer,"
            + APPROVE_TIME
            + " text,"
            + APPROVE_PERSONNAME
            + " text,"
            + APPROVE_REALPERSONNAME
            + " text,"
            + APPROVE_LEAVETYPE
            + " text,"
            + APPROVE_LEAVEDAYS
            + " text,"
            + APPROVE_LEAVESTART
            + " text,"
            + APPROVE_LEAVEEND
            + " text,"
            + APPROVE_PERSONPROJECT
            + " text,"
            + APPROVE_PERSONPOSITION
            + " text,"
            + APPROVE_OPERATIONTIME
            + " text,"
            + APPROVE_OPERATOR
            + " text,"
            + APPROVE_ATTACHMENT
            + " text,"
            + APPROVE_REPURL
            + " text)";

    /**
     * 创建CLOSETASK_Approve表
     */
    public final static String SQL_CREATE_CLOSETASK_APPROVE_TABLE = "Create table if not exists "
            + CLOSETASK_APPROVE_TABLE
            + " ("
            + _ID
            + " integer primary key autoincrement,"
            + CLOSETASK_TASK_ID
            + " text,"
            + CLOSETASK_RECORD_ID
            + " text,"
            + CLOSETASK_PERSONNAME
            + " text,"
            +CLOSETASK_APPROVE_STATUS
            + " integer,"
            + CLOSETASK_OPERATIONTIME
            + " text,"
            + CLOSETASK_OPERATOR
            + " text,"
            + CLOSETASK_REPURL
            + " text,"
            + CLOSETASK_CAUSE
            + " text,"
            + CLOSETASK_TIME
            +" text)";

    /**
     * 创建缓存表
     */
    public final static String SQL_CREATE_TEMP_TABLE = "CREATE TEMPORARY TABLE chat_temp_table";

    /**
     * 创建公众号表
     */
    public final static String SQL_CREATE_PUBLIC_ACCOUNT_TABLE = "Create table if not exists "
            + PUBLIC_ACCOUNT_TABLE
            + " ("
            + _ID
            + " integer primary key autoincrement,"
            + ACCOUNT
            + " text,"
            + AVATER_PATH
            + " text,"
            + NICK_NAME
            + " text,"
            + PRIORITY
            + " integer,"
            + TYPE
            + " integer,"
            + RECOMMEND
            + " integer,"
            + EXPAND1
            + " text,"
            + EXPAND2
            + " text,"
            + EXPAND3
            + " text,"
            + EXPAND4
            + " text,"
            + EXPAND5
            + " text)";

    /**
     * 创建巡检表
     */
    public final static String SQL_CREATE_INSPECTION_TASK_RESULT_TABLE = "CREATE TABLE IF NOT EXISTS "
            + INSPECTION_TASK_RESULT_TABLE
            + "("
            + _ID
            + " integer primary key autoincrement,"
            + TASK_ID
            + " TEXT\t, "
            + AREA_ID
            + " TEXT, "
            + REVOKE_URL
            + " TEXT, "
            + INSPECTION_RESULT_JSON
            + " TEXT, "
            + INSPECTION_RESULT_IS_COMMITTED
            + " TEXT, "
            + USER_ID + " TEXT)";

}
