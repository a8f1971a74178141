/*
 * Delegates to StringTools.md5 and adds no logic of its own.
 */
package com.renreria.util.encrypt;

import com.renreria.framework.pub.util.StringTools;

/**
 * MD5 摘要，32 位小写十六进制。
 */
public class MD5 {

    public static String md5(String str) {
        return StringTools.md5(str);
    }
}
