package com.td.lib;

/**
 * One row of the organisation tree: a department (has children) or a person (a leaf).
 */
public class PDFOutlineElement {
	private String id;
	private String title;
	private boolean mhasParent;
	private boolean mhasChild;
	private String rate;
	private int level;
	private boolean expanded;
	private String user_name;
	private String user_uid;
	private String user_id;
	private String avatar;
	private String online;

	public PDFOutlineElement(String id, String title, boolean mhasParent, boolean mhasChild,
			String rate, int level, boolean expanded, String user_name, String user_uid,
			String user_id, String avatar, String online) {
		this.id = id;
		this.title = title;
		this.mhasParent = mhasParent;
		this.mhasChild = mhasChild;
		this.rate = rate;
		this.level = level;
		this.expanded = expanded;
		this.user_name = user_name;
		this.user_uid = user_uid;
		this.user_id = user_id;
		this.avatar = avatar;
		this.online = online;
	}

	public String getid() {
		return id;
	}

	public String gettitle() {
		return title;
	}

	public boolean isMhasChild() {
		return mhasChild;
	}

	public String getrate() {
		return rate;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public String getUser_name() {
		return user_name;
	}

	public String getUser_uid() {
		return user_uid;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getOnline() {
		return online;
	}
}
