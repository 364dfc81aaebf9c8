package com.practice;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.td.ispirit2015.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The one-week row of the attendance calendar (Monday to Sunday around the given day); the given
 * day's cell is POSITION and starts selected (disabled).
 */
public class WeekCalendarGridViewAdapter extends BaseAdapter {
	public List<View> viewList = new ArrayList<View>();
	public int POSITION;

	public WeekCalendarGridViewAdapter(Context context, Calendar calendar) {
		Calendar c = (Calendar) calendar.clone();
		POSITION = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		c.add(Calendar.DAY_OF_MONTH, -POSITION);
		ColorStateList colors = new ColorStateList(new int[][] { { -android.R.attr.state_enabled }, {} },
				new int[] { Color.rgb(0x15, 0x65, 0xC0), Color.rgb(0x33, 0x33, 0x33) });
		for (int i = 0; i < 7; i++) {
			TextView cell = new TextView(context);
			cell.setGravity(Gravity.CENTER);
			cell.setMinHeight((int) (44 * context.getResources().getDisplayMetrics().density));
			cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			cell.setBackgroundResource(R.drawable.sign_calendar_bg);
			cell.setTextColor(colors);
			cell.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
			cell.setTag(StringUtil.formatDate(c.getTime()));
			viewList.add(cell);
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		viewList.get(POSITION).setEnabled(false);
	}

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public Object getItem(int position) {
		return viewList.get(position).getTag();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return viewList.get(position);
	}
}
