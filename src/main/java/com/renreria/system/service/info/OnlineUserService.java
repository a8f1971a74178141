/*
 * Records notices and per-user notice states in two log tables, and expires old notices.
 * addNoticeLog stores a notice under a new uuid; selectUuid finds that uuid again by body and
 * state among rows whose other column is still null; addStateLog then ties a user's state row to
 * it. updateOther marks notices whose destroy_time has passed by setting other to '1', which hides
 * them from selectUuid, and drops the cached message if it matches an expired body. The first
 * three methods open and close their own connection and print exceptions instead of throwing them,
 * while updateOther works on the caller's connection.
 */
package com.renreria.system.service.info;

import com.renreria.framework.pub.cache.CacheService;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.LogTemple;
import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class OnlineUserService extends LogTemple{
	
	public void addNoticeLog(String sender,String body,String state,String send_time,String destroy_time){
		PreparedStatement ps=null;
		// The uuid is not returned, so callers must use selectUuid to get it back.
		String uuid=StringUtil.getUUID();
		String sql="insert into mt_log_notice_info(uuid,sender,body,state,send_time,destroy_time) value(?,?,?,?,?,?)";
		Connection con=null;
		try {
			con=new DBConnect().getConnect();
			ps=con.prepareStatement(sql);
			ps.setString(1,uuid);
			ps.setString(2,sender);
			ps.setString(3,body);
			ps.setString(4,state);
			ps.setString(5,send_time);
			ps.setString(6,destroy_time);
			ps.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DbUtil.close(ps);
			DbUtil.close(con);
		}
	}
	
	public String selectUuid(String body,String state){
		PreparedStatement ps=null;
		ResultSet rs=null;
		String uuid=null;
		String sql="select uuid from mt_log_notice_info where body=? and state=? and other is null";
		Connection con=null;
		try {
			con=new DBConnect().getConnect();
			ps=con.prepareStatement(sql);
			ps.setString(1,body);
			ps.setString(2,state);
			rs=ps.executeQuery();
			// If several rows match, the loop keeps the last one read; null means no match or a
			// failed query.
			while(rs.next()){
				uuid=rs.getString("UUID");
				}
			return uuid;
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DbUtil.close(rs);
			DbUtil.close(ps);
			DbUtil.close(con);
		}
		return uuid;
		
	}
	
	public void addStateLog(String uuid,String userid,String state){
		PreparedStatement ps=null;
		String sql="insert into mt_log_notice_state(id,info_uuid,userid,state) value(0,?,?,?)";// 插入
		Connection con=null;
		try {
			con=new DBConnect().getConnect();
			ps=con.prepareStatement(sql);
			ps.setString(1,uuid);
			ps.setString(2,userid);
			ps.setString(3,state);
			ps.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DbUtil.close(ps);
			DbUtil.close(con);
		}
	}
	
	public boolean updateOther(Connection con){
		String expiredBody=null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		String msg=(String) CacheService.getCacheByKey("everyOne_Info","test");
		// Only one expired body is read (limit 1), so when several notices expire together the
		// cache is cleared only if it matches that one row.
		String sql1="select body from mt_log_notice_info where destroy_time < DATE_FORMAT(sysdate(),'%Y-%m-%d %H:%i') and other is null limit 1";
		String sql2="update mt_log_notice_info set other='1' where destroy_time < DATE_FORMAT(sysdate(),'%Y-%m-%d %H:%i') and other is null";
		try {
			ps=con.prepareStatement(sql1);
			rs=ps.executeQuery();
			while(rs.next()){
				expiredBody=rs.getString("BODY");
			}
			if(expiredBody!=null&&!"".equals(expiredBody)){
				if(expiredBody.equals(msg)){
					CacheService.removeCacheByKey("everyOne_Info","test");
				}
			}
			// The marking runs after the select, because once other is set the expired rows no
			// longer match sql1.
			ps=con.prepareStatement(sql2);
			ps.executeUpdate();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally{
			// The connection is left open because the caller owns it.
			DbUtil.close(ps);
			DbUtil.close(rs);	
		}
	}
}
