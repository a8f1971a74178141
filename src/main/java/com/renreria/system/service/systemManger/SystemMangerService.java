/*
 * Reads and writes rows of the s_system table, keyed by the sysid column, through DbUtil. Add,
 * update and delete each run their statement first, then fill the inherited logInfo with an action
 * label, the table name and the bean serialized as a JSON array, and pass it to log.database. A
 * statement that throws therefore stops the method before anything is logged.
 */
package com.renreria.system.service.systemManger;

import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;

import net.sf.json.JSONArray;

public class SystemMangerService extends LogTemple implements DataPersistInterface{

    /**
     * 说明：从数据库中查询数据
     */
    public Object query(Connection conn,Object[] objs) throws Exception
    {
        String sql = "SELECT * FROM s_system WHERE sysid=? " ;
        return DbUtil.getOneObject2Bean(conn, sql, SystemManger.class, objs);
    }

    /**
     * 说明：添加数据到数据库中，返回值
     */
    public int add(Connection conn, Object bean) throws Exception
    {
        int result = DbUtil.executeInsert(conn, bean, "s_system",null);
        logInfo.setLogData("新增系统表信息", "系统表", "s_system", JSONArray.fromObject(bean).toString(), "");
        log.database(logInfo);
        return result;
    }

    /**
     * 说明：修改数据返回值
     */
    public int update(Connection conn, Object bean) throws Exception
    {
        // The three operator columns listed here are left out of the UPDATE, so an edit through
        // this method never overwrites them.
        String[] exclude = {"oper_user_id_","oper_user_name_","oper_time_"};
        int result = DbUtil.executeUpdate(conn,bean,"s_system", new String[]{"sysid"},exclude,null);
        logInfo.setLogData("修改系统表信息", "系统表", "s_system", JSONArray.fromObject(bean).toString(), "");
        log.database(logInfo);
        return result;
    }

    /**
     * 说明：删除数据,返回值
     */
    public int delete(Connection conn, Object bean) throws Exception
    {
        int result = DbUtil.executeDelete(conn, bean, "s_system", new String[]{"sysid"});
        logInfo.setLogData("删除系统表信息", "系统表", "s_system", JSONArray.fromObject(bean).toString(), "");
        log.database(logInfo);
        return result;
    }
}
