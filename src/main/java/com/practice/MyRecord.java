/*
 * Shows a user's clock-in records for one month as a calendar grid with a list of records below
 * it. onCreate reads a session value and a server base URL from the "login" preferences and builds
 * the grid. It then starts getList, which fetches the month's marked days and today's rows on a
 * worker thread and adds them to state_day_list and content_list on the UI thread. The grid
 * adapter and myAdapter read those two lists. Tapping a day starts getDay, which replaces
 * content_list with that day's rows. The month buttons move the calendar fields, rebuild the grid,
 * clear both lists and fetch again.
 */
package com.practice;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyRecord extends BaseActivity {
	
	public LayoutInflater inflater;
	
	
	
	TextView sign_description_text;
	
	/**
	 * Its text doubles as the layout mode. While it reads 收起, the month grid is built; any other
	 * text builds the week grid. The click listener sets it before rebuilding, because
	 * generateContetView reads it.
	 */
	TextView extend_btn_arrow;
	private LinearLayout extend_btn;
	//时间
	TextView NowData;
	
	private ListView lv_history;
	private Button btnBack;
	private myAdapter mAdapter;
	TextView current_time_text;
	/**
	 * Psession, OaUrl and attendance_url are joined into every request URL as OaUrl +
	 * attendance_url + "?P=" + Psession, followed by the query of each task.
	 */
	private String Psession;
	private String OaUrl;
	private String attendance_url;
	/**
	 * YEAR and MONTH hold the grid's month, with MONTH counted from 1, not from 0 as in Calendar.
	 * getList reads both when it builds its URL.
	 */
	private int YEAR;
	private int MONTH;
	/**
	 * Holds a tapped day as YEAR-M-dd with an unpadded month, for example YEAR followed by -3-07
	 * for day 7 of month 3. getDay sends it.
	 */
	private String DAY;
	private String signInMsg;
	private List<Map<String, Object>> mList;
	/**
	 * Holds the rows myAdapter draws. It is changed only on the UI thread, either in onPostExecute
	 * or through runOnUiThread, and an adapter refresh follows each change.
	 */
	private List<Map<String, Object>> content_list;
	private SharedPreferences Shared;
	private View mView;
	private View mView2;
	/**
	 * The same id goes on the container built in generateContetView and on the month grid.
	 */
	private static final int CAL_LAYOUT_ID = 55;
	private GridView currentGridView;
	//周布局
	private GridView currentWeekGridView;
	/**当前月日历适配器*/
	private CalendarGridViewAdapter currentGridAdapter;
	/**当前周日历适配器*/
	private WeekCalendarGridViewAdapter currentWeekGridAdapter;
	private SimpleDateFormat data;
	private Context mContext;
	private LinearLayout gridview_layout;
	//日历布局的时间控制器
	private Calendar calStartDate = Calendar.getInstance();
	/**
	 * Holds the month being browsed. generateContetView copies it into calStartDate, so it must
	 * move by the same months as calStartDate.
	 */
	private final Calendar calSelected = Calendar.getInstance();
	private final Calendar calToday = Calendar.getInstance();
	private final int iFirstDayOfWeek = Calendar.MONDAY;
	private RelativeLayout mCalendarMainLayout;
	/**
	 * Holds the month's marked days from the server. It is handed to each new
	 * CalendarGridViewAdapter, and getList notifies that adapter after the list is refilled.
	 */
	private List<String> state_day_list;
	
	private LinearLayout task_content_layout;
	private LinearLayout morePrivilegeLayout;
	private GridView privilegeGridview;
	RelativeLayout get_qidian_money_authority_layout;
	
	TextView current_authority_txt;
	LinearLayout tequan_layout;
	
	
	LinearLayout current_vip_level_layout;
	TextView current_vip_level_txt;
	ImageView icon_01,icon_02,icon_03;
	private final String current_vip_level_txt_name = "";
	
	
	private JSONArray taskJsonArray;
	private final List<String> timeList = new ArrayList<String>();
	private final String ATYPE = "&ATYPE=getMyAttend";
	

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}



	/**
	 * initView must run first: it finds the views that the listeners and the grid builders use,
	 * and it creates the lists that CreateGirdView passes on.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		setContentView(R.layout.my_record);
		data = new SimpleDateFormat("yyyy-M-dd");
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initView();
		
		btnBack.setOnClickListener(clickListener);
		extend_btn.setOnClickListener(clickListener);
		System.out.println("ri======" + getStateDate());
		BindCurrentWeekView();
		initTimeList();
		// Runs after BindCurrentWeekView, because generateContetView sets the YEAR and MONTH that
		// this request sends.
		new getList().execute();
		
	}

	/**
	 * 下一个月
	 */
	public void onNextMonth(View v) {
		// Both fields move together so that a later rebuild from calSelected lands on the same
		// month. Calendar.add rolls the year over, so month 12 plus one gives month 1 of the next
		// year.
		calStartDate.add(Calendar.MONTH, 1);
		calSelected.add(Calendar.MONTH, 1);
		if(extend_btn_arrow.getText().toString().equals("收起"))
			CreateGirdView();
		else
			CreateCurrentWeekGirdView();
		NowData.setText(new StringBuilder().append(calStartDate.get(Calendar.YEAR)).append("年").append(calStartDate.get(Calendar.MONTH) + 1).append("月"));
		
		YEAR = calStartDate.get(Calendar.YEAR);
		MONTH = calStartDate.get(Calendar.MONTH)+1;
		// getStateDate uses the unpadded pattern yyyy年M月, the same form as this label. For month 3
		// both end in 年3月, so they match only while the current month is shown, and only then are
		// today's views visible.
		if(getStateDate().equals(new StringBuilder().append(YEAR).append("年").append(MONTH).append("月").toString()))
		{
			mView.setVisibility(View.VISIBLE);
			mView2.setVisibility(View.VISIBLE);
			current_time_text.setVisibility(View.VISIBLE);
		}else
		{
			mView.setVisibility(View.GONE);
			mView2.setVisibility(View.GONE);
			current_time_text.setVisibility(View.GONE);
		}
		// Both lists are emptied before the fetch because getList adds to them. Without this, the
		// old month's rows and marked days would stay next to the new ones.
		content_list.clear();
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		state_day_list.clear();
		// A new task is created each time because an AsyncTask instance can run only once.
		new getList().execute();
		
	}

	/**
	 * 上一个月
	 */
	public void onPreMonth(View v) {
		// Mirrors onNextMonth one month back. Month 1 rolls to month 12 of the previous year.
		calStartDate.add(Calendar.MONTH, -1);
		calSelected.add(Calendar.MONTH, -1);
		if(extend_btn_arrow.getText().toString().equals("收起"))
			CreateGirdView();
		else
			CreateCurrentWeekGirdView();
		NowData.setText(new StringBuilder().append(calStartDate.get(Calendar.YEAR)).append("年").append(calStartDate.get(Calendar.MONTH) + 1).append("月"));
		YEAR = calStartDate.get(Calendar.YEAR);
		MONTH = calStartDate.get(Calendar.MONTH)+1;
		if(getStateDate().equals(new StringBuilder().append(YEAR).append("年").append(MONTH).append("月").toString()))
		{
			mView.setVisibility(View.VISIBLE);
			mView2.setVisibility(View.VISIBLE);
			current_time_text.setVisibility(View.VISIBLE);
		}else
		{
			mView.setVisibility(View.GONE);
			mView2.setVisibility(View.GONE);
			current_time_text.setVisibility(View.GONE);
		}
		content_list.clear();
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		state_day_list.clear();
		new getList().execute();
	}
	
	
	private void initTimeList() {
		getNowDate();
	}
	
	
	/**
	 * Called after the arrow is set to 展开, so generateContetView builds the week grid here.
	 */
	private void BindView() {
		updateStartDateForWeek();
		generateContetView(mCalendarMainLayout);
	}
	
