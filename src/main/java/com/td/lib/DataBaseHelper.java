/*
 * Keeps one SQLite database file per user id and hands out a shared helper for it through
 * getInstance. The file name is DataContent.DB_NAME, then the id, then ".db". The two static
 * fields hold the last helper and the id it was built for, so callers must pass the same id to
 * keep getting that helper back. onCreate builds the tables the first time a given file is opened,
 * taking every table and column name from DataContent. deleteDatabase removes a user's file using
 * the same naming rule as the constructor.
 */
package com.td.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

/**
 * Each instance is bound to the single file chosen in its constructor. Android calls onCreate only
 * when that file has no schema yet.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	/**
	 * Shared across all callers. It is replaced whenever getInstance sees a different user id.
	 */
	private static DataBaseHelper mInstance = null;
	/**
	 * The id that mInstance was built for. getInstance compares against it to decide whether to
	 * reuse the helper.
	 */
	private static String mUid = null;
	public DataBaseHelper(Context context,String Uid)
	{
		// Each user id gets its own file, so different users' rows never share tables. For
		// example, Uid "42" opens "message42.db". By Java string concatenation, a null Uid opens
		// "messagenull.db".
		super(context, DataContent.DB_NAME+Uid+".db", null, DataContent.DATABASE_VERSION);
	}
	
	 /**
	  * The first call creates the helper; later calls return it while myUid stays the same, and a
	  * call with a different myUid creates a new helper for that user's database.
	  */
	 public static synchronized DataBaseHelper getInstance(Context context,String myUid)
	    {
	        // TextUtils.equals treats two nulls as equal, so a null id followed by another null id
	        // reuses the helper. Calls with "7" and then "7" return the same object. A later call
	        // with "9" builds a new helper for "message9.db".
	        if (mInstance == null || !TextUtils.equals(mUid, myUid))
	        {
	            mInstance = new DataBaseHelper(context,myUid);
	            // The id is stored only after the helper is built, so it always names the file
	            // that mInstance points at.
	            mUid = myUid;
	        }

	        return mInstance;
	    }
	  

	/**
	 * Every CREATE statement here runs only once per database file. Columns added to these strings
	 * later do not appear in files that already exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) { //数据库第一次被创建时onCreate会被调用
		
		// Logged at error level, which makes table creation easy to spot in the log.
		Log.e(DataContent.TAG, "CREATE TABLE");
		// Q_NAME, CONTENT and SEND_TIME are NOT NULL in this table, so an insert that omits any of
		// them fails. All other columns accept null. Times and timestamps are stored as TEXT, so
		// they sort as strings, not as numbers.
		final String TABLE_DIALOG = "CREATE TABLE " + DataContent.TBLE_MESSAGE_DIALOG + " (" 
				+ DataContent.ID_DIALOG+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ DataContent.Q_ID_DIALOG+" TEXT ,"
				+ DataContent.Q_NAME_DIALOG+" TEXT NOT NULL ,"
				+ DataContent.CONTENT_DIALOG+" TEXT NOT NULL,"
				+ DataContent.SEND_TIME_DIALOG+" TEXT NOT NULL,"
				+ DataContent.AVATAR_DIALOG+" TEXT ,"
				+ DataContent.MSG_TYPE_NAME_DIALOG+" TEXT ,"
				+ DataContent.MSG_FROM_DIALOG+" TEXT ,"
				+ DataContent.Q_UID_DIALOG+" TEXT ,"
				+ DataContent.SEND_TIMESTAMPS_DIALOG+" TEXT ,"
				+ DataContent.MSG_CATE_DIALOG+" TEXT ,"
				+ DataContent.Q_MYUID_DIALOG+" TEXT ,"
				+ DataContent.IS_SEND_SUCCESS+" TEXT )";//最后一个字段没有逗号
				
		// Unlike the dialog table, every column here except the id may be null. This includes the
		// unread count and the read flag, which are kept as TEXT.
		final String TABLE_LIST = "CREATE TABLE " + DataContent.TBLE_MESSAGE_LIST + " (" 
				+ DataContent.ID_LIST+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ DataContent.Q_NAME_LIST+" TEXT ,"
				+ DataContent.Q_ID_LIST+" TEXT ,"
				+ DataContent.READ_FLAG_LIST+" TEXT ,"
				+ DataContent.SEND_TIME_LIST+" TEXT ,"
				+ DataContent.AVATAR_LIST+" TEXT,"
				+ DataContent.CONTENT_LIST+" TEXT,"
				+ DataContent.UNREAD_NUM_LIST+" TEXT ,"
				+ DataContent.ISFROMME_LIST+" TEXT ,"
				+ DataContent.MSG_CATE_LIST+" TEXT ,"
				+ DataContent.SEND_TIMESTAMPS_LIST+" TEXT ,"
				+ DataContent.ONLINE_LIST+" TEXT )";//最后一个字段没有逗号
		
		// Holds a category and an update time per row. The email, out-email, news, notify, diary
		// and share-diary groups below follow this same layout, each pairing a small time table
		// with a list table.
		final String TABLE_TIME = "CREATE TABLE "+DataContent.TBLE_MESSAGE_TIME+" ("
				+DataContent.ID_MESSAGE+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+DataContent.Q_ID_MESSAGE+" TEXT ,"
				+DataContent.CATE_MESSAGE+" TEXT ,"
				+DataContent.TIME_MESSAGE+" TEXT )";
		
		// This table and the last-contact table below both name their single data column with
		// FRIEND_NAME. Both therefore use the column "q_name".
		final String TABLE_WEIXUN_FRIENDS_LIST = "CREATE TABLE " + DataContent.TBLE_WEIXUN_FRIEND_LIST + " ("  
				+ DataContent.ID_FRIEND_LIST+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ DataContent.FRIEND_NAME+" TEXT )";//最后一个字段没有逗号
        final String LAST_CONTACT_LIST = "CREATE TABLE " + DataContent.TBLE_LAST_CONTACT + " (" 
                + DataContent.ID_LAST_CONTACT_LIST+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + DataContent.FRIEND_NAME+" TEXT )";//最后一个字段没有逗号
		// The execSQL calls run in the order written. If any statement throws, onCreate fails;
		// SQLiteOpenHelper runs onCreate inside a transaction, so nothing from it is kept.
		db.execSQL(TABLE_DIALOG);
		db.execSQL(TABLE_LIST);	
		db.execSQL(TABLE_TIME);
		db.execSQL(TABLE_WEIXUN_FRIENDS_LIST);
        db.execSQL(LAST_CONTACT_LIST);
		final String TBLE_EMAIL_LIST_TABE = "CREATE TABLE "+DataContent.TBLE_EMAIL_LIST+" ("
				+DataContent.ID_EMAIL+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+DataContent.Q_ID+" TEXT ,"
				+DataContent.READ_FLAG+" TEXT ,"
				+DataContent.SUBJECT+" TEXT,"
				+DataContent.SEND_TIME+" TEXT,"
				+DataContent.FROM_NAME+" TEXT ,"
				+DataContent.HAS_ATTACHMENT+" TEXT ,"
				+DataContent.IMPORTANT_DESC+" TEXT ,"
				+DataContent.IS_WEBMAIL+" TEXT ,"
				+DataContent.FROM_USER_ID+" TEXT ,"
				+DataContent.CONTENT+" TEXT ,"
				+DataContent.SPECIFIC_TIME+" TEXT ,"
				+DataContent.TO_ID+" TEXT ,"
				+DataContent.TO_NAME+" TEXT ,"
				+DataContent.USER_UID+" TEXT ,"
				+DataContent.DEPT_NAME+" TEXT ,"
				+DataContent.PRIV_NAME+" TEXT ,"
				+DataContent.TO_PRIV_NAME+" TEXT ,"
				+DataContent.TO_DEPT_NAME+" TEXT ,"
				+DataContent.COPY_TO_ID+" TEXT ,"
				+DataContent.COPY_TO_NAME+" TEXT ,"
				+DataContent.COPY_PRIV_NAME+" TEXT ,"
				+DataContent.COPY_DEPT_NAME+" TEXT )";
		// only printed; the email list table is created below with the timestamps column
		System.out.println(TBLE_EMAIL_LIST_TABE);
		// The key column comes from ID_EMAIL, and Q_ID_EMAIL names a column "q_uid". The email
		// list table below uses Q_ID, which is "q_id".
		final String TABLE_EMAIL_TIME = "CREATE TABLE "+DataContent.TBLE_EMAIL_TIME+" ("
				+DataContent.ID_EMAIL+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+DataContent.Q_ID_EMAIL+" TEXT ,"
				+DataContent.CATE_EMAIL+" TEXT ,"
				+DataContent.TIME_EMAIL+" TEXT )";
		db.execSQL(TABLE_EMAIL_TIME);
		// Built from the OUT_ constants but has the same column layout as the email time table,
		// just under a different table name.
		final String TABLE_OUT_EMAIL_TIME = "CREATE TABLE "+DataContent.OUT_TBLE_EMAIL_TIME+" ("
				+DataContent.OUT_EMAIL_ID_LIST+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+DataContent.OUT_Q_ID_EMAIL+" TEXT ,"
				+DataContent.OUT_CATE_EMAIL+" TEXT ,"
				+DataContent.OUT_TIME_EMAIL+" TEXT )";
		db.execSQL(TABLE_OUT_EMAIL_TIME);
		// Same columns as the printed statement above, with SPECIFIC_TIMESTAMPS inserted just
		// before COPY_DEPT_NAME. Column order matters only to code that reads by column index.
		final String TABLE_EMAIL_LIST = "CREATE TABLE " + DataContent.TBLE_EMAIL_LIST + " ("
				+DataContent.ID_EMAIL+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+DataContent.Q_ID+" TEXT ,"
				+DataContent.READ_FLAG+" TEXT ,"
				+DataContent.SUBJECT+" TEXT,"
				+DataContent.SEND_TIME+" TEXT,"
				+DataContent.FROM_NAME+" TEXT ,"
				+DataContent.HAS_ATTACHMENT+" TEXT ,"
				+DataContent.IMPORTANT_DESC+" TEXT ,"
				+DataContent.IS_WEBMAIL+" TEXT ,"
				+DataContent.FROM_USER_ID+" TEXT ,"
				+DataContent.CONTENT+" TEXT ,"
				+DataContent.SPECIFIC_TIME+" TEXT ,"
				+DataContent.TO_ID+" TEXT ,"
				+DataContent.TO_NAME+" TEXT ,"
				+DataContent.USER_UID+" TEXT ,"
				+DataContent.DEPT_NAME+" TEXT ,"
				+DataContent.PRIV_NAME+" TEXT ,"
				+DataContent.TO_PRIV_NAME+" TEXT ,"
				+DataContent.TO_DEPT_NAME+" TEXT ,"
				+DataContent.COPY_TO_ID+" TEXT ,"
				+DataContent.COPY_TO_NAME+" TEXT ,"
				+DataContent.COPY_PRIV_NAME+" TEXT ,"
				+DataContent.SPECIFIC_TIMESTAMPS+" TEXT ,"
				+DataContent.COPY_DEPT_NAME+" TEXT )";
	    db.execSQL(TABLE_EMAIL_LIST);
		// The last two columns use the plain SPECIFIC_TIMESTAMPS and COPY_DEPT_NAME constants.
		// Their strings match OUT_SPECIFIC_TIMESTAMPS and OUT_COPY_DEPT_NAME, so both email list
		// tables end up with identical column names.
		final String TABLE_OUT_EMAIL_LIST = "CREATE TABLE " + DataContent.OUT_TBLE_EMAIL_LIST + " ("
				+DataContent.OUT_EMAIL_ID_LIST+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+DataContent.OUT_Q_ID+" TEXT ,"
				+DataContent.OUT_READ_FLAG+" TEXT ,"
				+DataContent.OUT_SUBJECT+" TEXT,"
				+DataContent.OUT_SEND_TIME+" TEXT,"
				+DataContent.OUT_FROM_NAME+" TEXT ,"
				+DataContent.OUT_HAS_ATTACHMENT+" TEXT ,"
				+DataContent.OUT_IMPORTANT_DESC+" TEXT ,"
				+DataContent.OUT_IS_WEBMAIL+" TEXT ,"
				+DataContent.OUT_FROM_USER_ID+" TEXT ,"
				+DataContent.OUT_CONTENT+" TEXT ,"
				+DataContent.OUT_SPECIFIC_TIME+" TEXT ,"
				+DataContent.OUT_TO_ID+" TEXT ,"
				+DataContent.OUT_TO_NAME+" TEXT ,"
				+DataContent.OUT_USER_UID+" TEXT ,"
				+DataContent.OUT_DEPT_NAME+" TEXT ,"
				+DataContent.OUT_PRIV_NAME+" TEXT ,"
				+DataContent.OUT_TO_PRIV_NAME+" TEXT ,"
				+DataContent.OUT_TO_DEPT_NAME+" TEXT ,"
				+DataContent.OUT_COPY_TO_ID+" TEXT ,"
				+DataContent.OUT_COPY_TO_NAME+" TEXT ,"
				+DataContent.OUT_COPY_PRIV_NAME+" TEXT ,"
				+DataContent.SPECIFIC_TIMESTAMPS+" TEXT ,"
				+DataContent.COPY_DEPT_NAME+" TEXT )";
		db.execSQL(TABLE_OUT_EMAIL_LIST);
		final String TABLE_NEWS = "CREATE TABLE "+DataContent.TABLE_NEWS+" ("
				+DataContent.ID_NEWS+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+DataContent.CATE_NEWS+" TEXT ,"
				+DataContent.TIME_NEWS+" TEXT )";
		db.execSQL(TABLE_NEWS);
		// Holds news items; click_count and subject_color are kept as TEXT, like the other
		// columns.
		final String TABLE_NEWS_LIST = "CREATE TABLE "+DataContent.TABLE_NEWS_LIST+" ("
				+DataContent.NEWS_ID_LIST+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+DataContent.NEWS_Q_ID+" TEXT ,"
				+DataContent.NEWS_READ_FLAG+" TEXT ,"
				+DataContent.NEWS_SUBJECT+" TEXT,"
				+DataContent.NEWS_SEND_TIME+" TEXT,"
				+DataContent.NEWS_FROM_NAME+" TEXT ,"
				+DataContent.NEWS_HAS_ATTACHMENT+" TEXT ,"
				+DataContent.NEWS_CONTENT+" TEXT ,"
				+DataContent.NEWS_CLICK_COUNT+" TEXT ,"
				+DataContent.NEWS_SPECIFIC_TIMESTAMPS+" TEXT ,"
				+DataContent.NEWS_SUBJECT_COLOR+" TEXT )";
		db.execSQL(TABLE_NEWS_LIST);
		// Besides cate and update_time, this time table has a TOPIDSTR column that the other time
		// tables lack.
		final String TABLE_NOTIFY = "CREATE TABLE "+DataContent.TABLE_NOTIFY+" ("
				+DataContent.ID_NOTIFY+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+DataContent.CATE_NOTIFY+" TEXT ,"
				+DataContent.TOPIDSTR+" TEXT ,"
				+DataContent.TIME_NOTIFY+" TEXT )";
		db.execSQL(TABLE_NOTIFY);
		// Matches the news list layout, except that NOTIFY_TOP replaces the click count.
		final String TABLE_NOTIFY_LIST = "CREATE TABLE "+DataContent.TABLE_NOTIFY_LIST+" ("
				+DataContent.NOTIFY_ID_LIST+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+DataContent.NOTIFY_Q_ID+" TEXT ,"
				+DataContent.NOTIFY_READ_FLAG+" TEXT ,"
				+DataContent.NOTIFY_SUBJECT+" TEXT,"
				+DataContent.NOTIFY_SEND_TIME+" TEXT,"
				+DataContent.NOTIFY_FROM_NAME+" TEXT ,"
				+DataContent.NOTIFY_HAS_ATTACHMENT+" TEXT ,"
				+DataContent.NOTIFY_CONTENT+" TEXT ,"
				+DataContent.NOTIFY_TOP+" TEXT ,"
				+DataContent.NOTIFY_SPECIFIC_TIMESTAMPS+" TEXT ,"
				+DataContent.NOTIFY_SUBJECT_COLOR+" TEXT )";
		db.execSQL(TABLE_NOTIFY_LIST);
		final String TABLE_DIARY = "CREATE TABLE "+DataContent.TABLE_DIARY+" ("
				+DataContent.ID_DIARY+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+DataContent.CATE_DIARY+" TEXT ,"
				+DataContent.TIME_DIARY+" TEXT )";
		db.execSQL(TABLE_DIARY);
		// Has no read flag or sender name, unlike the news and notify lists.
		final String TABLE_DIARY_LIST = "CREATE TABLE "+DataContent.TABLE_DIARY_LIST+" ("
				+DataContent.DIARY_ID_LIST+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+DataContent.DIARY_Q_ID+" TEXT ,"
				+DataContent.DIARY_SUBJECT+" TEXT ,"
				+DataContent.DIARY_HAS_ATTACHMENT+" TEXT,"
				+DataContent.DIARY_CONTENT+" TEXT,"
				+DataContent.DIARY_COUNT_ALL+" TEXT ,"
				+DataContent.DIARY_SPECIFIC_TIMESTAMPS+" TEXT )";
				
		db.execSQL(TABLE_DIARY_LIST);
		final String TABLE_SHARE_DIARY = "CREATE TABLE "+DataContent.TABLE_SHARE_DIARY+" ("
				+DataContent.ID_SHARE_DIARY+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+DataContent.CATE_SHARE_DIARY+" TEXT ,"
				+DataContent.TIME_SHARE_DIARY+" TEXT )";
		db.execSQL(TABLE_SHARE_DIARY);
		// Same as the diary list plus a SHARE_USER_NAME column, which is "user_name".
		final String TABLE_SHARE_DIARY_LIST = "CREATE TABLE "+DataContent.TABLE_SHARE_DIARY_LIST+" ("
				+DataContent.SHARE_DIARY_ID_LIST+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+DataContent.SHARE_DIARY_Q_ID+" TEXT ,"
				+DataContent.SHARE_DIARY_SUBJECT+" TEXT ,"
				+DataContent.SHARE_DIARY_HAS_ATTACHMENT+" TEXT,"
				+DataContent.SHARE_DIARY_CONTENT+" TEXT,"
				+DataContent.SHARE_DIARY_COUNT_ALL+" TEXT ,"
				+DataContent.SHARE_USER_NAME+" TEXT ,"
				+DataContent.SHARE_DIARY_SPECIFIC_TIMESTAMPS+" TEXT )";
	
		db.execSQL(TABLE_SHARE_DIARY_LIST);
	}

	/**
	 * Android calls this when DataContent.DATABASE_VERSION is higher than the version stored in an
	 * existing file. The body changes nothing, so an existing file keeps the tables it was created
	 * with.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Uses the same name rule as the constructor, so the id must match the one the file was opened
	 * with. Returns whatever Context.deleteDatabase returns. mInstance and mUid are left as they
	 * are.
	 */
	public boolean deleteDatabase(Context context,String myUid){
		return context.deleteDatabase(DataContent.DB_NAME+myUid+".db");
	}
	
}
