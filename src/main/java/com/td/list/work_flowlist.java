/*
 * Shows the signed-in user's workflow items as a paged list that is fetched from the server by
 * HTTP POST, with pull-to-refresh, a "more" footer, loading on scroll to the end, and a popup menu
 * to create or search workflows. Each resume starts either getList, a full first load that builds
 * the adapter, or GetDataTask, a refresh that swaps in a new first page. Both tasks call
 * getJSONArray. GetMore calls getMore, which asks for rows from the current list size onward and
 * appends them on the UI thread through the handler. The static mListItems is the single row store
 * that the adapter, the click handler and the paging offset all read. A tapped row's ids are read
 * back from its views to build the detail URL that opens work_flowview.
 */
package com.td.list;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.ispirit2015.new_workflow;
import com.td.lib.BaseActivity;
import com.td.lib.EventReceiver;
import com.td.lib.PullToRefreshBase;
import com.td.lib.PullToRefreshListView;
import com.td.view.work_flowview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An activity that is also the scroll listener of the inner ListView, so it can track the last
 * visible position and start paging when scrolling stops at the end.
 */
public class work_flowlist extends BaseActivity implements AbsListView.OnScrollListener {

    private ImageView loadinggif;
    private AnimationDrawable anim;

    private LinearLayout datanull, layout;
    private TextView textnull;
    private TextView moretext;
    private Button refreshBtn;
    private View moreview;

    /**
     * Set in onScroll to the ListView position of the last visible child. Header and footer
     * positions are included. onScrollStateChanged compares it with the adapter's data-row count
     * to decide that the end was reached.
     */
    private int lastVisibleIndex;

    /**
     * Taken from the launching intent. When it is non-null, every request sends it as FLOW_ID and
     * the create and search screens receive it. When it is null, no FLOW_ID is sent and "create"
     * opens new_workflow_list instead.
     */
    private String list_flow_id;

    /**
     * True until the first getList finishes. onResume uses it to choose between a full load and a
     * refresh.
     */
    private boolean is_first_load = true;

    /**
     * OaUrl and Psession come from the "login" preferences and default to empty strings. Every
     * request URL starts with OaUrl, and Psession is sent as parameter P.
     */
    private String Psession;
    private String OaUrl;
    private String weburl;
    /**
     * Scratch value written while parsing each row and again when a row is clicked. It holds only
     * the most recent one.
     */
    private String prcs_key_id;

    private RelativeLayout morebutton;
    private TextView loadingText;
    private ProgressDialog mpDialog;

    private String detail_url;
    private String url_native_workflow;
    private RelativeLayout create, select;
    private Handler handler;
    private ImageView mTopImageView;

    /**
     * Built anew each time function opens the menu. It is null until the first open, which
     * onTouchEvent checks before touching it.
     */
    PopupWindow mPopupWindow;
    private SharedPreferences Shared;

    private ProgressBar moreprogress;
    private PullToRefreshListView mlistview;
    private ListView actualListView;