/**
 * Moves calStartDate back to the Monday on or before the first of the month. While the arrow reads
 * 收起 this builds the month grid.
 */
private void BindCurrentWeekView() {
		updateStartDateForMonth();
		generateContetView(mCalendarMainLayout);
	}

	/**
	 * 初始化数据
	 */
	private void initView() {
		// Mode 0 is Context.MODE_PRIVATE. The keys are read, not written, here.
		Shared = getSharedPreferences("login", 0);
		Psession = Shared.getString("Psession", "");
		OaUrl = Shared.getString("OaUrl", "");
		attendance_url = getString(R.string.attendance_url);
		
		mCalendarMainLayout = (RelativeLayout) findViewById(R.id.calendar_main);
		btnBack = (Button) findViewById(R.id.btnBack);
		mView =  findViewById(R.id.V1);
		mView2 =  findViewById(R.id.V2);
		extend_btn = (LinearLayout) findViewById(R.id.extend_btn);
		
		extend_btn_arrow = (TextView) findViewById(R.id.extend_btn_arrow);
		current_time_text = (TextView) findViewById(R.id.current_time_text);
		
		
		NowData = (TextView) findViewById(R.id.tv_select_month);
		
	
		lv_history = (ListView) findViewById(R.id.lv_history);
		// The lists are created before the BindCurrentWeekView call below, because building the
		// grid passes state_day_list to the adapter.
		mList = new ArrayList<Map<String, Object>>();
		content_list = new ArrayList<Map<String, Object>>();
		state_day_list = new ArrayList<String>();
		
		
		// When the layout starts with 展开, the view switches to month mode and hides extend_btn.
		// While the button is hidden the click listener cannot fire, so the month grid stays.
		if(extend_btn_arrow.getText().toString().equals("展开"))
		{
			extend_btn_arrow.setText("收起");
			extend_btn.setVisibility(View.GONE);
			BindCurrentWeekView();
			current_time_text.setText("今日打卡记录");
		}
		
	}
	
	
	/**
	 * 创建月布局
	 */
	private void CreateGirdView() {
		// The adapter gets its own Calendar set to calStartDate's time, so this grid keeps its
		// month if calStartDate moves later.
		Calendar currentCalendar = Calendar.getInstance();
		currentCalendar.setTime(calStartDate.getTime());
		currentGridView = new CalendarGridView(mContext);
		currentGridAdapter = new CalendarGridViewAdapter(MyRecord.this, currentCalendar,state_day_list);
		currentGridView.setAdapter(currentGridAdapter);
		currentGridView.setId(CAL_LAYOUT_ID);
		currentGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		currentGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Taps at positions before firstday or after lastday are ignored, so only cells
				// inside the adapter's range react.
				if(arg2 < currentGridAdapter.firstday || arg2 > currentGridAdapter.lastday)
					return;
				// The tapped cell stays disabled, which marks it as chosen until another tap
				// enables it again.
				arg1.setEnabled(false);
				// Every cell except the tapped one is re-enabled. The first of them also starts the
				// day request, once for each tap, whichever day is tapped.
				int once = arg2 == 0 ? 1 : 0;
				for (int i = 0; i < currentGridAdapter.viewList.size(); i++) {
					if (arg2 != i) {
						if(once == i)
						{
							currentGridAdapter.viewList.get(i).setEnabled(true);
							currentGridAdapter.viewList.get(i).setBackgroundResource(R.drawable.sign_calendar_bg);
							mView.setVisibility(View.VISIBLE);
							mView2.setVisibility(View.VISIBLE);
							current_time_text.setVisibility(View.VISIBLE);
							// titles is indexed by grid position, so arg2 gives the Date of the
							// tapped cell.
							Date myDate = currentGridAdapter.titles.get(arg2);
							StringUtil.formatDate(myDate);
							Calendar calCalendar = Calendar.getInstance();
							calCalendar.setTime(myDate);
							int day = myDate.getDate();
							// The label is the month label plus the day, for example …年3月 followed
							// by 7日.
							current_time_text.setText(NowData.getText().toString()+String.valueOf(day)+"日");
							// Only the day is padded: day 7 becomes 07 and day 12 stays 12. The
							// month comes from MONTH unpadded.
							if(day>9)
								DAY = YEAR+"-"+MONTH+"-"+String.valueOf(day);
							else
								DAY = YEAR+"-"+MONTH+"-"+"0"+String.valueOf(day);
							System.out.println("DAY==="+DAY);
							// getDay replaces content_list with the rows of that day, so the list
							// then shows only the chosen day.
							new getDay().execute();
						}else
						{
							currentGridAdapter.viewList.get(i).setEnabled(true);
							currentGridAdapter.viewList.get(i).setBackgroundResource(R.drawable.sign_calendar_bg);
						}
					}
				}
			}
		});
		// The old grid is removed first, so the container holds just one grid.
		if (gridview_layout.getChildCount() != 0)
			gridview_layout.removeAllViews();
		gridview_layout.addView(currentGridView);
	}
	
	
	/**
	 * 创建周布局
	 */
	private void CreateCurrentWeekGirdView() {
		// As in CreateGirdView, the adapter gets a copy of the start date, not calStartDate
		// itself.
		Calendar currentCalendar = Calendar.getInstance();
		currentCalendar.setTime(calStartDate.getTime());
		currentWeekGridView = new CalendarGridView(mContext);
		currentWeekGridAdapter = new WeekCalendarGridViewAdapter(MyRecord.this, currentCalendar);
		currentWeekGridView.setAdapter(currentWeekGridAdapter);
		currentWeekGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		currentGridView.setId(CAL_LAYOUT_ID);
		currentWeekGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				arg1.setEnabled(false);
				for (int i = 0; i < currentWeekGridAdapter.viewList.size(); i++) {
					View v = currentWeekGridAdapter.viewList.get(i);
					if (arg2 != i) {
						// Only the cell at the adapter's POSITION gets its background reset. All
						// other cells except the tapped one are just enabled.
						if(currentWeekGridAdapter.POSITION == i)
						{
							v.setEnabled(true);
							v.setBackgroundResource(R.drawable.sign_calendar_bg);
						}else{
							v.setEnabled(true);
						}
						
					}
				}
					// 日期格子的 id 从 5000 起按位置递增
					View itemView = currentWeekGridView.findViewById(arg2 + 5000);
					if (itemView != null) {
						// This expects the week adapter to tag each item with a
						// CalendarGridViewAdapter.ViewHolder and to put a String on its dayTxt.
						// The label shown is taken from that tag.
						CalendarGridViewAdapter.ViewHolder holder = (CalendarGridViewAdapter.ViewHolder) itemView.getTag();
						String dataString = (String) holder.dayTxt.getTag();
						current_time_text.setText(dataString);
					}
			}
		});
		if (gridview_layout.getChildCount() != 0)
			gridview_layout.removeAllViews();
		gridview_layout.addView(currentWeekGridView);
	}

	/**
	 * 创建日历
	 * 
	 * @param layout
	 */
	private void generateContetView(RelativeLayout layout) {
		// The container is rebuilt on every call. calStartDate is reset here from calSelected, the
		// month browsed to, so any start-date shift made just before this call is replaced.
		layout.removeAllViews();
		
		// A new container is made on every call, and the removeAllViews above drops the previous
		// one.
		gridview_layout = new LinearLayout(this);
		gridview_layout.setId(CAL_LAYOUT_ID);
		
		calStartDate = getCalendarStartDate();
		
		NowData.setText(new StringBuilder().append(calStartDate.get(Calendar.YEAR)).append("年").append(calStartDate.get(Calendar.MONTH) + 1).append("月"));
		
		// These are set before any fetch, because getList builds its URL from them.
		YEAR = calStartDate.get(Calendar.YEAR);
		MONTH = calStartDate.get(Calendar.MONTH)+1;
		CreateGirdView();
		if(extend_btn_arrow.getText().toString().equals("收起"))
			CreateGirdView();
		else
			CreateCurrentWeekGirdView();
		// FILL_PARENT is the older name of MATCH_PARENT: full width, height fitted to the grid.
		RelativeLayout.LayoutParams params_cal = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(gridview_layout, params_cal);
	}
	
	/**
	 * 获取显示日历的开始时间，包含上个月的最末几天
	 * 
	 * @return
	 */
	private Calendar getCalendarStartDate() {
		calToday.setTimeInMillis(System.currentTimeMillis());
		calToday.setFirstDayOfWeek(iFirstDayOfWeek);

		// calSelected starts at the construction time and moves only by whole months, so in
		// practice the else branch copies it.
		if (calSelected.getTimeInMillis() == 0) {
			calStartDate.setTimeInMillis(System.currentTimeMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
		} else {
			calStartDate.setTimeInMillis(calSelected.getTimeInMillis());
			calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
		}
		return calStartDate;
	}
	
	/**
	 * DAY_OF_WEEK counts 1 for Sunday up to 7 for Saturday. Day 15 on a Wednesday (4) gives 15 - 4
	 * - 1 = 10. A result of zero or less rolls back into the previous month through Calendar's
	 * lenient set.
	 */
	private void updateStartDateForWeek() {
		int day_of_week = calStartDate.get(Calendar.DAY_OF_WEEK);
		int day_of_month = calStartDate.get(Calendar.DAY_OF_MONTH);
		calStartDate.set(Calendar.DAY_OF_MONTH, day_of_month - day_of_week - 1);
	}
	
	/**
	 * 更新日历显示的开始时间
	 */
	private void updateStartDateForMonth() {
		// Starts from the first of the month and steps back to the Monday before it. A first on a
		// Wednesday (4) gives 4 - 2 = 2 days back, and a first on a Sunday gives -1, which becomes
		// 6.
		calStartDate.set(Calendar.DATE, 1);
		int iDay = 0;
		int iStartDay = iFirstDayOfWeek;
		if (iStartDay == Calendar.MONDAY) {
			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
			if (iDay < 0) {
				iDay = 6;
			}
		}

		// iFirstDayOfWeek is fixed at MONDAY, so this branch never changes iDay.
		if (iStartDay == Calendar.SUNDAY) {
			iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
			if (iDay < 0) {
				iDay = 6;
			}
		}
		// Adding negative days crosses into the previous month when needed.
		calStartDate.add(Calendar.DAY_OF_WEEK, -iDay);
	}
	
	/**
	 * Zero-padded form, for example 年03月07日. It is shown in current_time_text after the mode
	 * toggle.
	 */
	public String getNowDate() {
		Date currentTime = new Date();
		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy年MM月dd日");
		String dateString = formatter2.format(currentTime);
		return dateString;
	}
	
	/**
	 * The unpadded M matches the month labels that onNextMonth and onPreMonth build.
	 */
	public String getStateDate() {
		Date currentTime = new Date();
		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy年M月");
		String dateString = formatter2.format(currentTime);
		return dateString;
	}
	
	
	
	
	
	//获取天
		public  List<Map<String, Object>> getDayTime(String patn) {
			// This runs on the AsyncTask worker thread, so the rows go to a list of their own;
			// getDay puts them into content_list, which the ListView adapter reads.
			List<Map<String, Object>> day_list = new ArrayList<Map<String, Object>>();
			// Blocks on the network with a new client on each call, so it must run off the UI
			// thread, as getDay does.
			HttpGet httpGet = new HttpGet(patn);

			HttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(httpGet);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(response.getEntity(), "utf-8");
					// Drops anything before the first "{". When no "{" exists, indexOf gives -1,
					// substring throws, and the catch below returns an empty list.
					String final_result = result.substring(result.indexOf("{"), result.length());
					JSONObject jsonObject = new JSONObject(final_result);
					// The status value is not used, but getString throws when the key is missing,
					// which skips all rows.
					jsonObject.getString("status");
					// A "tips" key means no rows are read. Otherwise each "data" entry must have
					// all six keys; a missing key stops the loop and keeps only the rows added
					// before it.
					if(jsonObject.has("tips"))
					{
						jsonObject.getString("tips");
					}else{
							JSONArray jsonArray = jsonObject.getJSONArray("data");
							for(int i=0; i<jsonArray.length(); i++){
								JSONObject json = jsonArray.getJSONObject(i);
								Map<String, Object> map2 = new HashMap<String, Object>();
								map2.put("register_type", json.getString("register_type"));
								map2.put("register_time", json.getString("register_time"));
								map2.put("duty_type", json.getString("duty_type"));
								map2.put("attend_time", json.getString("attend_time"));
								map2.put("attend_location", json.getString("attend_location"));
								map2.put("attend_result", json.getString("attend_result"));
								day_list.add(map2);
								}
										}
									}
								} catch (Exception e) {
									// Any failure, including a non-200 reply, which skips the
									// parsing, ends with the list built so far and possibly empty.
									e.printStackTrace();
									}
								return day_list;
								}
				
				
				
				
	// 首页获取数据
		public  List<Map<String, Object>> getFirstTime(String path) {
					// Filled on the worker thread, then handed to the lists the adapters read on the
					// UI thread below.
					final List<Map<String, Object>> today_list = new ArrayList<Map<String, Object>>();
					final List<String> month_list = new ArrayList<String>();
					HttpGet httpGet = new HttpGet(path);
					HttpClient client = new DefaultHttpClient();
					try {
						HttpResponse response = client.execute(httpGet);
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String result = EntityUtils.toString(response.getEntity(), "utf-8");
							System.out.println("result==="+result);
							String final_result = result.substring(result.indexOf("{"), result.length());
							JSONObject jsonresult = new JSONObject(final_result);
							// The "month" array under "data" is required. "today" is optional, and
							// when it is absent the returned list is empty, so getList's
							// onPostExecute keeps the current adapter.
							JSONObject jsonObject = jsonresult.getJSONObject("data");
							JSONArray jsonArray_month = jsonObject.getJSONArray("month");
							for(int i=0; i<jsonArray_month.length(); i++){
							String state_day = jsonArray_month.getString(i);
							month_list.add(state_day);
							}
							
							if(jsonObject.has("today"))
							{
								JSONArray jsonArray = jsonObject.getJSONArray("today");
								for(int i=0; i<jsonArray.length(); i++){
									JSONObject json = jsonArray.getJSONObject(i);
									Map<String, Object> map2 = new HashMap<String, Object>();
									map2.put("register_type", json.getString("register_type"));
									map2.put("register_time", json.getString("register_time"));
									map2.put("duty_type", json.getString("duty_type"));
									map2.put("attend_time", json.getString("attend_time"));
									map2.put("attend_location", json.getString("attend_location"));
									map2.put("attend_result", json.getString("attend_result"));
									today_list.add(map2);
									}
							}
							}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Posted before the task's result, so getList's onPostExecute sees both lists filled.
							runOnUiThread(new Runnable() {
								public void run() {
									state_day_list.addAll(month_list);
									content_list.addAll(today_list);
								}
							});
									return today_list;
									}
		
		//监听点击事件
				View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back closes the screen. extend_btn flips the arrow text before rebuilding,
					// because the rebuild reads that text to pick the month or week grid.
					if (v.getId() == R.id.btnBack) {
						finish();
					}
					else if(v.getId() == R.id.extend_btn)
					{
						if(extend_btn_arrow.getText().toString().equals("收起"))
						{
							extend_btn_arrow.setText("展开");
							BindView();
						}else if(extend_btn_arrow.getText().toString().equals("展开"))
						{
							extend_btn_arrow.setText("收起");
							BindCurrentWeekView();
						}	
						// After the toggle the header goes back to today's date in the padded
						// yyyy年MM月dd日 form.
						current_time_text.setText(getNowDate());
					}
				}
			};
			
			/**
			 * Plain holder of six strings with a getter and a setter for each.
			 */
			private class PrivilegeBean {
				private String icon;
				private String msg1;
				private String msg2;
				private String rewardType;
				private String rewardLastAssignTime;
				private String rewardNowStatus;
				

				public String getRewardType() {
					return rewardType;
				}


				public void setRewardType(String rewardType) {
					this.rewardType = rewardType;
				}


				public String getRewardLastAssignTime() {
					return rewardLastAssignTime;
				}


				public void setRewardLastAssignTime(String rewardLastAssignTime) {
					this.rewardLastAssignTime = rewardLastAssignTime;
				}


				public String getRewardNowStatus() {
					return rewardNowStatus;
				}


				public void setRewardNowStatus(String rewardNowStatus) {
					this.rewardNowStatus = rewardNowStatus;
				}


				public String getMsg1() {
					return msg1;
				}


				public void setMsg1(String msg1) {
					this.msg1 = msg1;
				}


				public String getMsg2() {
					return msg2;
				}


				public void setMsg2(String msg2) {
					this.msg2 = msg2;
				}


				public String getIcon() {
					return icon;
				}


				public void setIcon(String icon) {
					this.icon = icon;
				}
			}
				
			/**
			 * Two public int fields with no behavior.
			 */
			class TagBean {
				public int Status;
				public int taskType;
			}
				
			//得到天
				public class getDay extends AsyncTask<Void, Void, List<Map<String, Object>>> {
				@Override
				protected List<Map<String, Object>> doInBackground(Void... params) {
							// 获取所选日期的打卡数据
				return getDayTime(OaUrl+attendance_url+"?P="+Psession+"&ATYPE=getDayAttend" + "&DAY=" + DAY);
				}
						  @Override
						  protected void onPostExecute(List<Map<String, Object>> result) {
						  // 更新视图
						  System.out.println("res====="+result);
						  // The adapter is replaced only when rows came back. With an empty
						  // result, the old adapter is told that content_list is now empty.
						  content_list.clear();
						  // getDayTime always returns a list, never null, so addAll here needs no
						  // null check.
						  content_list.addAll(result);
						  if(result.size()!=0){
						  mAdapter = new myAdapter(getApplicationContext());
						  lv_history.setAdapter(mAdapter);
						  } else if (mAdapter != null)
						  mAdapter.notifyDataSetChanged();
						  super.onPostExecute(result);
						  }
				}
			
			
			//得到第一组
			public class getList extends AsyncTask<Void, Void, List<Map<String, Object>>> {
				@Override
				protected List<Map<String, Object>> doInBackground(Void... params) {
				// 获取当月的打卡数据
				return getFirstTime(OaUrl+attendance_url+"?P="+Psession+"&ATYPE=getMyAttend" + "&YEAR=" + YEAR + "&MONTH=" + MONTH);
				}
				@Override
				protected void onPostExecute(List<Map<String, Object>> result) {
				// 更新视图
					if(result.size()!=0){
						mAdapter = new myAdapter(getApplicationContext());
						lv_history.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
					}
					if(currentGridAdapter!=null)
					currentGridAdapter.notifyDataSetChanged();
				  super.onPostExecute(result);
				}
			}

	
	
	
	/**
	 * 列表适配器
	 */
	public class myAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		public myAdapter(Context context) {

			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return content_list.size();
		}

		@Override
		public Object getItem(int position) {
			return content_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.record_item, null);
				viewHolder = new MyViewHolder();
				viewHolder.address= (TextView) convertView.findViewById(R.id.address);
				viewHolder.tv_now_time = (TextView) convertView.findViewById(R.id.tv_now_time);
				viewHolder.bt_state = (Button) convertView.findViewById(R.id.bt_state);
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.name);
				viewHolder.sign_time_job= (TextView) convertView.findViewById(R.id.sign_time_job);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MyViewHolder) convertView.getTag();
			}
			
			// register_type must parse as an int or Integer.valueOf throws. Zero hides the type
			// label and the state button; an odd value shows 上班 and an even nonzero value shows
			// 下班, so 1 and 3 show 上班 and 2 shows 下班.
			if (Integer.valueOf(content_list.get(position).get("register_type").toString()) == 0) {
				viewHolder.sign_time_job.setVisibility(View.GONE);
				viewHolder.bt_state.setVisibility(View.GONE);
			} else {
				viewHolder.sign_time_job.setVisibility(View.VISIBLE);
				viewHolder.bt_state.setVisibility(View.VISIBLE);
				if (Integer.valueOf(content_list.get(position).get("register_type").toString()) % 2 != 0) {
					viewHolder.sign_time_job.setText("上班");
				}else{
					viewHolder.sign_time_job.setText("下班");
				}
			}
				
			// A location of the form "a|b" is split at the first "|": "A|B|C" puts A in address
			// and B|C in tvName. Text without "|" goes to address alone.
			String aaa = (String) content_list.get(position).get("attend_location").toString();
			if(aaa!=null && aaa.length()>0 && aaa.indexOf("|")!=-1){
				viewHolder.address.setText(aaa.substring(0, aaa.indexOf("|")));
				viewHolder.tvName.setText(aaa.substring(aaa.indexOf("|") + 1));
			} else viewHolder.address.setText(aaa);
			viewHolder.tv_now_time.setText(content_list.get(position).get("attend_time").toString());
			viewHolder.bt_state.setText((String) content_list.get(position).get("attend_result"));
			// Two result strings get the early and late colors; any other result, including an
			// empty one, gets the normal color.
			if(content_list.get(position).get("attend_result").equals("早退"))
				viewHolder.bt_state.setBackgroundColor(getResources().getColor(R.color.early));
			else if (content_list.get(position).get("attend_result").equals("迟到"))
				viewHolder.bt_state.setBackgroundColor(getResources().getColor(R.color.late));
			else
				viewHolder.bt_state.setBackgroundColor(getResources().getColor(R.color.normal));
			
			return convertView;
		}
		
		/**
		 * Caches the row's five views so a recycled row skips the findViewById calls.
		 */
		public class MyViewHolder {
			private TextView address;
			private TextView tv_now_time;
			private Button bt_state;
			private TextView tvName;
			private TextView sign_time_job;
		}
	}
	
	/**
	 * Shared by getView across calls and set again on every row before use.
	 */
	private myAdapter.MyViewHolder viewHolder = null;
}
