/*
 * Reads and writes room and device records in ja_system_env, keyed by uuid, and most lookups are
 * limited to one organisation through organId_. A door is identified by its controller number
 * doorctlbh and door number doorbh, which several queries join in SQL as controller, hyphen, door,
 * so controller "3" and door "2" give "3-2". add, update, delete and savePopedom write their
 * change and then fill the inherited logInfo and pass it to log.database.
 */
package com.renreria.system.service.room;

import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

public class RoomService extends LogTemple implements DataPersistInterface {

    /**
     * 根据id获取对象
     */
    @Override
    public Object query(Connection conn, Object[] objs) throws Exception {
        //objs[0]，主键ID

        String sql = "SELECT * FROM ja_system_env WHERE uuid=? ";
        // The first element of objs binds to uuid and the row is mapped onto Room.
        return DbUtil.getOneObject2Bean(conn, sql, Room.class, objs);
    }
    public Room getRoomByDoor(Connection conn,String doorctlbh,String doorbh,String organId_) throws Exception{
        String sql=" SELECT * FROM ja_system_env WHERE doorctlbh=? and doorbh=? and organId_=?";
        // This overload matches controller and door numbers separately.
        return DbUtil.getOneObject2Bean(conn,sql,Room.class,new Object[]{doorctlbh,doorbh,organId_});
    }
    public Room getRoomByRoomIp(Connection conn,String roomIp,String organId_) throws Exception{
        String sql=" SELECT * FROM ja_system_env WHERE roomip=? and organId_=?";
        return DbUtil.getOneObject2Bean(conn,sql,Room.class,new Object[]{roomIp,organId_});
    }
    public List<Room> getRoomsByType(Connection conn,String roomtype,String organId_) throws Exception{

        // Rooms are sorted by room number.
        String sql=" SELECT * FROM ja_system_env WHERE roomtype=? and organId_=? order by roombh";
        return DbUtil.getAllObject2ListBean(conn,sql,Room.class,new Object[]{roomtype,organId_});
    }
    public Room getRoomByDoor(Connection conn,String doorCtlNum,String organId_)throws Exception{
        // This overload expects the joined form, e.g. "3-2", and compares it against the
        // concatenated columns.
        String sql=" SELECT * FROM ja_system_env WHERE CONCAT(doorctlbh,'-',doorbh)=? and organId_=? ";
        return DbUtil.getOneObject2Bean(conn,sql,Room.class,new Object[]{doorCtlNum,organId_});

    }
    public Map<String,String> getDoorsByOrganId(Connection conn, String organId_) throws Exception{
        Map<String,String> doors=new HashMap<>();
        // Rooms with a null or empty controller number are left out; each joined door number maps
        // to its room number.
        String sql="SELECT CONCAT(doorctlbh,'-',doorbh) AS DOORBH,roombh AS DOORNAME FROM ja_system_env WHERE organId_=? and doorctlbh IS NOT NULL AND doorctlbh<>'' ORDER BY doorctlbh,doorbh ";
        List<Map<String,Object>> doorLists=DbUtil.getAllObject2ListMapUpper(conn,sql,new Object[]{organId_});
        // The HashMap does not keep the ORDER BY sequence, and a repeated door number keeps the
        // last room read.
        for(Map<String,Object> door:doorLists){
            doors.put(StringUtil.showNull(door.get("DOORBH")),StringUtil.showNull(door.get("DOORNAME")));
        }
        return doors;

    }
    public String[] getDoorsByRoomType(Connection conn, String organId_,String roomType)throws Exception{
        // Same filter as getDoorsByOrganId, narrowed to one room type and selecting only the
        // joined door number.
        String sql="SELECT CONCAT(doorctlbh,'-',doorbh) AS DOORBH FROM ja_system_env WHERE organId_=? and roomType=? and doorctlbh IS NOT NULL AND doorctlbh<>'' ORDER BY doorctlbh,doorbh ";
        return DbUtil.getAllFirstColumn2Array(conn,sql,new Object[]{organId_,roomType});
    }

    /**
     * 新增
     */
    @Override
    public int add(Connection conn, Object bean) throws Exception {

        // No column is excluded, unlike update.
        int result = DbUtil.executeInsert(conn, bean, "ja_system_env", null);

        //日志数据--------------------------------
        logInfo.setLogData("新增房间设备管理表信息", "房间设备管理表", "ja_system_env", JSONArray.fromObject(bean).toString(), "");
        log.database(logInfo);

        return result;
    }

    /**
     * 更新
     */
    @Override
    public int update(Connection conn, Object bean) throws Exception {

        // The operator fields and organId_ are left out, so an update keeps the operator, time and
        // organisation already stored.
        String exclude[]={"oper_user_id_","oper_user_name_","oper_time_","organId_"} ;
        int result = DbUtil.executeUpdate(conn, bean, "ja_system_env", new String[]{"uuid"},exclude,null);

        //日志数据--------------------------------
        logInfo.setLogData("修改房间设备管理表信息", "房间设备管理表", "ja_system_env", JSONArray.fromObject(bean).toString(), "");
        log.database(logInfo);

        return result;
    }

    /**
     * 删除
     */
    @Override
    public int delete(Connection conn, Object bean) throws Exception {

        // The row is matched only by the bean's uuid.
        int result = DbUtil.executeDelete(conn, bean, "ja_system_env", new String[]{"uuid"});

        //日志数据--------------------------------
        logInfo.setLogData("删除房间设备管理表信息", "房间设备管理表", "ja_system_env", JSONArray.fromObject(bean).toString(), "");
        log.database(logInfo);

        return result;
    }

    /**
     * 房间菜单权限设置
     */
    public int savePopedom(Connection conn, String uuid, String popedom) throws Exception {
        // Changes only the popedom column of the room with this uuid.
        String sql = "UPDATE ja_system_env SET popedom=? WHERE uuid=? ";
        Object[] obj = new Object[]{popedom, uuid};
        int result = DbUtil.executeUpdate(conn, sql, obj);

        //日志数据--------------------------------
        logInfo.setLogData("修改房间菜单权限", "房间表", sql, JSONArray.fromObject(obj).toString(), "");
        log.database(logInfo);

        return result;
    }

}
