/*
 * Writes one log record on a pooled connection in the default database. It runs the SQL from the
 * inherited getLogSql and binds the inherited parameter array in order. Errors are printed, not
 * thrown.
 */
package com.renreria.framework.pub.cmd.Log;

import com.renreria.framework.pub.cmd.Handler;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class LogHandler extends Handler{
	
	public void execute(){
		Connection conn = null;
		PreparedStatement pst = null;
		try{
			conn = new DBConnect().getConnect();
			String sql = getLogSql();
			// No statement means nothing to log. The return still passes through finally, so the
			// connection already taken is closed.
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
