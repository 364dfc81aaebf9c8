/*
 * Holds one community post or comment as strings plus a list of image records, and moves it
 * between screens as a Parcelable. writeToParcel and the Parcel constructor must handle fields in
 * exactly the same order, since a Parcel is read back positionally. CREATOR is what the framework
 * uses to rebuild an instance, as when CommunityDetails reads the "community" extra. Comments
 * parsed in CommunityDetails are instead built with the no-arg constructor and setters.
 */
package com.td.community;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CommunityInfo  implements Parcelable {
	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		 dest.writeString(fid);
		 dest.writeString(q_id);
		 dest.writeString(text);
		 dest.writeString(source);
		 dest.writeString(created_at);
		 dest.writeString(module);
		 dest.writeString(mid);
		 dest.writeString(reposts_count);
		 dest.writeString(comments_count);
		 dest.writeString(upvote_count);
		 dest.writeString(topics);
		 dest.writeString(topics_ids);
		 dest.writeString(uid);
		 dest.writeString(favorite_count);
		 dest.writeString(created_timestamp);
		 dest.writeString(is_upvote);
		 dest.writeString(is_favorite);
		 dest.writeString(repostable);
		 dest.writeString(uidS);
		 dest.writeString(avatar);
		 dest.writeString(user_name);
		 dest.writeString(dept_name);
		 dest.writeString(user_priv_name);
		 dest.writeString(short_dept_name);
		 dest.writeString(dept_id);
		 dest.writeString(user_priv_no);
		 dest.writeString(dept_id_other);
		 dest.writeString(user_priv_other);
		 dest.writeString(post_dept);
		 dest.writeString(post_priv);
		 dest.writeString(user_priv);
		 // writeList writes each element by value, so the elements must be of a type Parcel can
		 // write.
		 dest.writeList(imgInfoList);
	}
	
	/**
	 * The framework looks this up by the field name CREATOR when unparceling.
	 */
	public static final Creator<CommunityInfo> CREATOR = new Creator<CommunityInfo>() {
		@Override
		public CommunityInfo createFromParcel(Parcel source) {
			return new CommunityInfo(source);
		}
		@Override
		public CommunityInfo[] newArray(int size) {
			return new CommunityInfo[size];
		}
	};
	
	/**
	 * Reads in the same order writeToParcel writes; to is not in the parcel, so it is null on the
	 * copy.
	 */
	public CommunityInfo(Parcel in) {
		fid = in.readString();
		q_id = in.readString();
		text = in.readString();
		source = in.readString();
		created_at = in.readString();
		module = in.readString();
		mid = in.readString();
		reposts_count = in.readString();
		comments_count = in.readString();
		upvote_count = in.readString();
		topics= in.readString();
		topics_ids = in.readString();
		uid = in.readString();
		favorite_count = in.readString();
		created_timestamp = in.readString();
		is_upvote = in.readString();
		is_favorite = in.readString();
		repostable = in.readString();
		uidS = in.readString();
		avatar = in.readString();
		user_name = in.readString();
		dept_name = in.readString();
		user_priv_name = in.readString();
		short_dept_name = in.readString();
		dept_id = in.readString();
		user_priv_no = in.readString();
		dept_id_other = in.readString();
		user_priv_other = in.readString();
		post_dept = in.readString();
		post_priv = in.readString();
		user_priv = in.readString();
		// The list is created before readList appends into it, so an unparceled object never has a
		// null image list; this class's loader resolves the element classes.
		imgInfoList = new ArrayList<>();
		in.readList(imgInfoList, getClass().getClassLoader());
	}
	
	/**
	 * Used by the comment parser, which fills fields by setters; imgInfoList stays null until
	 * setImgInfoList is called.
	 */
	public CommunityInfo() {
	}
	public static Parcelable.Creator<CommunityInfo> getCreator() {
		return CREATOR;
	}

	/**
	 * Set only for comments that carry a "to" key, and not written to the parcel.
	 */
	private String to;
	private String fid;
	private String q_id;
	private String text;
	private String source;
	private String created_at;
	private String module;
	private String mid;
	private String reposts_count;
	private String comments_count;
	private String upvote_count;
	private String topics;
	private String topics_ids;
	private String uid;
	private String favorite_count;
	private String created_timestamp;
	private String is_upvote;
	private String is_favorite;
	private String repostable;
	/**
	 * In comments parsed by CommunityDetails, uid comes from the comment itself and uidS from its
	 * nested user object.
	 */
	private String uidS;
	/**
	 * For parsed comments this is already a full URL built from the server base and session.
	 */
	private String avatar;
	private String user_name;
	private String dept_name;
	private String user_priv_name;
	private String short_dept_name;
	private String dept_id;
	private String user_priv_no;
	private String dept_id_other;
	private String user_priv_other;
	private String post_dept;
	private String post_priv;
	private String user_priv;
	private ArrayList<ImgInfo> imgInfoList ;
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	/**
	 * Returns the stored list itself, so changes made by the caller affect this object.
	 */
	public ArrayList<ImgInfo> getImgInfoList() {
		return imgInfoList;
	}
	public void setImgInfoList(ArrayList<ImgInfo> imgInfoList) {
		this.imgInfoList = imgInfoList;
	}
	
	/**
	 * Post id, sent as fid when fetching comments and when replying.
	 */
	public String getFid() {
		return fid;
	}
	public void setFid(String fid) {
		this.fid = fid;
	}
	/**
	 * Comment id, passed as cid to the reply screen.
	 */
	public String getQ_id() {
		return q_id;
	}
	public void setQ_id(String q_id) {
		this.q_id = q_id;
	}
	/**
	 * May carry bracketed emoticon codes that CommunityDetails swaps for inline images.
	 */
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getCreated_at() {
		return created_at;
	}
	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}
	public String getModule() {
		return module;
	}
	public void setModule(String module) {
		this.module = module;
	}
	public String getMid() {
		return mid;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public String getReposts_count() {
		return reposts_count;
	}
	public void setReposts_count(String reposts_count) {
		this.reposts_count = reposts_count;
	}
	/**
	 * Counts are kept as strings and displayed as received.
	 */
	public String getComments_count() {
		return comments_count;
	}
	public void setComments_count(String comments_count) {
		this.comments_count = comments_count;
	}
	public String getUpvote_count() {
		return upvote_count;
	}
	public void setUpvote_count(String upvote_count) {
		this.upvote_count = upvote_count;
	}
	public String getTopics() {
		return topics;
	}
	public void setTopics(String topics) {
		this.topics = topics;
	}
	public String getTopics_ids() {
		return topics_ids;
	}
	public void setTopics_ids(String topics_ids) {
		this.topics_ids = topics_ids;
	}
	/**
	 * Passed as toid when replying to a comment.
	 */
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getFavorite_count() {
		return favorite_count;
	}
	public void setFavorite_count(String favorite_count) {
		this.favorite_count = favorite_count;
	}
	public String getCreated_timestamp() {
		return created_timestamp;
	}
	public void setCreated_timestamp(String created_timestamp) {
		this.created_timestamp = created_timestamp;
	}
	public String getIs_upvote() {
		return is_upvote;
	}
	public void setIs_upvote(String is_upvote) {
		this.is_upvote = is_upvote;
	}
	public String getIs_favorite() {
		return is_favorite;
	}
	public void setIs_favorite(String is_favorite) {
		this.is_favorite = is_favorite;
	}
	public String getRepostable() {
		return repostable;
	}
	public void setRepostable(String repostable) {
		this.repostable = repostable;
	}
	public String getUidS() {
		return uidS;
	}
	public void setUidS(String uidS) {
		this.uidS = uidS;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	/**
	 * In comments parsed by CommunityDetails, the profile fields from here on come from the user
	 * object via optString, so absent keys give empty strings, not null.
	 */
	public String getDept_name() {
		return dept_name;
	}
	public void setDept_name(String dept_name) {
		this.dept_name = dept_name;
	}
	public String getUser_priv_name() {
		return user_priv_name;
	}
	public void setUser_priv_name(String user_priv_name) {
		this.user_priv_name = user_priv_name;
	}
	public String getShort_dept_name() {
		return short_dept_name;
	}
	public void setShort_dept_name(String short_dept_name) {
		this.short_dept_name = short_dept_name;
	}
	public String getDept_id() {
		return dept_id;
	}
	public void setDept_id(String dept_id) {
		this.dept_id = dept_id;
	}
	public String getUser_priv_no() {
		return user_priv_no;
	}
	public void setUser_priv_no(String user_priv_no) {
		this.user_priv_no = user_priv_no;
	}
	public String getDept_id_other() {
		return dept_id_other;
	}
	public void setDept_id_other(String dept_id_other) {
		this.dept_id_other = dept_id_other;
	}
	public String getUser_priv_other() {
		return user_priv_other;
	}
	public void setUser_priv_other(String user_priv_other) {
		this.user_priv_other = user_priv_other;
	}
	public String getPost_dept() {
		return post_dept;
	}
	public void setPost_dept(String post_dept) {
		this.post_dept = post_dept;
	}
	public String getPost_priv() {
		return post_priv;
	}
	public void setPost_priv(String post_priv) {
		this.post_priv = post_priv;
	}
	/**
	 * Written as the last string, just before the image list, in both parcel methods.
	 */
	public String getUser_priv() {
		return user_priv;
	}
	public void setUser_priv(String user_priv) {
		this.user_priv = user_priv;
	}
}
