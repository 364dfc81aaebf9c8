package com.practice;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {
	/** The date as "yyyy-MM-dd". */
	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
