/*
 * Builds the next code from a k_autocode rule through AutoCodeService, passing the comma-split
 * refer values as extensions and the logged-in user taken from the session.
 */
package com.renreria.framework.data.autocode.impl;

import com.renreria.framework.data.autocode.AutoCode;
import com.renreria.framework.listener.UserSession;
import com.renreria.system.service.autocode.AutoCodeService;

import java.util.Map;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 按编号规则表自动编码：autoId 为 k_autocode 的编号种类（atype 或 typename），
 * 由 AutoCodeService 按其格式（及当前登录用户的机构）生成下一个编码；refer 以逗号分隔，依次作为格式中 ${EXT1}、${EXT2}... 的值。
 */
public class AutoCodeByDb implements AutoCode {

	public String getAutoCode(Map<String, String> params) throws Exception {
		String refer = params.get("refer");
		// An absent or empty refer passes null rather than an empty array; "a,b" gives {"a","b"}.
		String[] exts = (refer == null || "".equals(refer)) ? null : refer.split(",");
		// A new service is created for each call, so only the class lock shared below orders
		// concurrent callers.
		AutoCodeService service = new AutoCodeService();
		// 按机构编号与 ${ORGAN} 用当前请求的登录用户
		service.setUserSession((UserSession) RequestContextHolder.currentRequestAttributes().getAttribute("userSession",
				RequestAttributes.SCOPE_SESSION));
		// 同一编号不能同时取：所有调用共用一把锁
		synchronized (AutoCodeService.class) {
			return service.getAutoCode(params.get("autoId"), exts);
		}
	}
}
