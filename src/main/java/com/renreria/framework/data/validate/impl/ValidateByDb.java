/*
 * Runs the validation SQL stored for validateId with the request values bound as parameters, and
 * returns its first cell, or "" when nothing comes back; the connection it opens is closed in
 * finally.
 */
package com.renreria.framework.data.validate.impl;

import com.renreria.framework.data.validate.Validate;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.util.string.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按自动提示表验证：validateId 为 MT_SYS_AUTOHINTSELECT 的 id，其 strinitsql 为验证 SQL。
 * SQL 中 $1、$2、$3、$4 依次代表 value、refer、uuid、type，按参数绑定（与其它自动提示 SQL 一样写成 '$1' 亦可）。
 * 查询第一行第一列即结果：无记录或为空表示通过，否则为不通过的提示，
 * 如 select '登录名已存在' from k_user where loginid='$1' and id<>'$3'
 */
public class ValidateByDb implements Validate {

	/**
	 * Matches $1 to $4 with or without single quotes around them; the backreference requires a
	 * closing quote only when an opening one was matched.
	 */
	private static final Pattern PARAM = Pattern.compile("('?)\\$([1-4])\\1");

	public String validate(Map<String, String> params) throws Exception {
		String validateId = params.get("validateId");
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			String sql = db.queryForString("select strinitsql from MT_SYS_AUTOHINTSELECT where id=?", validateId);
			if (sql == null) {
				return "没有找到validateId=" + validateId + "的记录!";
			}
			String[] names = { "value", "refer", "uuid", "type" };
			List<String> values = new ArrayList<String>();
			Matcher m = PARAM.matcher(sql);
			// Values are collected in match order, so "$3 ... $1" binds uuid and then value, and a
			// placeholder used twice is bound twice.
			while (m.find()) {
				values.add(StringUtil.showNull(params.get(names[Integer.parseInt(m.group(2)) - 1])));
			}
			return StringUtil.showNull(db.queryForString(m.replaceAll("?"), values.toArray(new String[0])));
		} finally {
			DbUtil.close(conn);
		}
	}
}
