/*
 * Manages the k_organ organ tree: query, add, update and delete one organ by departid through
 * DbUtil, with each write logged as a JSON snapshot via the inherited logInfo and log. Separate
 * maintenance methods recompute the tree columns through TreeService and set the ishasdept and
 * ishasuser flags. Each flag method runs in two steps: mark organs that directly own a department
 * or user, then mark the ancestors of every marked organ. The second step reads the flags the
 * first step wrote, so the order cannot be swapped.
 */
package com.renreria.system.service.unit;

import com.renreria.framework.data.TreeService;
import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;

import java.sql.Connection;
import java.util.List;

import net.sf.json.JSONArray;

/**
 * 说明：机构表
 */
public class UnitService  extends LogTemple implements DataPersistInterface{

    /**
     * 说明：从数据库中查询数据
     */
    public Object query(Connection conn,Object[] objs) throws Exception
    {
        String sql = "SELECT * FROM k_organ WHERE departid=? " ;
        return DbUtil.getOneObject2Bean(conn, sql, Unit.class, objs);
    }

    /**
     * 说明：添加数据到数据库中，返回值
     */    
    public int add(Connection conn, Object bean) throws Exception
    {
        int result = DbUtil.executeInsert(conn, bean, "k_organ",null);
        logInfo.setLogData("新增机构表信息", "机构表", "k_organ", JSONArray.fromObject(bean).toString(), "");
        log.database(logInfo);
        return result;
    }

    /**
     * 说明：修改数据返回值
     */    
    public int update(Connection conn, Object bean) throws Exception
    {
        // These tree and flag columns are kept by updateInnerCode, updateHasDept and
        // updateHasUser, so an ordinary edit leaves them as those methods computed them.
        String[] exclude = {"innerCode","customerLevel","iscollect","ishasdept","ishasuser"};
        int result = DbUtil.executeUpdate(conn,bean,"k_organ", new String[]{"departid"},exclude , null);
        logInfo.setLogData("修改机构表信息", "机构表", "k_organ", JSONArray.fromObject(bean).toString(), "");
        log.database(logInfo);
        return result;
    }

    /**
     * 说明：删除数据,返回值
     */    
    public int delete(Connection conn, Object bean) throws Exception
    {
        int result = DbUtil.executeDelete(conn, bean, "k_organ", new String[]{"departid"});
        logInfo.setLogData("删除机构表信息", "机构表", "k_organ", JSONArray.fromObject(bean).toString(), "");
        log.database(logInfo);
        return result;
    }
    
    /**
     * 说明：更新innercode
     */
    public void updateInnerCode(Connection conn) throws Exception
    {
        TreeService  treeService = new TreeService ();
        // Rebuilds innercode, customerlevel and iscollect across the whole table from the departid
        // and parentdepartid links; these values go stale once parent links change, and this is
        // the step that refreshes them.
        treeService.updateTree(conn, "k_organ", "departid", "parentdepartid", "customerlevel", "iscollect", "innercode", null, "U");
    }
    public void updateInnerCode(Connection conn,String deptId) throws Exception
    {
        TreeService  treeService = new TreeService ();
        // Same column set, but TreeService works from the given deptId instead of the whole table.
        treeService.updateTreeById(conn, "k_organ", "departid", "parentdepartid", "customerlevel", "iscollect", "innercode", null, null,deptId);
    }
    
    /**
     * 说明：更新节点是否有部门
     */
    public void updateHasDept(Connection conn) throws Exception
    {
        // Only sets the flag to '1'; an organ whose departments were all removed keeps its old
        // value, since nothing here clears it.
        String sql = "UPDATE k_organ t SET t.ishasdept='1' WHERE EXISTS(SELECT 1 FROM k_department t1 WHERE t.departid=t1.organid_)" ;
        DbUtil.execute(conn, sql);
        updateParentNodeHasDept(conn);
    }
    
    public void updateHasDept(Connection conn,String deptId) throws Exception
    {
        String sql = "UPDATE k_organ t SET t.ishasdept='1' WHERE departid=? and EXISTS(SELECT 1 FROM k_department t1 WHERE t.departid=t1.organid_)" ;
        DbUtil.execute(conn, sql,new Object[] {deptId});
        // Although the first step is limited to deptId, the ancestor pass still covers every organ
        // flagged '1' anywhere in the table.
        updateParentNodeHasDept(conn);
    }
    
    /**
     * 说明：更新节点是否有用户
     */
    public void updateHasUser(Connection conn) throws Exception
    {
        String sql = "UPDATE k_organ t SET t.ishasuser='1' WHERE EXISTS(SELECT 1 FROM k_user t1 WHERE t.departid=t1.DepartID)" ;
        DbUtil.execute(conn, sql);
        updateParentNodeHasUser(conn);
    }
    public void updateHasUser(Connection conn,String deptId) throws Exception
    {
        String sql = "UPDATE k_organ t SET t.ishasuser='1' WHERE departid=? and  EXISTS(SELECT 1 FROM k_user t1 WHERE t.departid=t1.DepartID)" ;
        DbUtil.execute(conn, sql,new Object[] {deptId});
        // As with updateHasDept by id, the ancestor pass recomputes from every organ flagged in
        // the table, not only deptId.
        updateParentNodeHasUser(conn);
    }
    
    /**
     * 说明：更新父节点是否有部门
     */
    public void updateParentNodeHasDept(Connection conn) throws Exception
    {
        TreeService  treeService = new TreeService ();
        // Each id this returns ends up in the IN list below and gets the flag, so the condition
        // string decides which organs' ancestors are marked.
        List<String> pNodes = treeService.getAllParentByCondition(conn, "k_organ", "departid", "parentdepartid",
                                                                  " ishasdept='1' ");
        // Joining with ',' inside the outer quotes gives, for ids A and B, departid in ('A','B');
        // the ids are placed into the SQL text itself, not bound as parameters.
        String sql =  "UPDATE k_organ t SET t.ishasdept='1' WHERE departid in ('"+StringUtil.getStringFromList(pNodes, "','")+"')" ; 
        DbUtil.execute(conn, sql, null);
    }
    
    /**
     * 说明：更新父节点是否有用户
     */
    public void updateParentNodeHasUser(Connection conn) throws Exception
    {
        TreeService  treeService = new TreeService ();
        List<String> pNodes = treeService.getAllParentByCondition(conn, "k_organ", "departid", "parentdepartid",
                                                                  " ishasuser='1' ");
        // Mirrors updateParentNodeHasDept for the ishasuser column.
        String sql =  "UPDATE k_organ t SET t.ishasuser='1' WHERE departid in ('"+StringUtil.getStringFromList(pNodes, "','")+"')" ; 
        DbUtil.execute(conn, sql, null);
    }
    
}
