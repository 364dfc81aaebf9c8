/*
 * Base activity holding setup shared by its subclasses. onCreate applies the stored theme before
 * the superclass call, registers a connectivity receiver owned by this instance, opens the cache
 * database helper for the user id kept in the "login" preferences, prepares a progress dialog and
 * fills url_flags. onResume checks the theme preference again and calls reload, which restarts
 * either this activity or, when it is embedded, its outermost parent. onDestroy undoes the
 * receiver registration, and deleteCache removes one cached row by q_id from the table or tables
 * that belong to a module name.
 */
package com.td.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.td.ispirit2015.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity基类 应用一些公用功能，例如：管理，更新主题等 该类 为 BaseActivity
 */

public class BaseActivity extends Activity {
    /**
     * Maps each reserved URL character to its percent-encoded form, for example "&" to "%26"; it
     * is a HashMap, so its entries have no defined order.
     */
    public Map<String, String> url_flags; // 联网地址替换符集
    /**
     * Style resource applied in onCreate; onResume compares it with the stored preference to
     * decide whether to reload.
     */
    public int mTheme = R.style.AppTheme_Blue;
    public IntentFilter intentFilter;
    private SharedPreferences Shared;
    private String Uid;
    private DataBaseHelper mDatabaseHelper;
    private SQLiteDatabase mDbRead;
    private SQLiteDatabase mDbWrite;
    private Cursor mCursor = null;
    public static EventReceiver connectionReceiver = null;
    private EventReceiver mReceiver = null;
    public ProgressDialog mpDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // On first creation the stored preference is read; on recreation the value saved by
        // onSaveInstanceState is used, so the rebuilt activity keeps its old theme until onResume
        // notices a change and reloads.
        if (savedInstanceState == null) {
            mTheme = PreferenceHelper.getTheme(this);
        } else {
            mTheme = savedInstanceState.getInt("theme");
        }
        // setTheme runs before super.onCreate, ahead of any view being built, so the chosen style
        // applies to the whole window.
        setTheme(mTheme);
        // 启动网络广播
        networkRegister();
        // 获得当前用户id
        Shared = getSharedPreferences("login", 0);
        Uid = Shared.getString("UID", "");
        mDatabaseHelper = DataBaseHelper.getInstance(getApplicationContext(), Uid);
        mDatabaseHelper = new DataBaseHelper(getApplicationContext(), Uid);

        String sending_please_wait = getString(R.string.refreshing_please_wait);

        // Building the dialog here means mpDialog is never null after onCreate, so LoadingHide can
        // be called before any LoadingShow.
        InitProgress(sending_please_wait);

        super.onCreate(savedInstanceState);

