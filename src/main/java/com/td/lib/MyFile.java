package com.td.lib;

/** A file chosen for a workflow attachment control; the page's control id travels with it. */
public class MyFile {

	private String id;
	private String file_name;
	private String file_path;

	public MyFile() {
	}

	public MyFile(String file_name, String file_path) {
		this.file_name = file_name;
		this.file_path = file_path;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public String getFile_path() {
		return file_path;
	}
}
