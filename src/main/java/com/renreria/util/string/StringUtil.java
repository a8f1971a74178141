/*
 * Static string helpers that turn null into "", cut, join and map strings, strip a trailing ORDER
 * BY from SQL, read a CLOB and issue IDs. The only shared state is LAST_NUM, the last number given
 * out by getNumUnid, held in an AtomicLong so that concurrent callers get distinct values.
 */
package com.renreria.util.string;

import java.io.Reader;
import java.sql.Clob;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 字符串工具：空值处理、截取、拼接、编号。
 */
public class StringUtil {

    /**
     * Last value returned by getNumUnid; it starts at 0 and only grows.
     */
    private static final AtomicLong LAST_NUM = new AtomicLong();

    /** null 变为 ""，其余原样返回 */
    public static String showNull(String str) {
        return str == null ? "" : str;
    }

    /** null 变为 ""，其余取其字符串 */
    public static String showNull(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public static String showNull(int i) {
        return String.valueOf(i);
    }

    /** 32 位、无横线的 UUID */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** 左取 len 个字符；null 返回 "" */
    public static String left(String str, int len) {
        if (str == null) {
            return "";
        }
        // len must be zero or more, or substring throws.
        return str.length() <= len ? str : str.substring(0, len);
    }

    /** 以当前毫秒数为基础、逐次递增的数字编号 */
    public static String getNumUnid() {
        long now = System.currentTimeMillis();
        long last;
        do {
            last = LAST_NUM.get();
            // Worked: two calls in the same millisecond 1000 get 1000 and then 1001, because the
            // second sees now <= last. The compareAndSet loop retries when another thread moved
            // LAST_NUM in between, so no two callers in this JVM get the same number, and under
            // bursts the values run ahead of the clock.
            if (now <= last) {
                now = last + 1;
            }
        } while (!LAST_NUM.compareAndSet(last, now));
        return String.valueOf(now);
    }

    /** 以 split 连接数组；null 返回 "" */
    public static String getStringFromArray(String[] array, String split) {
        if (array == null) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                buf.append(split);
            }
            // showNull writes null elements as empty text, so {"a", null, "c"} joined with ","
            // gives "a,,c".
            buf.append(showNull(array[i]));
        }
        return buf.toString();
    }

    public static String getStringFromList(List<String> list, String split) {
        return list == null ? "" : getStringFromArray(list.toArray(new String[0]), split);
    }

    /** 数组的每一项作为键（值同键） */
    public static Map<String, String> getMapFromArray(String[] array) {
        Map<String, String> map = new HashMap<String, String>();
        if (array != null) {
            for (String s : array) {
                // Duplicate entries collapse to one key, and a null entry becomes the null key,
                // which HashMap permits.
                map.put(s, s);
            }
        }
        return map;
    }

    /** 去掉 SQL 最外层末尾的 order by 子句（用于统计记录数） */
    public static String KillOrderBySql(String sql) {
        if (sql == null) {
            return "";
        }
        // Searches a lower-cased copy so that ORDER BY in any letter case matches, and takes the
        // last occurrence.
        int pos = sql.toLowerCase().lastIndexOf("order by");
        // A ')' after that last "order by" means it belongs to a subquery or function call, so the
        // SQL is returned unchanged. Example: "select * from t order by a" becomes "select * from
        // t ", but "select * from (select a from t order by a) x" stays as it is.
        if (pos < 0 || sql.indexOf(')', pos) >= 0) {
            return sql;
        }
        return sql.substring(0, pos);
    }

    public static String getClobValue(Clob clob) throws Exception {
        if (clob == null) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        Reader reader = clob.getCharacterStream();
        try {
            char[] chars = new char[4096];
            int n;
            // Appends 4096-character chunks until read signals the end with -1.
            while ((n = reader.read(chars)) > 0) {
                buf.append(chars, 0, n);
            }
        } finally {
            // Closing in finally releases the reader even when a read fails.
            reader.close();
        }
        return buf.toString();
    }
}
