package com.renreria.framework.data.autocode.impl;

import com.renreria.framework.data.autocode.AutoCode;
import com.renreria.system.service.autocode.AutoCodeService;

import java.util.Map;

/**
 * 按编号规则表自动编码：autoId 为 k_autocode 的编号种类（atype 或 typename），
 * 由 AutoCodeService 按其格式生成下一个编码；refer 以逗号分隔，依次作为格式中 ${EXT1}、${EXT2}... 的值。
 */
public class AutoCodeByDb implements AutoCode {

	public String getAutoCode(Map<String, String> params) throws Exception {
		String refer = params.get("refer");
		String[] exts = (refer == null || "".equals(refer)) ? null : refer.split(",");
		return new AutoCodeService().getAutoCode(params.get("autoId"), exts);
	}
}
