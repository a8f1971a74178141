/*
 * Loads and writes VisitIp rows in oa_visitip through DbUtil on the caller's connection. Each
 * write is logged through the inherited logInfo and log, but only after the statement returns.
 * Besides the lookup by uuid, getVisitIp finds a row by login IP and state, and savePopedom
 * rewrites only the popedom column of one row.
 */
package com.renreria.system.service.visitIp;

import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;

import net.sf.json.JSONArray;

/**
 *IP限制访问登录
 */
public class VisitIpService extends LogTemple implements DataPersistInterface{
	
	public Object query(Connection conn,Object[] objs)throws Exception{
		String sql = "SELECT * FROM oa_visitip WHERE uuid=? ";
		return DbUtil.getOneObject2Bean(conn, sql, VisitIp.class, objs);
	}
	
	public VisitIp getVisitIp(Connection conn,String ip,String status)throws Exception{
		// Parameters bind in order, ip to loginIp and then status to state, so swapping the
		// arguments finds nothing unless the two values coincide.
		String sql = "SELECT * FROM oa_visitip WHERE loginIp=? and state=? ";
		return DbUtil.getOneObject2Bean(conn, sql, VisitIp.class, new Object[] { ip, status });
	}

	public int add(java.sql.Connection conn, Object bean) throws Exception{
		// The insert excludes the UUID column, so the bean's uuid value is not written by this
		// statement.
		String exclude[] ={"UUID"};
		int result=DbUtil.executeInsert(conn, bean, "oa_visitip", null,exclude);
		logInfo.setLogData("新增IP限制访问登录表信息", "IP限制访问登录表", "oa_visitip", JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);			
		return result;
	}

	public int update(java.sql.Connection conn, Object bean) throws Exception {
		String exclude[] ={"ORGANID_"};
		int result=DbUtil.executeUpdate(conn, bean, "oa_visitip", new String[]{"uuid"},exclude, null);
		logInfo.setLogData("修改IP限制访问登录表信息", "IP限制访问登录表", "oa_visitip", JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;
	}
	
	public int savePopedom(Connection conn, String roleId, String popedom)throws Exception{
		String strSql = "UPDATE oa_visitip SET popedom=? WHERE uuid=? ";
		// The order matches the placeholders: popedom goes to SET, then roleId is compared with
		// uuid.
		Object obj[]  = {popedom,roleId};
		int result = DbUtil.executeUpdate(conn, strSql, obj);
		logInfo.setLogData("修改角色菜单权限","角色表" ,strSql, JSONArray.fromObject(obj).toString(), "");
		log.database(logInfo);
		return result;
	}

	public int delete(java.sql.Connection conn, Object bean) throws Exception {
		int result=DbUtil.executeDelete(conn, bean, "oa_visitip", new String[]{"uuid"});
		logInfo.setLogData("删除IP限制访问登录表信息", "IP限制访问登录表", "oa_visitip", JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;				
	}
 
}
