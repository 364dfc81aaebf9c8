/*
 * Shows the user's calendar entries, fetched from the OA server, as one scrolling list, and syncs
 * entries in both directions with the device calendar. Getlist runs on every resume and fills the
 * static mListItems through getJSONArray. MyListAdapter and the two sync tasks all read that list.
 * A map with a single key is a date header, and a larger map is an entry under the header before
 * it. The popup, mask and hasClickOptation flag are shown and cleared together, and the shared
 * loading overlay (layout plus anim) is shown before any background task and hidden in that task's
 * onPostExecute.
 */
package com.td.list;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.ispirit2015.newcalendar;
import com.td.lib.BaseActivity;
import com.td.lib.CalenderModel;
import com.td.lib.Compare_Time;
import com.td.lib.EventReceiver;
import com.td.lib.HttpRequest;
import com.td.lib.PreferenceHelper;
import com.td.utils.CalanderTools;
import com.td.view.calendarview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class calendarlist extends BaseActivity {
    /**
     * Flat list in server order: a header map holding only "cal_date", then one eight-key map per
     * entry of that date. It is static, so every instance shares it, and it keeps its last value
     * when a fetch throws.
     */
    private static LinkedList<Map<String, Object>> mListItems ;
    /**
     * Server base address from the "login" preferences; request paths are appended to it.
     */
    private String OaUrl;
    private String weburl;
    private SharedPreferences Shared;
    /**
     * Session value read from preferences and sent with every request.
     */
    private String Psession;
    private ListView mlistview;
    private HttpRequest httprequest;
    private MyListAdapter adapter;
    private LinearLayout datanull;
    /**
     * Loading overlay around the spinner and its text, shown during loads and syncs.
     */
    private LinearLayout layout;
    private TextView textnull;
    private PopupWindow mPopupWindow;
    private int theme;
    /**
     * Today as yyyy-MM-dd, fixed in onCreate. It is compared by string equality with the server's
     * cal_date values, so both must use that exact format.
     */
    private String curr_date;
    private TextView loadText;
    private ImageView loadinggif;
    private AnimationDrawable anim;
    private Button refreshBtn;
    /**
     * Full-screen view shown behind the popup so that a tap outside the popup can close it.
     */
    private View mask;
    /**
     * Dialog choices whose index order (0 from device calendar, 1 to device calendar) must match
     * the switch in OnSynchroniza.
     */
    private String[] synchronizaOpt;
    /**
     * Guard that stays true while the popup is open, so repeated taps on the menu button don't
     * stack popups. Every dismiss path resets it to false.
     */
    boolean hasClickOptation=false;

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.calendarlist);
        httprequest = new HttpRequest();
        mask=findViewById(R.id.mask);
        Shared =this.getSharedPreferences("login",Context.MODE_PRIVATE);
        weburl = getString(R.string.url_calendar);

        OaUrl = Shared.getString("OaUrl", "");
        Psession = Shared.getString("Psession", "");

        mlistview = (ListView) this.findViewById(R.id.calendarlist);
        datanull = (LinearLayout) this.findViewById(R.id.nodata);
        textnull=(TextView)this.findViewById(R.id.textnull);
        refreshBtn=(Button)this.findViewById(R.id.refreshbtn);
        layout=(LinearLayout)this.findViewById(R.id.linearLayout1);
        loadinggif=(ImageView)this.findViewById(R.id.imageView2);
        loadText=(TextView)this.findViewById(R.id.loadtext);
        anim=new AnimationDrawable();
        //载入动画
        loadinggif.setVisibility(View.VISIBLE);
        // The spinner's animation is its background drawable, so the cast requires the layout to
        // give imageView2 an AnimationDrawable background. Calling stop before start makes it
        // restart from the first frame.
        Drawable ob=loadinggif.getBackground();
        anim=(AnimationDrawable) ob;
        anim.stop();
        anim.start();
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        curr_date=sDateFormat.format(new Date());

        mlistview.setOnItemClickListener(new ClickEvent());
        mlistview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The theme is read once here, so rows keep this theme's background until the activity is
        // recreated.
        theme=PreferenceHelper.getTheme(this.getApplicationContext());

        mask.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				 // Tapping the mask closes the popup and resets the guard flag, so the next menu
				 // tap builds a fresh popup.
				 mPopupWindow.dismiss();
		         mask.setVisibility(View.GONE);
		         hasClickOptation=false;

				
			}
        	
        });
        synchronizaOpt=new String[]{getString(R.string.from_calender),getString(R.string.to_calender)};

    }

    /**
     * Reloads on every resume, including the return from the editor or the detail screen, so
     * changes made there show up without a manual refresh.
     */
    @Override
    protected void onResume() {
        loadText.setText(getString(R.string.loading));
        new Getlist().execute();
        super.onResume();
    }

    /**
     * Fetches the calendar JSON through HttpRequest and flattens it into header and entry maps.
     * For each date object there is one header map, then one map per item in its cal_content
     * array; the header's date is copied into each entry as "cal_date2". Parse errors are caught
     * and give null. Errors thrown by getDataList itself are passed to the caller.
     */
    public LinkedList<Map<String, Object>> getJSONArray(String path) throws Exception {
        LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
        String result=httprequest.getDataList(path, Psession, "calendar", null);
        try {
            JSONArray jsoncontent = new JSONArray(result);

            for (int i = 0; i < jsoncontent.length(); i++) {
                JSONObject date_json = jsoncontent.getJSONObject(i);
                String cal_date=(String)date_json.get("cal_date");
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("cal_date",cal_date);
                list.add(map);
                // Entry maps always hold eight keys, so the adapter and the sync tasks can tell
                // them from one-key headers by size alone.
                JSONArray cal_Array=(JSONArray)date_json.get("cal_content");
                for (int j = 0; j < cal_Array.length(); j++) {
                    JSONObject item2 = cal_Array.getJSONObject(j);
                    String q_id=item2.getString("q_id");
                    String cal_time=item2.getString("cal_time");
                    String end_time=item2.getString("end_time");
                    String cal_level_desc=item2.getString("cal_level_desc");
                    String cal_level_color=item2.getString("cal_level_color");
                    String content=item2.getString("content");
                    String cal_type=item2.getString("cal_type");
                    Map<String, Object> map2 = new HashMap<String, Object>();
                    map2.put("q_id",q_id);
                    map2.put("cal_time",cal_time);
                    map2.put("end_time",end_time);
                    // Each entry carries its own date so that click handling and syncing never
                    // have to look back for the header.
                    map2.put("cal_date2",cal_date);
                    map2.put("cal_level_desc",cal_level_desc);
                    map2.put("content",content);
                    map2.put("cal_level_color",cal_level_color);
                    map2.put("cal_type",cal_type);
                    list.add(map2);
                }


            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure gives null rather than a partial list, which Getlist shows as a
            // connection failure.
            list = null;
        }
        return list;
    }

    /**
     * Copies a stream into a byte array in 1024-byte chunks until read returns -1, then closes
     * both streams. The caller's stream is closed here.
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


    public void OnBackToMain(View view) {
        this.finish();
    }
   

   
    /**
     * Menu-button handler that opens the drop-down popup with "create" and "sync" actions. It does
     * nothing while a popup is already open.
     */
    public void function(View view) {
    	if(hasClickOptation==false){
    		hasClickOptation=true;
    		mask.setVisibility(View.VISIBLE);
    		LayoutInflater inflater = (LayoutInflater) calendarlist.this.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View PopNew = inflater.inflate(R.layout.calender_pop, null);
            View v = calendarlist.this.findViewById(R.id.relativeLayout1);
            mPopupWindow = new PopupWindow(PopNew, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            // Turned non-focusable after construction. onTouchEvent dismisses the popup only when
            // it is non-focusable, so touches on the activity close it.
            mPopupWindow.setFocusable(false);
            mPopupWindow.setAnimationStyle(R.style.popAnimation);
            mPopupWindow.showAsDropDown(v, 0, 5);
            RelativeLayout createcalendar=(RelativeLayout)PopNew.findViewById(R.id.createcalendar);
     	    createcalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                       calendarlist.this.OnNewCalendar();
                       mPopupWindow.dismiss();
               	       mask.setVisibility(View.GONE);
               	    hasClickOptation=false;

                }

            });
            RelativeLayout synchroniza=(RelativeLayout)PopNew.findViewById(R.id.synchroniza);
            synchroniza.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                       mPopupWindow.dismiss();
               	       mask.setVisibility(View.GONE);
               	    hasClickOptation=false;
               	  // The popup is closed before the sync dialog opens, so only the dialog is on
               	  // screen.
               	  calendarlist.this.OnSynchroniza();

                }

            });
    	}
    }

    /**
     * Opens the editor with every field blank and today's date, the same extras the header rows'
     * add icon sends with the header's own date.
     */
    public void OnNewCalendar() {
        Intent intent = new Intent(this, newcalendar.class);
        intent.putExtra("q_id", "");
        intent.putExtra("cal_time", "");
        intent.putExtra("end_time", "");
        intent.putExtra("content", "");
        intent.putExtra("level_desc", "");
        intent.putExtra("type", "");
        intent.putExtra("cal_date", curr_date);
        this.startActivity(intent);
    }
   

    //选择从日程同步到日历还是相反
    public void OnSynchroniza(){
       // Choosing 0 uploads device events missing from the server, and choosing 1 adds server
       // entries to the device calendar. Both compare against mListItems, so they are refused with
       // a toast until a fetch has produced a list.
       AlertDialog.Builder builder = new AlertDialog.Builder(this);   
       builder.setTitle(getString(R.string.synchroniza_sevenday));

       builder.setItems(synchronizaOpt, new DialogInterface.OnClickListener() {

             public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                       case 0:
                  	     if(mListItems==null){
                  	    	Toast.makeText(calendarlist.this,getString(R.string.synchroniza_schedule_default), 5000).show(); 
                  	      
                  	     }else{
                  	    	anim.start();
                  			layout.setVisibility(View.VISIBLE);
                  	        loadText.setText(getString(R.string.synchronizaing));
                       	    // FromCalendarAsync starts its own upload task, which hides the
                       	    // overlay later. If nothing needs uploading, FromCalendarAsync hides
                       	    // the overlay itself.
                       	    new FromCalendarAsync().execute();
                       	    mPopupWindow.dismiss();
                       	    mask.setVisibility(View.GONE);
                       	 hasClickOptation=false;

                  	     }
                         break;
                       case 1:
                	        if(mListItems==null){
                	        	Toast.makeText(calendarlist.this,getString(R.string.synchroniza_schedule_default), 5000).show();
                	        }else{
                	        	anim.start();
                       			layout.setVisibility(View.VISIBLE);
                       	        loadText.setText(getString(R.string.synchronizaing));
                     	        new ToCalendarAsync().execute();
                	        	mPopupWindow.dismiss();
                       	        mask.setVisibility(View.GONE);
                       	     hasClickOptation=false;

                	        }
                	    
                           break;
                       default:
                    	   // builder.setItems offers only two items, so this branch is reached
                    	   // only for an out-of-range index.
                    	   dialog.dismiss();
                  }

             }

       });

       builder.show();
        
       
    }




    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches not consumed by child views land here. They close an open popup and reset the
        // mask and flag. Returning true consumes every such touch.
        if (mPopupWindow != null && !mPopupWindow.isFocusable()) {
            mask.setVisibility(View.GONE);
            hasClickOptation=false;
            mPopupWindow.dismiss();
        }

        return true;
    }

    @SuppressWarnings("rawtypes")
    private class Getlist extends AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
        @Override
        protected LinkedList<Map<String, Object>> doInBackground(Void... param) {
            try {
                // With no network, this returns null without a request, and onPostExecute shows
                // the failure view with a retry button.
                if (EventReceiver.isNetworkUnavailable())
                    return null;

                mListItems = getJSONArray(OaUrl + weburl);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns the static field rather than a local value. If the request threw, this is
            // whatever the previous fetch left, which may be null.
            return mListItems;

        }

        @Override
        protected void onPostExecute(LinkedList<Map<String, Object>> result) {
            anim.stop();
			layout.setVisibility(View.GONE);
                // Null is treated as a connection failure. The refresh button re-runs Getlist, and
                // the retry's onPostExecute hides the overlay again.
                if (result == null) {
                    datanull.setVisibility(View.VISIBLE);
                    textnull.setText(getString(R.string.connection_failed));
                    refreshBtn.setVisibility(View.VISIBLE);
                    refreshBtn.setOnClickListener(new View.OnClickListener(){
       					@Override
       			        public void onClick(View v) {
       						anim.start();
       						layout.setVisibility(View.VISIBLE);
       						new Getlist().execute();
       						
       					}
                       	
                    });
                }else if(mListItems.size()==0){
                	mlistview.setVisibility(View.GONE);
                	refreshBtn.setVisibility(View.GONE);
                	textnull.setText(getString(R.string.nocalendar));
                	datanull.setVisibility(View.VISIBLE);
                    
                }else {
                   datanull.setVisibility(View.GONE);
                   mlistview.setVisibility(View.VISIBLE);
                    // A new adapter is built on each successful load, so the list is redrawn from
                    // the refreshed static list.
                    adapter = new MyListAdapter(calendarlist.this.getApplicationContext());
                    mlistview.setAdapter(adapter);
                    // Scrolls to today's header row. The loop doesn't stop at the first match, so
                    // a later header with the same date would win. If there is no header for
                    // today, the list stays at the top.
                    for (int i = 0; i < mListItems.size(); i++) {
                        Map<String, Object> map = mListItems.get(i);
                        if(map.containsKey("cal_date")){
                           String cal_date=(String)map.get("cal_date");
                            if(cal_date.equals(curr_date)){
                            mlistview.setSelection(i);
                        }}
                    }
                   
                }
            super.onPostExecute(result);
        }
    }


    /**
     * Draws a header row or an entry row from mListItems by map size. It also copies an entry's
     * values into hidden TextViews, because ClickEvent reads the tapped entry from the row's views
     * rather than from the list.
     */
    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MyListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mListItems.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mListItems.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row, so rows never carry views or visibility changes over
            // from earlier positions.
            View view = inflater.inflate(R.layout.calendaritem, null);
            if(theme==R.style.AppTheme_Blue)
            view.setBackgroundResource(R.drawable.item_background1);
            else if(theme==R.style.AppTheme_Red)
            view.setBackgroundResource(R.drawable.item_background1);
            else if(theme==R.style.AppTheme_Black)
		    view.setBackgroundResource(R.drawable.item_background2);
		    else
		    view.setBackgroundResource(R.drawable.item_background1);
            RelativeLayout date_layout = (RelativeLayout)view.findViewById(R.id.date_layout);
            RelativeLayout cal_layout = (RelativeLayout)view.findViewById(R.id.cal_layout);
            RelativeLayout time_rl=(RelativeLayout)view.findViewById(R.id.time_rl);
            TextView cal_timeText = (TextView) view.findViewById(R.id.cal_timeText);
            TextView end_timeText = (TextView) view.findViewById(R.id.end_timeText);
            ImageView arrow = (ImageView) view.findViewById(R.id.arrow);

            TextView contentText = (TextView) view.findViewById(R.id.contentText);
            TextView nodata = (TextView) view.findViewById(R.id.nodata);
            TextView level_descText = (TextView) view.findViewById(R.id.level_descText);
            TextView date_Text = (TextView) view.findViewById(R.id.date_Text);
            TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
            TextView typeText = (TextView) view.findViewById(R.id.typeText);
            TextView colorText=(TextView) view.findViewById(R.id.colorText);
            TextView gangText=(TextView)view.findViewById(R.id.gangText);

            TextView month = (TextView) view.findViewById(R.id.month);
            TextView day = (TextView) view.findViewById(R.id.day);
            TextView date = (TextView) view.findViewById(R.id.date);

           Map<String, Object> map = mListItems.get(position);
            // Header row. cal_date must be yyyy-MM-dd: characters 5–6 are the month and 8–9 are
            // the day, and a shorter string makes substring throw.
            if (map.size()==1) {
                String cal_date = (String) mListItems.get(position).get("cal_date");
                String month_date=cal_date.substring(5, 7);
                String day_date=cal_date.substring(8, 10);
               month.setText(month_date);
                day.setText(day_date);
               date_layout.setVisibility(View.VISIBLE);
                ImageView newcalendar=(ImageView)view.findViewById(R.id.newcalendar);
                // The add icon opens the editor preset to this header's date rather than today's.
                newcalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(calendarlist.this, newcalendar.class);
                        intent.putExtra("q_id", "");
                        intent.putExtra("cal_time", "");
                        intent.putExtra("end_time", "");
                        intent.putExtra("content", "");
                        intent.putExtra("level_desc", "");
                        intent.putExtra("type", "");
                        intent.putExtra("cal_date", cal_date);
                        calendarlist.this.startActivity(intent);
                    }

                });
                cal_layout.setVisibility(View.GONE);

                // Today's header is labelled and coloured opaque red (ARGB 0xFFFF0000). The checks
                // for one and two days ahead only replace the label text, and
                // Compare_Time.getOthersDate must give the same yyyy-MM-dd format for them to
                // match.
                if(cal_date.equals(curr_date))
              { date.setText("今天");
                month.setTextColor(0xFFFF0000);
                day.setTextColor(0xFFFF0000);
                date.setTextColor(0xFFFF0000);}

                if(cal_date.equals(Compare_Time.getOthersDate(1)))
                   date.setText("明天");
                if(cal_date.equals(Compare_Time.getOthersDate(2)))
                    date.setText("后天");

                // Joins the year, month and day into an eight-digit yyyyMMdd number, so comparing
                // integers orders the dates. For example, a date in an earlier month gives a
                // smaller number than today's.
                int dateint=Integer.parseInt(cal_date.substring(0,4)+cal_date.substring(5,7)+cal_date.substring(8,10));
                int curr_dateint=Integer.parseInt(curr_date.substring(0,4)+curr_date.substring(5,7)+curr_date.substring(8,10));
                // Past headers hide the add icon, so no new entry can be started on a past date
                // from here. Both branches set the same grey background, which replaces the theme
                // background chosen above.
                if(dateint<curr_dateint){
                	view.setBackgroundResource(R.drawable.gradient_grey);
                	newcalendar.setVisibility(View.INVISIBLE);
                	
                }
                else{
                	view.setBackgroundResource(R.drawable.gradient_grey);
                	
                }
             }else {

                String cal_level_color = (String) mListItems.get(position).get("cal_level_color");
                // A level with no colour arrives as the literal text "null". It is treated as
                // empty so that the colour parsing below is skipped.
                if(cal_level_color.equals("null"))
               cal_level_color="";
                String q_id = (String) mListItems.get(position).get("q_id");
                String cal_time = (String) mListItems.get(position).get("cal_time");
                String end_time = (String) mListItems.get(position).get("end_time");
                colorText.setText(cal_level_color);
               if (cal_level_color.length() > 0) {
                    String delims = "#";
                    // The first token after the '#' must start with six hex digits, read as red,
                    // green and blue pairs. For example, "#FF8000" gives the token "FF8000", which
                    // becomes rgb(255, 128, 0).
                    String color =new StringTokenizer(cal_level_color, delims).nextToken();
                    level_descText.setTextColor(Color.rgb( Integer.valueOf(color.substring(0, 2), 16), Integer.valueOf(color.substring(2, 4), 16),
                                Integer.valueOf(color.substring(4, 6), 16)));



                }

                // With no end time, only the start is shown, and the end field and separator are
                // hidden.
                if(end_time.equals("")){
                cal_timeText.setText(cal_time);
                end_timeText.setVisibility(View.GONE);
                gangText.setVisibility(View.GONE);}
                else
                {cal_timeText.setText(cal_time);
                    end_timeText.setText(end_time);}

                // Entries without q_id get no arrow, and ClickEvent ignores taps on them because
                // this same q_id is copied into q_idText below.
                if(q_id.length()==0)
                  arrow.setVisibility(View.GONE);

                String content = (String) mListItems.get(position).get("content");
                // The content "nodata" marks a placeholder entry. It hides the content and time
                // area instead of printing that text.
                if (!content.equals("nodata")) {
                    contentText.setText(content);
                    nodata.setVisibility(View.INVISIBLE);
                } else {
                    contentText.setVisibility(View.INVISIBLE);
                    time_rl.setVisibility(View.INVISIBLE);
                }
                // These hidden fields carry type, id and date for ClickEvent. colorText was filled
                // above with the cleaned colour string.
                typeText.setText((String) mListItems.get(position).get("cal_type"));
                q_idText.setText(q_id);
                date_Text.setText((String) mListItems.get(position).get("cal_date2"));
                String cal_level_desc = (String) mListItems.get(position).get("cal_level_desc");
                if(cal_level_desc.length()>0) {
                  level_descText.setVisibility(View.VISIBLE);
                level_descText.setText(cal_level_desc);
                }
            }


            return view;
        }

    }

    /**
     * Opens the detail view for a tapped entry, using the values stored in the row's hidden and
     * visible TextViews. Header rows never set q_idText, so taps on them open nothing.
     */
    private class ClickEvent implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView cal_timeText = (TextView) view.findViewById(R.id.cal_timeText);
            TextView end_timeText = (TextView) view.findViewById(R.id.end_timeText);
            TextView contentText = (TextView) view.findViewById(R.id.contentText);
            TextView level_descText = (TextView) view.findViewById(R.id.level_descText);
            TextView q_idText = (TextView) view.findViewById(R.id.q_idText);
            TextView typeText = (TextView) view.findViewById(R.id.typeText);
            TextView colorText=(TextView) view.findViewById(R.id.colorText);
            TextView date_Text = (TextView) view.findViewById(R.id.date_Text);
            String q_id = (String) q_idText.getText();
            String cal_time = (String) cal_timeText.getText();
            String end_time = (String) end_timeText.getText();
            String content = (String) contentText.getText();
            String level_desc = (String) level_descText.getText();
            String type = (String) typeText.getText();
            String color = (String) colorText.getText();
            String cal_date=(String) date_Text.getText();
            // Only entries with an id open the detail screen. Placeholders and rows without an id
            // are ignored.
            if (q_id.length() > 0) {
                Intent intent = new Intent(calendarlist.this, calendarview.class);
                intent.putExtra("q_id", q_id);
                intent.putExtra("cal_time", cal_time);
                intent.putExtra("end_time", end_time);
                intent.putExtra("content", content);
                intent.putExtra("level_desc", level_desc);
                intent.putExtra("type", type);
                intent.putExtra("color", color);
                intent.putExtra("cal_date", cal_date);
                calendarlist.this.startActivity(intent);
            }
        }
    }
    
    /**
     * Finds device-calendar events with no matching server entry and sends them in one upload. A
     * match needs the same date by Compare_Time.dateCompare2 and equal content, start and end
     * text. Events for which dateCompare1 against the system date returns true are skipped.
     */
    private class FromCalendarAsync extends AsyncTask<Void, Void, String>{
    	
		@Override
		protected String doInBackground(Void... args) {
			List<CalenderModel> arrs=new ArrayList<CalenderModel>();
			arrs=CalanderTools.getAllEvents(calendarlist.this);
            String all_content="";
            String all_end_time="";
            String all_cal_time="";
            String all_cal_date="";
			String result="";
			boolean isOAExist=false;

			
			for(int i=0;i<arrs.size();i++){
				CalenderModel calender = arrs.get(i);
				isOAExist=false;
				String calender_date = calender.getCal_date();
				if(Compare_Time.dateCompare1(Compare_Time.getSystemDate(), calender_date)){
					continue;
				}
				// Scans only entry maps. isOAExist is reset for each event, so one event's match
				// doesn't carry over to the next.
				for(int j=0;j<mListItems.size();j++){
					Map<String, Object> map = mListItems.get(j);
					if(map.size()!=1){
				if(Compare_Time.dateCompare2(calender.getCal_date(),((Map<String, Object>)mListItems.get(j)).get("cal_date2").toString())){
				if(calender.getContent().equals(((Map<String, Object>)mListItems.get(j)).get("content"))&&
						calender.getCal_time().equals(((Map<String, Object>)mListItems.get(j)).get("cal_time"))&&
						calender.getEnd_time().equals(((Map<String, Object>)mListItems.get(j)).get("end_time"))){
					isOAExist=true;
					break;
				}else{
					isOAExist=false;
				}}}}

		        if(isOAExist==false){
		        	// Each field is built as comma-joined text with a leading comma, and the four
		        	// lists grow together. For example, events "a" then "b" give ",a,b", which
		        	// substring(1) turns into "a,b" below.
		        	all_content=all_content+","+calender.getContent();
		        	all_end_time=all_end_time+","+calender.getEnd_time();
		        	all_cal_time=all_cal_time+","+calender.getCal_time();
		        	all_cal_date=all_cal_date+","+calender.getCal_date();
		        	
		        }
		       
		}
			// The four lists are filled together, so they are empty only when no event was added.
			// Even an event with empty content adds a comma.
			if(TextUtils.isEmpty(all_cal_time)||TextUtils.isEmpty(all_end_time)||
					TextUtils.isEmpty(all_content)||TextUtils.isEmpty(all_cal_date)){
			
				result="zero";
				
			}else {
			String[] params=new String[]{all_cal_time.substring(1),all_end_time.substring(1),
					all_content.substring(1),all_cal_date.substring(1)};

				// The upload runs as its own task, and its onPostExecute hides the overlay and
				// reloads. For "OK", this task's onPostExecute therefore leaves the overlay alone.
				new SynchronizaTask().execute(params);
				result="OK";

			}
				
				
			
			
			return result;
			}

		@Override
		protected void onPostExecute(String result) {
			if(result.equals("zero")){
				anim.stop();
				layout.setVisibility(View.GONE);
					Toast.makeText(calendarlist.this,getString(R.string.synchroniza_schedule_zero), 5000).show();
			}
			
			super.onPostExecute(result);
		}
 	
    }
   
   /**
    * Posts the four comma-joined lists as one form request to the new-calendar URL, with fixed
    * type and level "0". The server has to split the lists by position.
    */
   private class SynchronizaTask extends AsyncTask<String, String, String>{

	
	@Override
	protected String doInBackground(String... args) {
		
		 String httpurl = OaUrl+getString(R.string.url_newcalendar);
	     HttpPost NewsContentRequest = new HttpPost(httpurl);
	     List<NameValuePair> params = new ArrayList<NameValuePair>();
	     params.add(new BasicNameValuePair("P",Psession));
	     params.add(new BasicNameValuePair("cal_type","0"));
	     params.add(new BasicNameValuePair("cal_level","0"));
	     params.add(new BasicNameValuePair("cal_time",args[0]));
	     params.add(new BasicNameValuePair("end_time",args[1]));
	     params.add(new BasicNameValuePair("content",args[2]));
	     params.add(new BasicNameValuePair("cal_date",args[3]));
	  
	     try {
	            HttpEntity entity = new UrlEncodedFormEntity(params,"UTF-8");
	            NewsContentRequest.setEntity(entity);
	            HttpClient httpClient = new DefaultHttpClient();
	            HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
	            // The body is read only for status 200 and is just printed. Errors are caught, and
	            // "" is returned either way.
	            if (httpResponse.getStatusLine().getStatusCode() == 200) {
	                String result = EntityUtils.toString(httpResponse.getEntity());
	                System.out.println(result);
	            }
	        } catch (Exception e) {

	        	e.printStackTrace();
	        }
		
		
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs whatever the HTTP outcome. It shows the success toast and re-runs Getlist, so the
		// list reflects the server's current state.
		anim.stop();
		layout.setVisibility(View.GONE);
		
		Toast.makeText(calendarlist.this,getString(R.string.synchroniza_schedule_sucess), 5000).show();
		new Getlist().execute();

		super.onPostExecute(result);
	}
	   
   }
   
   /**
    * Adds server entries to the device calendar when no device event has the same date, content,
    * start and end. Entries need both a start and an end time, and those for which dateCompare1
    * against the system date returns true are skipped.
    */
   private class ToCalendarAsync extends AsyncTask<Void, Void, String>{

	
	@Override
	protected String doInBackground(Void... args) {
		boolean hasData=false;
		for(int i=0;i<mListItems.size();i++){
			boolean isExist=false;
			Map<String, Object> map = mListItems.get(i);
			if(map.size()==1)
				continue;
			String date = ((Map<String, Object>)mListItems.get(i)).get("cal_date2").toString();
			if(Compare_Time.dateCompare1(Compare_Time.getSystemDate(),date ))
				continue;
			String cal_time=((Map<String, Object>)mListItems.get(i)).get("cal_time").toString();
			String end_time=((Map<String, Object>)mListItems.get(i)).get("end_time").toString();
			// The start and end are combined with the entry's date as "date time" text and turned
			// into epoch milliseconds by Compare_Time.parseDateToLong. Entries missing either time
			// are skipped without being added.
			if(!TextUtils.isEmpty(cal_time)){
				long startMillis;
				startMillis=Compare_Time.parseDateToLong(date+" "+cal_time);
				long endMillis;
				if(!TextUtils.isEmpty(end_time)){
					endMillis=Compare_Time.parseDateToLong(date+" "+end_time);
				
			        String eventTitle = ((Map<String, Object>)mListItems.get(i)).get("content").toString();
			        List<CalenderModel> list1=new ArrayList<CalenderModel>();
			        // The device events are re-read for each entry, so an event added earlier in
			        // this loop is seen. A duplicate entry in the server list is therefore added
			        // only once.
			        list1=CalanderTools.getAllEvents(calendarlist.this);
			        if(!(list1.size()==0)){
			        	for(int j=0;j<list1.size();j++){
			        		CalenderModel calender = list1.get(j);
			        		if(Compare_Time.dateCompare2(calender.getCal_date(), date)){
			        			if(calender.getContent().equals(eventTitle)&&
			        			   calender.getCal_time().equals(((Map<String, Object>)mListItems.get(i)).get("cal_time"))&&
			        			   calender.getEnd_time().equals(((Map<String, Object>)mListItems.get(i)).get("end_time"))){
			        				isExist=true;
			        				break;
			        			}else{
			        				isExist=false;
			        			}
			        		}
			        	}
			        	// The event is added only after the whole scan finds no match, so a
			        	// mismatch on one event can't cancel a match found on another.
			        	if(isExist==false){			        		
			        		CalanderTools.addEvent(calendarlist.this, eventTitle, startMillis, endMillis, null);
			        		hasData=true;
			        	}
			        }else
			        {
			        	CalanderTools.addEvent(calendarlist.this, eventTitle, startMillis, endMillis, null);
			        	hasData=true;

			        }
			    }
		
			
			}
		}
		
		// "zero" means nothing was added, either because every entry already exists or none
		// qualified. onPostExecute shows a toast for it instead of the dialog.
		if(hasData==false){
			return "zero";
		}else
		return "OK";
	}

	@Override
	protected void onPostExecute(String result) {
		anim.stop();
		layout.setVisibility(View.GONE);
		if(result.equals("zero"))
		Toast.makeText(calendarlist.this,getString(R.string.synchroniza_schedule_zero1), 5000).show();
		else {
			
			new AlertDialog.Builder(calendarlist.this)
			.setTitle(getString(R.string.td_oa))
			.setMessage(getString(R.string.synchroniza_sucess))
			.setPositiveButton(R.string.jump_to_calender, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent();
					new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity");
					// An explicit component targets the calendar app's launch activity.
					ComponentName cn = new ComponentName("com.android.calendar", "com.android.calendar.LaunchActivity");
					i.setComponent(cn);
					try {
						calendarlist.this.startActivity(i);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
			
				}
			})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();}
         }).create().show();
			super.onPostExecute(result);
		
		}
	}
	   
   }

}
