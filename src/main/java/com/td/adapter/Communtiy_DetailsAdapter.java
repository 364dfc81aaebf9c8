/*
 * Supplies list rows for a list of CommunityInfo entries, inflating the community_item layout and
 * reusing rows through a ViewHolder stored as each row's tag. For every row, getView loads the
 * avatar with ImageLoader, sets the user name and creation time, and renders the text as HTML.
 * Emoticon names in the text are first replaced with img tags whose src is a drawable resource id,
 * which imageGetter turns back into a drawable. The comment icon opens CommunityComment with the
 * row's ids. The text and emoticon-list fields are overwritten on every getView call.
 */
package com.td.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.td.community.CommunityInfo;
import com.td.community.ImagePagerActivity;
import com.td.community.NoScrollGridView;
import com.td.ispirit2015.CommunityComment;
import com.td.ispirit2015.R;
import com.td.lib.Expressions;

import java.util.ArrayList;

public class Communtiy_DetailsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<CommunityInfo> mList;
    private Context mContext;
    /**
     * Holds the current row's text between the reply-prefix step and the HTML build in getView; it
     * is overwritten for each row.
     */
    private String text;
    /**
     * Both lists are replaced in getView with the lists from Expressions, so their initial empty
     * contents are never read for substitution.
     */
    private ArrayList<String> emo_name = new ArrayList<String>(); // 表情名
    private ArrayList<Integer> emo_image = new ArrayList<Integer>(); // 表情图片

    private String cid;
    private String toid;
    private String fid;

    public Communtiy_DetailsAdapter(Context context, ArrayList<CommunityInfo> infos) {

        mInflater = LayoutInflater.from(context);
        mContext = context;
        mList = infos;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getItem and getView are never asked for a position.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.community_item, null);
            holder.avator = (ImageView) convertView.findViewById(R.id.avator);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.gridView = (NoScrollGridView) convertView.findViewById(R.id.gridView);
            holder.content_text = (TextView) convertView.findViewById(R.id.content_text);
            holder.link_layout = (LinearLayout) convertView.findViewById(R.id.link_layout);
            holder.create_at = (TextView) convertView.findViewById(R.id.created_at);
            holder.upvote_count = (TextView) convertView.findViewById(R.id.upvote_count);
            holder.comment_count = (TextView) convertView.findViewById(R.id.comment_count);
            holder.comment = (ImageView) convertView.findViewById(R.id.comment);
            // The holder is stored as the tag so the reuse branch below can recover the cached
            // child views without calling findViewById again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The click handler parses this tag back to an int, so each bind must store its position
        // here before the listener reads it.
        holder.comment.setTag(position);
        String from_uid = mList.get(position).getUid();
        // A reply entry gets the prefix "回复@" followed by its target and then its text. For
        // example, to = "X" and text = "hi" gives "回复@Xhi".
        if (mList.get(position).getModule().equals("reply")) {
            text = "回复@" + mList.get(position).getTo() + mList.get(position).getText();
        } else {
            text = mList.get(position).getText();
        }
        String source = mList.get(position).getSource();
        String created_at = mList.get(position).getCreated_at();
        String module = mList.get(position).getModule();

        String head_img = mList.get(position).getAvatar();
        String user_name = mList.get(position).getUser_name();
        holder.comment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int position = Integer.parseInt(v.getTag().toString());
                // 评论
                Intent intent = new Intent(mContext, CommunityComment.class);
                intent.putExtra("action", "comment");
                intent.putExtra("fid", mList.get(position).getFid());
                intent.putExtra("toid", mList.get(position).getUid());
                intent.putExtra("cid", mList.get(position).getQ_id());
                mContext.startActivity(intent);
            }
        });
        String com_count = mList.get(position).getComments_count();
        String up_count = mList.get(position).getUpvote_count();
        ImageLoader.getInstance().displayImage(head_img, holder.avator);
        holder.name.setText(user_name);
        String html;
        // Substitution runs only if the text contains both brackets and no literal "[]". Each name
        // from getEmo_Name found in the text is replaced with <img src='N'/>, where N is the
        // integer at the same index in getEmo_Image, so the two lists must be aligned by index.
        if (text.contains("[") && text.contains("]") && !text.contains("[]")) {
            emo_name = Expressions.getEmo_Name();
            emo_image = Expressions.getEmo_Image();

            for (int i = 0; i < emo_name.size(); i++) {
                if (text.contains(emo_name.get(i))) {
                    text = text.replace(emo_name.get(i),
                            "<img src='" + emo_image.get(i) + "'/>");
                }
            }
            // The Sina set is applied only after the first pass, and only when "[sina" is still
            // present, using its own aligned name and image lists.
            if (text.contains("[sina") && text.contains("]")) {
                emo_name = Expressions.getSinaEmo_Name();
                emo_image = Expressions.getSinaEmo_Image();

                for (int i = 0; i < emo_name.size(); i++) {
                    if (text.contains(emo_name.get(i))) {
                        text = text.replace(emo_name.get(i),
                                "<img src='" + emo_image.get(i) + "'/>");
                    }
                }

            }
            html = "<html><body>" + text + "</body></html>";
            // Html.fromHtml passes each img src string to imageGetter, which resolves it to a
            // drawable.
            holder.content.setText(Html.fromHtml(html,
                    imageGetter, null));
        } else {
            html = "<html><body>" + text + "</body></html>";
            holder.content.setText(Html.fromHtml(html));
        }
        holder.create_at.setText(created_at);

        // Both views are hidden on every bind, so a recycled row never shows them.
        holder.link_layout.setVisibility(View.GONE);
        holder.gridView.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Opens ImagePagerActivity with the full URL array and the index of the image to show first.
     */
    private void imageBrower(int position, String[] urls) {
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        mContext.startActivity(intent);
    }

    /**
     * Caches the child views of one inflated row so they are looked up only once per row.
     */
    private static class ViewHolder {
        public ImageView avator;
        public TextView name;
        TextView content;
        public TextView content_text;
        public TextView create_at;
        public ImageView comment;
        NoScrollGridView gridView;

        public LinearLayout link_layout;
        public TextView upvote_count;
        public TextView comment_count;
    }
    
    /**
     * 解析表情
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
             
            // The src must be a resource id in decimal text. A null, non-numeric or missing
            // resource returns null instead of throwing.
            if (source == null) {
                return null;
            }
            int id;
            try {
                id = Integer.parseInt(source.trim());
            } catch (NumberFormatException e) {
                return null;
            }
            // 根据id从资源文件中获取图片对象
            Drawable d;
            try {
                d = mContext.getResources().getDrawable(id);
            } catch (Resources.NotFoundException e) {
                return null;
            }
            if (d == null) {
                return null;
            }
            // Bounds are set to the drawable's intrinsic size because a drawable with no bounds
            // would be laid out with zero size.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
    };
}
