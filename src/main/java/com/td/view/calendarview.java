/*
 * Shows one calendar entry whose values all arrive as intent extras, colours the level text from
 * the color extra, and passes the same values on to newcalendar for editing.
 */
package com.td.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.newcalendar;
import com.td.lib.BaseActivity;

import java.util.StringTokenizer;

public class calendarview extends BaseActivity {
	private TextView typeText, level_descText, cal_timeText, end_timeText,
			contentText, textDate;
	private String type, level_desc, cal_time, end_time, content, cal_date,
			color, currdate, q_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendarview);
		Intent intentCheck = getIntent();
		typeText = (TextView) findViewById(R.id.typeText);
		level_descText = (TextView) findViewById(R.id.level_descText);
		cal_timeText = (TextView) findViewById(R.id.cal_timeText);
		end_timeText = (TextView) findViewById(R.id.end_timeText);
		contentText = (TextView) findViewById(R.id.contentText);
		textDate = (TextView) findViewById(R.id.textDate);
		q_id = intentCheck.getStringExtra("q_id");
		cal_time = intentCheck.getStringExtra("cal_time");
		cal_date = intentCheck.getStringExtra("cal_date");
		end_time = intentCheck.getStringExtra("end_time");
		content = intentCheck.getStringExtra("content");
		level_desc = intentCheck.getStringExtra("level_desc");
		type = intentCheck.getStringExtra("type");
		color = intentCheck.getStringExtra("color");
		currdate = intentCheck.getStringExtra("currdate");
		// color must not be null. StringTokenizer strips the '#', and the first six characters of
		// the token are read as hex RGB pairs: "#1E90FF" gives the token "1E90FF" and the colour
		// 30,144,255. A token shorter than six characters throws.
		if (color.length() > 0) {
			String jinghao = "#";
			StringTokenizer token = new StringTokenizer(color, jinghao);
			String cal_color = token.nextToken();
			level_descText.setTextColor(Color.rgb(
					Integer.valueOf(cal_color.substring(0, 2), 16),
					Integer.valueOf(cal_color.substring(2, 4), 16),
					Integer.valueOf(cal_color.substring(4, 6), 16)));

		}
		typeText.setText(type);
		level_descText.setText(level_desc);
		cal_timeText.setText(cal_time);
		end_timeText.setText(end_time);
		contentText.setText(content);
		textDate.setText(cal_date);
	}

	/**
	 * Sends the entry's values with isEdit set to true. color and currdate are not passed on, and
	 * this screen finishes so Back from the editor does not return here.
	 */
	public void OnEdit(View view) {
		Intent intent = new Intent(this, newcalendar.class);
		intent.putExtra("q_id", q_id);
		intent.putExtra("cal_time", cal_time);
		intent.putExtra("end_time", end_time);
		intent.putExtra("content", content);
		intent.putExtra("level_desc", level_desc);
		intent.putExtra("type", type);
		intent.putExtra("cal_date", cal_date);
		intent.putExtra("isEdit", true);
		startActivity(intent);
		finish();
	}

	/**
	 * Closes the screen without changes.
	 */
	public void OnBack(View view) {
		finish();
	}
}
