/*
 * Binds a list of CommunityInfo posts to list_item rows. Each row shows the avatar, name, time,
 * comment and upvote counts, the post text rendered as HTML and an optional grid of thumbnails.
 * Bracketed emoticon names in the text become img tags whose src is a drawable resource id, which
 * imageGetter turns back into a Drawable. The comment and upvote buttons read the row index from
 * their view tag. Comment starts newCommunity for a result. Upvote flips the post's like state in
 * place and reports it through CommunityActivity.upvote.
 */
package com.td.community;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.td.ispirit2015.R;
import com.td.lib.Expressions;
import com.td.utils.GridViewUtils;

import java.util.ArrayList;

public class MyListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<CommunityInfo> mList;
	/**
	 * emo_name and emo_image are parallel lists taken from Expressions: the name at index i is
	 * replaced by the image id at the same index.
	 */
	private ArrayList<String> emo_name = new ArrayList<String>();
	private ArrayList<Integer> emo_image = new ArrayList<Integer>();
	private CommunityActivity mContext;
	/**
	 * Holds the fid of the most recently clicked upvote, shared by every row.
	 */
	private String fid;

	public MyListAdapter(CommunityActivity context, ArrayList<CommunityInfo> list) {
		super();
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list shows no rows rather than throwing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		final ViewHolder holder1;
		// Views are looked up only when a row is inflated; recycled rows reuse the cached holder
		// from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item, null);
			holder.avator = (ImageView) convertView.findViewById(R.id.avator);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.gridView = (NoScrollGridView) convertView
					.findViewById(R.id.gridView);
			holder.gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			holder.content_text = (TextView) convertView.findViewById(R.id.content_text);
			holder.link_layout = (LinearLayout) convertView.findViewById(R.id.link_layout);
			holder.create_at = (TextView) convertView.findViewById(R.id.created_at);
			holder.upvote_count = (TextView) convertView.findViewById(R.id.upvote_count);
			holder.comment_count = (TextView) convertView.findViewById(R.id.comment_count);
			holder.comment = (ImageView) convertView.findViewById(R.id.comment);
			holder.upvote = (ImageView) convertView.findViewById(R.id.upvote);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The position is stored on the buttons because rows are recycled: listeners read the tag
		// when clicked, so a reused button acts on the row it is currently showing.
		holder.comment.setTag(position);
		holder.upvote.setTag(position);
		String uid = mList.get(position).getUid();
		String text = mList.get(position).getText();
		String source = mList.get(position).getSource();
		String created_at = mList.get(position).getCreated_at();
		String module = mList.get(position).getModule();
		String avator = mList.get(position).getAvatar();
		String uname = mList.get(position).getUser_name();
		final String comment_count = mList.get(position).getComments_count();
		final String is_upvote = mList.get(position).getIs_upvote();
		String upvote_count = mList.get(position).getUpvote_count();
		// Only the string "1" counts as liked; any other value, including an empty one, shows the
		// unliked icon.
		if (!is_upvote.equals("1")) {
			holder.upvote.setImageResource(R.drawable.market_icon_dislike);
		} else {
			holder.upvote.setImageResource(R.drawable.market_icon_liked);
		}
		holder.comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = Integer.parseInt(v.getTag().toString());
				Intent mIntent = new Intent(mContext,newCommunity.class);
				mIntent.putExtra("action", "comment");
				mIntent.putExtra("fid", mList.get(position).getFid());
				mIntent.putExtra("toid",mList.get(position).getUid());
				mIntent.putExtra("cid", mList.get(position).getQ_id());
				mIntent.putExtra("position", position);
				mContext.startActivityForResult(mIntent, CommunityActivity.COMMENT_COMMUNITY_CODE);
			}
		});
		// A final alias, so the upvote listener updates this row's count label and icon.
		holder1 = holder;
		holder.upvote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = Integer.parseInt(v.getTag().toString());
				int click_position = position;
				fid = mList.get(position).getFid();
				// Toggles the stored state and the row together. For example, with count "4" and
				// not liked, the count becomes "5", the flag "1", the label "(5)", and
				// upvote("upvote", fid) is sent. A second click goes back to "4", sets the flag to
				// "" and sends "cancelUpvote". A non-numeric count makes parseInt throw.
				if (!mList.get(click_position).getIs_upvote().equals("1")) {
					String upvote_count = String.valueOf(Integer
							.parseInt(mList.get(click_position)
									.getUpvote_count()) + 1);
					mList.get(click_position).setIs_upvote("1");
					mList.get(click_position).setUpvote_count(upvote_count);
					holder1.upvote_count.setText("(" + upvote_count + ")");
					mContext.upvote("upvote", fid);
					holder1.upvote.setImageResource(R.drawable.market_icon_liked);

				} else {
					String upvote_count = String
							.valueOf((Integer.parseInt(mList.get(click_position)
									.getUpvote_count())) - 1);
					mList.get(click_position).setUpvote_count(upvote_count);
					mList.get(click_position).setIs_upvote("");
					holder1.upvote_count.setText("(" + upvote_count + ")");
					mContext.upvote("cancelUpvote", fid);
					holder1.upvote.setImageResource(R.drawable.market_icon_dislike);

				}

			}
		});

		// Thumbnail URLs are copied into an array that both the grid adapter and the image pager
		// receive.
		ArrayList<ImgInfo> mgInfolist = mList.get(position).getImgInfoList();
		final String[] imgurl = new String[mgInfolist.size()];
		for (int i = 0; i < mgInfolist.size(); i++) {
			String thumb = mgInfolist.get(i).getThumb();
			imgurl[i] = thumb;

		}

		ImageLoader.getInstance().displayImage(avator, holder.avator);
		holder.name.setText(uname);
		// The emoticon pass runs only when the text has both brackets and no empty "[]". Each
		// known name found is replaced everywhere by an img tag carrying its resource id.
		if (text.contains("[") && text.contains("]") && !text.contains("[]")) {
			emo_name = Expressions.getEmo_Name();
			emo_image = Expressions.getEmo_Image();
			for (int i = 0; i < emo_name.size(); i++) {
				if (text.contains(emo_name.get(i))) {
					text = text.replace(emo_name.get(i), "<img src='"
							+ emo_image.get(i) + "'/>");
				}
			}
			// The second table is tried only if "[sina" is still present after the first pass.
			if (text.contains("[sina") && text.contains("]")) {
				emo_name = Expressions.getSinaEmo_Name();
				emo_image = Expressions.getSinaEmo_Image();
				for (int i = 0; i < emo_name.size(); i++) {
					if (text.contains(emo_name.get(i))) {
						text = text.replace(emo_name.get(i), "<img src='"
								+ emo_image.get(i) + "'/>");
					}
				}
			}
			String html = "<html><body>" + text + "</body></html>";
			holder.content.setText(Html.fromHtml(html, imageGetter, null));
		} else {
			String html = "<html><body>" + text + "</body></html>";
			// Without emoticons no image getter is passed, so any img tags render without a
			// drawable.
			holder.content.setText(Html.fromHtml(html));
		}
		holder.create_at.setText(created_at);
		holder.comment_count.setText("(" + comment_count + ")");
		holder.upvote_count.setText("(" + upvote_count + ")");
		// imgurl is never null here, so the length alone decides whether the grid shows;
		// link_layout is hidden in both branches.
		if (imgurl != null && imgurl.length > 0) {
			holder.gridView.setVisibility(View.VISIBLE);
			holder.gridView.setAdapter(new MyGridAdapter(imgurl, mContext));
			GridViewUtils.updateGridViewLayoutParams(holder.gridView, 3);
			holder.link_layout.setVisibility(View.GONE);
			holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Here position is the tapped thumbnail's index, not the row's.
					imageBrower(position, imgurl);
				}
			});

		} else {
			holder.link_layout.setVisibility(View.GONE);
			holder.gridView.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Opens the pager with every thumbnail URL of the post, starting at the tapped one.
	 */
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		mContext.startActivity(intent);
	}

	/**
	 * Caches the row's child views, stored as the row's tag.
	 */
	private static class ViewHolder {
		public ImageView avator;
		public TextView name;
		TextView content;
		public TextView content_text;
		public ImageView upvote;
		NoScrollGridView gridView;
		public LinearLayout link_layout;
		public TextView create_at;
		public TextView comment_count;
		public TextView upvote_count;
		public ImageView comment;

	}

	/**
	 * An img src is parsed as a resource id. A non-numeric src or an unknown id yields null.
	 * Otherwise the bounds are set to the intrinsic size so Html can lay the image out.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {

		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable;
			try {
				int id = Integer.parseInt(source);
				drawable = mContext.getResources().getDrawable(id);
			} catch (NumberFormatException e) {
				return null;
			} catch (Resources.NotFoundException e) {
				return null;
			}
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			return drawable;
		}

	};

}
