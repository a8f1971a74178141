/*
 * Bridges servlet requests and responses. requestParams flattens the request parameters into a map
 * of name to first value. handleRequestParams fills a new bean from that map, matching names
 * regardless of case, and then lets ClassUtil add the audit fields. write and writeHtml send text
 * as UTF-8 HTML. The only state is the log4j logger.
 */
package com.renreria.util.web;

import com.renreria.util.reflect.ClassUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

/**
 * Web 工具：请求参数的读取与装配、应答文本的输出。
 */
public class WebUtil {
    private static Logger log = Logger.getLogger(WebUtil.class);

    /** 请求参数（每个名取第一个值） */
    public static Map<String, String> requestParams(HttpServletRequest request) {
        // LinkedHashMap keeps the parameters in the order getParameterNames gives them.
        Map<String, String> map = new LinkedHashMap<String, String>();
        Enumeration<?> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            // getParameter returns only the first value, so for "?a=1&a=2" the map holds a=1.
            map.put(name, request.getParameter(name));
        }
        return map;
    }

    /**
     * 新建 beanClass 的实例，名称与字段相同（不分大小写）的请求参数填入对应字段，
     * 再由 ClassUtil.CopyBeanFromRequest 填入操作人、时间、机构等审计字段。
     */
    @SuppressWarnings("unchecked")
    public static <T> T handleRequestParams(Class<T> beanClass, HttpServletRequest request) {
        try {
            // newInstance needs an accessible no-argument constructor; any failure here or later
            // is logged and rethrown as a RuntimeException.
            T bean = beanClass.newInstance();
            Map<String, String> fields = ClassUtil.getAllFieldsNameToMap(beanClass);
            for (Map.Entry<String, String> param : requestParams(request).entrySet()) {
                // Parameter names are lower-cased before the lookup, and names with no matching
                // entry are skipped.
                String field = fields.get(param.getKey().toLowerCase());
                if (field != null) {
                    // BeanUtils.copyProperty converts the string value to the property's type
                    // before setting it.
                    BeanUtils.copyProperty(bean, field, param.getValue());
                }
            }
            return (T) ClassUtil.CopyBeanFromRequest(bean, request);
        } catch (Exception e) {
            log.error("装配请求参数出错:" + beanClass.getName(), e);
            throw new RuntimeException(e);
        }
    }

    /** 以 UTF-8 文本写出应答，返回其 writer */
    public static PrintWriter write(String text, HttpServletResponse response) throws IOException {
        // The servlet API applies the charset only when it is set before getWriter, so this order
        // makes the writer encode UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.write(text);
        out.flush();
        return out;
    }

    /** 写出值的文本；值为 null 时什么也不写 */
    public static void writeHtml(HttpServletResponse response, Object value) {
        // A null value leaves the body untouched, and an IOException is logged, not thrown.
        if (value == null) {
            return;
        }
        try {
            write(value.toString(), response);
        } catch (IOException e) {
            log.error("输出应答出错", e);
        }
    }
}
