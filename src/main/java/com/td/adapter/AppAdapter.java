/*
 * Supplies one page of app entries to an Android grid. The constructor copies at most nine maps,
 * starting at page × 9 of the full list, into its own list, and getCount, getItem and getView all
 * index that slice. getView inflates the item layout only when no recycled view is given and
 * caches its child views in a ViewHolder stored as the view's tag. It then fills the image, the
 * texts and a badge from fixed keys in each map.
 */
package com.td.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.td.ispirit2015.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppAdapter extends BaseAdapter {
  public static final int APP_PAGE_SIZE = 9;

  private String[] gridtext;

  public String[] getGridtext() {
    return gridtext;
  }

  public void setGridtext(String[] gridtext) {
    this.gridtext = gridtext;
  }

  private List<Map> mList;
  private LayoutInflater inflater;
  private Context mContext;
  /**
   * Reassigned on every getView call, so it only ever refers to the row being bound at that
   * moment.
   */
  private ViewHolder holder;

  public class ViewHolder {

    public TextView itemText;
    public ImageView itemImage;// app图片
    public TextView itemText0;
    public TextView itemText1;
    public TextView itemText2;
    public TextView pushNum;
  }

  public AppAdapter(Context context,
      ArrayList<HashMap<String, Object>> lstImageItem, int page) {
    super();
    this.mContext = context;
    inflater = LayoutInflater.from(context);
    this.mList = new ArrayList<>();
    // For page 2 the loop copies indices 18 to 26, stopping early at the end of the list. A page
    // past the end leaves the list empty, so getCount returns zero.
    for (int i = page * APP_PAGE_SIZE, pageEnd = i + APP_PAGE_SIZE; i < lstImageItem
        .size() && i < pageEnd; i++) {
      this.mList.add(lstImageItem.get(i));
    }
  }

  @Override
  public int getCount() {
    return mList.size();
  }

  @Override
  public Object getItem(int position) {
    return mList.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is the position within this page, not the index in the full list.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.imgitem, null);
      holder = new ViewHolder();
      holder.itemImage = (ImageView) convertView.findViewById(R.id.ItemImage);
      holder.itemText = (TextView) convertView.findViewById(R.id.ItemText);
      holder.itemText0 = (TextView) convertView.findViewById(R.id.text0);
      holder.itemText1 = (TextView) convertView.findViewById(R.id.text1);
      holder.itemText2 = (TextView) convertView.findViewById(R.id.text2);
      holder.pushNum = (TextView) convertView.findViewById(R.id.PushNum);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    // Only an empty APP_ICON picks the local image. Otherwise the APP_IMAGE bitmap is shown, or
    // the default image when that bitmap is absent.
    if (!TextUtils.isEmpty(mList.get(position).get("APP_ICON").toString())) {
      Bitmap bitmap = (Bitmap) mList.get(position).get("APP_IMAGE");
      if (bitmap != null)
        holder.itemImage.setImageBitmap(bitmap);
      else
        holder.itemImage.setImageResource(R.drawable.oa_default);
    } else {
      holder.itemImage.setImageResource(R.drawable.local_default_image);
    }
    String APP_NAME = mList.get(position).get("APP_NAME").toString();
    String APP_URL = mList.get(position).get("APP_URL").toString();
    String temp = mList.get(position).get("temp").toString();
    String APP_TYPE = mList.get(position).get("APP_TYPE").toString();
    String PushNum = (String) mList.get(position).get("PushNum");
    holder.itemText.setText(APP_NAME);
    holder.itemText0.setText(temp);
    holder.itemText1.setText(APP_TYPE);
    holder.itemText2.setText(APP_URL);
    // A count of "0" hides the badge; any other string is shown as its text.
    if (PushNum.equals("0")) {
      holder.pushNum.setVisibility(View.GONE);
    } else {
      holder.pushNum.setVisibility(View.VISIBLE);
      holder.pushNum.setText(PushNum);
    }
    return convertView;
  }
}
