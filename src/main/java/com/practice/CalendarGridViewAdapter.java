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
import java.util.Date;
import java.util.List;

/**
 * The month grid of the attendance calendar: whole weeks from Monday, the month's days from
 * firstday to lastday, days listed in stateDays ("yyyy-MM-dd", days with clock-ins) marked with a
 * dot. A disabled cell is the selected one; POSITION is today's cell (or the 1st in other months).
 */
public class CalendarGridViewAdapter extends BaseAdapter {
	public int firstday;
	public int lastday;
	public int POSITION;
	public List<View> viewList = new ArrayList<View>();
	public List<Date> titles = new ArrayList<Date>();
	private final List<String> stateDays;

	public static class ViewHolder {
		public TextView dayTxt;
	}

	public CalendarGridViewAdapter(Context context, Calendar calendar, List<String> stateDays) {
		this.stateDays = stateDays;
		Calendar c = (Calendar) calendar.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7; // days since Monday
		c.add(Calendar.DAY_OF_MONTH, -back);
		firstday = back;
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		lastday = back + days - 1;
		int cells = ((lastday / 7) + 1) * 7;
		String today = StringUtil.formatDate(new Date());
		POSITION = firstday;
		ColorStateList colors = new ColorStateList(new int[][] { { -android.R.attr.state_enabled }, {} },
				new int[] { Color.rgb(0x15, 0x65, 0xC0), Color.rgb(0x33, 0x33, 0x33) });
		for (int i = 0; i < cells; i++) {
			Date d = c.getTime();
			titles.add(d);
			LinearLayout cell = new LinearLayout(context);
			cell.setGravity(Gravity.CENTER);
			cell.setMinimumHeight((int) (44 * context.getResources().getDisplayMetrics().density));
			cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			cell.setBackgroundResource(R.drawable.sign_calendar_bg);
			cell.setId(i + 5000);
			ViewHolder holder = new ViewHolder();
			holder.dayTxt = new TextView(context);
			holder.dayTxt.setGravity(Gravity.CENTER);
			holder.dayTxt.setDuplicateParentStateEnabled(true);
			cell.addView(holder.dayTxt);
			String date = StringUtil.formatDate(d);
			cell.setTag(holder);
			holder.dayTxt.setTag(date);
			if (i < firstday || i > lastday) {
				holder.dayTxt.setTextColor(Color.rgb(0xBB, 0xBB, 0xBB));
			} else {
				holder.dayTxt.setTextColor(colors);
				if (date.equals(today)) {
					POSITION = i;
				}
			}
			viewList.add(cell);
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		viewList.get(POSITION).setEnabled(false);
	}

	/** The "yyyy-MM-dd" date of a cell. */
	public String dateOf(int position) {
		return StringUtil.formatDate(titles.get(position));
	}

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public Object getItem(int position) {
		return titles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = viewList.get(position);
		String date = dateOf(position);
		String day = String.valueOf(Integer.parseInt(date.substring(8)));
		((ViewHolder) cell.getTag()).dayTxt.setText(position >= firstday && position <= lastday && stateDays.contains(date) ? day + "\n●" : day);
		return cell;
	}
}
