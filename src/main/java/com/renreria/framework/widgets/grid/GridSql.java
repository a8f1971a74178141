/*
 * Holds one saved grid query for a user and table as three separate strings: the query as first
 * given, a count form and a final form. Nothing here derives one from another, so callers must set
 * each one.
 */
package com.renreria.framework.widgets.grid;

/**
 * 表格查询语句，按用户和表格保存在 MT_SYS_GRID_SQL
 */
public class GridSql {

	private String userId;
	private String tableId;
	/**
	 * Plain text set by callers, with no check that it matches countSql or finishSql.
	 */
	private String originSql;
	private String countSql;
	private String finishSql;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getTableId() {
		return tableId;
	}
	public void setTableId(String tableId) {
		this.tableId = tableId;
	}
	public String getOriginSql() {
		return originSql;
	}
	public void setOriginSql(String originSql) {
		this.originSql = originSql;
	}
	public String getCountSql() {
		return countSql;
	}
	public void setCountSql(String countSql) {
		this.countSql = countSql;
	}
	public String getFinishSql() {
		return finishSql;
	}
	public void setFinishSql(String finishSql) {
		this.finishSql = finishSql;
	}

}
