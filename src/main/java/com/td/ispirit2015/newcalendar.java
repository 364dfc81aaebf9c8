/*
 * Lets the user create or edit one calendar entry. onCreate fills the form from Intent extras,
 * picking a default half-hour slot when no times are given, and wires the pickers and listeners.
 * OnSave checks the form and posts it through SaveCalendarAsync. The start and end buttons hold
 * "HH:mm" text, which the time pickers, both text watchers and the save path all share. A new
 * start can push the end forward, while the end watcher only warns. A checked toggle can also add
 * the entry to the device calendar before the server save, and a 200 reply closes the screen.
 */
package com.td.ispirit2015;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.td.lib.BaseActivity;
import com.td.lib.Compare_Time;
import com.td.utils.CalanderTools;
import com.td.utils.DialogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * All view references and time fields are set in onCreate, then read by the listeners, the time
 * pickers and SaveCalendarAsync.
 */
public class newcalendar extends BaseActivity {
	/**
	 * Spinner-style progress dialog built by InitProgress. OnSave shows it before some saves, and
	 * onPostExecute cancels it.
	 */
	private ProgressDialog mpDialog;
	private LinearLayout screen;
	private EditText editcontent;
	private RadioButton radio1, radio2;
	private Spinner spinner2;
	private Button editdate, editstarttime, editendtime;
	/**
	 * Psession and OaUrl come from the "login" preferences and default to empty. OaUrl + weburl is
	 * the POST target.
	 */
	private String Psession, OaUrl, weburl;
	/**
	 * Entry id taken from the intent and sent unchanged as the q_id form field.
	 */
	private String q_id;
	private SharedPreferences Shared;
	/**
	 * Type code sent as cal_type: "1" for work transaction, "2" for personal affairs. It stays
	 * null when the incoming type matches neither label, and the save task then sends "1".
	 */
	private String cal_type_temp;
	/**
	 * HH:mm start from the intent or the computed default slot.
	 */
	private String cal_time;
	/**
	 * HH:mm end. The start watcher rewrites it when it moves the end forward.
	 */
	private String end_time;
	private TextView title;
	private ToggleButton togglebtn;
	private ArrayAdapter<String> adapter2;

