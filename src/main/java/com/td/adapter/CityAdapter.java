package com.td.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.td.ispirit2015.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the province, city or county list of citylist: each map holds "code" and "name", and the
 * row shows the name.
 */
public class CityAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<Map<String, Object>> mList;

	public CityAdapter(Context context, ArrayList<Map<String, Object>> list) {
		inflater = LayoutInflater.from(context);
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cityitem, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.cityname);
		name.setText(String.valueOf(mList.get(position).get("name")));
		return convertView;
	}
}
