/*
 * Reads the current statistics of the Proxool pool and copies them into a new DBInfo for display.
 * Pool-wide counters are copied as they are. Each connection in the snapshot adds one detail map
 * and one SQL list, both keyed by its id as text. Millisecond timestamps are formatted as
 * yyyy-MM-dd HH:mm:ss, and any exception from the pool reaches the caller.
 */
package com.renreria.framework.pub.db;

import com.renreria.util.date.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.logicalcobwebs.proxool.ConnectionInfoIF;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.admin.SnapshotIF;

public class DBManager {

	public DBInfo getDBPoolInfo() throws Exception{
		DBInfo dBInfo = new DBInfo();
		
		// Detail is requested so the snapshot carries per-connection info and their SQL calls. The
		// pool is looked up by the alias "proxoolPool" (DBConnect).
		SnapshotIF snapshot = ProxoolFacade.getSnapshot("proxoolPool", true);
		dBInfo.setActiveConnectionCount(snapshot.getActiveConnectionCount());
		dBInfo.setAvailableConnectionCount(snapshot.getAvailableConnectionCount());
		dBInfo.setConnectionCount(snapshot.getConnectionCount());
		dBInfo.setMaximumConnectionCount(snapshot.getMaximumConnectionCount());
		dBInfo.setOfflineConnectionCount(snapshot.getOfflineConnectionCount());
		dBInfo.setRefusedCount(snapshot.getRefusedCount());
		dBInfo.setServedCount(snapshot.getServedCount());
		dBInfo.setSnapshotDate(DateUtils.formatDate(snapshot.getSnapshotDate(), "yyyy-MM-dd HH:mm:ss"));
		
		ConnectionInfoIF[] connIF = snapshot.getConnectionInfos();
		for(int i=0;i<connIF.length;i++){
			Map<String,String> connMap = new HashMap<String,String>();
			List<String> list = new LinkedList<String>();
			
			ConnectionInfoIF connectionInfoIF = connIF[i];
			
			connMap.put("id", String.valueOf(connectionInfoIF.getId()));
			connMap.put("birthTime", DateUtils.formatDate(new Date(connectionInfoIF.getBirthTime()),"yyyy-MM-dd HH:mm:ss"));
			connMap.put("age", String.valueOf(connectionInfoIF.getAge()));
			connMap.put("status",String.valueOf(connectionInfoIF.getStatus()));
			connMap.put("lastStartActiveTime",DateUtils.formatDate(new Date(connectionInfoIF.getTimeLastStartActive()),"yyyy-MM-dd HH:mm:ss"));
			connMap.put("lastStopActiveTime",DateUtils.formatDate(new Date(connectionInfoIF.getTimeLastStopActive()),"yyyy-MM-dd HH:mm:ss"));
			// Length of the last active period in milliseconds; for example, a start of 1000 and a
			// stop of 1250 give "250".
			connMap.put("takeTimes",String.valueOf(connectionInfoIF.getTimeLastStopActive()-connectionInfoIF.getTimeLastStartActive()));
			
			// Ids become string keys, so a repeated id would replace the earlier entry in both
			// maps.
			dBInfo.getConInfo().put(String.valueOf(connectionInfoIF.getId()), connMap);
			
			String[] sqlCallsStrs = connectionInfoIF.getSqlCalls();
			// The SQL calls are copied one by one into a LinkedList kept for this connection.
			for(int j=0;j<sqlCallsStrs.length;j++){
				list.add(sqlCallsStrs[j]);
			}
			dBInfo.getConExeSql().put(String.valueOf(connectionInfoIF.getId()), list);
		}
		
		return dBInfo;
		
	}
	
}
