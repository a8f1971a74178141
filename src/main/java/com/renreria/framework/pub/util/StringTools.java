package com.renreria.framework.pub.util;

import com.renreria.util.date.DateUtils;
import com.renreria.util.string.StringUtil;

import java.security.MessageDigest;

/**
 * 字符串工具：空值处理、当前日期的各种写法、UUID、MD5 与替换。
 */
public class StringTools {

    /** null 变为 "" */
    public static String checkNull(String str) {
        return str == null ? "" : str;
    }

    public static String checkNull(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public static String checkNull(int i) {
        return String.valueOf(i);
    }

    /** yyyy-MM-dd HH:mm:ss */
    public static String getCurDatetime() {
        return DateUtils.getCurrentDateTime();
    }

    /** yyyyMMddHHmmss */
    public static String getCurDateTime2() {
        return DateUtils.getCurrentDateTime("yyyyMMddHHmmss");
    }

    /** yyyy-MM-dd */
    public static String getCurDate() {
        return DateUtils.getCurrentDate();
    }

    /** yyyyMMdd */
    public static String getCurDate2() {
        return DateUtils.getCurrentDateTime("yyyyMMdd");
    }

    /** yyyy */
    public static String getCurYear() {
        return DateUtils.getCurrentDateTime("yyyy");
    }

    /** yyyy-MM */
    public static String getCurYearMonth() {
        return DateUtils.getCurrentDateTime("yyyy-MM");
    }

    /** yyyyMM */
    public static String getCurYearMonth2() {
        return DateUtils.getCurrentDateTime("yyyyMM");
    }

    /** yyyy-MM-dd */
    public static String getCurrentDate() {
        return DateUtils.getCurrentDate();
    }

    /** HH:mm:ss */
    public static String getCurrentTime() {
        return DateUtils.getCurrentTime();
    }

    public static String getUUID() {
        return StringUtil.getUUID();
    }

    /** MD5 摘要，32 位小写十六进制（与 MySQL 的 md5() 相同） */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(checkNull(str).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** 把 source 中所有的 from 替换为 to（按原文，不作正则） */
    public static String replaceStr(String source, String from, String to) {
        return source == null ? null : source.replace(from, to);
    }
}
