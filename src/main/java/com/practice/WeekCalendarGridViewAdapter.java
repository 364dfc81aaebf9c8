package com.practice;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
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
			// the same cells as the month grid's: id 5000 + position, a holder whose day text carries the date
			LinearLayout cell = new LinearLayout(context);
			cell.setGravity(Gravity.CENTER);
			cell.setMinimumHeight((int) (44 * context.getResources().getDisplayMetrics().density));
			cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			cell.setBackgroundResource(R.drawable.sign_calendar_bg);
			cell.setId(i + 5000);
			CalendarGridViewAdapter.ViewHolder holder = new CalendarGridViewAdapter.ViewHolder();
			holder.dayTxt = new TextView(context);
			holder.dayTxt.setGravity(Gravity.CENTER);
			holder.dayTxt.setDuplicateParentStateEnabled(true);
			holder.dayTxt.setTextColor(colors);
			holder.dayTxt.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
			holder.dayTxt.setTag(StringUtil.formatDate(c.getTime()));
			cell.addView(holder.dayTxt);
			cell.setTag(holder);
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
		return ((CalendarGridViewAdapter.ViewHolder) viewList.get(position).getTag()).dayTxt.getTag();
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
