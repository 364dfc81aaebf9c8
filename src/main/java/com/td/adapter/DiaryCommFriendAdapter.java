package com.td.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.list.DiaryCommFriendList;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the diary comment addressee picker: one name ("q_name") a row. With init on and a last
 * contact known, row 0 (a placeholder the list adds) shows that last contact under its own title.
 */
public class DiaryCommFriendAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final ArrayList<Map<String, Object>> list;
	private boolean init;
	private String theLastContact;

	public DiaryCommFriendAdapter(DiaryCommFriendList context, ArrayList<Map<String, Object>> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	public void setTheLastContact(String theLastContact) {
		this.theLastContact = theLastContact;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.diary_friend_item, null);
		TextView title = (TextView) convertView.findViewById(R.id.alpha);
		TextView name = (TextView) convertView.findViewById(R.id.cityname);
		boolean lastRow = init && position == 0 && !TextUtils.isEmpty(theLastContact);
		if (lastRow) {
			title.setVisibility(View.VISIBLE);
			title.setText(R.string.last_contact);
			name.setText(theLastContact);
		} else {
			title.setVisibility(View.GONE);
			name.setText(String.valueOf(list.get(position).get("q_name")));
		}
		return convertView;
	}
}
