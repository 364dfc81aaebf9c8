/*
 * Static helpers over cached list data and SQLite tables. contrastList merges fresh items into a
 * displayed list keyed by q_id. delete_duplicate_time removes one cate's rows through connections
 * it opens from the helper. delete_allcate empties a table through a handle the caller passes in,
 * then closes that handle.
 */
package com.td.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.td.lib.DataBaseHelper;

import java.util.LinkedList;
import java.util.Map;

/**
 * 用于 数据的处理；
 */
public class DataCacheUtils {

    public static void contrastList(LinkedList<Map<String, Object>> list,
            LinkedList<Map<String, Object>> mListItems) {
        // Each fresh item ends up at the front and replaces any old entry with the same q_id, so
        // old [A,B] and fresh [B,C] give [C,B,A], with the fresh items in reverse order. Every
        // fresh map needs a non-null String q_id.
        if (list != null && list.size() != 0) {
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> map_new = list.get(i);
                boolean from_new_user = true;
                String q_id_new = (String) map_new.get("q_id");
                for (int j = 0; j < mListItems.size(); j++) {
                    Map<String, Object> map_old = mListItems.get(j);
                    String q_id_old = (String) map_old.get("q_id");
                    if (q_id_new.equals(q_id_old)) {
                        from_new_user = false;
                        // 先删除 再添加用于 重新排序
                        mListItems.remove(j);
                        mListItems.addFirst(map_new);
                    }
                }
                if (from_new_user) {
                    mListItems.addFirst(map_new);
                }
            }
        }
    }
    
    

    /**
     * 用于 删除表中指定 cate 的记录；始终返回 false
     */
    public static boolean delete_duplicate_time(String cate,
            SQLiteDatabase mDbWrite, SQLiteDatabase mDbRead,
            DataBaseHelper mDatabaseHelper, Cursor mCursor, String table) {

        SQLiteDatabase mDbRead1 = mDatabaseHelper.getReadableDatabase();
        String sql = "select * from " + table + " where cate = ? ";
        Cursor mCursor1 = mDbRead1.rawQuery(sql, new String[] { String
                .valueOf(cate) });
        // Rows are counted first, and the delete runs only when at least one row matches; both
        // branches close what they opened, and the method returns false either way.
        if (mCursor1.getCount() == 0) {
            mDbRead1.close();
            mCursor1.close();
        } else {
            SQLiteDatabase mDbWrite2 = mDatabaseHelper.getWritableDatabase();
            mDbWrite2.delete(table, "cate=?", new String[] { String
                    .valueOf(cate) });
            mDbRead1.close();
            mCursor1.close();
            mDbWrite2.close();
        }
        return false;
    }

    /*
     * 用于 清除 数据表中所有的数据；
     */
    public static void delete_allcate(SQLiteDatabase mDbWrite,
            String table_name) {

        String sql = "delete from " + table_name;
        mDbWrite.execSQL(sql);

        // The caller's handle is closed here, so it cannot be used again after this call.
        mDbWrite.close();
    }
    
}
