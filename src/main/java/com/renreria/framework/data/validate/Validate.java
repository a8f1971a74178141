/*
 * Contract for field checks: an empty return means the value passes, and any other text is the
 * message shown.
 */
package com.renreria.framework.data.validate;

import java.util.Map;

/**
 * 验证接口（GeneralAction method=validate）
 * params 含 validateId、refer、value、uuid、type；返回空串表示通过，否则为不通过的提示
 */
public interface Validate {
	public String validate(Map<String, String> params) throws Exception;
}
