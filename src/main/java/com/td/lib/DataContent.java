/*
 * Holds the string and int constants that name the database file, its tables and their columns,
 * plus the version number and the log tag. DataBaseHelper builds its CREATE statements from these
 * values, so a value defines the on-disk name. Changing one affects only files created afterwards,
 * because onCreate runs once per file. Many constants share the same string, for example "id" and
 * "q_name", and where they do they are interchangeable in SQL.
 */
package com.td.lib;

/**
 * Only constants; nothing here holds state or runs code.
 */
public class DataContent {
	/**
	 * Prefix of every per-user file name. DataBaseHelper appends the user id and ".db".
	 */
	public static final String DB_NAME="message";
	/**
	 * Passed to SQLiteOpenHelper. Raising it makes existing files go through
	 * DataBaseHelper.onUpgrade instead of onCreate.
	 */
	public static final int DATABASE_VERSION = 1;
	
	/**
	 * The table name is used exactly as spelled here. Any query against this table must use the
	 * same string.
	 */
	public static final String TBLE_MESSAGE_DIALOG="massagedialog_table";
	public static final String ID_DIALOG="id";
	/**
	 * Column "q_id". It is a different column from Q_UID_DIALOG ("q_uid") in the same table.
	 */
	public static final String Q_ID_DIALOG="q_id";
	/**
	 * Has the same value as Q_UID_DIALOG, and is used as the "q_uid" column of the message time
	 * table.
	 */
	public static final String Q_ID_MESSAGE="q_uid";
	public static final String Q_NAME_DIALOG="q_name";
	public static final String CONTENT_DIALOG="content";
	public static final String AVATAR_DIALOG="avatar";
	public static final String SEND_TIME_DIALOG="send_time";
	public static final String MSG_TYPE_NAME_DIALOG="msg_type_name";
	public static final String MSG_FROM_DIALOG="msg_from";
	/**
	 * Column "q_uid", distinct from "q_id" and from "q_myuid" in the dialog table.
	 */
	public static final String Q_UID_DIALOG="q_uid";
	public static final String SEND_TIMESTAMPS_DIALOG="send_timestamps";
	public static final String MSG_CATE_DIALOG="msg_cate";
	public static final String Q_MYUID_DIALOG="q_myuid";
	public static final String IS_SEND_SUCCESS="is_send_success";
	public static final String LAYOUTID_DIALOG="layoutID";//不在数据库中
	
	
	/**
	 * Table and column names for the message list. Several names repeat those of the dialog table,
	 * but they belong to separate tables.
	 */
	public static final String TBLE_MESSAGE_LIST="messagelist_table";
	public static final String ID_LIST="id";
	public static final String Q_NAME_LIST="q_name";
	public static final String Q_ID_LIST="q_id";
	public static final String READ_FLAG_LIST="read_flag";
	public static final String SEND_TIME_LIST="send_time";
	public static final String AVATAR_LIST="avatar";
	public static final String CONTENT_LIST="content";
	public static final String UNREAD_NUM_LIST="unread_num";
	public static final String ISFROMME_LIST="isfromme";
	public static final String MSG_CATE_LIST="msg_cate";
	public static final String SEND_TIMESTAMPS_LIST="send_timestamps";
	public static final String ONLINE_LIST="online";
	
	/**
	 * Time table for messages. Its column names match those of the other time tables.
	 */
	public static final String TBLE_MESSAGE_TIME="message_time";
	public static final String ID_MESSAGE="id";
	public static final String CATE_MESSAGE="cate";
	public static final String TIME_MESSAGE="update_time";
	
	/**
	 * Log tag passed to Log.e in DataBaseHelper.onCreate.
	 */
	public static final String TAG="DateBaseHelper";
	
	/**
	 * Both of these tables have only an id column and a "q_name" column.
	 */
	public static final String TBLE_WEIXUN_FRIEND_LIST="weixun_friendlist_table";
	public static final String TBLE_LAST_CONTACT="last_contact_table";
	public static final String ID_FRIEND_LIST="id";
	public static final String FRIEND_NAME="q_name";
	public static final String ID_LAST_CONTACT_LIST="id";
	/**
	 * Same value as FRIEND_NAME. DataBaseHelper uses FRIEND_NAME for the last-contact table, but
	 * either constant names the same column.
	 */
	public static final String LAST_CONTACT_FRIEND_NAME="q_name";
	
