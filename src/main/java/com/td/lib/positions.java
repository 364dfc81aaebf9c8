package com.td.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects position objects in a list; getinfo returns that same live list, not a copy.
 */
public class positions {
	private List<position> info = new ArrayList<position>();
	public List<position> getinfo() {
		return info;
	}
	
	public void add(position p) {
		info.add(p);
	}
	
	public void clear() {
		info.clear();
	}
}
