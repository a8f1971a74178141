/*
 * Reads and writes k_autocode_child rows as AutoCodeChild beans, matching rows by uuid for query,
 * update and delete. Each write method runs its DbUtil call first and only then fills the
 * inherited logInfo with a label, the table name and the bean serialized through
 * JSONArray.fromObject before calling log.database, so an exception from the DbUtil call skips the
 * log entry.
 */
package com.renreria.system.service.autoNewCode;

import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;

import net.sf.json.JSONArray;

public class AutoCodeChildService extends LogTemple implements DataPersistInterface {

	@Override
	public Object query(Connection conn, Object[] objs) throws Exception {
		String sql = "SELECT * FROM k_autocode_child WHERE uuid=? ";
		return DbUtil.getOneObject2Bean(conn, sql, AutoCodeChild.class, objs);
	}

	@Override
	public int add(Connection conn, Object bean) throws Exception {
		int result = DbUtil.executeInsert(conn, bean, "k_autocode_child", null);

		logInfo.setLogData("新增机构自动编号表信息", "机构自动编号表", "k_autocode_child", JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;
	}

	@Override
	public int update(Connection conn, Object bean) throws Exception {
		// Unlike AutoCodeService.update, organid_ is in this exclude list along with the three
		// oper_ fields.
		String[] exclude = { "oper_user_id_", "oper_user_name_", "oper_time_", "organid_" };
		int result = DbUtil.executeUpdate(conn, bean, "k_autocode_child", new String[] { "uuid" }, exclude, null);
		logInfo.setLogData("修改机构自动编号表信息", "机构自动编号表", "k_autocode_child", JSONArray.fromObject(bean).toString(),
				"");
		log.database(logInfo);
		return result;
	}

	@Override
	public int delete(Connection conn, Object bean) throws Exception {
		int result = DbUtil.executeDelete(conn, bean, "k_autocode_child", new String[] { "uuid" });
		logInfo.setLogData("删除机构自动编号表信息", "机构自动编号表", "k_autocode_child", JSONArray.fromObject(bean).toString(),
				"");
		log.database(logInfo);
		return result;
	}

}
