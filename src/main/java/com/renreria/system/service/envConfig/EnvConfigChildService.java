/*
 * Create, read, update and delete for the s_config_child table, keyed by uuid. Each write is
 * followed by a database log entry holding the bean as JSON, and that entry is skipped when the
 * DbUtil call throws.
 */
package com.renreria.system.service.envConfig;

import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;

import net.sf.json.JSONArray;

/**
 * 描述： 机构环境设置信息处理
 *
 */
public class EnvConfigChildService extends LogTemple implements DataPersistInterface {

	@Override
	public Object query(Connection conn, Object[] objs) throws Exception {
	    String sql = "SELECT * FROM s_config_child WHERE uuid=? ";
		return DbUtil.getOneObject2Bean(conn, sql, EnvConfigChild.class, objs);
	}

	@Override
	public int add(Connection conn, Object bean) throws Exception {
		// Unlike the autoid-keyed services, no exclusion list is passed, so no field is held back
		// from the insert here.
		int code = DbUtil.executeInsert(conn, bean, "s_config_child",null);
		logInfo.setLogData("新增机构环境设置信息表", "机构环境设置信息表", 
				"s_config_child",JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return code;
	}

	@Override
	public int update(Connection conn, Object bean) throws Exception {
	   // organid_ is left out of the SET columns, so an update cannot move a row to another
	   // organization.
	   String[] exclude = {"organid_"};
		int code = DbUtil.executeUpdate(conn, bean, "s_config_child",
		    new String[]{"uuid"}, exclude, null);
		logInfo.setLogData("修改机构环境设置信息表", "机构环境设置信息表", 
				"s_config_child",JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return code;
	}

	@Override
	public int delete(Connection conn, Object bean) throws Exception {
		// The row to delete is matched by the bean's uuid alone.
		int code = DbUtil.executeDelete(conn, bean, "s_config_child", new String[]{"uuid"});
		logInfo.setLogData("删除机构环境设置信息表", "机构环境设置信息表", 
				"s_config_child",JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return code;
	}

}
