/*
 * Static string helpers: null-to-empty conversion, the current date and time in several fixed
 * formats, a strictly increasing millisecond timestamp, UUIDs, MD5 hex digests, literal
 * replacement and ${prefix.name} substitution. The three trans methods share one path: transValue
 * finds each ${prefix.name} with a regex, and getValue looks the name up in system settings,
 * request parameters or session attributes. Only getCurDateTime2 keeps state, a static last
 * timestamp guarded by the class lock.
 */
package com.renreria.framework.pub.util;

import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.impl.other.util.reflect.Reflector;
import com.renreria.util.date.DateUtils;
import com.renreria.util.string.StringUtil;

import java.security.MessageDigest;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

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

    /**
     * Turns an int into its decimal text, so 0 gives "0", not "".
     */
    public static String checkNull(int i) {
        return String.valueOf(i);
    }

    /** yyyy-MM-dd HH:mm:ss */
    public static String getCurDatetime() {
        return DateUtils.getCurrentDateTime();
    }

    /**
     * The last millisecond handed out by getCurDateTime2; it is read and written only inside that
     * synchronized method.
     */
    private static long lastDateTime2;

    /** yyyyMMddHHmmssSSS，每次调用都不同（同一毫秒里再调用时取下一毫秒） */
    public static synchronized String getCurDateTime2() {
        // Takes the later of the clock and the last value plus one, so three calls in millisecond
        // t return t, t+1 and t+2, and a clock that steps back still yields increasing values.
        lastDateTime2 = Math.max(System.currentTimeMillis(), lastDateTime2 + 1);
        return DateUtils.formatDate(new Date(lastDateTime2), "yyyyMMddHHmmssSSS");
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
            // A null input is hashed as the empty string, and text is encoded as UTF-8 before
            // hashing.
            byte[] digest = MessageDigest.getInstance("MD5").digest(checkNull(str).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255 so each byte gives exactly two
                // digits; the byte -1 gives ff.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // The checked exceptions from the digest lookup and the encoding are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /** 把 source 中所有的 from 替换为 to（按原文，不作正则） */
    public static String replaceStr(String source, String from, String to) {
        return source == null ? null : source.replace(from, to);
    }

    /** 把 str 中的 ${system.名称} 换成系统设置 UTILSysProperty.getProp(名称)，无此设置为 "" */
    public static String transSystemValue(String str) {
        return transValue(str, "system", null, null);
    }

    /** 把 str 中的 ${request.参数名} 换成请求参数的值，无此参数为 "" */
    public static String transRequestValue(HttpServletRequest request, String str) {
        return transValue(str, "request", request, null);
    }

    /**
     * 把 str 中的 ${session.属性名} 换成 session 属性的值，${session.属性名.字段} 取该属性对象的字段
     * （如 ${session.userSession.userId}、${session.userSession.userOrganId}），取不到为 ""
     */
    public static String transSessionValue(HttpSession session, String str) {
        return transValue(str, "session", null, session);
    }

    /** 把 ${prefix.名称} 逐个换成 getValue 给出的值（null 为 ""） */
    private static String transValue(String str, String prefix, HttpServletRequest request, HttpSession session) {
        // The prefix goes into the pattern unescaped, and the callers here pass only plain words;
        // [^\}]+ ends the name at the first closing brace, so "a${request.id}b" with id=7 gives
        // "a7b".
        Matcher m = Pattern.compile("\\$\\{" + prefix + "\\.([^\\}]+)\\}").matcher(checkNull(str));
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // quoteReplacement keeps any $ or backslash in the looked-up value literal; without it
            // appendReplacement would treat them as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(checkNull(getValue(prefix, request, session, m.group(1)))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** prefix 为 system 取系统设置，request 取请求参数，session 取 session 属性（属性名.字段 取该属性对象的字段，取不到为 ""） */
    private static String getValue(String prefix, HttpServletRequest request, HttpSession session, String name) {
        if ("system".equals(prefix)) {
            return UTILSysProperty.getProp(name);
        }
        if ("request".equals(prefix)) {
            // Only transRequestValue reaches this branch, and it passes its request.
            return request.getParameter(name);
        }
        int dot = name.indexOf('.');
        // With a dot, the part before it names the attribute and the rest is passed to
        // Reflector.brutalRecursiveGet on that object, so "userSession.userId" reads the attribute
        // userSession and then asks it for userId.
        Object value = session.getAttribute(dot > 0 ? name.substring(0, dot) : name);
        try {
            return checkNull(value != null && dot > 0 ? Reflector.brutalRecursiveGet(value, name.substring(dot + 1)) : value);
        } catch (Exception e) {
            // Any failure of the field lookup becomes "", the same as a missing attribute.
            return "";
        }
    }
}
