/*
 * Plain holder for one calendar entry: its date, time, end time, content and an id. Every field is
 * a string that starts as null and changes only through its setter, with no parsing or checking of
 * the values.
 */
package com.td.lib;

public class CalenderModel {
	private String cal_date=null;// 日程日期
	private String content=null;// 日程内容
	private String q_id=null;
	private String end_time=null;// 结束时间
	private String cal_time=null;// 日程时间

	public CalenderModel() {

	}

	public String getCal_date() {
		return cal_date;
	}

	public void setCal_date(String cal_date) {
		this.cal_date = cal_date;
	}
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getQ_id() {
		return q_id;
	}

	public void setQ_id(String q_id) {
		this.q_id = q_id;
	}
	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getCal_time() {
		return cal_time;
	}

	public void setCal_time(String cal_time) {
		this.cal_time = cal_time;
	}
}
