/*
 * Static date helpers. Each call builds its own SimpleDateFormat, so no formatter is shared
 * between threads, and all of them work in the default time zone.
 */
package com.renreria.util.date;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：当前日期时间的文本、时间戳与日期运算。
 */
public class DateUtils {

    public static String formatDate(Date date, String pattern) {
        // A null date yields "" rather than an exception.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static String getCurrentDateTime(String pattern) {
        return formatDate(new Date(), pattern);
    }

    /** yyyy-MM-dd HH:mm:ss */
    public static String getCurrentDateTime() {
        return getCurrentDateTime("yyyy-MM-dd HH:mm:ss");
    }

    /** yyyy-MM-dd */
    public static String getCurrentDate() {
        return getCurrentDateTime("yyyy-MM-dd");
    }

    /** HH:mm:ss */
    public static String getCurrentTime() {
        return getCurrentDateTime("HH:mm:ss");
    }

    public static Timestamp getNowTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static long getTimeInMillis() {
        return System.currentTimeMillis();
    }

    public static Timestamp convertDateToTimestamp(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    /** yyyy-MM-dd 的日期加减 days 天 */
    public static String getDate(String date, int days) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        // Throws ParseException when the text does not begin with a yyyy-MM-dd date. Calendar.add
        // carries over month and year ends, so adding 1 to a month's last day gives the first day
        // of the next month.
        cal.setTime(format.parse(date));
        cal.add(Calendar.DAY_OF_MONTH, days);
        return format.format(cal.getTime());
    }

    /** 从 from 到 to（yyyy-MM-dd HH:mm:ss）的秒数 */
    public static long getDifSeconds(String from, String to) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Division by 1000 truncates toward zero. A to earlier than from gives a negative count,
        // e.g. one second earlier gives -1.
        return (format.parse(to).getTime() - format.parse(from).getTime()) / 1000;
    }
}
