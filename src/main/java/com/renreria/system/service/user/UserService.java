/*
 * Loads and maintains k_user rows: finders by id, login id, organ and name, plus the standard
 * query, add, update and delete that log a JSON snapshot through the inherited logInfo and log. It
 * also resolves the on-duty leader from the shift tables and replaces a user's fingerprint record
 * in k_user_finger. The clientDogSysUi and state columns are set by direct SQL without logging.
 */
package com.renreria.system.service.user;

import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.date.DateUtils;
import com.renreria.util.db.DbUtil;
import com.renreria.util.math.MathUtils;
import com.renreria.util.string.StringUtil;

import java.sql.Connection;
import java.util.List;

import net.sf.json.JSONArray;

/**
 * 说明：系统用户类
 */
public class UserService  extends LogTemple implements DataPersistInterface{

    public UserService()
    {
        super();
    }    
    
    /**
     * 说明：从数据库中查询数据
     */
    public User getUserById(Connection conn ,String id) throws Exception
    {
        String sql = "SELECT * FROM k_user WHERE id=? " ;
        return DbUtil.getOneObject2Bean(conn, sql, User.class,new Object[]{id});
    }  
    
    /**
     * 说明：从数据库中查询数据
     */
    public User getUserByLoginId(Connection conn ,String loginId) throws Exception
    {
        String sql = "SELECT * FROM k_user WHERE loginid=? " ;
        return DbUtil.getOneObject2Bean(conn, sql, User.class,new Object[]{loginId});
    }  
    
    /**
     * 说明：从数据库中查询数据
     */
    public User getUserByUnitLoginId(Connection conn ,String unitId,String loginId) throws Exception
    {
        String sql = "SELECT * FROM k_user WHERE DepartID=? and loginid=? " ;
        return DbUtil.getOneObject2Bean(conn, sql, User.class,new Object[]{unitId,loginId});
    }
    
    /**
     * 说明：从数据库中查询数据
     */
    public List<User> getAllUserByUnitId(Connection conn ,String unitId) throws Exception
    {
        String sql = "SELECT * FROM k_user WHERE departid=? " ;
        return DbUtil.getAllObject2ListBean(conn, sql, User.class,new Object[]{unitId});
    } 
    
    /**
     * Matches on name alone; the overload below adds a departid filter for names that repeat
     * across organs.
     */
    public User getUserByName(Connection conn ,String name) throws Exception
    {
        String sql = "SELECT * FROM k_user WHERE name=? " ;
        return DbUtil.getOneObject2Bean(conn, sql, User.class,new Object[]{name});
    }
    
    public User getUserByName(Connection conn ,String name,String organid) throws Exception
    {
        String sql = "SELECT * FROM k_user WHERE name=? and departid=? " ;
        return DbUtil.getOneObject2Bean(conn, sql, User.class,new Object[]{name,organid});
    }
    

    /**
     * 说明：查询当前时间值班领导
     */
    public String getWorkLeader(Connection conn  ,String curDateTime ,String unitId) throws Exception
    {
        // The shift start time is a per-organ property; an empty value falls back to 00:00, which
        // turns off the previous-day rule below.
        String workStartTime = UTILSysProperty.getProp(unitId, "TIME.WORKLEADER");
        if (workStartTime.equals(""))
        {
           workStartTime = "00:00"; 
        }
        // Takes the first ten characters as the date part, so curDateTime must begin with a full
        // date followed by the time, in the format DateUtils compares below.
        String curDate    = curDateTime.substring(0,10);
        String yesDate    = DateUtils.getDate(curDate, -1);
        String workDate   = curDate;
        
        // before the shift start time the duty still belongs to the previous day
        if (!workStartTime.equals("00:00") && DateUtils.getDifSeconds(curDateTime, curDate+" "+workStartTime+":00") > 0)
        {
            // Example: with a start of 08:30 and a current time of 07:15 the difference is
            // positive, so the duty row is looked up under yesterday's date. At 09:00 the
            // difference is not positive and today's date is kept.
            workDate = yesDate ;
        }
        String sql        = "SELECT T.userids FROM i_shift_timetable T,i_shift_group_manage T1 WHERE T.groupid=T1.uuid  AND T1.groupname='值班领导' AND t.WORKDAY=? AND t.organid_=? ";
        // Returns the userids column of the 值班领导 group's timetable row for that workday and organ.
        return DbUtil.queryForString(conn, sql, new Object[] { workDate ,unitId});
    }
    