    /**
     * One holder shared as a scratch field. getView and ClickEvent both overwrite it, so it
     * carries no meaning between calls.
     */
    private ViewHolder holder = null;
    private MyListAdapter adapter;
    /**
     * Static, so it outlives a single activity instance. The adapter reads this field on every
     * call, so replacing or appending to it and then notifying is enough to refresh the rows.
     */
    private static LinkedList<Map<String, Object>> mListItems;
    /**
     * True while a GetDataTask runs. onRefresh skips starting a second refresh until onPostExecute
     * clears it.
     */
    private boolean isRefresh = false;
    /**
     * An overlay shown while the popup menu is open. Tapping it closes the menu.
     */
    private View mask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.work_flowslist);

        mask = findViewById(R.id.mask);
        weburl = this.getString(R.string.url_work_flow);
        list_flow_id = this.getIntent().getStringExtra("list_flow_id");
        url_native_workflow = this.getString(R.string.url_native_workflow);
        Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
        OaUrl = Shared.getString("OaUrl", "");
        Psession = Shared.getString("Psession", "");
        // Inflated without a parent. It is attached as the list footer only when a load returns 10
        // or more rows.
        moreview = this.getLayoutInflater().inflate(R.layout.morebar, null);
        morebutton = (RelativeLayout) moreview
                .findViewById(R.id.relativeLayout2);
        layout = (LinearLayout) this.findViewById(R.id.linearLayout1);
        mlistview = (PullToRefreshListView) this.findViewById(R.id.notifylist);
        moreprogress = (ProgressBar) moreview.findViewById(R.id.pg);
        moretext = (TextView) moreview.findViewById(R.id.textView1);
        loadingText = (TextView) moreview.findViewById(R.id.loadingText);
        loadinggif = (ImageView) this.findViewById(R.id.imageView2);
        datanull = (LinearLayout) this.findViewById(R.id.nodata);
        textnull = (TextView) this.findViewById(R.id.textnull);
        refreshBtn = (Button) this.findViewById(R.id.refreshbtn);
        mTopImageView = (ImageView) this.findViewById(R.id.btn_backtotop);
        anim = new AnimationDrawable();
        handler = new Handler();

        mlistview.setBackToTopView(mTopImageView);
        actualListView = mlistview.getRefreshableView();

        // 下拉刷新
        mlistview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (isRefresh == false) {
                    // A pull while a refresh is already running is ignored, so only one
                    // GetDataTask updates the list at a time.
                    new GetDataTask().execute();
                }
            }
        });
        // 加載更多
        morebutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Swaps the "more" button for the progress bar and loading text.
                // GetMore.onPostExecute swaps them back whether the fetch worked or not.
                moreprogress.setVisibility(View.VISIBLE);
                morebutton.setVisibility(View.GONE);
                loadingText.setVisibility(View.VISIBLE);
                new GetMore().execute();
            }
        });

        InitProgress();
        // The initial AnimationDrawable is replaced by the loading image's own background. The
        // cast requires that background to be an AnimationDrawable. Calling stop and then start
        // restarts the animation from its first frame.
        Drawable ob = loadinggif.getBackground();
        anim = (AnimationDrawable) ob;
        anim.stop();
        anim.start();

        actualListView.setOnItemClickListener(new ClickEvent());
        actualListView.setOnScrollListener(this);
        actualListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mask.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the mask closes the menu and clears hasClickOptation so function can
                // open it again.
                mPopupWindow.dismiss();
                mask.setVisibility(View.GONE);
                hasClickOptation = false;
            }
        });
    }

    /**
     * Builds a spinner dialog with the "refreshing" message that touches outside cannot dismiss.
     * Both load tasks cancel it in onPostExecute.
     */
    private void InitProgress() {
        String sending_please_wait = this
                .getString(R.string.refreshing_please_wait); // 獲取提示字符串ID
        mpDialog = new ProgressDialog(this);
        mpDialog.setCanceledOnTouchOutside(false);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage(sending_please_wait);
        mpDialog.setIndeterminate(false);
    }

    /**
     * Fetches on every resume. After the first load, a null or empty list gets a full load, which
     * also sets up the adapter and footer. A non-empty list gets a refresh instead: coming back
     * with 25 rows held, the refresh fetches start_pos 0 and replaces those rows with that first
     * page.
     */
    @Override
    protected void onResume() {
        if (is_first_load) {
            new getList().execute();
        } else {
            if (mListItems == null || mListItems.size() == 0) {
                new getList().execute();
            } else {
                new GetDataTask().execute();
            }
        }
        super.onResume();
    }

    /**
     * Full load of the first page. Its result decides whether the screen shows the list, a
     * connection-failed panel with a retry button, or a "no workflow" notice.
     */
    private class getList extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
        @Override
        protected LinkedList<Map<String, Object>> doInBackground(
                Void... arg) {
            try {
                // With no network it returns null at once, which onPostExecute shows as a
                // connection failure.
                if (EventReceiver.isNetworkUnavailable()) {
                    return null;
                }

                // Assigns the static list from the background thread. getJSONArray returns null
                // only when the connection is refused. Other failures give a list that may be
                // empty.
                mListItems = getJSONArray(OaUrl + weburl);
                return mListItems;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(
                LinkedList<Map<String, Object>> result) {

            // Stops the loading animation and hides the loading layout before any result panel is
            // chosen.
            anim.stop();
            layout.setVisibility(View.GONE);

            mpDialog.cancel();
            try {
                // The list shows again after a retry that loads; the branches below hide it.
                actualListView.setVisibility(View.VISIBLE);
                datanull.setVisibility(View.GONE);
                // A null result means no network or a refused connection. The retry button
                // restarts the animation and the loading layout, then runs a new getList.
                if (result == null
                        ) {
                    actualListView.setVisibility(View.GONE);
                    textnull.setText(work_flowlist.this
                            .getString(R.string.connection_failed));
                    datanull.setVisibility(View.VISIBLE);
                    refreshBtn.setVisibility(View.VISIBLE);
                    refreshBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            anim.start();
                            layout.setVisibility(View.VISIBLE);
                            new getList().execute();
                        }
                    });
                    mTopImageView.setVisibility(View.GONE);
                } else if (mListItems.size() == 0) {
                    actualListView.setVisibility(View.GONE);
                    refreshBtn.setVisibility(View.GONE);
                    textnull.setText(work_flowlist.this
                            .getString(R.string.noworkflow));
                    datanull.setVisibility(View.VISIBLE);
                    mTopImageView.setVisibility(View.GONE);
                } else if (mListItems.size() < 10) {
                    adapter = new MyListAdapter(getApplicationContext());
                    actualListView.setAdapter(adapter);
                } else {
                    // The footer is added before setAdapter, which older ListView versions require
                    // for a footer to show.
                    actualListView.addFooterView(moreview);
                    actualListView.setFooterDividersEnabled(false);
                    adapter = new MyListAdapter(getApplicationContext());
                    actualListView.setAdapter(adapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // From now on onResume checks the list's contents instead of always doing a full load.
            is_first_load = false;
            super.onPostExecute(result);
        }
    }

    /**
     * Posts start_pos 0, the session P and, when set, FLOW_ID, then reads the reply as one JSON
     * array of row objects. Each row becomes a map of string values. A row missing any key read
     * with getString throws, and the generic catch then returns the rows parsed so far. A non-200
     * status returns an empty list.
     */
    public LinkedList<Map<String, Object>> getJSONArray(
            String weburl) throws Exception {
        LinkedList<Map<String, Object>>  list = new LinkedList<Map<String, Object>> ();
        HttpPost ContentRequest = new HttpPost(weburl);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("start_pos", "0"));
        params.add(new BasicNameValuePair("P", Psession));

        if (list_flow_id != null) {
            params.add(new BasicNameValuePair("FLOW_ID", list_flow_id));
        }

        try {
            // The parameters are sent as a UTF-8 form-encoded body.
            HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            ContentRequest.setEntity(entity);
            // Each call creates its own client, so nothing is shared between requests.
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(ContentRequest);
            StringBuilder str = new StringBuilder();
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(httpResponse.getEntity()
                                .getContent()));

                // Lines are joined without separators before parsing. This is harmless for JSON,
                // because line breaks there are only whitespace.
                String s = buffer.readLine();
                while (s != null) {
                    str.append(s);
                    s = buffer.readLine();
                }
                String result = str.toString();

                // A body that is not a JSON array throws here and is caught below, leaving the
                // list empty.
                JSONArray newsArray = new JSONArray(result);

                int length = newsArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject get = newsArray.getJSONObject(i);
                    String run_id = get.getString("run_id");
                    String read_flag = get.getString("read_flag");
                    String work_type = get.getString("work_type");
                    String work_name = get.getString("work_name");
                    String work_step = get.getString("work_step");
                    String flow_id = get.getString("flow_id");
                    String prcs_id = get.getString("prcs_id");
                    // The field is overwritten for every row; ClickEvent reads each row's own key.
                    if (get.has("prcs_key_id")) {
                        prcs_key_id = get.getString("prcs_key_id");
                        String flow_prcs = get.getString("flow_prcs");
                        String op_flag = get.getString("op_flag");
                        String create_time = get.getString("create_time");

                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("run_id", run_id);
                        map.put("read_flag", read_flag);
                        map.put("work_type", work_type);
                        map.put("work_name", work_name);
                        map.put("work_step", work_step);
                        map.put("flow_id", flow_id);
                        map.put("prcs_id", prcs_id);
                        map.put("prcs_key_id", prcs_key_id);
                        map.put("flow_prcs", flow_prcs);
                        map.put("op_flag", op_flag);
                        map.put("create_time", create_time);
                        list.add(map);

                    } else {
                        prcs_key_id = null;
                        String flow_prcs = get.getString("flow_prcs");
                        String op_flag = get.getString("op_flag");
                        String create_time = get.getString("create_time");

                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("run_id", run_id);
                        map.put("read_flag", read_flag);
                        map.put("work_type", work_type);
                        map.put("work_name", work_name);
                        map.put("work_step", work_step);
                        map.put("flow_id", flow_id);
                        map.put("prcs_id", prcs_id);
                        map.put("flow_prcs", flow_prcs);
                        map.put("op_flag", op_flag);
                        map.put("create_time", create_time);
                        list.add(map);
                    }

                }
            }
        } catch (HttpHostConnectException e) {
        	// A refused connection is the only case that returns null. getList turns that into the
        	// connection-failed panel, and GetDataTask keeps the rows it already holds.
        	list=null;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Fetches the next page from start_pos equal to the number of rows held. For example, with 10
     * rows it sends "10" and gets rows from the eleventh on. It reads mListItems.size() on the
     * background thread.
     */
    public void getMore(String weburl) throws Exception {
        HttpPost NewsContentRequest = new HttpPost(weburl);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("P", Psession));
        params.add(new BasicNameValuePair("start_pos", String
                .valueOf(mListItems.size())));
        if (list_flow_id != null) {
            params.add(new BasicNameValuePair("FLOW_ID", list_flow_id));
        }
        try {
            HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            NewsContentRequest.setEntity(entity);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
            StringBuilder str = new StringBuilder();
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(httpResponse.getEntity()
                                .getContent()));
                String s = buffer.readLine();
                while (s != null) {
                    str.append(s);
                    s = buffer.readLine();
                }
                String result = str.toString();
                // Either reply means the server has no further rows. Detaching the scroll listener
                // stops idle-at-footer from firing more requests, and the footer text switches to
                // the no-more notice, on the UI thread. The "[]" reply still parses below as an
                // empty array and adds nothing.
                if (result.equals("NOMOREDATA") || result.equals("[]")) {
                    handler.post(new Runnable() {
                        public void run() {
                            actualListView.setOnScrollListener(null);
                            moreview.setOnClickListener(null);
                            moretext.setText(getString(R.string.no_new_work));
                            moreview.setFadingEdgeLength(0);
                        }
                    });
                }
                // A "NOMOREDATA" body is not JSON, so this throws and the catch ends the call
                // without adding rows. The footer text still changes, because that was posted
                // first.
                JSONArray affairsArray = new JSONArray(result);
                int length = affairsArray.length();
                // Final so the posted Runnable can capture it. Rows are collected here first so
                // the shared list changes only on the UI thread.
                final LinkedList<Map<String, Object>> more = new LinkedList<Map<String, Object>>();
                for (int i = 0; i < length; i++) {
                    JSONObject get = affairsArray.getJSONObject(i);
                    String run_id = get.getString("run_id");
                    String read_flag = get.getString("read_flag");
                    String work_type = get.getString("work_type");
                    String work_name = get.getString("work_name");
                    String work_step = get.getString("work_step");
                    String flow_id = get.getString("flow_id");
                    String prcs_id = get.getString("prcs_id");
                    // A row without prcs_key_id stores null, as on the first page.
                    if (get.has("prcs_key_id")) {
                        prcs_key_id = get.getString("prcs_key_id");
                    } else {
                        prcs_key_id = null;
                    }
                    String flow_prcs = get.getString("flow_prcs");
                    String op_flag = get.getString("op_flag");
                    String create_time = get.getString("create_time");

                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("run_id", run_id);
                    map.put("read_flag", read_flag);
                    map.put("work_type", work_type);
                    map.put("work_name", work_name);
                    map.put("work_step", work_step);
                    map.put("flow_id", flow_id);
                    map.put("prcs_id", prcs_id);
                    map.put("prcs_key_id", prcs_key_id);
                    map.put("flow_prcs", flow_prcs);
                    map.put("op_flag", op_flag);
                    map.put("create_time", create_time);
                    more.add(map);
                }
                // The page is added on the UI thread, with the adapter told at once.
                handler.post(new Runnable() {
                    public void run() {
                        mListItems.addAll(more);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
            // Every failure is swallowed. The caller's onPostExecute still restores the footer.
            e.printStackTrace();
        }
    }

    /**
     * Runs getMore off the UI thread. getMore posted its append to the main looper while it was
     * still running, so that append runs before this task's onPostExecute.
     */
    public class GetMore extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg) {
            try {
                getMore(OaUrl + weburl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // Restores the "more" button and hides the progress bar and loading text, whatever the
            // fetch returned.
            morebutton.setVisibility(View.VISIBLE);
            moreprogress.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            super.onPostExecute(result);
        }
    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks until read returns -1, closes both
     * streams, and returns the bytes.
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
     * Shows the "no new work" message in a custom toast layout with white text. It is stretched
     * across the width near the top, 50 pixels down.
     */
    public void showtoast() {
        View toastRoot = this.getLayoutInflater().inflate(R.layout.toast, null);
        Toast toast = new Toast(getApplicationContext());
        toast.setView(toastRoot);

        TextView tv = (TextView) toastRoot.findViewById(R.id.toastinfo);
        tv.setTextColor(Color.WHITE);
        tv.setText(this.getString(R.string.no_new_work));

        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 50);
        toast.show();
    }

    /**
     * Finishes the activity. The View argument is ignored.
     */
    public void OnBackToMain(View view) {
        finish();
    }

    public void backtomain() {
    }

    /**
     * Stores the position of the last visible child. For example, a first visible position of 5
     * with 6 visible children gives 10.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Starts the next page when scrolling stops and the last visible position equals the
        // adapter's row count. With 10 rows, position 10 is the one just after the last data row.
        // getMore detaches this listener once the server reports no more rows.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && lastVisibleIndex == adapter.getCount()) {
            moreprogress.setVisibility(View.VISIBLE);
            morebutton.setVisibility(View.GONE);
            loadingText.setVisibility(View.VISIBLE);
            new GetMore().execute();
        }
    }

    /**
     * Caches the child views of one row. It is stored as the row view's tag, so getView reuses
     * them and ClickEvent reads the row's ids back from them.
     */
    public final class ViewHolder {
        public ImageView topView;
        public TextView work_type;
        public TextView work_step;
        public TextView q_flow_idText;
        public TextView q_prcs_idText;
        public TextView q_flow_prcsText;
        public TextView q_idText;
        public TextView subject_colorText;
        public TextView work_name;
        private ImageView read_flag_imageview;

    }

    /**
     * Reads the static mListItems directly on every call, so it always shows the list's current
     * contents after notifyDataSetChanged. Item ids are simply the positions.
     */
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MyListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mListItems.size();
        }

        public Object getItem(int arg0) {
            return mListItems.get(arg0);
        }

        public long getItemId(int arg0) {
            return arg0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh row layout and holder are made only when no recycled view is offered.
            // Otherwise the holder comes from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.work_flowsitem, null);
                holder = new ViewHolder();

                holder.work_type = (TextView) convertView
                        .findViewById(R.id.work_type);
                holder.work_name = (TextView) convertView
                        .findViewById(R.id.work_name);
                holder.work_step = (TextView) convertView
                        .findViewById(R.id.work_step);
                holder.q_idText = (TextView) convertView
                        .findViewById(R.id.q_idText);
                holder.q_flow_idText = (TextView) convertView
                        .findViewById(R.id.q_flow_idText);
                holder.q_prcs_idText = (TextView) convertView
                        .findViewById(R.id.q_prcs_idText);
                holder.q_flow_prcsText = (TextView) convertView
                        .findViewById(R.id.q_flow_prcsText);
                holder.read_flag_imageview = (ImageView) convertView
                        .findViewById(R.id.read_flag_imageview);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.work_name.setText((String) mListItems.get(position).get(
                    "work_name"));
            holder.work_type.setText((String) mListItems.get(position).get(
                    "work_type"));
            holder.work_step.setText((String) mListItems.get(position).get(
                    "work_step"));
            // The run id is shown wrapped in brackets. ClickEvent strips them again, so "[42]"
            // becomes "42".
            holder.q_idText.setText("["
                    + (String) mListItems.get(position).get("run_id") + "]");
            // Flow, step and process ids are put into the row's text views, and ClickEvent reads
            // them back from there.
            holder.q_flow_idText.setText((String) mListItems.get(position)
                    .get("flow_id"));
            holder.q_prcs_idText.setText((String) mListItems.get(position)
                    .get("prcs_id"));
            holder.q_flow_prcsText.setText((String) mListItems.get(position)
                    .get("flow_prcs"));

            // A read_flag of "0" shows the unread marker. Any other value hides it with INVISIBLE,
            // so the row layout keeps its space.
            if (mListItems.get(position).get("read_flag").equals("0")) {
                holder.read_flag_imageview.setVisibility(View.VISIBLE);
            } else {
                holder.read_flag_imageview.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

    }

    /**
     * On a tap, builds the detail URL from the ids held in the row's views plus that row's
     * prcs_key_id, then opens work_flowview with the URL and OaUrl.
     */
    private class ClickEvent implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The footer view carries no ViewHolder tag, so tapping it yields null and does
            // nothing.
            holder = (ViewHolder) view.getTag();
            if (holder != null) {
                String q_id = (String) holder.q_idText.getText();
                String flow_id = (String) holder.q_flow_idText.getText();
                String prcs_id = (String) holder.q_prcs_idText.getText();
                String flow_prcs = (String) holder.q_flow_prcsText.getText();
                // Each row's own key, or null when that row had none.
                prcs_key_id = (String) mListItems.get(position).get("prcs_key_id");
                q_id = q_id.replace("[", "").replace("]", "");

                // Rows without a key get a URL with no PRCS_KEY_ID parameter. Both variants fix
                // EDIT_FLAG to 1 and actionType to handle.
                if (prcs_key_id == null) {
                    detail_url = OaUrl + url_native_workflow + "?P=" + Psession
                            + "&RUN_ID=" + q_id + "&FLOW_ID=" + flow_id
                            + "&PRCS_ID=" + prcs_id + "&FLOW_PRCS=" + flow_prcs
                            + "&EDIT_FLAG=" + "1" + "&actionType=handle";
                } else {
                    detail_url = OaUrl + url_native_workflow + "?P=" + Psession
                            + "&RUN_ID=" + q_id + "&FLOW_ID=" + flow_id
                            + "&PRCS_ID=" + prcs_id + "&FLOW_PRCS=" + flow_prcs
                            + "&EDIT_FLAG=" + "1" + "&PRCS_KEY_ID="
                            + prcs_key_id + "&actionType=handle";
                }

                Intent intent = new Intent(work_flowlist.this,
                        work_flowview.class);
                intent.putExtra("detail_url", detail_url);
                intent.putExtra("OaUrl", OaUrl);
                work_flowlist.this.startActivity(intent);
            }
        }
    }

    /**
     * Opens the create/search menu under relativeLayout1, with the mask behind it.
     * hasClickOptation stops a second tap from opening another menu while one is showing. Each
     * close path dismisses the menu, hides the mask and clears the flag.
     */
    public void function(View view) {
        if (hasClickOptation == false) {
            hasClickOptation = true;
            mask.setVisibility(View.VISIBLE);
            LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View PopNew = mLayoutInflater.inflate(R.layout.workflow_pop, null);
            View v = findViewById(R.id.relativeLayout1);

            mPopupWindow = new PopupWindow(PopNew,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);

            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            // Because the window is made non-focusable, the isFocusable check in onTouchEvent
            // passes, so touches that reach the activity close the menu.
            mPopupWindow.setFocusable(false);
            mPopupWindow.setAnimationStyle(R.style.popAnimation);
            // Shown below the anchor, offset 5 pixels down.
            mPopupWindow.showAsDropDown(v, 0, 5);

            create = (RelativeLayout) PopNew
                    .findViewById(R.id.create_workflow);
            create.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With a flow id, creation goes straight to new_workflow for that flow, marked
                    // by the boolean extra. Without one, new_workflow_list opens so a flow can be
                    // chosen.
                    if (list_flow_id != null) {
                        Intent intent = new Intent(work_flowlist.this,
                                new_workflow.class);
                        intent.putExtra("isFromSiglgList", true);
                        intent.putExtra("list_flow_id", list_flow_id);
                        work_flowlist.this.startActivity(intent);
                    } else {
                        Intent intent = new Intent(work_flowlist.this,
                                new_workflow_list.class);
                        work_flowlist.this.startActivity(intent);
                    }
                    mPopupWindow.dismiss();
                    mask.setVisibility(View.GONE);
                    hasClickOptation = false;
                }
            });

            select = (RelativeLayout) PopNew
                    .findViewById(R.id.search_workflow);
            select.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(work_flowlist.this,
                            work_flow_search.class);
                    // The search screen gets list_flow_id even when it is null.
                    intent.putExtra("list_flow_id", list_flow_id);
                    work_flowlist.this.startActivity(intent);
                    mPopupWindow.dismiss();
                    mask.setVisibility(View.GONE);
                    hasClickOptation = false;
                }
            });
        }
    }
    /**
     * True while the popup menu is open. It is cleared by the mask tap, by both menu entries and
     * by onTouchEvent.
     */
    boolean hasClickOptation =false;
    /**
     * Touches that no view consumed close an open non-focusable popup and hide the mask. The event
     * is always reported as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPopupWindow != null && mPopupWindow.isFocusable() == false) {
            mask.setVisibility(View.GONE);
            mPopupWindow.dismiss();
            hasClickOptation = false;
        }
        return true;
    }

    /**
     * Pull-to-refresh and resume refresh. It fetches the first page again and puts it in place of
     * the held rows.
     */
    private class GetDataTask extends
            AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {

        @Override
        protected LinkedList<Map<String, Object>> doInBackground(Void... params) {
            // Set on the background thread. onRefresh reads it on the UI thread to skip
            // overlapping refreshes.
            isRefresh = true;
            try {
                // The fresh first page; onPostExecute puts it in place of the shared list.
                return getJSONArray(OaUrl + weburl);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(
                LinkedList<Map<String, Object>> result) {
            // Replaces the shared list outright on the UI thread, so rows added by paging are
            // dropped and the next paging offset restarts from this first page's size. A refused
            // connection keeps the list held.
            if (result != null) {
                mListItems = result;
            }
            // A null or empty result shows the no-data panel. textnull is not set here, so it
            // keeps whatever text it last had.
            if (result == null || result.size() == 0) {
                actualListView.setVisibility(View.GONE);
                datanull.setVisibility(View.VISIBLE);
                mTopImageView.setVisibility(View.GONE);
            } else {
                actualListView.setVisibility(View.VISIBLE);
                datanull.setVisibility(View.GONE);
                mTopImageView.setVisibility(View.VISIBLE);
                // A refresh creates and attaches the adapter only when none exists yet, such as
                // after an empty first load. Otherwise it just notifies, because the adapter reads
                // the static mListItems that was just replaced.
                if (adapter == null) {
                    // Uses the same 10-row footer rule as getList when the adapter is first
                    // created here.
                    if (mListItems.size() < 10) {
                        adapter = new MyListAdapter(
                                getApplicationContext());
                        actualListView.setAdapter(adapter);
                    } else {
                        actualListView.addFooterView(moreview);
                        actualListView.setFooterDividersEnabled(false);
                        adapter = new MyListAdapter(
                                getApplicationContext());
                        actualListView.setAdapter(adapter);

                    }
                } else {
                    adapter.notifyDataSetChanged();

                }
            }
            // Ends the pull-to-refresh indicator and cancels the dialog, whatever the result.
            mlistview.onRefreshComplete();
            mpDialog.cancel();
            // Cleared last, so a new pull can start only after the list has been updated.
            isRefresh = false;
            super.onPostExecute(result);
        }
    }
}
