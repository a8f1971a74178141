/*
 * Single-row access to the k_dic table through DbUtil, plus two list queries that return each row
 * as a column-name map. add, update and delete each write a database log entry holding the bean as
 * JSON once the statement returns.
 */
package com.renreria.system.service.dic;

import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

public class DicNewService extends LogTemple implements DataPersistInterface {

	@Override
	public Object query(Connection conn, Object[] objs) throws Exception {
	    String sql = "SELECT * FROM k_dic WHERE Autoid=? ";
	    return DbUtil.getOneObject2Bean(conn, sql, DicNew.class, objs);
	}
	
	
	/**
	 * The SQL has no placeholder, so every k_dic row is returned and objs supplies no filter.
	 */
	public List<Map<String,Object>> getDicMap(Connection conn,Object[] objs) throws Exception{
	    String sql = "SELECT * FROM k_dic";
	    return DbUtil.getAllObject2ListMap(conn, sql, objs);
	}
	
	
	/**
	 * objs[0] binds the single ctype placeholder, so only rows of that ctype are returned.
	 */
	public List<Map<String,Object>> getDicMapByCtype(Connection conn,Object[] objs) throws Exception{
	    String sql = "SELECT * FROM k_dic WHERE ctype=? ";
	    return DbUtil.getAllObject2ListMap(conn, sql, objs);
	}

	@Override
	public int add(Connection conn, Object bean) throws Exception {
		// autoId is left out of the insert.
		String[] exclude = {"autoId"};
		int code = DbUtil.executeInsert(conn, bean, "k_dic",null, exclude);
		logInfo.setLogData("新增字典表信息", "字典表", "k_dic",JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return code;
	}

	@Override
	public int update(Connection conn, Object bean) throws Exception {
		// autoId is the key and is kept out of the SET columns, so an update never changes a row's
		// key.
		String[] exclude = {"autoId"};
		int code = DbUtil.executeUpdate(conn, bean, "k_dic",new String[]{"autoId"}, exclude, null);
		logInfo.setLogData("修改字典表信息", "字典表", "k_dic",JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return code;
	}

	@Override
	public int delete(Connection conn, Object bean) throws Exception {
		int code = DbUtil.executeDelete(conn, bean, "k_dic", new String[]{"autoId"});
		logInfo.setLogData("删除字典表信息", "字典表", "k_dic",JSONArray.fromObject(bean).toString(), "");
		// If executeDelete throws, this log line is never reached.
		log.database(logInfo);
		return code;
	}
	
	
}
