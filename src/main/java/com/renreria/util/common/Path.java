/*
 * Builds absolute directory paths that use forward slashes and end in "/", so callers can append
 * file names directly.
 */
package com.renreria.util.common;

import com.renreria.framework.pub.sys.UTILSysProperty;

import java.io.File;

/**
 * 应用的路径：web 根目录、其 WEB-INF/classes/ 与类路径根目录，均以 "/" 结尾。
 */
public class Path {

    /** web 根目录（启动时由 SzkController 记入 UTILSysProperty.Path） */
    public static String getWarPath() {
        // A null root falls back to "", which File resolves to the working directory.
        String path = UTILSysProperty.Path == null ? "" : UTILSysProperty.Path;
        return withSlash(new File(path).getAbsolutePath());
    }

    /** web 根目录下的 WEB-INF/classes/，脚本文件存放于此 */
    public static String getClassPath() {
        return getWarPath() + "WEB-INF/classes/";
    }

    /** 类路径的根目录（配置文件所在） */
    public static String getClassRoot() {
        return withSlash(new File(Path.class.getClassLoader().getResource("").getPath()).getAbsolutePath());
    }

    private static String withSlash(String path) {
        // Backslashes become "/", e.g. C:\app becomes C:/app/.
        path = path.replace('\\', '/');
        return path.endsWith("/") ? path : path + "/";
    }
}
