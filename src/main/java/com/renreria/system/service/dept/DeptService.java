/*
 * Reads and writes the k_department table through DbUtil on a connection the caller supplies. It
 * uses the logInfo and log members inherited from LogTemple to write a database log entry after
 * each insert, update or delete. Besides single-row access by autoid, it builds a column-to-column
 * lookup for one organization. It also sets the ishasuser flag to '1' for departments with
 * matching rows in k_user, either across all departments, for one organization or for one
 * department.
 */
package com.renreria.system.service.dept;

import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;

/**
 * 描述： 部门信息处理
 *
 */
public class DeptService extends LogTemple implements DataPersistInterface{

	
	@Override
	public Object query(Connection conn, Object[] objs) throws Exception {
		String sql = "SELECT * FROM k_department WHERE autoid=? ";
		return DbUtil.getOneObject2Bean(conn, sql, Dept.class, objs);
	}
	
	
	/**
	 * 获取部门的名字map
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	public Map<String,String> getDeptMapByUnitId(Connection conn,String unitId,String key,String value) throws Exception{
		// The result is never null: with no rows, or on any error, it comes back empty. When two
		// rows share a key value, the later row read overwrites the earlier one.
		Map<String,String> result = new HashMap<String,String>();
		PreparedStatement ps =null;
		ResultSet rs = null;
		try{
			String sql = new StringBuilder("SELECT ").append(key).append(",").append(value).append(" FROM k_department WHERE organId_=?").toString();
			ps = conn.prepareStatement(sql);
			ps.setString(1, unitId);
			rs = ps.executeQuery();
			while(rs.next()){
				result.put(rs.getString(1), rs.getString(2));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}			
		finally{
			DbUtil.close(ps);
			DbUtil.close(rs);
		}
		return result;
	}
	
	
	@Override
	public int add(Connection conn, Object bean) throws Exception {
		String[] exclude = {"autoid"};

		int  code = DbUtil.executeInsert(conn, bean, "k_department",null, exclude);
		// The log entry is built only after the insert returns; if the insert throws, no log is
		// written.
		logInfo.setLogData("新增部门管理表信息", "部门管理表", "k_department",JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return code;
	}


	@Override
	public int update(Connection conn, Object bean) throws Exception {
		// autoid is the key. level0, isleaf, ishasuser and orderCode are kept out of the SET list,
		// so this update never changes them.
		String[] exclude = {"autoid","level0","isleaf","ishasuser","orderCode"};
		int code = DbUtil.executeUpdate(conn, bean, "k_department",new String[]{"autoid"}, exclude, null);
		logInfo.setLogData("修改部门管理表信息", "部门管理表", "k_department",JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return code;
	}


	@Override
	public int delete(Connection conn, Object bean) throws Exception {

		int code = DbUtil.executeDelete(conn, bean, "k_department", new String[]{"autoid"});
		logInfo.setLogData("删除部门管理表信息", "部门管理表", "k_department",JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return code;
	}
	
	/**
	 * 更新所有部门是否有用户标志
	 */
	public void updateHasUser(Connection conn) throws Exception{

		// The statement only ever sets '1'. Nothing here sets the flag back, so a department whose
		// users are all removed keeps it.
		String sql = "UPDATE k_department t SET t.ishasuser='1' WHERE EXISTS(SELECT 1 FROM k_user t1 WHERE t.autoid=t1.departmentid)";
		DbUtil.execute(conn, sql);

	}

	
	/**
	 * 根据机构号,更新该机构下部门是否有用户标志
	 */
	public void updateHasUserByUnit(Connection conn,String unitId) throws Exception{

		String sql = "UPDATE k_department t SET t.ishasuser='1' WHERE organId_=? and  EXISTS(SELECT 1 FROM k_user t1 WHERE t.autoid=t1.departmentid)";
		// Same rule as the full update, limited to departments whose organId_ equals unitId.
		DbUtil.execute(conn, sql,new Object[]{unitId});

	}
	
	/**
	 * 根据部门id,更新该部门是否有用户标志
	 */
	public void updateHasUser(Connection conn,String deptId) throws Exception{

		String sql = "UPDATE k_department t SET t.ishasuser='1' WHERE autoid=? and  EXISTS(SELECT 1 FROM k_user t1 WHERE t.autoid=t1.departmentid)";
		DbUtil.execute(conn, sql,new Object[]{deptId});

	}
	
	
}
