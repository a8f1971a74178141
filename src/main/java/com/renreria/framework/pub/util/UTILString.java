/*
 * Fills {name} placeholders from a map by plain text replacement, one map entry at a time.
 */
package com.renreria.framework.pub.util;

import java.util.Map;

/**
 * 字符串格式化：以 map 的值填入 {名称} 占位符，map 中没有的占位符原样保留。
 */
public class UTILString {

    public static String formatString(String str, Map<String, ?> values) {
        if (str == null || values == null) {
            return str;
        }
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            // A null value clears its placeholder, so "{a}-{b}" with a=1 and b null gives "1-".
            str = str.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue().toString());
        }
        return str;
    }
}