        // 建立联网替换符集
        url_flags = new HashMap<String, String>();
        url_flags.put("+", "%2B");
        url_flags.put(" ", "%20");
        url_flags.put("/", "%2F");
        url_flags.put("?", "%3F");
        url_flags.put("%", "%25");
        url_flags.put("#", "%23");
        url_flags.put("&", "%26");
        url_flags.put("=", "%3D");
    }

    /**
     * 当从 恢复返回时候调用，作主题更新使用。
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The preference may have been changed on another screen while this one was paused; only a
        // mismatch triggers a restart.
        if (mTheme != PreferenceHelper.getTheme(this)) {
            reload();
        }
    }

    /**
     * 保存运行时候的主题 参数：Bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("theme", mTheme);
    }

    /**
     * 重启Activity 这个方法 在 主题切换 和 界面切换时候做了特殊处理
     */
    protected void reload() {
        // When embedded, restartShell has already restarted the outermost parent, and finishing
        // this child would close that parent too.
        if (restartShell(this))
            return;
        Intent intent = getIntent();
        // Zero transitions around both finish and startActivity, together with
        // FLAG_ACTIVITY_NO_ANIMATION, make the restart appear in place rather than as a screen
        // change.
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Embedded in the tab shell, a child's finish() would close the shell, so the shell itself is
     * started again, with the new theme in all its tabs. Returns false when not embedded.
     */
    static boolean restartShell(Activity child) {
        if (child.getParent() == null)
            return false;
        Activity shell = child.getParent();
        // Climbs through nested parents, so a child two levels deep still restarts the top
        // activity.
        while (shell.getParent() != null)
            shell = shell.getParent();
        // A parent that is already finishing is not restarted again, yet true is still returned so
        // the child does not finish itself.
        if (!shell.isFinishing()) {
            Intent restart = shell.getIntent();
            restart.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            shell.finish();
            shell.startActivity(restart);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注销网络广播
        networkUnregister();

    }

    /**
     * 注册网络广播
     */
    public void networkRegister() {
        // Each activity registers and later unregisters its own receiver (mReceiver); the static
        // field only points at the latest one.
        mReceiver = new EventReceiver(getApplicationContext());
        connectionReceiver = mReceiver;
        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, intentFilter);
        Log.d("login", "networkRegister() == 注册network广播");
    }

    /**
     * 注销network广播
     */
    public void networkUnregister() {
        try {
            if (mReceiver != null) {
                Log.d("logout", "unregisterReceiver == 注消network广播");
                // mReceiver is cleared before unregistering, so a second call does nothing.
                EventReceiver receiver = mReceiver;
                mReceiver = null;
                // The static field is cleared only if it still holds this activity's receiver, so
                // tearing down an older activity leaves a newer one's receiver in place.
                if (connectionReceiver == receiver)
                    connectionReceiver = null;
                unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException e) {
            Log.d("logout", "unregisterReceiver == 未注册广播");
        }

    }

    /**
     * 显示加载中
     */
    public void LoadingShow(String loadTips) {
        // Each call builds a new dialog and replaces mpDialog, so LoadingHide dismisses only the
        // dialog from the latest call.
        InitProgress(loadTips);
        mpDialog.show();
    }

    /**
     * 隐藏加载中
     */
    public void LoadingHide() {
        mpDialog.dismiss();
    }

    /**
     * 初始化Progress
     */
    private void InitProgress(String loadTips) {
        mpDialog = new ProgressDialog(this);
        // Only outside-touch cancelling is turned off; the back key keeps its default behaviour.
        mpDialog.setCanceledOnTouchOutside(false);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage(loadTips);
        mpDialog.setIndeterminate(false);

    }

    public void showMessage(String text) {
        // Uses the application context with a long duration.
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * 删除OA缓存数据 <br>
     * 该方法为公共方法，无返回值、<br>
     *
     * @param moudle 模块名称
     * @param q_id   要删除的数据id
     */
    public void deleteCache(String moudle, String q_id) {

        // Module names map to cache tables; "diary" covers two tables, so its first table is
        // handled inside the branch, and table is then set to the shared diary table for the
        // common code below.
        String table;
        if (moudle.equals("email_inbox")) {
            table = "emaillist_table";
        } else if (moudle.equals("email_outbox")) {
            table = "out_emaillist_table";
        } else if (moudle.equals("notify")) {
            table = "table_notify_list";
        } else if (moudle.equals("news")) {
            table = "table_news_list";
        } else if (moudle.equals("diary")) {
            // 日志需同时清除个人日志和共享日志两张表
            table = "table_diary_list";
            mDbRead = mDatabaseHelper.getReadableDatabase();
            mCursor = mDbRead.rawQuery("select * from " + table + " order by specific_timestamps desc ", null);
            String sql = "select * from " + table + " where q_id= ? ";

            mCursor = mDbRead.rawQuery(sql, new String[]{String.valueOf(q_id)});
            // 判断是否存在，存在删除数据 不存在不作处理
            if (mCursor.getCount() == 0) {
                mDbRead.close();
                mCursor.close();
            } else {
                // A writable database is opened only when there is a row to delete.
                mDbWrite = mDatabaseHelper.getWritableDatabase();
                mDbWrite.delete(table, "q_id=?", new String[]{String.valueOf(q_id)});
                // 关闭游标和数据库
                mDbRead.close();
                mCursor.close();
                mDbWrite.close();
            }
            table = "table_share_diary_list";
        } else {
            // An unrecognised module name leaves every table untouched.
            return;
        }
        // 遍历当前表中是否有此数据，存在删除，不存在不做处理
        mDbRead = mDatabaseHelper.getReadableDatabase();

        mCursor = mDbRead.rawQuery("select * from " + table + " order by specific_timestamps desc ", null);
        String sql = "select * from " + table + " where q_id= ? ";

        mCursor = mDbRead.rawQuery(sql, new String[]{String.valueOf(q_id)});
        // 判断是否存在，存在删除数据 不存在不作处理
        if (mCursor.getCount() == 0) {
            mDbRead.close();
            mCursor.close();
        } else {
            mDbWrite = mDatabaseHelper.getWritableDatabase();
            mDbWrite.delete(table, "q_id=?", new String[]{String.valueOf(q_id)});
            // 关闭游标和数据库
            mDbRead.close();
            mCursor.close();
            mDbWrite.close();
        }

    }

}