	/**
	 * Ids passed to showDialog(int) and switched on in onCreateDialog.
	 */
	private static final int STARTTIME_DIALOG_ID = 1;
	private static final int ENDTIME_DIALOG_ID = 2;
	/**
	 * Hour and minute seeds for the time pickers, parsed from the HH:mm strings. The start watcher
	 * refreshes only the end pair.
	 */
	private int intstarthour;
	private int intstartminute;
	private int intendhour;
	private int intendminute;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newcalendar);

		screen = (LinearLayout) findViewById(R.id.screen);
		title = (TextView) findViewById(R.id.textView1);
		togglebtn = (ToggleButton) findViewById(R.id.togglebtn);
		Shared = getSharedPreferences("login", MODE_PRIVATE);
		weburl = getString(R.string.url_newcalendar);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");

		Intent intentCheck = getIntent();
		q_id = intentCheck.getStringExtra("q_id");
		// Only the title differs between edit and new mode; q_id and the prefilled extras carry
		// the rest.
		boolean isEdit = intentCheck.getBooleanExtra("isEdit", false);
		if (isEdit)
			title.setText(getString(R.string.editcalendar));

		editdate = (Button) findViewById(R.id.editDate);
		radio1 = (RadioButton) findViewById(R.id.radio1);
		radio2 = (RadioButton) findViewById(R.id.radio2);
		spinner2 = (Spinner) findViewById(R.id.spinner2);
		editstarttime = (Button) findViewById(R.id.editStart);
		editendtime = (Button) findViewById(R.id.editEnd);
		editcontent = (EditText) findViewById(R.id.editContent);

		cal_time = intentCheck.getStringExtra("cal_time");
		end_time = intentCheck.getStringExtra("end_time");

		// No times given: default to the next half-hour slot
		if (cal_time.length() == 0 && end_time.length() == 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
			String curr_time = sdf.format(new Date());
			// HH:mm:ss puts the hour at indexes 0-2 and the minutes at 3-5. For example, at 14:10
			// the slot is 14:30 to 15:00, and at 14:40 it is 15:00 to 15:30.
			String curr_hour = curr_time.substring(0, 2);
			String curr_min = curr_time.substring(3, 5);

			// At hour 23 the next slot would pass midnight, so the slot stays 23:30 and the end is
			// clamped to 23:59, as the start-time watcher below does.
			if (curr_hour.equals("23")) {
				cal_time = "23:30";
				end_time = "23:59";
			} else if (Integer.parseInt(curr_min) < 30) {
				// Minutes below 30: start at this hour's half past and end on the next full hour.
				cal_time = curr_hour + ":" + "30";

				// The length check pads single-digit hours, e.g. 8 becomes "08".
				if (String.valueOf(Integer.parseInt(curr_hour) + 1).length() <= 1) {
					end_time = "0" + String.valueOf(Integer.parseInt(curr_hour) + 1) + ":" + "00";
				} else {
					end_time = String.valueOf(Integer.parseInt(curr_hour) + 1) + ":" + "00";
				}

			} else {

				// At 30 minutes or later the slot moves to the next hour, running from :00 to :30.
				if (String.valueOf(Integer.parseInt(curr_hour) + 1).length() <= 1) {
					cal_time = "0" + String.valueOf(Integer.parseInt(curr_hour) + 1) + ":" + "00";
				} else {
					cal_time = String.valueOf(Integer.parseInt(curr_hour) + 1) + ":" + "00";
				}

				if (String.valueOf(Integer.parseInt(curr_hour) + 1).length() <= 1) {
					end_time = "0" + String.valueOf(Integer.parseInt(curr_hour) + 1) + ":" + "30";
				} else {
					end_time = String.valueOf(Integer.parseInt(curr_hour) + 1) + ":" + "30";
				}

			}

		}

		// Both strings must be HH:mm with two-digit fields, or the fixed substrings will not
		// parse.
		intstarthour = Integer.parseInt(cal_time.substring(0, 2));
		intstartminute = Integer.parseInt(cal_time.substring(3, 5));
		intendhour = Integer.parseInt(end_time.substring(0, 2));
		intendminute = Integer.parseInt(end_time.substring(3, 5));

		editstarttime.setText(cal_time);
		editendtime.setText(end_time);
		editcontent.setText(intentCheck.getStringExtra("content"));
		editdate.setText(intentCheck.getStringExtra("cal_date"));

		String type = intentCheck.getStringExtra("type");
		String level = intentCheck.getStringExtra("level_desc");

		// Spinner positions follow getPriority's order, so the selected index is the level code
		// the save task sends.
		adapter2 = new ArrayAdapter<String>(this, R.drawable.spinnerstyle, getPriority());
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner2.setAdapter(adapter2);

		// The type is matched against the localized labels, not against a code.
		if (type.equals(getString(R.string.worktransaction))) {
			radio1.setChecked(true);
			cal_type_temp = "1";
			radio1.setTextColor(Color.WHITE);
			radio2.setTextColor(Color.BLACK);
		} else if (type.equals(getString(R.string.personalaffairs))) {
			radio2.setChecked(true);
			cal_type_temp = "2";
			radio2.setTextColor(Color.WHITE);
			radio1.setTextColor(Color.BLACK);
		}

		// level_desc is matched by label text against the same list. An empty string leaves the
		// spinner at its first item.
		if (level.length() > 0) {
			for (int i = 0; i < getPriority().size(); i++) {
				if (getPriority().get(i).toString().equals(level)) {
					spinner2.setSelection(i);
				}
			}
		}

		// Must run before OnSave can show mpDialog.
		InitProgress();

		editstarttime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(STARTTIME_DIALOG_ID);
			}

		});

		editendtime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(ENDTIME_DIALOG_ID);

			}
		});

		editdate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The no-argument overload opens a date picker set to today, not to the prefilled
				// date.
				showDialog();

			}
		});

		// Added after the initial setText calls, so the prefilled times do not trigger it. Picker
		// results and later edits do.
		editstarttime.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String curr_starttime = editstarttime.getText().toString();
				String curr_endtime = editendtime.getText().toString();

				try {
					// A true result is handled as an invalid range. The end then moves one hour
					// past the start and keeps the minutes, e.g. a start of 10:45 gives an end of
					// 11:45.
					if (Compare_Time.dateCompare(curr_starttime, curr_endtime)) {
						String curr_hour = curr_starttime.substring(0, 2);
						String curr_min = curr_starttime.substring(3, 5);

						// A start in hour 23 cannot move forward an hour without passing midnight,
						// so the end becomes 23:59.
						if (curr_hour.equals("23")) {
							end_time = String.valueOf(String.valueOf(Integer.parseInt(curr_hour))) + ":" + "59";
						} else {
							// The hour is zero-padded, so a start at 08:xx gives "09:xx".
							end_time = String.format("%02d", Integer.parseInt(curr_hour) + 1) + ":"
									+ curr_min;
						}

						// Keeps the end picker's seed in step with the new text.
						intendhour = Integer.parseInt(end_time.substring(0, 2));
						intendminute = Integer.parseInt(end_time.substring(3, 5));

						// This setText fires the end watcher, which checks the new pair again. A
						// start of 23:59, for example, gives an equal end and the equal-times
						// toast.
						editendtime.setText(end_time);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// Unlike the start watcher, this one changes nothing and only shows a toast for an invalid
		// range.
		editendtime.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				String curr_starttime = editstarttime.getText().toString();
				String curr_endtime = editendtime.getText().toString();

				try {
					if (Compare_Time.dateCompare(curr_starttime, curr_endtime)) {
						// Equal times get calendarite_alert2, and any other invalid pair gets
						// calendarite_alert.
						if (null != curr_starttime && null != curr_endtime && curr_starttime.equals(curr_endtime)) {
							Toast.makeText(newcalendar.this, getString(R.string.calendarite_alert2),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(newcalendar.this, getString(R.string.calendarite_alert), Toast.LENGTH_LONG)
									.show();
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		screen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Tapping the background hides the soft keyboard.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			}
		});

		// Clicks, not check changes, set the type code and swap the text colours, so the chosen
		// radio shows white text.
		radio1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cal_type_temp = "1";
				radio1.setTextColor(Color.WHITE);
				radio2.setTextColor(Color.BLACK);
			}
		});

		radio2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cal_type_temp = "2";
				radio2.setTextColor(Color.WHITE);
				radio1.setTextColor(Color.BLACK);
			}
		});

		// Only swaps the drawable. OnSave reads the checked state to decide on the device-calendar
		// sync.
		togglebtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					togglebtn.setBackgroundResource(R.drawable.toggle_sliding2);
					togglebtn.setGravity(Gravity.CENTER);
				} else {
					togglebtn.setBackgroundResource(R.drawable.toggle_sliding1);
					togglebtn.setGravity(Gravity.CENTER);
				}
			}
		});

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for unknown ids. The activity keeps a managed dialog after its first
		// creation, so the seeds are read only when each picker is first built.
		TimePickerDialog dialog = null;
		switch (id) {
		case STARTTIME_DIALOG_ID:
			dialog = new TimePickerDialog(newcalendar.this, startTimeSetListener, intstarthour, intstartminute, true);

			break;
		case ENDTIME_DIALOG_ID:
			dialog = new TimePickerDialog(newcalendar.this, endTimeSetListener2, intendhour, intendminute, true);

			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Pads both fields to two digits, e.g. 9 and 5 give "09:05", matching the substrings the
	 * watchers parse. Setting the text fires the start watcher.
	 */
	private TimePickerDialog.OnTimeSetListener startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String starthour = "";
			if (hourOfDay >= 10) {
				starthour = String.valueOf(hourOfDay);
			} else {
				starthour = "0" + String.valueOf(hourOfDay);
			}

			String startminute = "";
			if (minute >= 10) {
				startminute = String.valueOf(minute);
			} else {
				startminute = "0" + String.valueOf(minute);
			}
			String starttimecache = starthour + ":" + startminute;
			editstarttime.setText(starttimecache);
		}
	};
	/**
	 * Same padding as the start listener. Setting the text fires the end watcher's range check.
	 */
	private TimePickerDialog.OnTimeSetListener endTimeSetListener2 = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String endhour = "";
			if (hourOfDay >= 10) {
				endhour = String.valueOf(hourOfDay);
			} else {
				endhour = "0" + String.valueOf(hourOfDay);
			}
			String endminute = "";
			if (minute >= 10) {
				endminute = String.valueOf(minute);
			} else {
				endminute = "0" + String.valueOf(minute);
			}
			String endtimecache = endhour + ":" + endminute;
			editendtime.setText(endtimecache);
		}
	};

	/**
	 * Labels in the same order as the cal_type codes that onCreate assigns: work transaction, then
	 * personal affairs.
	 */
	private List<String> getType() {
		String worktransaction = getString(R.string.worktransaction);
		String personalaffairs = getString(R.string.personalaffairs);

		List<String> data = new ArrayList<String>();

		data.add(worktransaction);
		data.add(personalaffairs);

		return data;

	}

	/**
	 * Rebuilt from string resources on each call. Position 0 (not specified) is sent as an empty
	 * cal_level.
	 */
	private List<String> getPriority() {
		String not_specified = getString(R.string.not_specified);
		String important_urgent = getString(R.string.important_urgent);
		String important_noturgent = getString(R.string.important_noturgent);
		String notimportant_turgent = getString(R.string.notimportant_turgent);
		String notimportant_notturgent = getString(R.string.notimportant_notturgent);

		List<String> data = new ArrayList<String>();

		data.add(not_specified);
		data.add(important_urgent);
		data.add(important_noturgent);
		data.add(notimportant_turgent);
		data.add(notimportant_notturgent);

		return data;

	}

	/**
	 * Writes year-month-day without zero padding, adding one to the picker's zero-based month.
	 * OnSave pads the result before comparing it.
	 */
	private void showDialog() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int monthOfYear = calendar.get(Calendar.MONTH);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog date = new DatePickerDialog(newcalendar.this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				editdate.setText(("" + year + "-" + (monthOfYear + 1) + "-" + dayOfMonth));
			}
		}, year, monthOfYear, dayOfMonth);
		date.show();
	}

	/**
	 * Closes the form without saving.
	 */
	public void OnBackToList(View v) {
		finish();
	}

	/**
	 * Only configures the dialog; OnSave shows it and onPostExecute cancels it.
	 */
	private void InitProgress() {
		String sending_please_wait = getString(R.string.sending_please_wait);
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		mpDialog.setMessage(sending_please_wait);
		mpDialog.setIndeterminate(false);
	}

	/**
	 * Checks the form, compares the padded date with the system date, and may sync to the device
	 * calendar before starting the save task.
	 */
	public void OnSave(View v) {
		String curr_starttime = editstarttime.getText().toString();
		String curr_endtime = editendtime.getText().toString();
		String curr_date = editdate.getText().toString();

		// Checks run in this order and stop at the first empty field, each with its own alert.
		if (curr_starttime.length() == 0) {
			startalert();
		}
		else if (curr_endtime.length() == 0) {
			endalert();
		}
		else if (editcontent.getText().toString().length() == 0) {
			contentalert();
		}
		else {
			try {
				// Same invalid-range test as the watchers, here shown as a modal dialog and with
				// no save.
				if (Compare_Time.dateCompare(curr_starttime, curr_endtime)) {
					if (null != curr_starttime && null != curr_endtime && curr_starttime.equals(curr_endtime)) {
						DialogUtils.showDialog(newcalendar.this, getString(R.string.prompt),
								getString(R.string.calendarite_alert2));
					} else {
						DialogUtils.showDialog(newcalendar.this, getString(R.string.prompt),
								getString(R.string.calendarite_alert));
					}
				}
				else {
					// Pads the day and, when the month has one digit, the month too, so year-3-7
					// becomes year-03-07. The month is read from index 5, which assumes a
					// four-character year before the first dash.
					String temp = curr_date;
					String day = curr_date.substring(curr_date.lastIndexOf("-") + 1);
					if (day.length() == 1) {
						day = "0" + day;
					}

					String month = curr_date.substring(5, curr_date.lastIndexOf("-"));
					if (month.length() == 1) {
						temp = curr_date.substring(0, curr_date.indexOf("-") + 1) + "0" + month + "-" + day;
					}


					// When dateCompare1 returns true for the system date and the padded date, the
					// entry is saved with no calendar sync. Otherwise the toggle decides whether
					// it is also added to the device calendar.
					if (Compare_Time.dateCompare1(Compare_Time.getSystemDate(), temp)) {
						new SaveCalendarAsync().execute();
						mpDialog.show();
					} else {
						if (togglebtn.isChecked()) {

							togglebtn.setText("ON");

							String title = editcontent.getText().toString();
							// Millisecond times come from parsing the unpadded date joined with
							// each HH:mm value.
							long begin_time = Compare_Time.parseDateToLong(curr_date + " " + curr_starttime);
							long end_date = Compare_Time.parseDateToLong(curr_date + " " + curr_endtime);

							// The device event is added before the server save starts, so it stays
							// even if the POST fails.
							CalanderTools.addEvent(newcalendar.this, title, begin_time, end_date, null);

							Toast.makeText(newcalendar.this, getString(R.string.synchroniza_schedule_sucess), 5000)
									.show();

							new SaveCalendarAsync().execute();
							mpDialog.show();
						} else {
							// This path starts the save without showing mpDialog.
							new SaveCalendarAsync().execute();

						}
					}
				}
			} catch (Exception e) {
				// Any exception thrown in the checks above ends OnSave here with only a stack
				// trace, and nothing is saved.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each of the three alerts shares the "save failed" title; its confirm button only dismisses
	 * it.
	 */
	public void startalert() {
		String savefailed = getString(R.string.savefailed);
		String input_the_starttime = getString(R.string.input_the_starttime);

		AlertDialog.Builder builder = new AlertDialog.Builder(newcalendar.this);
		builder.setTitle(savefailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(input_the_starttime);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}

	public void endalert() {
		String savefailed = getString(R.string.savefailed);
		String input_the_endtime = getString(R.string.input_the_endtime);

		AlertDialog.Builder builder = new AlertDialog.Builder(newcalendar.this);
		builder.setTitle(savefailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(input_the_endtime);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}

	public void contentalert() {
		String savefailed = getString(R.string.savefailed);
		String inputcontent = getString(R.string.inputcontent);

		AlertDialog.Builder builder = new AlertDialog.Builder(newcalendar.this);
		builder.setTitle(savefailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(inputcontent);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}

	/**
	 * Posts the form to OaUrl + weburl using the stored session, then returns 1 on a 200 reply. A
	 * failed request or a non-200 status returns 0, and the screen stays open with what was typed.
	 */
	private class SaveCalendarAsync extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... arg0) {
			String cal_type = cal_type_temp;
			if (TextUtils.isEmpty(cal_type)) {
				cal_type = "1";
			}
			// The position index becomes the level code, e.g. the second item sends "1", and
			// position 0 sends an empty string.
			String cal_level = String.valueOf(spinner2.getSelectedItemPosition());
			if (cal_level.equals("0"))
				cal_level = "";
			// Reads the current view text, so any adjustments made by the watchers are what gets
			// sent.
			String cal_time = editstarttime.getText().toString();
			String end_time = editendtime.getText().toString();
			String content = editcontent.getText().toString();
			String date = editdate.getText().toString();

			// Joined with no separator, so OaUrl must supply any needed slash.
			String httpurl = OaUrl + weburl;
			@SuppressWarnings("deprecation")
			HttpPost NewsContentRequest = new HttpPost(httpurl);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("P", Psession));
			params.add(new BasicNameValuePair("q_id", q_id));
			params.add(new BasicNameValuePair("cal_type", cal_type));
			params.add(new BasicNameValuePair("cal_level", cal_level));
			params.add(new BasicNameValuePair("cal_time", cal_time));
			params.add(new BasicNameValuePair("end_time", end_time));
			params.add(new BasicNameValuePair("content", content));
			params.add(new BasicNameValuePair("cal_date", date));

			try {
				// Form fields are URL-encoded as UTF-8.
				HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				NewsContentRequest.setEntity(entity);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
				// Only the status code decides success; the body is read and printed but not
				// checked.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					@SuppressWarnings("deprecation")
					String result = EntityUtils.toString(httpResponse.getEntity());
					System.out.println(result);
					return 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Network and encoding failures fall through to this 0.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cancelled on every result, including saves that never showed the dialog.
			mpDialog.cancel();
			if (result == 1) {
				finish();
			} else {
				Toast.makeText(newcalendar.this, getString(R.string.savefailed), Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}

}