	public static final String TBLE_EMAIL_LIST="emaillist_table";
	/**
	 * Value "q_uid", the key column of the email time table. The email list table uses Q_ID
	 * ("q_id") instead.
	 */
	public static final String Q_ID_EMAIL="q_uid";
	/**
	 * Used as a column of the email list table, even though it is declared here among the
	 * time-table names.
	 */
	public static final String DEPT_NAME="dept_name";
	public static final String ID_EMAIL="id";
	public static final String CATE_EMAIL="cate";
	public static final String TIME_EMAIL="update_time";
	/**
	 * Value "id", the same as ID_EMAIL. DataBaseHelper uses ID_EMAIL for both email tables.
	 */
	public static final String EMAIL_ID_LIST="id";
	public static final String TBLE_EMAIL_TIME="email_time";
	//EMAILLIST TABLE
	public static final String Q_ID="q_id";
	public static final String READ_FLAG="read_flag";
	public static final String SUBJECT="subject";
	public static final String SEND_TIME="send_time";
	public static final String FROM_NAME="from_name";
	public static final String HAS_ATTACHMENT="has_attachment";
	public static final String IMPORTANT_DESC="important_desc";
	public static final String IS_WEBMAIL="is_webmail";
	public static final String FROM_USER_ID="from_user_id";
	public static final String CONTENT="content";
	public static final String SPECIFIC_TIME="specific_time";
	public static final String TO_ID="to_id";
	public static final String TO_NAME="to_name";
	public static final String USER_UID="user_uid";
	public static final String PRIV_NAME="priv_name";
	public static final String TO_PRIV_NAME="to_priv_name";
	public static final String TO_DEPT_NAME="to_dept_name";
	public static final String COPY_TO_ID="copy_to_id";
	public static final String COPY_TO_NAME="copy_to_name";
	public static final String COPY_PRIV_NAME="copy_priv_name";
	public static final String COPY_DEPT_NAME="copy_dept_name";
	/**
	 * Column added to the email list table just before COPY_DEPT_NAME. The out-email list table
	 * uses it as well.
	 */
	public static final String SPECIFIC_TIMESTAMPS="specific_timestamps";
	//OUTEMAIL
	public static final String OUT_ID_EMAIL="id";
	public static final String OUT_Q_ID_EMAIL="q_uid";
	public static final String OUT_CATE_EMAIL="cate";
	public static final String OUT_TIME_EMAIL="update_time";
	public static final String OUT_EMAIL_ID_LIST="id";
	public static final String OUT_TBLE_EMAIL_TIME="out_email_time";
	public static final String OUT_TBLE_EMAIL_LIST="out_emaillist_table";
	//OUTEMAIL_LIST
	public static final String OUT_Q_ID="q_id";
	public static final String OUT_READ_FLAG="read_flag";
	public static final String OUT_SUBJECT="subject";
	public static final String OUT_SEND_TIME="send_time";
	public static final String OUT_FROM_NAME="from_name";
	public static final String OUT_HAS_ATTACHMENT="has_attachment";
	public static final String OUT_IMPORTANT_DESC="important_desc";
	public static final String OUT_IS_WEBMAIL="is_webmail";
	public static final String OUT_FROM_USER_ID="from_user_id";
	public static final String OUT_CONTENT="content";
	public static final String OUT_SPECIFIC_TIME="specific_time";
	public static final String OUT_TO_ID="to_id";
	public static final String OUT_TO_NAME="to_name";
	public static final String OUT_USER_UID="user_uid";
	public static final String OUT_PRIV_NAME="priv_name";
	public static final String OUT_TO_PRIV_NAME="to_priv_name";
	public static final String OUT_TO_DEPT_NAME="to_dept_name";
	public static final String OUT_COPY_TO_ID="copy_to_id";
	public static final String OUT_COPY_TO_NAME="copy_to_name";
	public static final String OUT_COPY_PRIV_NAME="copy_priv_name";
	/**
	 * Value "dept_name", the same as DEPT_NAME.
	 */
	public static final String OUT_DEPT_NAME="dept_name";
	public static final String OUT_COPY_DEPT_NAME="copy_dept_name";
	public static final String OUT_SPECIFIC_TIMESTAMPS="specific_timestamps";
	//news
	public static final String TABLE_NEWS="table_news";
	public static final String ID_NEWS="id";
	public static final String CATE_NEWS="cate";
	public static final String TIME_NEWS="update_time";
	
