/*
 * Carries one snapshot of the connection pool's statistics for reporting. It holds counters copied
 * from the pool snapshot and the snapshot time as formatted text. It also holds two maps keyed by
 * connection id: one with per-connection detail strings, one with the SQL calls recorded for that
 * connection. Both maps start empty and are filled in place through their getters, while the
 * setters replace them outright. toString prints every field, both maps included.
 */
package com.renreria.framework.pub.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBInfo {

	private int activeConnectionCount;
	private int availableConnectionCount;
	private long connectionCount;
	private int maximumConnectionCount;
	private int offlineConnectionCount;
	private long refusedCount;
	private long servedCount;
	/**
	 * Text in yyyy-MM-dd HH:mm:ss form when set by DBManager.
	 */
	private String snapshotDate;
	
	/**
	 * Maps a connection id to a detail map whose keys are id, birthTime, age, status,
	 * lastStartActiveTime, lastStopActiveTime and takeTimes, with all values as strings.
	 */
	private Map<String,Map<String,String>> conInfo = new HashMap<String,Map<String,String>>();
	/**
	 * Maps a connection id to the SQL calls the snapshot recorded for it, in snapshot order.
	 */
	private Map<String,List<String>> conExeSql = new HashMap<String,List<String>>();
	
	
	public int getActiveConnectionCount() {
		return activeConnectionCount;
	}
	public void setActiveConnectionCount(int activeConnectionCount) {
		this.activeConnectionCount = activeConnectionCount;
	}
	public int getAvailableConnectionCount() {
		return availableConnectionCount;
	}
	public void setAvailableConnectionCount(int availableConnectionCount) {
		this.availableConnectionCount = availableConnectionCount;
	}
	public long getConnectionCount() {
		return connectionCount;
	}
	public void setConnectionCount(long connectionCount) {
		this.connectionCount = connectionCount;
	}
	public int getMaximumConnectionCount() {
		return maximumConnectionCount;
	}
	public void setMaximumConnectionCount(int maximumConnectionCount) {
		this.maximumConnectionCount = maximumConnectionCount;
	}
	public int getOfflineConnectionCount() {
		return offlineConnectionCount;
	}
	public void setOfflineConnectionCount(int offlineConnectionCount) {
		this.offlineConnectionCount = offlineConnectionCount;
	}
	public long getRefusedCount() {
		return refusedCount;
	}
	public void setRefusedCount(long refusedCount) {
		this.refusedCount = refusedCount;
	}
	public long getServedCount() {
		return servedCount;
	}
	public void setServedCount(long servedCount) {
		this.servedCount = servedCount;
	}
	public String getSnapshotDate() {
		return snapshotDate;
	}
	public void setSnapshotDate(String snapshotDate) {
		this.snapshotDate = snapshotDate;
	}
	/**
	 * Returns the live map, not a copy, so DBManager's puts land in this object.
	 */
	public Map<String, Map<String, String>> getConInfo() {
		return conInfo;
	}
	public void setConInfo(Map<String, Map<String, String>> conInfo) {
		this.conInfo = conInfo;
	}
	public Map<String, List<String>> getConExeSql() {
		return conExeSql;
	}
	public void setConExeSql(Map<String, List<String>> conExeSql) {
		this.conExeSql = conExeSql;
	}

	@Override
	public String toString() {
		return "DBInfo [activeConnectionCount=" + activeConnectionCount
				+ ", availableConnectionCount=" + availableConnectionCount
				+ ", connectionCount=" + connectionCount
				+ ", maximumConnectionCount=" + maximumConnectionCount
				+ ", offlineConnectionCount=" + offlineConnectionCount
				+ ", refusedCount=" + refusedCount + ", servedCount="
				+ servedCount + ", snapshotDate=" + snapshotDate + ", conInfo="
				+ conInfo + ", conExeSql=" + conExeSql + "]";
	}
	
	
	
}
