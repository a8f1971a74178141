package com.renreria.system.service.autoHitSelect;

import java.util.List;

/**
 * Source of options for a hint select; each implementation decides how param is used.
 */
public interface AutoHitSelect {
	/**
	 * 模拟获取list方法...
	 * @param param 参数
	 * @return 返回SelectOption对象列表
	 */
	public List<SelectOption> getList(String param);
}
