package com.renreria.framework.data.autocode;

import java.util.Map;

/**
 * 自动编码接口（GeneralAction method=AutoCode）
 * params 含 autoId、refer、value，返回生成的编码
 */
public interface AutoCode {
	public String getAutoCode(Map<String, String> params) throws Exception;
}
