/*
 * Lets the user pick a location by drilling through three levels (provinces, then cities, then
 * counties), each loaded from the server by a form POST to OaUrl + weburl that carries the stored
 * session and a TYPE of 0, 1 or 2. The string field click records the level on screen: item taps
 * raise it and start the next background fetch, while the back key and OnBack lower it and
 * redisplay the list already held for the level above, or close the page at level 0. The chosen
 * province and city names are kept so that a county tap can return "province_city_county" under
 * "CurrCity" in the result Intent. The loading overlay is shown on every tap that starts a fetch
 * and hidden when the fetch ends, and taps are ignored while it is visible.
 */
package com.td.list;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.td.adapter.CityAdapter;
import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class citylist extends BaseActivity {
    private ListView mainLv;
    /**
     * datanull is shown when a fetch yields no entries. layout is the loading overlay, and its
     * visibility also serves as the busy flag checked by ClickEvent.
     */
    private LinearLayout datanull, layout;
    private CityAdapter adapter;
    /**
     * Each item is a map with "code" and "name". Every fetch replaces the field for its level, and
     * the older lists stay in memory so that going back can redisplay them without another
     * request.
     */
    private ArrayList<Map<String, Object>> mProvinceListItems, mCityListItems,
            mCountyListItems;
    private ImageView loadinggif;
    private AnimationDrawable anim;
    private SharedPreferences Shared;
    /**
     * OaUrl (empty if never stored) is joined with the weburl string resource to form the single
     * endpoint for every request. Psession is sent as the "P" form field.
     */
    private String OaUrl, Psession,weburl;
    /**
     * click is "0" for provinces, "1" for cities and "2" for counties. province and city hold the
     * names tapped at the first two levels and are read only when a county is chosen.
     */
    private String province = "", city = "",click="0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.citylist);
        // Mode 0 is MODE_PRIVATE. Both values default to the empty string if login never stored
        // them.
        Shared = getSharedPreferences("login", 0);
        weburl=getString(R.string.url_weather);
        OaUrl = Shared.getString("OaUrl", "");
        Psession = Shared.getString("Psession", "");
        initWidget();
        anim = new AnimationDrawable();
        loadinggif.setVisibility(View.VISIBLE);

        Drawable background = loadinggif.getBackground();
        // The ImageView background must be an AnimationDrawable, otherwise this cast throws
        // ClassCastException. start() does nothing on an animation that is already running, so
        // stop() first makes the start take effect from the beginning.
        anim = (AnimationDrawable) background;
        anim.stop();
        anim.start();
        // The first fetch takes no argument and fills the province list. Nothing is shown in
        // mainLv until it returns.
        new Getlist().execute();
    }

    private void initWidget() {
        mainLv = (ListView) this.findViewById(R.id.mainLv);
        mainLv.setTextFilterEnabled(true);
        datanull = (LinearLayout) this.findViewById(R.id.datanull);
        layout = (LinearLayout) this.findViewById(R.id.linearLayout1);
        loadinggif = (ImageView) this.findViewById(R.id.imageView2);
        mainLv.setOnItemClickListener(new ClickEvent());
    }

    // 返回按钮：逐级返回，在省级列表时关闭页面
    public void OnBack(View view) {
        // Same state machine as onKeyDown: at level 0 the page closes with an empty "CurrCity",
        // and at levels 1 and 2 the list for the level above is shown again and click is lowered
        // by one.
        if (click.equals("0")) {
            Intent intent = new Intent();
            intent.putExtra("CurrCity" ,"");
            setResult(RESULT_CANCELED, intent);
            finish();
        } else {
            if (click.equals("1")) {
                adapter = new CityAdapter(this, mProvinceListItems);
                mainLv.setAdapter(adapter);
                click="0";
            } else {
                if (click.equals("2")) {
                    adapter = new CityAdapter(this, mCityListItems);
                    mainLv.setAdapter(adapter);
                    click="1";
                }
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // key is never changed, so this returns true for every key. No key event, back or
        // otherwise, is passed on to the superclass.
        boolean key = true;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (click.equals("0")) {
                Intent intent = new Intent();
                intent.putExtra("CurrCity" ,"");
                setResult(RESULT_CANCELED, intent);
                finish();
            } else {
                if (click.equals("1")) {
                    adapter = new CityAdapter(this, mProvinceListItems);
                    mainLv.setAdapter(adapter);
                    click="0";
                } else {
                    if (click.equals("2")) {
                        adapter = new CityAdapter(this, mCityListItems);
                        mainLv.setAdapter(adapter);
                        click="1";
                    }
                }

            }

        }
        return key;
    }

		/*
		 * 内部类
		 * 
		 * */

    // 省、市、县列表的项目点击事件
    private class ClickEvent implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // While a fetch is in progress the overlay is visible, so further taps are dropped.
            // This keeps the position from indexing a list that is about to be replaced.
            if (layout.getVisibility() == View.VISIBLE) {
                return;
            }
            if (click.equals("0")) {
                anim.start();
                layout.setVisibility(View.VISIBLE);
                String code = mProvinceListItems.get(position).get("code")
                        .toString();
                // The fetch starts before click moves to "1". Taps are ignored while the loading
                // layout is shown, so the next tap waits until the list is replaced.
                new GetCitylist().execute(code);
                province = mProvinceListItems.get(position).get("name")
                        .toString();
                click="1";
            } else {
                if (click.equals("1")) {
                    anim.start();
                    layout.setVisibility(View.VISIBLE);
                    String code = mCityListItems.get(position).get("code")
                            .toString();
                    new GetCountylist().execute(code);
                    city = mCityListItems.get(position).get("name").toString();
                    click="2";
                } else {
                    // The county name is taken from the map as an Object and concatenated.
                    // Example: province "A", city "B" and a tapped county "C" give "A_B_C".
                    String cityname = province+"_"+city+"_"
                            + mCountyListItems.get(position).get("name");
                    Intent intent = new Intent();
                    intent.putExtra("CurrCity", cityname);
                    // The chosen name is returned in the Intent even though the result code is
                    // RESULT_CANCELED. A caller must read "CurrCity" rather than rely on the
                    // result code.
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }

            }


        }
    }

    private class Getlist extends
            AsyncTask<Void, Void, ArrayList<Map<String, Object>>> {

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(Void... params) {
            try {
                // The field is written on the background thread and read in onPostExecute on the
                // UI thread. If new HttpPost throws before the helper's own try block (for example
                // on a malformed path), the field stays null.
                mProvinceListItems = getProvinceJSONArray(OaUrl + weburl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mProvinceListItems;
        }

        @Override
        protected void onPostExecute(
                ArrayList<Map<String, Object>> result) {
            anim.stop();
            layout.setVisibility(View.GONE);
            try {
                // A null field makes size() throw a NullPointerException, and the surrounding
                // catch swallows it. In that case neither a list nor datanull is shown.
                if (mProvinceListItems.size() == 0) {
                    datanull.setVisibility(View.VISIBLE);
                } else {
                    adapter = new CityAdapter(citylist.this, mProvinceListItems);
                    mainLv.setAdapter(adapter);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }

    }

    private class GetCitylist extends
            AsyncTask<String, Void, ArrayList<Map<String, Object>>> {

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(
                String... params) {
            try {
                // params[0] is the province code from the tapped item. The result lands in
                // mCityListItems whether or not the user has gone back in the meantime.
                mCityListItems = getCityJSONArray(OaUrl + weburl, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mCityListItems;
        }

        @Override
        protected void onPostExecute(
                ArrayList<Map<String, Object>> result) {
            anim.stop();
            layout.setVisibility(View.GONE);
            try {
                if (!click.equals("1")) {
                    // The user went back while loading; keep the list now shown.
                } else if (mCityListItems.size() == 0) {
                    datanull.setVisibility(View.VISIBLE);
                } else {

                    adapter = new CityAdapter(citylist.this, mCityListItems);
                    mainLv.setAdapter(adapter);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }

    }

    private class GetCountylist extends
            AsyncTask<String, Void, ArrayList<Map<String, Object>>> {

        @Override
        protected ArrayList<Map<String, Object>> doInBackground(
                String... params) {
            try {
                // params[0] is the city code. As with the city fetch, the field is overwritten
                // even if the user has backed out.
                mCountyListItems = getCountyJSONArray(OaUrl + weburl, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mCountyListItems;
        }

        @Override
        protected void onPostExecute(
                ArrayList<Map<String, Object>> result) {
            anim.stop();
            layout.setVisibility(View.GONE);
            try {
                if (!click.equals("2")) {
                    // The user went back while loading; keep the list now shown.
                } else if (result.size() == 0) {
                    datanull.setVisibility(View.VISIBLE);
                } else {

                    adapter = new CityAdapter(citylist.this, result);
                    mainLv.setAdapter(adapter);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }

    }

    // 省级名称和代码
    public ArrayList<Map<String, Object>> getProvinceJSONArray(String path) throws Exception {
        // Sends TYPE "0" with no CODE and turns the reply into the province list. A non-200 status
        // or any exception inside the try gives back the list as built so far, which is empty
        // unless parsing failed partway.
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        HttpPost NewsContentRequest = new HttpPost(path);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("P", Psession));
        params.add(new BasicNameValuePair("TYPE","0"));

        HttpEntity entity;
        try {
            // The URL-encoded form parameters
            entity = new UrlEncodedFormEntity(params, "UTF-8");
            // Set the request parameters
            NewsContentRequest.setEntity(entity);
            // Get Response
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
            StringBuilder str = new StringBuilder();
            // Any other status skips parsing and falls through to return the empty list.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(httpResponse.getEntity()
                                .getContent()));

                String s = buffer.readLine();
                while (s != null) {
                    str.append(s);
                    s = buffer.readLine();
                }

                String result = str.toString();
                // The body must be a single JSON object. Re-serialising it gives compact
                // "key":"value" pairs with no spaces, and the fixed offsets below depend on
                // exactly that layout.
                JSONObject item = new JSONObject(result);
                // 每项形如 "代码":"名称"，省级代码为2位
                String[] city = item.toString()
                        .substring(1, item.toString().length() - 1).split(",");
                for (int i = 0; i < city.length; i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    // For an entry "11":"X", characters 1–2 are the code "11". After the closing
                    // quote, the colon and the opening quote, the name begins at index 6 and ends
                    // before the final quote, giving "X". An empty object "{}" yields one empty
                    // entry, and substring throws on it, so the method returns an empty list.
                    map.put("code", city[i].substring(1, 3));
                    map.put("name", city[i].substring(6, city[i].length() - 1));
                    list.add(map);
                }

                return list;
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return list;
    }

    // 市级名称和代码
    public ArrayList<Map<String, Object>> getCityJSONArray(String path, String code) throws Exception {
        // Same request and parse path as the province fetch, with TYPE "1" and the tapped province
        // code sent as CODE.
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        HttpPost NewsContentRequest = new HttpPost(path);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("P", Psession));
        params.add(new BasicNameValuePair("TYPE","1"));
        params.add(new BasicNameValuePair("CODE", code));

        HttpEntity entity;
        try {
            // The URL-encoded form parameters
            entity = new UrlEncodedFormEntity(params, "UTF-8");
            // Set the request parameters
            NewsContentRequest.setEntity(entity);
            // Get Response
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
            StringBuilder str = new StringBuilder();
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(httpResponse.getEntity()
                                .getContent()));

                String s = buffer.readLine();
                while (s != null) {
                    str.append(s);
                    s = buffer.readLine();
                }

                String result = str.toString();
                JSONObject item = new JSONObject(result);
                // 市级代码为4位
                String[] city = item.toString()
                        .substring(1, item.toString().length() - 1).split(",");
                for (int i = 0; i < city.length; i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    // For "1101":"X" the code fills indices 1–4, and the name starts at 8, after
                    // the quote, colon and quote at 5–7.
                    map.put("code", city[i].substring(1, 5));
                    map.put("name", city[i].substring(8, city[i].length() - 1));
                    list.add(map);
                }

                return list;
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return list;
    }
    // 县级名称和代码
    public ArrayList<Map<String, Object>> getCountyJSONArray(String path, String code) throws Exception {
        // Same request and parse path with TYPE "2" and the tapped city code as CODE.
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        HttpPost NewsContentRequest = new HttpPost(path);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("P", Psession));
        params.add(new BasicNameValuePair("TYPE","2"));
        params.add(new BasicNameValuePair("CODE", code));

        HttpEntity entity;
        try {
            // The URL-encoded form parameters
            entity = new UrlEncodedFormEntity(params, "UTF-8");
            // Set the request parameters
            NewsContentRequest.setEntity(entity);
            // Get Response
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
            StringBuilder str = new StringBuilder();
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(httpResponse.getEntity()
                                .getContent()));

                String s = buffer.readLine();
                while (s != null) {
                    str.append(s);
                    s = buffer.readLine();
                }

                String result = str.toString();
                JSONObject item = new JSONObject(result);
                // 县级代码为6位
                String[] city = item.toString()
                        .substring(1, item.toString().length() - 1).split(",");
                for (int i = 0; i < city.length; i++) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    // For "110101":"X" the code fills indices 1–6, and the name starts at 10.
                    map.put("code", city[i].substring(1, 7));
                    map.put("name", city[i].substring(10, city[i].length() - 1));
                    list.add(map);
                }

                return list;
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return list;
    }

    // 返回报告列表
    public ArrayList<Map<String, Object>> getSearchList(String path,
                                                        String Key_Word) throws Exception {
        // Posts a report search to the given path and maps each returned record into a list item.
        // Unlike the location fetches, this one expects a JSON array of objects.
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        HttpPost NewsContentRequest = new HttpPost(path);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("P", Psession));
        params.add(new BasicNameValuePair("ATYPE","searchReport"));
        // The keyword is trimmed before sending. A null Key_Word throws here, before the try
        // block, so the exception reaches the caller instead of yielding an empty list.
        params.add(new BasicNameValuePair("keyword", Key_Word.trim()));
        params.add(new BasicNameValuePair("A", "loadList"));


        HttpEntity entity;
        try {
            // The URL-encoded form parameters
            entity = new UrlEncodedFormEntity(params, "UTF-8");
            // Set the request parameters
            NewsContentRequest.setEntity(entity);
            // Get Response
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
            StringBuilder str = new StringBuilder();
            if(httpResponse.getStatusLine().getStatusCode() == 200){
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(httpResponse.getEntity().getContent()));

                String s = buffer.readLine();
                while (s != null) {
                    str.append(s);
                    s = buffer.readLine();
                }

                String result = str.toString();
                JSONArray affairsArray = new JSONArray(result);
                int length = affairsArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = affairsArray.getJSONObject(i);
                    // getString throws JSONException when a key is missing. The catch below then
                    // returns the records parsed before the faulty one.
                    String repid = item.getString("repid");
                    String repno = item.getString("repno");
                    String repname = item.getString("repname");
                    String reptype = item.getString("reptype");
                    String kindid = item.getString("kindid");
                    Map<String, Object> map = new HashMap<String, Object>();
                    // repid is stored under "q_id" and repname under "name", so the same "name"
                    // key the location lists use also labels search results.
                    map.put("q_id", repid);
                    map.put("repno", repno);
                    map.put("name", repname);
                    map.put("reptype", reptype);
                    map.put("kindid", kindid);
                    // Every search result is marked as having no children.
                    map.put("hasChild", "0");
                    list.add(map);
                }

                return list;
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return list;
    }

}
