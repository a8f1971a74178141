/*
 * Reads and writes role records in k_role and the user-to-role links in k_userrole through DbUtil,
 * each method working on the caller's Connection so that commit and closing stay with the caller.
 * The role writes (add, update, delete, savePopedom) and saveUserRole fill the inherited logInfo
 * and pass it to log.database after the SQL has run, while the single-link methods write no log.
 * Menu permissions in the popedom column are kept out of update and are changed only through
 * savePopedom.
 */
package com.renreria.system.service.role;

import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

/**
 * 角色服务类
 */
public class RoleService extends LogTemple implements DataPersistInterface {

    /**
     * 根据id获取对象
     */
    @Override
    public Object query(Connection conn, Object[] objs) throws Exception {
        //objs[0]，角色ID

        String sql = "SELECT * FROM k_role WHERE id=? ";
        // objs is passed through as the query parameters, so its first element binds to id and the
        // row is mapped onto Role.
        return DbUtil.getOneObject2Bean(conn, sql, Role.class,objs);
    }
    public List<Map<String,Object>> getRolesByUserId(Connection conn,String userId) throws Exception{

        String sql=" SELECT T.ID,T.ROLENAME FROM K_ROLE T,k_userrole T1 WHERE T.ID=T1.RID AND T1.USERID=? ";
        // Returns the id and name of every role linked to the user through k_userrole, one map per
        // role.
        return DbUtil.getAllObject2ListMapUpper(conn, sql,new Object[]{userId});

    }
    public Map<String, String> getRoleMap(Connection conn, String key, String value) throws Exception
    {
        Map<String, String> dictMap = new HashMap<String, String>();
        PreparedStatement pstm = null;
        ResultSet rs = null;
        try
        {
            //列名直接拼入SQL，只接受普通列名
            if (!isColumnName(key) || !isColumnName(value))
            {
                // Invalid names give an empty map instead of an exception.
                return dictMap;
            }
            // For key "id" and value "rolename" this builds "SELECT  id,rolename FROM k_role ".
            StringBuilder strSQL = new StringBuilder("SELECT  ").append(key).append(",").append(value).append(" FROM k_role ");
            pstm = conn.prepareStatement(strSQL.toString());
            rs = pstm.executeQuery();
            while (rs.next())
            {
                // If two rows share a key value, the later row overwrites the earlier one.
                dictMap.put(rs.getString(1), rs.getString(2));
            }
        }
        catch (Exception e)
        {
            // A failure is printed and not rethrown, so the caller receives whatever entries were
            // read before it.
            e.printStackTrace();
        }
        finally
        {
            // Only the statement and result set are closed; the connection stays open for the
            // caller.
            DbUtil.close(pstm);
            DbUtil.close(rs);
        }
        return dictMap;
    }
    private static boolean isColumnName(String name)
    {
        // The first character must be a letter or underscore, then letters, digits, underscores or
        // dots, so "t.id" passes but "id desc" or "id,x" fails.
        return name != null && name.matches("[A-Za-z_][A-Za-z0-9_.]*");
    }
    public int addUserRole(Connection conn, String userId,String roleId) throws Exception{
        int result = 0;
        // Deleting the pair first means that granting the same role twice leaves a single row.
        String strSql="DELETE FROM k_userrole WHERE USERID=? AND RID=? ";
        result=DbUtil.executeUpdate(conn,strSql,new Object[]{userId,roleId});
        strSql="INSERT INTO k_userrole(USERID,RID) VALUE(?,?)";
        // The returned count is that of the insert, not the delete.
        result=DbUtil.executeUpdate(conn,strSql,new Object[]{userId,roleId});
        return result;

    }
    public int addUserRole2(Connection conn, String userId,String roleId) throws Exception{
        // Unlike addUserRole, nothing is deleted first, so a repeated call adds another row unless
        // a table key rejects it.
        String strSql="INSERT INTO k_userrole(USERID,RID) VALUE(?,?)";
        return DbUtil.executeUpdate(conn,strSql,new Object[]{userId,roleId});

    }
    public int deleteUserRoleByUser(Connection conn,String userId) throws Exception{
        String strSql="DELETE FROM k_userrole WHERE USERID=? ";
        return DbUtil.executeUpdate(conn,strSql,new Object[]{userId});
    }
    public int deleteUserRoleByRole(Connection conn,String roleId) throws Exception{
        String strSql="DELETE FROM k_userrole WHERE RID=? ";
        return DbUtil.executeUpdate(conn,strSql,new Object[]{roleId});
    }
    /**
     * 新增
     */
    @Override
    public int add(Connection conn, Object bean) throws Exception {

        // The id column is left out of the insert.
        String exclude[]={"id"} ;
        int result = DbUtil.executeInsert(conn, bean, "k_role",null,exclude);
        //日志数据--------------------------------
        logInfo.setLogData("新增角色表信息","角色表","k_role", JSONArray.fromObject(bean).toString(),"");
        log.database(logInfo);

        return result;
    }

