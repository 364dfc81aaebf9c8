/*
 * Public-field holder for a post: avator, name, time, content, image URLs, id, type.
 */
package com.td.community;

public class MyBean {
	public String avator;
	public String name;
	public String time;
	public String content;
	public String[] urls;
	public int id;
	public String type;
}
