/*
 * Does the same write as the default log handler, except that the connection is switched to the
 * tws_log database first. Any error is printed, and both resources are closed.
 */
package com.renreria.framework.pub.cmd.Log;

import com.renreria.framework.pub.cmd.Handler;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * 推送跟踪信息
 **/
public class LogPushHandler extends Handler {
	
	public void execute(){
		Connection conn = null;
		PreparedStatement pst = null;
		try{
			// getConnect(String) returns null when it fails, so prepareStatement then throws into
			// the catch below.
			conn = new DBConnect().getConnect("tws_log");
			String sql = getLogSql();
			if(sql==null || sql.equals("")){
				return;
			}
			pst = conn.prepareStatement(sql);
			for(int i=0;i<getParams().length;i++){
				pst.setObject(i+1, getParams()[i]);
			}
			pst.executeUpdate();
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DbUtil.close(pst);
			DbUtil.close(conn);
		}
	}

}
