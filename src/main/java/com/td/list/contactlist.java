/*
 * Shows a server-supplied staff directory as a searchable list, sorted by the "py" key with letter
 * headers, and can copy staff phone numbers into the device contacts. On create, Getlist posts the
 * session to the contact URL and builds maps with "q_id", "psn_name" and "py"
 * (PinyinUtils.getAlpha of the name after format). It sorts them by "py" and hands them to
 * MyListAdapter, which reads the mListItems field on every call. The search watcher and the
 * side-bar lookup both work on that same field, and the watcher refills it from alllist. The sync
 * button runs GetAlllist, which fetches a second list with phone fields and inserts into the
 * contacts provider each person whose number is not found there.
 */
package com.td.list;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.PreferenceHelper;
import com.td.lib.SideBar;
import com.td.utils.PinyinUtils;
import com.td.view.contactview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class contactlist extends BaseActivity implements
        SideBar.OnTouchingLetterChangedListener {

    /**
     * The adapter reads this field on every call rather than keeping a reference, so replacing it
     * in Getlist or in the cleared-search branch takes effect at the next notifyDataSetChanged or
     * setAdapter.
     */
    private ArrayList<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();// 列表显示的联系人
    /**
     * Filled only by the sync task; each map holds "psn_name", "mobil_no" and "tel_no_dept" and no
     * "py", so it never reaches the list view.
     */
    private ArrayList<Map<String, Object>> mListAllItems = new ArrayList<Map<String, Object>>();// 所有联系人
    /**
     * Copy of the loaded list, taken after sorting. Search results and the cleared-search
     * restore come from here, so they keep the "py" order the headers and the letter bar need.
     */
    private ArrayList<Map<String, Object>> alllist = new ArrayList<Map<String, Object>>();// 所有从服务器获取的联系人

    private ProgressDialog mpDialog;
    /**
     * Shared by getView, which sets it per row, and by ClickEvent, which reassigns it from the
     * tapped row's tag.
     */
    private ViewHolder holder = null;

    /**
     * Both are read from the "login" preferences in onCreate. OaUrl prefixes every request URL and
     * Psession is posted as the "P" form value.
     */
    private String OaUrl, Psession;
    private ListView mlistview;
    private String weburl;

    /**
     * Both fetch methods send it as KWORD only when non-empty. The search watcher filters locally
     * through its own variable and never assigns this field.
     */
    private String searchtext = "";
    private MyListAdapter adapter;
    private SideBar sideBar;
    private TextView letterTv;
    private EditText edit;

    private LinearLayout layout, datanull;
    /**
     * Set at the end of onCreate. getView only runs after Getlist's onPostExecute creates the
     * adapter, and that runs on the UI thread after onCreate has returned, so the value is in
     * place by then.
     */
    private int theme;
    private ImageView loadinggif;
    private AnimationDrawable anim;
    private Button btnsynchronizations = null;

    private SharedPreferences Shared;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactlist);

        // Missing keys default to "", so with no saved login the request URL is just weburl and P
        // is posted empty.
        Shared= this.getSharedPreferences("login",
                MODE_PRIVATE);
        weburl = getString(R.string.url_contact);
        OaUrl = Shared.getString("OaUrl", "");
        Psession = Shared.getString("Psession", "");

        layout = (LinearLayout) findViewById(R.id.linearLayout1);
        loadinggif = (ImageView) findViewById(R.id.imageView2);
        // Replaced at the end of onCreate by the image view's own background drawable.
        anim = new AnimationDrawable();
        loadinggif.setVisibility(View.VISIBLE);

        datanull = (LinearLayout) findViewById(R.id.nodata);
        mlistview = (ListView) findViewById(R.id.contactlist);
        sideBar = (SideBar) findViewById(R.id.mySideBar);
        sideBar.setOnTouchingLetterChangedListener(this);
        letterTv = (TextView) findViewById(R.id.letterTv);
        btnsynchronizations = (Button) findViewById(R.id.btnsynchronizations);
        btnsynchronizations.setOnClickListener(new btnsynchronizationsClickListener());

        edit = (EditText) findViewById(R.id.editname);
        edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @SuppressLint("DefaultLocale") @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @SuppressLint("DefaultLocale") @Override
            public void afterTextChanged(Editable s) {

                // A local variable that shadows the field of the same name, so the server keyword
                // is unaffected by typing.
                String searchtext = s.toString();
                int texit = searchtext.length();
                if (texit != 0) {
                    mListItems.clear();// 清楚源界面数据
                    for (int i = 0; i < alllist.size(); i++) {
                        Map<String, Object> map2 = alllist.get(i);
                        String name = map2.get("psn_name").toString();
                        String py = map2.get("py").toString();

                        // A row matches if the text appears in the name, in "py" as typed, or in
                        // "py" lowercased. Example: for py "ZS", typing "ZS" matches by the second
                        // test and "zs" by the third, while "Zs" matches neither.
                        if (name.contains(searchtext)
                                || py.contains(searchtext)
                                || py.toLowerCase().contains(searchtext)) {
                            // The same map objects as in alllist are added, not copies.
                            mListItems.add(map2);

                        }
                    }

                    // The adapter is still null while the first load runs, and it stays null when
                    // that load returned no rows.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {

                    mListItems.clear();
                    // The clear above empties the old list. A clone gives mListItems its own list,
                    // so a later clear in the filter branch cannot empty alllist. The clone is
                    // shallow, so the maps are shared.
                    mListItems = (ArrayList<Map<String, Object>>) alllist
                            .clone();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }

            }
        });

        mlistview.setTextFilterEnabled(true);
        mlistview.setOnItemClickListener(new ClickEvent());

        // Creates mpDialog, which the sync button's handler shows.
        InitProgress();

        // The layout must give this image view an animation-list background, otherwise the cast
        // throws. Stopping before starting restarts it from the first frame.
        android.graphics.drawable.Drawable d = loadinggif.getBackground();
        anim = (AnimationDrawable) d;
        anim.stop();
        anim.start();
        // Runs the directory fetch off the UI thread; onPostExecute hides the loading layout and
        // fills or hides the list.
        new Getlist().execute();// 加载数据，获取所有联系人item

        theme = PreferenceHelper.getTheme(getApplicationContext());
    }

    // 同步按钮监听事件
    private class btnsynchronizationsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Hides the keyboard before the modal dialog covers the screen.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);// 关闭键盘

            mpDialog.show();// 显示同步界面
            new GetAlllist().execute();// 加载所有联系人数据
        }

    }

    /**
     * Loads the display list: fetch, sort by "py", snapshot into alllist, then build the adapter
     * on the UI thread.
     */
    private class Getlist extends AsyncTask<Void, Void, ArrayList<Map<String, Object>>> {

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(Void... params) {

            try {
                // getJSONArray catches its own errors and returns what it had parsed, so a failure
                // shows up here as an empty or short list rather than an exception.
                mListItems = getJSONArray(OaUrl + weburl);

                if (!mListItems.isEmpty()) {

                    // String.compareTo orders by UTF-16 code units, so uppercase sorts before
                    // lowercase. A null "py" would throw here, and the catch would then skip the
                    // alllist copy.
                    Collections.sort(mListItems,
                            new Comparator<Map<String, Object>>() {

                                @Override
                                public int compare(Map<String, Object> o1,
                                                   Map<String, Object> o2) {
                                    return ((String) o1.get("py"))
                                            .compareTo((String) o2.get("py"));
                                }
                            });

                }
                // Taken after sorting, so searches and the cleared search keep the "py" order.
                alllist = (ArrayList<Map<String, Object>>) mListItems.clone();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // onPostExecute reads the field, not this return value.
            return mListItems;
        }

        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> result) {
            // Stops the loading animation and hides the loading layout, whatever the outcome.
            anim.stop();
            layout.setVisibility(View.GONE);

            try {
                // With no items the adapter is never created, so the search box is hidden.
                if (mListItems.size() == 0) {
                    mlistview.setVisibility(View.GONE);
                    datanull.setVisibility(View.VISIBLE);
                    edit.setVisibility(View.GONE);
                } else {
                    // Built only once data exists; it reads mListItems live, so later filtering
                    // needs only notifyDataSetChanged.
                    adapter = new MyListAdapter(getApplicationContext());
                    mlistview.setAdapter(adapter);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Sync task: fetches the full list with phone numbers and writes people who are missing into
     * the device contacts, returning null on any thrown error.
     */
    private class GetAlllist extends AsyncTask<Void, Void, ArrayList<Map<String, Object>>> {

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(Void... params) {

            try {
                // getAllJSONArray rethrows, so a network or parse error lands in the catch below
                // and yields null.
                mListAllItems = getAllJSONArray(OaUrl + weburl);

                String nameString = "";
                String phoneString = "";
                String tellphone = "";
                int num = 0;

                // Inserts run in the background, one person at a time.
                for (num = 0; num < mListAllItems.size(); num++) {
                    // toString is safe here because getAllJSONArray always puts all three keys as
                    // strings.
                    nameString = mListAllItems.get(num).get("psn_name").toString();
                    phoneString = mListAllItems.get(num).get("mobil_no").toString();
                    tellphone = mListAllItems.get(num).get("tel_no_dept").toString();

                    // People with neither number are skipped. Example: mobile "" with department
                    // "" is skipped; mobile "" with department "123" is checked as "123".
                    if (!(phoneString.equals("") && tellphone.equals(""))) {
                        // The existence check looks the mobile (else the department) number up
                        // through the phone filter URI.
                        if (!testReadNameByPhone(phoneString.equals("") ? tellphone : phoneString)) {
                            // Both numbers are passed, even when one of them is empty.
                            testInsert(nameString, phoneString, tellphone);
                        }

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return mListAllItems;
        }

        @SuppressLint("DefaultLocale") @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> result) {

            // The success toast shows unless something threw. A false result from testInsert
            // is ignored, so failed inserts still count as success.
            if (result != null) {
                Toast.makeText(contactlist.this,
                        R.string.synchronization_true, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(contactlist.this,
                        R.string.synchronization_false, Toast.LENGTH_SHORT).show();
            }
            // Closes the dialog in both outcomes, so the screen is usable again.
            mpDialog.cancel();//取消对话框

            super.onPostExecute(result);
        }

    }

    /**
     * Posts P and ATYPE=getAllList (plus KWORD when set), reads the body line by line, parses it
     * as a JSON array and returns one map per element with the name and both phone fields. Any
     * error is rethrown to the caller.
     */
    public ArrayList<Map<String, Object>> getAllJSONArray(String uri)// 返回所有联系人
            throws Exception {
        JSONArray newsArray;
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        HttpPost NewsContentRequest = new HttpPost(uri);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("P", Psession));
        params.add(new BasicNameValuePair("ATYPE", "getAllList"));

        if (searchtext.length() > 0) {
            params.add(new BasicNameValuePair("KWORD", searchtext));
        }
        try {
            HttpEntity entity = new UrlEncodedFormEntity(
                    params, HTTP.UTF_8);
            NewsContentRequest.setEntity(entity);

            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
            StringBuilder builder = new StringBuilder();
            // A non-200 status is not an error here: the method returns an empty list and the sync
            // reports success.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(httpResponse.getEntity()
                                .getContent()));
                // readLine drops line breaks; joining the lines without them still gives valid
                // JSON.
                String str = buffer.readLine();

                while (str != null) {
                    builder.append(str);
                    str = buffer.readLine();
                }

                String strResult = builder.toString();

                // Throws if the body is not a JSON array, for example an HTML error page.
                newsArray = new JSONArray(strResult);
                int length = newsArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject ob = newsArray.getJSONObject(i);

                    // getString throws when a key is missing. The catch below passes that on, so
                    // the sync reports a failure instead of syncing a list cut short.
                    String psn_name = ob.getString("psn_name");
                    String psn_phonenumber = ob.getString("mobil_no");
                    String tel_no_dept = ob.getString("tel_no_dept");

                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("psn_name", psn_name);
                    map.put("mobil_no", psn_phonenumber);
                    map.put("tel_no_dept", tel_no_dept);
                    list.add(map);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return list;
    }

    /**
     * Same request and parsing as getAllJSONArray, but with ATYPE=getPsnList. Each map gets
     * "q_id", "psn_name" and a "py" sort key, and errors are printed and swallowed, so callers get
     * an empty or partly filled list.
     */
    public ArrayList<Map<String, Object>> getJSONArray(String uri)// 获取服务器的所有联系人
            throws Exception {

        JSONArray newsArray;
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        HttpPost NewsContentRequest = new HttpPost(uri);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("P", Psession));
        params.add(new BasicNameValuePair("ATYPE", "getPsnList"));

        if (searchtext.length() > 0) {
            params.add(new BasicNameValuePair("KWORD", searchtext));
        }
        try {
            HttpEntity entity = new UrlEncodedFormEntity(
                    params, HTTP.UTF_8);
            NewsContentRequest.setEntity(entity);

            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
            StringBuilder builder = new StringBuilder();
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(httpResponse.getEntity()
                                .getContent()));
                String str = buffer.readLine();

                while (str != null) {
                    builder.append(str);
                    str = buffer.readLine();
                }

                String strResult = builder.toString();

                newsArray = new JSONArray(strResult);
                int length = newsArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject ob = newsArray.getJSONObject(i);
                    String psn_id = ob.getString("q_id");
                    String psn_name = ob.getString("psn_name");
                    // Punctuation is stripped first, so the key comes from the name's remaining
                    // characters. The first character of this key becomes the row's letter header.
                    String pinyin = PinyinUtils.getAlpha(contactlist
                            .format(psn_name));

                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("q_id", psn_id);
                    map.put("psn_name", psn_name);
                    map.put("py", pinyin);
                    list.add(map);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1, then closes both
     * streams.
     */
    public static byte[] readStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            bout.write(buffer, 0, len);
        }
        bout.close();
        inputStream.close();

        return bout.toByteArray();
    }

    /**
     * Caches a row's views. textQid carries the q_id so the click handler can read it back from
     * the row.
     */
    public final class ViewHolder {
        public TextView textPsn_name, catalog, textQid;

    }

    private class ClickEvent implements AdapterView.OnItemClickListener {//点击进入查看联系人详情界面

        @SuppressWarnings("static-access")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,//获取联系人item的q_id，以进入查看详情
                                long id) {
            // The id comes from the tapped row's own view, as getView last filled it, not from
            // mListItems.
            holder = (ViewHolder) view.getTag();
            String q_id = (String) holder.textQid.getText();

            Intent intent = new Intent(contactlist.this,
                    contactview.class);
            // contactview receives the id under the "q_id" extra.
            intent.putExtra("q_id", q_id);
            startActivity(intent);

        }

    }

    /**
     * Renders mListItems rows; a row shows its letter header only when that letter differs from
     * the row above.
     */
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MyListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {

            return mListItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mListItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids shift whenever the filter changes.
            return position;
        }

        @SuppressLint("ResourceAsColor") @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // New rows get their themed background once at inflation; recycled rows keep the
            // background they already have.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.contactitem, null);
                if (theme == R.style.AppTheme_Black) {
                    convertView.setBackgroundResource(R.drawable.item_background2);
                } else {
                    convertView.setBackgroundResource(R.drawable.item_background1);
                }

                holder.textPsn_name = (TextView) convertView
                        .findViewById(R.id.textName);
                holder.textQid = (TextView) convertView
                        .findViewById(R.id.textId);
                holder.catalog = (TextView) convertView
                        .findViewById(R.id.catalogTv);

                // Stores the holder so recycled rows and ClickEvent can reach the child views
                // without searching again.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String catalog;
            // The header letter is the first character of "py", or "" when "py" is null or empty.
            if (!TextUtils.isEmpty((String) mListItems.get(position).get("py"))) {
                catalog = ((String) mListItems.get(position).get("py"))
                        .substring(0, 1);
            } else {
                catalog = "";
            }

            // The first row always shows its header.
            if (position == 0) {
                holder.catalog.setVisibility(View.VISIBLE);
                holder.catalog.setText(catalog);

            } else {
                String lastCatalog = "";
                if (!TextUtils.isEmpty((String) mListItems.get(position - 1).get(
                        "py"))) {
                    lastCatalog = ((String) mListItems.get(position - 1).get(
                            "py")).substring(0, 1);
                }

                // This relies on the list being sorted by "py". Example: "LI", "LIU", "MA" give
                // header L at 0, no header at 1 and header M at 2.
                if (catalog.equals(lastCatalog)) {
                    holder.catalog.setVisibility(View.GONE);
                } else {
                    holder.catalog.setVisibility(View.VISIBLE);
                    holder.catalog.setText(catalog);

                }

            }

            // q_id goes into a view, possibly hidden by the layout, so the click handler can read
            // it.
            String col0 = (String) mListItems.get(position).get("q_id");
            String col1 = (String) mListItems.get(position).get("psn_name");

            holder.textPsn_name.setText(col1);
            holder.textQid.setText(col0);

            return convertView;
        }

    }

    // 联系人信息插入到系统内
    public boolean testInsert(String nameString, String phoneString,
                              String phont) {
        // Starts true and turns false only if a step throws. Rows already inserted before the
        // failure are not removed.
        boolean flag = true;
        try {
            ContentValues values = new ContentValues();
            // Empty values insert a raw contact with no account columns; the returned URI ends in
            // the new row id.
            Uri rawContactUri = getContentResolver()
                    .insert(RawContacts.CONTENT_URI, values);
            long rawContactId = ContentUris.parseId(rawContactUri);
            //为联系人添加名字
            values.clear();
            // Each data row must carry the raw contact id and its MIME type, or the provider
            // cannot attach it.
            values.put(StructuredName.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            values.put(StructuredName.GIVEN_NAME, nameString); // 联系人名字

            getContentResolver()
                    .insert(ContactsContract.Data.CONTENT_URI, values);
            //为联系人添加手机号码

            values.clear();
            // Mobile number row, typed TYPE_MOBILE; its value is written as given.
            values.put(Phone.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, phoneString); // 联系人电话
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            getContentResolver().insert(
                    ContactsContract.Data.CONTENT_URI, values);

            //为联系人添加固定电话
            values.clear();
            // The department number is stored as a second phone row, typed TYPE_HOME.
            values.put(Phone.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, phont); // 联系人电话
            values.put(Phone.TYPE, Phone.TYPE_HOME);
            getContentResolver().insert(
                    ContactsContract.Data.CONTENT_URI, values);

        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    //通过号码查询名字，判断联系人是否存在
    public boolean testReadNameByPhone(String nameString) {
        // Returns true if the contacts provider has any phone row matching the number.
        boolean flag = false;

        // 查询的字段
        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
        // The number is appended to the phones filter path as given; the provider matches it
        // against stored phone numbers.
        Uri mCurrentPhotoUri = Uri
                .parse("content://com.android.contacts/data/phones/filter/"
                        + nameString);
        ContentResolver resolver = getContentResolver();
        Cursor mCursor = resolver.query(mCurrentPhotoUri, projection, null,
                null, null);

        // Any row counts as a match; the projected column is not read.
        if (mCursor.moveToFirst()) {

            flag = true;
        }
        // Closed on both paths, so the cursor is released whether or not a match was found.
        mCursor.close();

        return flag;
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // Shows the touched letter in a large overlay while the side bar is in use.
        letterTv.setText(s);
        letterTv.setVisibility(View.VISIBLE);
        // Removing the pending hide first restarts the timer, so the overlay disappears one second
        // after the last letter change.
        _handler.removeCallbacks(letterThread);
        _handler.postDelayed(letterThread, 1000);

        // alphaIndexer returns 0 both for no match and for a match at the top row, so only a
        // positive result scrolls the list.
        if (alphaIndexer(s) > 0) {
            int position = alphaIndexer(s);
            mlistview.setSelection(position);

        }

    }

    /**
     * Returns the index of the first row whose "py" starts with s, case-sensitive, or 0 if none
     * does. Because rows are sorted, this is where that letter's block begins.
     */
    public int alphaIndexer(String s) {
        int position = 0;

        for (int i = 0; i < mListItems.size(); i++) {
            String col2 = (String) mListItems.get(i).get("py");
            if (col2.startsWith(s)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Public with a single View parameter, the shape needed by a layout's onClick attribute; it
     * hides the keyboard before closing the screen.
     */
    public void OnBackToMain(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);//关闭键盘
        this.finish();

    }

    /**
     * Created as the activity is constructed on the main thread, so its posted runnables touch
     * views on that thread.
     */
    private Handler _handler = new Handler();
    private Runnable letterThread = new Runnable() {

        @Override
        public void run() {
            // Hides the letter overlay.
            letterTv.setVisibility(View.GONE);
        }
    };

    // 提取名字中的有效字符
    public static String format(String str) {
        // Removes every character listed in the class, which includes ASCII and full-width
        // punctuation and the space. Example: "Li Ming." becomes "LiMing".
        String ClearStr = str
                .replaceAll(
                        "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？|-]",
                        "");
        return ClearStr;
    }

    // 进度条
    private void InitProgress() {
        // Text shown while a sync runs.
        String info = getString(R.string.synchronizing_please_wait);

        // Created once and reused for every sync; the sync task cancels it when it finishes.
        mpDialog = new ProgressDialog(this);
        //点击外部不取消
        mpDialog.setCanceledOnTouchOutside(false);
        //设置进度条风格风格
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        //设置ProgressDialog 提示信息
        mpDialog.setMessage(info);
        //设置ProgressDialog 的进度条是否不明确
        mpDialog.setIndeterminate(false);
    }


}
