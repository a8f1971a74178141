/*
 * Stores and reads per-user grid settings in two tables, mt_sys_grid_config for column layout and
 * MT_SYS_GRID_SQL for the grid's SQL text, each row keyed by user id and table id. Every method
 * uses the caller's connection and closes only its own statement, so the caller owns the
 * connection. Errors are logged and swallowed: writers return normally and readers return null, so
 * a failure looks like a missing row.
 */
package com.renreria.framework.widgets.grid;

import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * @className：ExtGridService.java
 */
public class ExtGridService {
	/**
	 * One logger shared by all instances; every caught exception ends here instead of reaching the
	 * caller.
	 */
	private static Log log = new LogCommon(ExtGridService.class);
	
	/**
	 * 保存gridConfig
	 * @param conn
	 * @param gridConfig
	 */
	public void saveGridConfig(Connection conn, GridConfig gridConfig) {
		PreparedStatement ps = null;
		try {
			// A plain insert with no delete first, unlike saveGridSql, so an existing row for the
			// same user and table is left in place.
			String sql = "insert into mt_sys_grid_config (user_id, table_id, col_sort, col_width, col_seq, col_hide, other) values(?,?,?,?,?,?,?)";
			ps = conn.prepareStatement(sql);
			ps.setString(1, gridConfig.getUserId());
			ps.setString(2, gridConfig.getTableId());
			ps.setString(3, gridConfig.getColSort());
			ps.setString(4, gridConfig.getColWidth());
			ps.setString(5, gridConfig.getColSeq());
			ps.setString(6, gridConfig.getColHide());
			ps.setString(7, gridConfig.getOther());
			ps.executeUpdate();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		} finally {
			DbUtil.close(ps);
		}
	}
	
	/**
	 * 删除gridConfig
	 * @param conn
	 * @param userId
	 * @param tableId
	 */
	public void delGridConfig(Connection conn, String userId, String tableId) {
		PreparedStatement ps = null;
		try {
			String sql = "delete from mt_sys_grid_config where user_id=? and table_id = ?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, userId);
			ps.setString(2, tableId);
			ps.execute();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		} finally {
			DbUtil.close(ps);
		}
	}
	
	/**
	 * 获取gridConfig
	 * @param conn
	 * @param userId
	 * @param tableId
	 * @return
	 */
	public GridConfig getGridConfig(Connection conn, String userId, String tableId) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		GridConfig gridConfig = null;
		try {
			String sql = "select user_id, table_id, col_sort, col_width, col_seq, col_hide, other from mt_sys_grid_config where user_id=? and table_id = ?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, userId);
			ps.setString(2, tableId);
			rs = ps.executeQuery();
			// Only the first matching row is read; with no match gridConfig stays null and null is
			// returned.
			if (rs.next()) {
				gridConfig = new GridConfig();
				gridConfig.setUserId(rs.getString(1));
				gridConfig.setTableId(rs.getString(2));
				gridConfig.setColSort(rs.getString(3));
				gridConfig.setColWidth(rs.getString(4));
				gridConfig.setColSeq(rs.getString(5));
				gridConfig.setColHide(rs.getString(6));
				gridConfig.setOther(rs.getString(7));
			}
			ps.execute();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		} finally {
			DbUtil.close(ps);
		}
		return gridConfig;
	}
	
	/**
	 * 保存gridSql
	 * @param conn
	 * @param gridSql
	 */
	public void saveGridSql(Connection conn, GridSql gridSql) {
		PreparedStatement ps = null;
		try {
			// Turns off auto-commit so the delete and insert below commit or roll back together;
			// the connection stays in manual-commit mode after return.
			conn.setAutoCommit(false);
			
			// delGridSql logs and swallows its own errors, so a failed delete does not stop the
			// insert from running and being committed.
			delGridSql(conn, gridSql.getUserId(), gridSql.getTableId());
			
			String sql = "INSERT INTO MT_SYS_GRID_SQL(USER_ID,TABLE_ID,ORIGINSQL,COUNTSQL,FINISHSQL) VALUES(?,?,?,?,?)";
			ps = conn.prepareStatement(sql);
			ps.setString(1, gridSql.getUserId());
			ps.setString(2, gridSql.getTableId());
			ps.setString(3, gridSql.getOriginSql());
			ps.setString(4, gridSql.getCountSql());
			ps.setString(5, gridSql.getFinishSql());
			ps.executeUpdate();
			
			conn.commit();
		} catch (Exception e) {
			// Rolling back also undoes the delete above, so a failed insert leaves the previous
			// row in place.
			DbUtil.rollback(conn);
			log.error(e.getMessage(),e);
		} finally {
			DbUtil.close(ps);
		}
	}
	
	/**
	 * 删除gridSql
	 * @param conn
	 * @param userId
	 * @param tableId
	 */
	public void delGridSql(Connection conn, String userId, String tableId) {
		PreparedStatement ps = null;
		try {
			// Removes every row for the user and table pair; it does not commit, so under
			// saveGridSql it becomes part of that transaction.
			String sql = "delete from MT_SYS_GRID_SQL where user_id=? and table_id = ?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, userId);
			ps.setString(2, tableId);
			ps.execute();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		} finally {
			DbUtil.close(ps);
		}
	}
	
	/**
	 * 获取gridSql
	 * @param conn
	 * @param userId
	 * @param tableId
	 * @return
	 */
	public GridSql getGridSql(Connection conn, String userId, String tableId) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		GridSql gridSql = null;
		try {
			// Only the first matching row is used; null is returned when none matches or the query
			// fails.
			String sql = "select USER_ID,TABLE_ID,ORIGINSQL,COUNTSQL,FINISHSQL from MT_SYS_GRID_SQL where user_id=? and table_id = ?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, userId);
			ps.setString(2, tableId);
			rs = ps.executeQuery();
			if (rs.next()) {
				gridSql = new GridSql();
				gridSql.setUserId(rs.getString(1));
				gridSql.setTableId(rs.getString(2));
				// The three SQL columns are read as CLOBs and turned into strings through
				// StringUtil.getClobValue, while the ids are plain strings.
				gridSql.setOriginSql(StringUtil.getClobValue(rs.getClob(3)));
				gridSql.setCountSql(StringUtil.getClobValue(rs.getClob(4)));
				gridSql.setFinishSql(StringUtil.getClobValue(rs.getClob(5)));
			}
			ps.execute();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		} finally {
			DbUtil.close(ps);
		}
		return gridSql;
	}
}
