package com.td.lib;

import java.util.ArrayList;
import java.util.List;

/** A workflow form's attachment control (its id) and the files chosen for it. */
public class Attachment {

	private String id;
	private List<MyFile> fs = new ArrayList<MyFile>();

	public String getId() {
		return id;
	}

	public List<MyFile> getFs() {
		return fs;
	}

	public void setFs(List<MyFile> fs) {
		this.fs = fs;
	}
}
