/*
 * Checks a value by running a script file picked from validateId and returning the result of its
 * validate(); null comes back as an empty string, which callers read as a pass.
 */
package com.renreria.framework.data.validate.impl;

import com.renreria.framework.data.validate.Validate;
import com.renreria.framework.pub.script.ScriptService;
import com.renreria.util.common.Path;
import com.renreria.util.date.DateUtils;
import com.renreria.util.file.FileUtil;
import com.renreria.util.string.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 按脚本验证：validateId 为 "js:a.b" 时执行 com/tws/script/validate/a/b.js 的 validate()，
 * 脚本中可用 request（validateId、refer、value、uuid、type）、DateUtil、StringUtil；
 * 函数返回空串（或不返回）为通过，否则返回值为不通过的提示。
 */
public class ValidateByFile implements Validate {

	public String validate(Map<String, String> params) throws Exception {
		String validateId = params.get("validateId");
		// substring(3) strips "js:", so "js:user.login" maps to
		// com/tws/script/validate/user/login.js under the class path, read as UTF-8.
		String filePath = Path.getClassPath() + "com/tws/script/validate/" + validateId.substring(3).replaceAll("\\.", "/") + ".js";

		Map<String, Object> scriptParams = new HashMap<String, Object>();
		scriptParams.put("request", params);
		scriptParams.put("DateUtil", new DateUtils());
		scriptParams.put("StringUtil", new StringUtil());
		return StringUtil.showNull(new ScriptService(FileUtil.readFile(filePath, "utf-8"), scriptParams)
				.getFunctionValue("validate"));
	}
}