    /**
     * 说明：从数据库中查询数据
     */
    public Object query(Connection conn,Object[] objs) throws Exception
    {
        String sql = "SELECT * FROM k_user WHERE id=? " ;
        return DbUtil.getOneObject2Bean(conn, sql, User.class, objs);
    }

    /**
     * 说明：添加数据到数据库中，返回值
     */    
    public int add(Connection conn, Object bean) throws Exception
    {
        String[] exclude = {"id"};
        // The id column is left out of the INSERT, so any id set on the bean is not stored by this
        // call.
        int result = DbUtil.executeInsert(conn, bean, "k_user",null,exclude);
        logInfo.setLogData("新增用户表信息", "用户表", "k_user", JSONArray.fromObject(bean).toString(), "");
        log.database(logInfo);
        return result;
    }

    /**
     * 说明：修改数据返回值
     */    
    public int update(Connection conn, Object bean) throws Exception
    {
        // Keyed by id with no excluded columns, unlike the insert.
        int result = DbUtil.executeUpdate(conn,bean,"k_user", new String[]{"id"},null,null);
        logInfo.setLogData("修改用户表信息", "用户表", "k_user", JSONArray.fromObject(bean).toString(), "");
        log.database(logInfo);
        return result;
    }

    /**
     * 说明：删除数据,返回值
     */    
    public int delete(Connection conn, Object bean) throws Exception
    {
        int result = DbUtil.executeDelete(conn, bean, "k_user", new String[]{"id"});
        logInfo.setLogData("删除用户表信息", "用户表", "k_user", JSONArray.fromObject(bean).toString(), "");
        log.database(logInfo);
        return result;
    }
    
    public int updateClientDogSysUi(Connection conn,User bean) throws Exception
    {
        String sql = "UPDATE k_user SET clientDogSysUi=? WHERE ID=? ";
        // Sets only clientDogSysUi for the user; unlike update, nothing is logged.
        return DbUtil.executeUpdate(conn,sql , new Object[]{bean.getClientDogSysUi() , bean.getId()});
    }

    public void addFingerPrint(Connection conn,String userId,String clientDogSysUi) throws Exception
    {
        // Expects three '~'-separated parts: part 0 is the finger id (FID), part 2 the template,
        // and part 1 is not stored. Any other count makes the method do nothing, including "f~x~",
        // where split drops the trailing empty part and leaves two.
        String[] fingers = clientDogSysUi.split("~");
        if(fingers.length == 3)
        {
            String sql = "delete from k_user_finger where USERID=? and FID=? ";
            // Deleting the user's row for this FID first makes the insert a replacement, so
            // through this method a user keeps at most one template per finger id.
            DbUtil.executeUpdate(conn, sql, new Object[] {userId,fingers[0]});
            
            String uuid = StringUtil.getNumUnid()+MathUtils.doCreateRandomCode(4);
            sql = "insert into k_user_finger(ID,FID,TEMPLATE,IMAGETEXT,USERID,CREATEDATE,VERSION) values(?,?,?,?,?,?,?)";
            Object[] os =new Object[7];
            os[0]=uuid;
            os[1]=fingers[0];
            os[2]=fingers[2];
            os[3]=null;
            os[4]= userId;
            os[5]= DateUtils.getNowTimestamp();
            // New rows start at VERSION 1 with no image text.
            os[6]=1;
            DbUtil.executeUpdate(conn, sql,os);
        }
        
    }
    
    public int updateUserState(Connection conn,User bean) throws Exception
    {
        String sql = "UPDATE k_user SET state=? WHERE ID=? ";
        // Writes only the state column; no log entry is made.
        return DbUtil.executeUpdate(conn,sql , new Object[]{bean.getState(),bean.getId()});
    }
}