	public static final String TABLE_NEWS_LIST="table_news_list";
	public static final String NEWS_ID_LIST="id";
	public static final String NEWS_Q_ID="q_id";
	public static final String NEWS_READ_FLAG="read_flag";
	public static final String NEWS_SUBJECT="subject";
	public static final String NEWS_SEND_TIME="send_time";
	public static final String NEWS_FROM_NAME="from_name";
	public static final String NEWS_HAS_ATTACHMENT="has_attachment";
	public static final String NEWS_CONTENT="content";
	public static final String NEWS_CLICK_COUNT="click_count";
	public static final String NEWS_SPECIFIC_TIMESTAMPS="specific_timestamps";
	/**
	 * Column stored as TEXT like the rest; no format is enforced by the table.
	 */
	public static final String NEWS_SUBJECT_COLOR="subject_color";
	//NOTIFY
	
	public static final String TABLE_NOTIFY="table_notify";
	public static final String ID_NOTIFY="id";
	public static final String CATE_NOTIFY="cate";
	public static final String TIME_NOTIFY="update_time";
	/**
	 * Extra column present only in the notify time table.
	 */
	public static final String TOPIDSTR="topidstr";
	
	public static final String TABLE_NOTIFY_LIST="table_notify_list";
	public static final String NOTIFY_ID_LIST="id";
	public static final String NOTIFY_Q_ID="q_id";
	public static final String NOTIFY_READ_FLAG="read_flag";
	public static final String NOTIFY_SUBJECT="subject";
	public static final String NOTIFY_SEND_TIME="send_time";
	public static final String NOTIFY_FROM_NAME="from_name";
	public static final String NOTIFY_HAS_ATTACHMENT="has_attachment";
	public static final String NOTIFY_CONTENT="content";
	/**
	 * Column "top", present only in the notify list table.
	 */
	public static final String NOTIFY_TOP="top";
	public static final String NOTIFY_SPECIFIC_TIMESTAMPS="specific_timestamps";
	public static final String NOTIFY_SUBJECT_COLOR="subject_color";
	
	//diary
	public static final String TABLE_DIARY="table_diary";
	public static final String ID_DIARY="id";
	public static final String CATE_DIARY="cate";
	public static final String TIME_DIARY="update_time";
	
	public static final String TABLE_DIARY_LIST="table_diary_list";
	public static final String DIARY_ID_LIST="id";
	public static final String DIARY_Q_ID="q_id";
	public static final String DIARY_SUBJECT="subject";
	public static final String DIARY_HAS_ATTACHMENT="has_attachment";
	public static final String DIARY_CONTENT="content";
	/**
	 * Column "count_all". It is also used in the share-diary list table.
	 */
	public static final String DIARY_COUNT_ALL="count_all";
	public static final String DIARY_SPECIFIC_TIMESTAMPS="specific_timestamps";
	
	//share diary
	public static final String TABLE_SHARE_DIARY="table_share_diary";
	public static final String ID_SHARE_DIARY="id";
	public static final String CATE_SHARE_DIARY="cate";
	public static final String TIME_SHARE_DIARY="update_time";
	
	public static final String TABLE_SHARE_DIARY_LIST="table_share_diary_list";
	public static final String SHARE_DIARY_ID_LIST="id";
	public static final String SHARE_DIARY_Q_ID="q_id";
	public static final String SHARE_DIARY_SUBJECT="subject";
	public static final String SHARE_DIARY_HAS_ATTACHMENT="has_attachment";
	public static final String SHARE_DIARY_CONTENT="content";
	public static final String SHARE_DIARY_COUNT_ALL="count_all";
	public static final String SHARE_DIARY_SPECIFIC_TIMESTAMPS="specific_timestamps";
	/**
	 * Column "user_name", present only in the share-diary list table.
	 */
	public static final String SHARE_USER_NAME="user_name";
	
}
