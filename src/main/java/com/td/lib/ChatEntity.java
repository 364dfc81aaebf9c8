/*
 * Holds one chat message for display: sender id and name, text, image address and an optional
 * in-memory Bitmap, type and category, timestamps, a layout id and two sending-state flags. The
 * constructor sets every field; only content, avatar, layout id, current time and the two flags
 * have setters, so an existing entry can be updated in place while it is being sent or after
 * sending fails.
 */
package com.td.lib;

import android.graphics.Bitmap;

public class ChatEntity {
	private String q_id; // 头像ID
	private String q_name; // 发送人姓名
	private String content;// 发送的内容
	private String avatar;// 发送的内容-图片的地址
	private String send_time;// 发送的时间
	private Bitmap cachedImage;// 发送的内容-图片
	private String msg_type_name; // 消息类型名称
	/**
	 * Layout resource id chosen per message; it can be replaced later through setLayoutID.
	 */
	private int layoutID;// 布局的id
	private String send_timestamps;// 时间截，默认以--（小时：分）显示
	private String msg_cate;// 消息类别 1：消息 0：回复
	private String update_time;// 修改时间 用于缓存比对
	/**
	 * Kept alongside send_timestamps and settable afterwards, unlike the timestamps fixed by the
	 * constructor.
	 */
	private String current_time;
	private boolean has_send_fault;// 判断是否发送失败
	private boolean isLoading; // 判断是否正在发

	/**
	 * The argument order differs from the field order: send_time comes before avatar, and
	 * isLoading before has_send_fault. Because these pairs share a type, swapping them at a call
	 * site still compiles.
	 */
	public ChatEntity(String q_id, String q_name, String content, String send_time, String avatar,
					  Bitmap cachedImage, String msg_type_name, int layoutID, String msg_cate, String send_timestamps,
					  String update_time, String current_time, boolean isLoading, boolean has_send_fault) {
		this.q_name = q_name;
		this.content = content;
		this.send_time = send_time;
		this.avatar = avatar;
		this.cachedImage = cachedImage;
		this.layoutID = layoutID;
		this.msg_type_name = msg_type_name;
		this.q_id = q_id;
		this.msg_cate = msg_cate;
		this.send_timestamps = send_timestamps;
		this.update_time = update_time;
		this.current_time = current_time;
		this.has_send_fault = has_send_fault;
		this.isLoading = isLoading;
	}

	public String getq_id() {
		return q_id;
	}

	public String getq_Name() {
		return this.q_name;
	}

	public String getContent() {
		return content;
	}

	public String getsend_Time() {
		return this.send_time;
	}

	public String getAvatar() {
		return this.avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getMsg_type_name() {
		return this.msg_type_name;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSend_timestamps() {
		return send_timestamps;
	}

	public int getLayoutID() {
		return layoutID;
	}

	public String getMsg_cate() {
		return msg_cate;
	}

	public void setLayoutID(int layoutID) {
		this.layoutID = layoutID;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public String getCurrent_time() {
		return current_time;
	}

	public void setCurrent_time(String current_time) {
		this.current_time = current_time;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public boolean isHas_send_fault() {
		return has_send_fault;
	}

	public void setHas_send_fault(boolean has_send_fault) {
		this.has_send_fault = has_send_fault;
	}

}
