/*
 * Stores and loads MovieEnv rows in ja_sys_movie_env through DbUtil on the connection the caller
 * passes in, and matches rows by uuid. Each write method runs its statement first. It then fills
 * the inherited logInfo with a label, the table name and the bean serialized by JSONArray, and
 * hands that to log.database. If DbUtil throws, the exception propagates and nothing is logged.
 */
package com.renreria.system.service.video;

import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;

import net.sf.json.JSONArray;

/**
 *监控视频
 */
public class MovieEnvService extends LogTemple implements DataPersistInterface{
	
	public Object query(Connection conn,Object[] objs)throws Exception{
		// objs fills the single placeholder, so it must hold just the uuid; for example {"a1"}
		// selects the row whose uuid is a1.
		String sql = "SELECT * FROM ja_sys_movie_env WHERE uuid=? ";
		return DbUtil.getOneObject2Bean(conn, sql, MovieEnv.class, objs);
	}

	public int add(java.sql.Connection conn, Object bean) throws Exception{
		int result=DbUtil.executeInsert(conn, bean, "ja_sys_movie_env", null);
		logInfo.setLogData("新增监控视频表信息", "监控视频表", "ja_sys_movie_env", JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);			
		return result;
	}

	public int update(java.sql.Connection conn, Object bean) throws Exception {
		// The update matches on uuid and passes the creator fields and organId_ as exclusions.
		String  exclude[]={"oper_user_id_","oper_user_name_","oper_time_","organId_"};
		int result=DbUtil.executeUpdate(conn, bean, "ja_sys_movie_env", new String[]{"uuid"},exclude, null);
		logInfo.setLogData("修改监控视频表信息", "监控视频表", "ja_sys_movie_env", JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;
	}
	
	public int delete(java.sql.Connection conn, Object bean) throws Exception {
		int result=DbUtil.executeDelete(conn, bean, "ja_sys_movie_env", new String[]{"uuid"});
		logInfo.setLogData("删除监控视频表信息", "监控视频表", "ja_sys_movie_env", JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;				
	}

}
