/*
 * Builds one row per element of the list passed to the constructor, which TreeView edits in place
 * before calling notifyDataSetChanged. Each row shows the title, user name, uid and id and indents
 * its icon area by tree level. Nodes with children get an expand or collapse arrow and hide the
 * avatar; other rows keep the avatar, grayed when the user is offline. Arrow and built-in avatar
 * bitmaps are decoded once in the constructor and shared by all rows.
 */
package com.td.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.lib.AsyncImageLoader;
import com.td.lib.PDFOutlineElement;
import com.td.lib.PreferenceHelper;

import java.util.List;

public class TreeViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * The same list object TreeView passes in, so its edits show after notifyDataSetChanged.
	 */
	private List<PDFOutlineElement> mfilelist;
	private Context ctx;
	private AsyncImageLoader asyncImageLoader;
	private Bitmap mIconCollapse;
	private Bitmap mIconExpand;
	private Bitmap avatar00;
	private Bitmap avatar11;
	/**
	 * Theme style id read once here; a later theme change reaches rows only through a new adapter.
	 */
	private int theme;

	/**
	 * A 4x5 color matrix: the first three rows apply identical weights to R, G and B, so each
	 * pixel gets equal channels and turns gray, and the fourth row keeps alpha.
	 */
	public static final float[] IMG_NOTONLINE = { 0.338f, 0.339f, 0.332f, 0,
			0, 0.338f, 0.339f, 0.332f, 0, 0, 0.338f, 0.339f, 0.332f, 0,
			0,0, 0, 0, 1, 0 };

	public TreeViewAdapter(Context context, int textViewResourceId,
			List objects) {
		theme = PreferenceHelper.getTheme(context);
		mInflater = LayoutInflater.from(context);
		mfilelist = objects;
		ctx = context;
		mIconCollapse = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.arrow_grey2);
		mIconExpand = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.arrow_grey1);	
		avatar00 = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.avatar0);
		avatar11 = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.avatar1);
	}

	public int getCount() {
		return mfilelist.size();
	}

	/**
	 * Returns the position, not the element; row data is read from mfilelist.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	// 他用的时候才调用
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call and convertView is not reused, so nothing from a
		// previous row carries over; that is why the gray filter and hidden avatar need no reset.
		convertView = mInflater.inflate(R.layout.messageuseritem, null);
		if (theme == R.style.AppTheme_Black) {
			convertView.setBackgroundResource(R.drawable.item_background2);
		} else {
			convertView.setBackgroundResource(R.drawable.item_background1);
		}
		ViewHolder holder = new ViewHolder();
		holder.text = (TextView) convertView
				.findViewById(R.id.text);
		holder.text_uid = (TextView) convertView
				.findViewById(R.id.user_uid);
		holder.text_name = (TextView) convertView
				.findViewById(R.id.user_name);
		holder.iconlayout = (RelativeLayout) convertView
				.findViewById(R.id.iconlayout);
		holder.icon = (ImageView) convertView
				.findViewById(R.id.icon);
		holder.avatar = (ImageView) convertView
				.findViewById(R.id.avatar1);
		holder.text_id = (TextView) convertView
				.findViewById(R.id.id);

		convertView.setTag(holder);
		String avatarurl = mfilelist.get(position)
				.getAvatar();
		String online = mfilelist.get(position).getOnline();
		// The avatar URL is attached as the image's tag; only "0", "" and "1" are resolved to
		// images here, and other values leave the layout's default image.
		holder.avatar.setTag(avatarurl);
		// Only "0" grays the avatar; any other value leaves it in color.
		if (online.equals("0")){
			holder.avatar.setColorFilter(new ColorMatrixColorFilter(IMG_NOTONLINE));
		}
		if (avatarurl.equals("0") || avatarurl.equals("")) {
			// 请求静态资源
			holder.avatar.setImageBitmap(avatar00);
		} else if (avatarurl.equals("1")) {
			// 请求静态资源
			holder.avatar.setImageBitmap(avatar11);
		}
		int level = mfilelist.get(position).getLevel();
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		// Margin in pixels: level 0 gives 20, level 2 gives 60, so each level adds 20.
		lp.setMargins((level + 1) * 20, 0, 0, 0); //给图标增加边
		holder.iconlayout.setLayoutParams(lp);
		
		holder.text.setText((mfilelist.get(position).gettitle()));
		holder.text_uid.setText((mfilelist.get(position)
				.getUser_uid()));
		holder.text_name.setText((mfilelist.get(position)
				.getUser_name()));
		holder.text_id
				.setText((mfilelist.get(position).getid()));
		// A node with children shows the arrow for its state and hides the avatar; a leaf keeps
		// the icon's layout default and its avatar.
		if (mfilelist.get(position).isMhasChild() == true
				&& mfilelist.get(position).isExpanded() == false) {
			holder.icon.setImageBitmap(mIconCollapse);
			holder.avatar.setVisibility(ImageView.GONE);
		} else if (mfilelist.get(position)
				.isMhasChild() == true
				&& mfilelist.get(position).isExpanded() == true) {
			holder.icon.setImageBitmap(mIconExpand);
			holder.avatar.setVisibility(ImageView.GONE);
		}

		return convertView;
	}

	/**
	 * Filled in getView and attached as the row's tag.
	 */
	class ViewHolder {
		TextView text;// title
		TextView text_uid;
		TextView text_name;
		TextView text_id;
		TextView text_level;
		ImageView icon;
		ImageView avatar;
		RelativeLayout iconlayout;
	}


}