    /**
     * 更新
     */
    @Override
    public int update(Connection conn, Object bean) throws Exception {

        // popedom is excluded so that a general edit does not overwrite the menu permissions set
        // by savePopedom.
        String exclude[]={"popedom"} ;
        int result = DbUtil.executeUpdate(conn, bean, "k_role", new String[]{"id"},exclude,null);
        //日志数据--------------------------------
        logInfo.setLogData("修改角色表信息","角色表","k_role", JSONArray.fromObject(bean).toString(),"");
        log.database(logInfo);

        return result;
    }

    /**
     * 删除
     */
    @Override
    public int delete(Connection conn, Object bean) throws Exception {

        // Only the k_role row is removed; its links in k_userrole stay until deleteUserRoleByRole
        // is called.
        int result = DbUtil.executeDelete(conn, bean, "k_role", new String[]{"id"});
        //日志数据--------------------------------
        logInfo.setLogData("删除角色表信息","角色表","k_role", JSONArray.fromObject(bean).toString(),"");
        log.database(logInfo);

        return result;
    }

    /**
     * 角色菜单权限设置
     */
    public int savePopedom(Connection conn, String roleId, String popedom) throws Exception {
        String strSql = "UPDATE k_role SET popedom=? WHERE id=? ";
        Object[] obj = new Object[]{popedom, roleId};
        int result = DbUtil.executeUpdate(conn, strSql, obj);

        //日志数据--------------------------------
        logInfo.setLogData("修改角色菜单权限","角色表",strSql, JSONArray.fromObject(obj).toString(),"");
        log.database(logInfo);

        return result;
    }
    /**
     * data carries unitId (a department), roleId and pope, a comma-separated list of user ids.
     */
    public void saveUserRole(Connection conn, Map<String, String> data) throws Exception {
        String unitId = data.get("unitId");
        String roleId = data.get("roleId");
        String pope = data.get("pope");
        
        // Removes this role from every user whose DepartID equals unitId; users of other
        // departments keep it.
        String sql = "DELETE T FROM k_userrole T WHERE T.rid=? AND EXISTS(SELECT 1 FROM k_user T1 WHERE T.userid=T1.ID AND T1.DepartID=? )";
        DbUtil.execute(conn, sql, new Object[]{roleId, unitId});
        // Removes links of any role whose user no longer exists in k_user.
        sql = "DELETE T FROM k_userrole T WHERE NOT EXISTS(SELECT 1 FROM k_user T1 WHERE T.userid=T1.ID)";
        DbUtil.execute(conn, sql, null);
        sql=" INSERT INTO k_userrole(userid,rid)  VALUES(?,?) ";
        // Each id in pope gets the role, e.g. "u1,u2" inserts two rows; an empty or null list
        // leaves the department with no members. The inserted ids are not checked against unitId.
        if (pope != null && pope.length() != 0) {
            String[] popes = pope.split(",");
            for (int i = 0; i < popes.length; i++) {
                DbUtil.execute(conn, sql, new Object[]{popes[i],roleId});
            }
        }
        //日志数据--------------------------------
        logInfo.setLogData("保存角色用户信息","角色表", sql, JSONArray.fromObject(data).toString(),"");
        log.database(logInfo);

    }
}
