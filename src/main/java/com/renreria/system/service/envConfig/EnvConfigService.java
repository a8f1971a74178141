/*
 * Create, read, update and delete for the global s_config table, keyed by autoid, following the
 * same DbUtil-call-then-log sequence as the other services. The log entry is written only after
 * the DbUtil call returns.
 */
package com.renreria.system.service.envConfig;

import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;

import net.sf.json.JSONArray;

/**
 * 描述： 环境设置信息处理
 *
 */
public class EnvConfigService extends LogTemple implements DataPersistInterface {

	@Override
	public Object query(Connection conn, Object[] objs) throws Exception {
	    String sql = "SELECT * FROM s_config WHERE autoid=? ";
		return DbUtil.getOneObject2Bean(conn, sql, EnvConfig.class, objs);
	}

	@Override
	public int add(Connection conn, Object bean) throws Exception {
		// autoid is left out of the insert.
		String[] exclude = {"autoid"};
		int code = DbUtil.executeInsert(conn, bean, "s_config",null, exclude);
		logInfo.setLogData("新增全局环境设置信息表", "全局环境设置信息表", 
				"s_config",JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return code;
	}

	@Override
	public int update(Connection conn, Object bean) throws Exception {
		// null is passed for the exclusion list, so unlike add, no field is held back here; rows
		// are matched on autoid.
		int code = DbUtil.executeUpdate(conn, bean, "s_config",new String[]{"autoid"}, null, null);
		logInfo.setLogData("修改全局环境设置信息表", "全局环境设置信息表", 
				"s_config",JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return code;
	}

	@Override
	public int delete(Connection conn, Object bean) throws Exception {
		// The row to delete is matched by the bean's autoid alone.
		int code = DbUtil.executeDelete(conn, bean, "s_config", new String[]{"autoid"});
		logInfo.setLogData("删除全局环境设置信息表", "全局环境设置信息表", 
				"s_config",JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return code;
	}

}
