/*
 * Reads and writes rows of the ja_sys_script table as SysScript beans, on a connection that the
 * caller supplies and manages. The three lookups bind the caller's parameter array to a query by
 * id, path or cpath. add, update and delete hand the bean to DbUtil and then record a database log
 * entry that holds the bean serialized as a JSON array, using the logInfo object inherited from
 * LogTemple. Nothing here opens, commits or closes the connection.
 */
package com.renreria.system.service.script;

import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;

import net.sf.json.JSONArray;

public class SysScriptService extends LogTemple implements
		DataPersistInterface {

	/**
	 * Receives the log entries that add, update and delete build in the inherited logInfo.
	 */
	private Log log = new LogCommon(SysScriptService.class);

	@Override
	public Object query(Connection conn, Object[] objs) throws Exception {

		// objs supplies the single id parameter.
		String sql = "SELECT * FROM ja_sys_script WHERE id=? ";

		return DbUtil.getOneObject2Bean(conn, sql,
				SysScript.class, objs);
	}
	
	/**
	 * objs must supply the one path value bound to the single placeholder, just as query expects
	 * one id.
	 */
	public Object queryByPath(Connection conn, Object[] objs) throws Exception {

		String sql = "SELECT * FROM ja_sys_script WHERE path=? ";

		return DbUtil.getOneObject2Bean(conn, sql,
				SysScript.class, objs);
	}
	
	public Object queryByCPath(Connection conn, Object[] objs) throws Exception {

		String sql = "SELECT * FROM ja_sys_script WHERE cpath=? ";

		return DbUtil.getOneObject2Bean(conn, sql,
				SysScript.class, objs);
	}

	@Override
	public int add(Connection conn, Object bean) throws Exception {

		// The write runs first, so a failing insert throws before any log entry is recorded.
		int result = DbUtil.executeInsert(conn, bean, "ja_sys_script", null);

		logInfo.setLogData("新增脚本管理表信息", "脚本管理表", "ja_sys_script",
				JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);

		return result;
	}

	@Override
	public int update(Connection conn, Object bean) throws Exception {

		// These columns are left out of the SET list, so an update keeps their stored values; id
		// is used as the match key.
		String[] exclude = { "oper_user_id_", "oper_user_name_", "oper_time_",
				 "organId_", "pid" };

		int result = DbUtil.executeUpdate(conn, bean, "ja_sys_script",
				new String[] { "id" }, exclude, null);

		logInfo.setLogData("修改脚本管理表信息", "脚本管理表", "ja_sys_script",
				JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);

		return result;
	}

	@Override
	public int delete(Connection conn, Object bean) throws Exception {

		int result = DbUtil.executeDelete(conn, bean, "ja_sys_script",
				new String[] { "id" });

		logInfo.setLogData("删除脚本管理表信息", "脚本管理表", "ja_sys_script",
				JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);

		return result;
	}

	public void deleteAll(Connection conn) throws Exception {

		// Removes every row with no bind parameters and, unlike delete, writes no log entry.
		String strSql = "DELETE FROM ja_sys_script WHERE 1=1";
		DbUtil.executeUpdate(conn, strSql, null);

	}

}
