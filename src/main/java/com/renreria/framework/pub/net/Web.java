/*
 * Works out a request's client IP from the forwarded header, or from the socket address when that
 * header is missing.
 */
package com.renreria.framework.pub.net;

import javax.servlet.http.HttpServletRequest;

/**
 * 网络相关的请求工具。
 */
public class Web {

    /** 客户端 IP：代理转发时取 X-Forwarded-For 的第一个地址，否则取连接的远端地址 */
    public static String getIp(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        if (ip == null || ip.trim().length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            return request.getRemoteAddr();
        }
        // For a header of "x , y" the result is "x", the first hop with its spaces trimmed.
        return ip.split(",")[0].trim();
    }
}
