/*
 * Static helpers that turn timestamps into display strings and date strings into numbers. The
 * send_time_* methods take Unix seconds as decimal strings, choose a relative label from the gap
 * to a given current time, and fall back to a formatted date. formatDate1 to formatDate3 take
 * milliseconds instead. Each method builds a new SimpleDateFormat using the default locale and
 * time zone, so the class keeps no shared state. The dateCompare methods compare strings as text
 * rather than parsing them.
 */
package com.td.lib;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Compare_Time {

    // MM月dd日HH时mm分ss秒
    private final static String FORMAT_DATE_AND_TIME_MM_DD_HH_MM_SS = "MM月dd日HH时mm分ss秒";
    private final static String FORMAT_DATE_AND_TIME_YYYY_MM_DD_HH_MM_ss = "yyyy-MM-dd HH:mm:ss";
    // yyyy-MM-dd HH:mm
    private final static String FORMAT_DATE_AND_TIME_YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm";
    // yyyy-MM-dd
    private final static String FORMAT_DATE_YYYY_MM_DD = "yyyy-MM-dd";
    // HH:mm
    private final static String FORMAT_DATE_HH_MM = "HH:mm";

    // HH:mm:ss
    private final static String FORMAT_DATE_HH_MM_SS = "HH:mm:ss";

    /**
     * 将int型转换成时间
     */
    public static String send_time_list(String nowatime, String send_timestamps) {
        String str_send_time;
        if (nowatime != null) {
            // Both strings are Unix seconds parsed as int, so non-numeric input throws
            // NumberFormatException. Example: now "1000" and sent "880" give a gap of 120, which
            // falls in the minute band as 120/60 = 2 minutes ago; a gap of 259200 gives
            // 259200/86400 = 3 days ago.
            int time_gap = Integer.valueOf(nowatime) - Integer.valueOf(send_timestamps);
            if (time_gap == 0) {
                str_send_time = "刚刚";
            } else if (time_gap < 60) {
                str_send_time = String.valueOf(time_gap) + "秒前";
            } else if (time_gap >= 60 && time_gap < 60 * 60) {
                str_send_time = String.valueOf(time_gap / 60) + "分钟前";
            } else if (time_gap >= 60 * 60 && time_gap < 60 * 60 * 24) {
                str_send_time = String.valueOf(time_gap / 60 / 60) + "小时前";
            } else if (time_gap >= 60 * 60 * 24 && time_gap < 60 * 60 * 24 * 7) {
                str_send_time = String.valueOf(time_gap / 60 / 60 / 24) + "天前";
            } else if (time_gap >= 60 * 60 * 24 * 7 && time_gap < 60 * 60 * 24 * 14) {
                str_send_time = "上周";
            } else {
                SimpleDateFormat df1 = new SimpleDateFormat("MM-dd");
                Long timestamps = Long.valueOf(send_timestamps);
                Date d1 = new Date(timestamps * 1000);
                str_send_time = df1.format(d1);
            }
        } else {
            // Without a current time no gap can be computed, so only the month-day date is shown.
            SimpleDateFormat df1 = new SimpleDateFormat("MM-dd");
            Long timestamps = Long.valueOf(send_timestamps);
            Date d1 = new Date(timestamps * 1000);
            str_send_time = df1.format(d1);
        }
        return str_send_time;
    }

    /**
     * 将int型转换成时间
     */
    public static String send_time_view(String nowatime, String send_timestamps) {
        String str_send_time;
        if (nowatime != null) {
            // Below one hour the labels match send_time_list. From one hour to one day the clock
            // time of sending is shown: a gap of 7200 gives the send time as HH:mm. A day or more
            // adds the month and day.
            int time_gap = Integer.valueOf(nowatime) - Integer.valueOf(send_timestamps);
            if (time_gap == 0) {
                str_send_time = "刚刚";
            } else if (time_gap < 60) {
                str_send_time = String.valueOf(time_gap) + "秒前";
            } else if (time_gap >= 60 && time_gap < 60 * 60) {
                str_send_time = String.valueOf(time_gap / 60) + "分钟前";
            } else if (time_gap >= 60 * 60 && time_gap < 60 * 60 * 24) {
                SimpleDateFormat df1 = new SimpleDateFormat("HH:mm");
                Long timestamps = Long.valueOf(send_timestamps);
                Date d1 = new Date(timestamps * 1000);
                str_send_time = df1.format(d1);
            } else if (time_gap > 60 * 60 && time_gap < 60 * 60 * 2) {
                SimpleDateFormat df1 = new SimpleDateFormat("HH:mm");
                Long timestamps = Long.valueOf(send_timestamps);
                Date d1 = new Date(timestamps * 1000);
                str_send_time = "昨天" + df1.format(d1);
            } else {
                SimpleDateFormat df1 = new SimpleDateFormat("MM-dd HH:mm");
                Long timestamps = Long.valueOf(send_timestamps);
                Date d1 = new Date(timestamps * 1000);
                str_send_time = df1.format(d1);
            }
        } else {
            SimpleDateFormat df1 = new SimpleDateFormat("MM-dd HH:mm");
            Long timestamps = Long.valueOf(send_timestamps);
            Date d1 = new Date(timestamps * 1000);
            str_send_time = df1.format(d1);
        }
        return str_send_time;
    }

    /**
     * Parses the string as "yyyy-MM-dd HH:mm:ss" in the default time zone and keeps the first ten
     * digits of the millisecond count. For a 13-digit value these are the seconds: 1400000000000
     * becomes "1400000000". A parse failure is printed and null is returned, so the declared
     * ParseException never escapes.
     */
    public static String dateToshowdate(String date) throws java.text.ParseException {
        String re_time = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d;
        try {
            d = sdf.parse(date);
            long l = d.getTime();
            String str = String.valueOf(l);
            re_time = str.substring(0, 10);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return re_time;

    }

    /**
     * Returns true when str1 sorts at or after str2 as text. This matches time order only for
     * zero-padded strings of equal width: "09:30" vs "10:00" gives false, while "9:30" vs "10:00"
     * gives true because '9' sorts after '1'.
     */
    public static boolean dateCompare(String str1, String str2) throws Exception {

        boolean flag = false;

        int _flag = str1.compareTo(str2);

        if (_flag > 0) {
            System.out.println("str1>str2");
            flag = true;
        } else if (_flag == 0) {
            System.out.println("str1>str2");
            flag = true;
        } else {
            System.out.println("str1<str2");
            flag = false;
        }

        return flag;
    }

    /**
     * Strict version: equal strings give false.
     */
    public static boolean dateCompare1(String str1, String str2) {

        boolean flag = false;

        int _flag = str1.compareTo(str2);

        if (_flag > 0) {
            System.out.println("str1>str2");
            flag = true;
        } else {
            System.out.println("str1<str2");
            flag = false;
        }
        return flag;
    }

    /**
     * True only for identical text; the same instant written in two different formats gives false.
     */
    public static boolean dateCompare2(String str1, String str2) {

        boolean flag = false;

        int _flag = str1.compareTo(str2);

        if (_flag == 0) {
            System.out.println("str1>str2");
            flag = true;
        } else {
            System.out.println("str1<str2");
            flag = false;
        }
        return flag;
    }

    /**
     * 将毫秒时间字符转换为MM月dd日HH时mm分ss秒格式
     *
     * @param string 毫秒时间字符串
     * @return 指定格式时间，为null时返回空串
     */
    public static String formatDate1(String string) {

        if (string == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_AND_TIME_MM_DD_HH_MM_SS);
        Date dt = new Date(Long.parseLong(string));
        String time = sdf.format(dt);
        return time;
    }

    /**
     * Same millisecond input as formatDate1, shown as year-month-day.
     */
    public static String formatDate2(String string) {

        if (string == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_YYYY_MM_DD);
        Date dt = new Date(Long.parseLong(string));
        String time = sdf.format(dt);
        return time;
    }

    /**
     * Same millisecond input, shown as hours and minutes.
     */
    public static String formatDate3(String string) {

        if (string == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_HH_MM);
        Date dt = new Date(Long.parseLong(string));
        String time = sdf.format(dt);
        return time;
    }

    /**
     * Unparseable input makes dt null, and getTime then throws NullPointerException. A date
     * without a time part falls back to the date-only format below.
     */
    public static Long parseDateToLong(String date) {

        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_AND_TIME_YYYY_MM_DD_HH_MM);
        Date dt = null;
        try {
            // The ParsePosition overload returns null instead of throwing, which is what triggers
            // the fallback. It also stops after the minutes, so any seconds that follow are
            // ignored.
            dt = sdf.parse(date, new ParsePosition(0));
            if (dt == null) {
                SimpleDateFormat sdf1 = new SimpleDateFormat(FORMAT_DATE_YYYY_MM_DD);
                dt = sdf1.parse(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dt.getTime();
    }

    /**
     * Today's date in the default time zone; gives the same result as getOthersDate(0).
     */
    public static String getSystemDate() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_YYYY_MM_DD);
        String strDate = sdf.format(date);
        return strDate;
    }

    public static String getSystemTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_HH_MM);
        String strDate = sdf.format(date);
        return strDate;
    }

    /**
     * Formatting the current time to HH:mm:ss and parsing it back drops the date and the
     * milliseconds. The result is on the same base as parseTimeToLong, so the two can be compared.
     */
    public static Long getLongSystemTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_HH_MM_SS);
        String strDate = sdf.format(date);

        long time = parseTimeToLong(strDate);
        return time;
    }


    /**
     * Only time fields are parsed, so the date stays at the epoch day; in UTC, "01:00:00" gives
     * 3600000.
     */
    public static Long parseTimeToLong(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_HH_MM_SS);
        Date dt = null;
        try {
            dt = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dt.getTime();
    }

    /**
     * Minute-precision form on the same epoch-day base; in UTC, "01:30" gives 5400000.
     */
    public static Long parseTimeToLong2(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE_HH_MM);
        Date dt = null;
        try {
            dt = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dt.getTime();
    }


    /**
     * Shifts today by value days, with Calendar carrying over month and year ends; -1 gives
     * yesterday and 1 gives tomorrow.
     */
    public static String getOthersDate(int value) {
        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, value);
        date = calendar.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = formatter.format(date);
        return dateString;
    }

    public static Long parseDateToLong1(String date) {

        // Chinese year and month markers become "-" and the day marker is dropped, so text shaped
        // like "yyyy年MM月dd日 HH:mm:ss" becomes "yyyy-MM-dd HH:mm:ss". The time part is still
        // required, since this pattern has no date-only fallback.
        if (date.contains("年") || date.contains("月") || date.contains("日")) {
            date = date.replace("年", "-").replace("月", "-").replace("日", "");
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dt = null;
        try {
            dt = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Returns seconds, not milliseconds as the other parse methods do.
        return dt.getTime() / 1000;
    }

}
