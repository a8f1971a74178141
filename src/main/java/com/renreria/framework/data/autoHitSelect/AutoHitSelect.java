package com.renreria.framework.data.autoHitSelect;

import com.renreria.util.string.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

/**
 * <p>Description: [按类取数据的自动提示基类]</p>
 * DataUtil 对以 "js:" 开头或含 "." 的 autoid 按类名创建子类，调用 getJsonData 取数据。
 * 子类给出选项列表 getList（选定模式 checkmode 时为 getCheckList），本类把列表拼成与
 * AutoHitSelectService 相同格式的 JSON：非多级且非选定模式时为 {totalProperty:条数,data:[...]}，
 * 否则为数组本身。
 */
public abstract class AutoHitSelect {

	public String getJsonData(HttpServletRequest request, HttpServletResponse response) {
		String checkmode = StringUtil.showNull(request.getParameter("checkmode"));
		String multilevel = StringUtil.showNull(request.getParameter("multilevel"));
		List list = "".equals(checkmode) ? getList(request, response) : getCheckList(request, response);
		if (list == null) {
			list = new ArrayList();
		}
		String resultStr = JSONArray.fromObject(list).toString();
		if ("".equals(multilevel) && "".equals(checkmode)) {
			return "{totalProperty:" + list.size() + ",data:" + resultStr + "}";
		}
		return resultStr;
	}

	/** 选项列表，每项含 id/text/value 等 */
	public abstract List getList(HttpServletRequest request, HttpServletResponse response);

	/** 选定模式（checkmode）下按 pk1 取已选项 */
	public abstract List getCheckList(HttpServletRequest request, HttpServletResponse response);
}
