/*
 * Reads and writes k_autocode rows as AutoCode beans, matching rows by uuid for query, update and
 * delete. add, update and delete each perform the DbUtil call, then set the inherited logInfo and
 * call log.database, so logging only follows a call that returned.
 */
package com.renreria.system.service.autoNewCode;

import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;

import net.sf.json.JSONArray;

public class AutoCodeService extends LogTemple implements DataPersistInterface {

	@Override
	public Object query(Connection conn, Object[] objs) throws Exception {
		// objs supplies the uuid bound to the single placeholder; getOneObject2Bean is given
		// AutoCode.class as the result type.
		String sql = "SELECT * FROM k_autocode WHERE uuid=? ";
		return DbUtil.getOneObject2Bean(conn, sql, AutoCode.class, objs);
	}

	@Override
	public int add(Connection conn, Object bean) throws Exception {
		int result = DbUtil.executeInsert(conn, bean, "k_autocode", null);

		logInfo.setLogData("新增全局自动编号表信息", "全局自动编号表", "k_autocode", JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;
	}

	@Override
	public int update(Connection conn, Object bean) throws Exception {
		// The oper_ fields are excluded here; the update_ fields are not.
		String[] exclude = { "oper_user_id_", "oper_user_name_", "oper_time_" };
		int result = DbUtil.executeUpdate(conn, bean, "k_autocode", new String[] { "uuid" }, exclude, null);
		logInfo.setLogData("修改全局自动编号表信息", "全局自动编号表", "k_autocode", JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;
	}

	@Override
	public int delete(Connection conn, Object bean) throws Exception {
		int result = DbUtil.executeDelete(conn, bean, "k_autocode", new String[] { "uuid" });
		logInfo.setLogData("删除全局自动编号表信息", "全局自动编号表", "k_autocode", JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;
	}

}
