/*
 * Produces a code by running a script file chosen from autoId and returning the result of its
 * getAutoCode(), with null turned into an empty string.
 */
package com.renreria.framework.data.autocode.impl;

import com.renreria.framework.data.autocode.AutoCode;
import com.renreria.framework.pub.script.ScriptService;
import com.renreria.util.common.Path;
import com.renreria.util.date.DateUtils;
import com.renreria.util.file.FileUtil;
import com.renreria.util.string.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 按脚本自动编码：autoId 为 "js:a.b" 时执行 com/tws/script/autoCode/a/b.js 的 getAutoCode()，
 * 脚本中可用 request（autoId、refer、value）、DateUtil、StringUtil，函数返回值即编码。
 */
public class AutoCodeByFile implements AutoCode {

	public String getAutoCode(Map<String, String> params) throws Exception {
		String autoId = params.get("autoId");
		// substring(3) drops the "js:" prefix and dots become folders, so "js:order.no" reads
		// com/tws/script/autoCode/order/no.js under the class path.
		String filePath = Path.getClassPath() + "com/tws/script/autoCode/" + autoId.substring(3).replaceAll("\\.", "/") + ".js";

		Map<String, Object> scriptParams = new HashMap<String, Object>();
		// The script sees the caller's parameter map under the name request.
		scriptParams.put("request", params);
		scriptParams.put("DateUtil", new DateUtils());
		scriptParams.put("StringUtil", new StringUtil());
		return StringUtil.showNull(new ScriptService(FileUtil.readFile(filePath, "utf-8"), scriptParams)
				.getFunctionValue("getAutoCode"));
	}
}
