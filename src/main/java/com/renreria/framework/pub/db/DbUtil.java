package com.renreria.framework.pub.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Plain JDBC helper bound to one connection, which it never closes. Rows come back as maps keyed by
 * lower-cased column labels with string values; every value is bound as a statement parameter.
 */
public class DbUtil {
	private static Logger log = Logger.getLogger(DbUtil.class);

	private Connection conn;

	public DbUtil(Connection conn) {
		this.conn = conn;
	}

	/** The row where field = value, or an empty map. */
	public Map<String, String> get(String table, String field, String value) throws SQLException {
		return getMap("select * from " + table + " where " + field + " = ?", value);
	}

	/** One column of the row where keyField = keyValue, or null when there is no row. */
	public String get(String table, String keyField, String keyValue, String column) throws SQLException {
		return queryForString("select " + column + " from " + table + " where " + keyField + " = ?", keyValue);
	}

	public List<Map<String, String>> getList(String sql) throws SQLException {
		return query(sql, 0);
	}

	public List<Map<String, String>> getList(String table, String field, String value) throws SQLException {
		return getList(table, field, value, null);
	}

	/** Rows where field = value, sorted by orderBy (column list) when it is not empty. */
	public List<Map<String, String>> getList(String table, String field, String value, String orderBy) throws SQLException {
		String sql = "select * from " + table + " where " + field + " = ?";
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			sql += " order by " + orderBy;
		}
		return query(sql, 0, value);
	}

	public List<Map<String, String>> getListBySql(String sql, String... params) throws SQLException {
		return query(sql, 0, params);
	}

	/** The first row, or an empty map. */
	public Map<String, String> getMap(String sql, String... params) throws SQLException {
		List<Map<String, String>> rows = query(sql, 1, params);
		return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
	}

	/** First column of the first row, or null when there is no row. */
	public String queryForString(String sql, String... params) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepare(sql, params);
			ps.setMaxRows(1);
			rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			close(rs);
			close(ps);
		}
	}

	public int execute(String sql) throws SQLException {
		return execute(sql, new Object[0]);
	}

	/** Runs an update/DDL statement and returns the affected row count. */
	public int execute(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = prepare(sql, params);
			return ps.executeUpdate();
		} finally {
			close(ps);
		}
	}

	/**
	 * Inserts the entries of data that are columns of table. An empty keyField value is left out so
	 * the database assigns the key; an empty keyField means the table has none to treat so.
	 */
	public int add(String table, String keyField, Map<String, String> data) throws SQLException {
		List<String> cols = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, String> e : columnValues(table, data).entrySet()) {
			if (e.getKey().equalsIgnoreCase(keyField) && (e.getValue() == null || e.getValue().isEmpty())) {
				continue;
			}
			cols.add(e.getKey());
			values.add(e.getValue());
		}
		StringBuilder colList = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < cols.size(); i++) {
			if (i > 0) {
				colList.append(",");
				marks.append(",");
			}
			colList.append(cols.get(i));
			marks.append("?");
		}
		String sql = "insert into " + table + " (" + colList + ") values (" + marks + ")";
		return execute(sql, values.toArray());
	}

	/** Sets the entries of data that are columns of table on the row whose keyField equals data's key value. */
	public int update(String table, String keyField, Map<String, String> data) throws SQLException {
		List<String> sets = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		String keyValue = null;
		for (Map.Entry<String, String> e : columnValues(table, data).entrySet()) {
			if (e.getKey().equalsIgnoreCase(keyField)) {
				keyValue = e.getValue();
			} else {
				sets.add(e.getKey() + " = ?");
				values.add(e.getValue());
			}
		}
		if (sets.isEmpty() || keyValue == null) {
			log.warn("update " + table + ": nothing to set or no value for key " + keyField);
			return 0;
		}
		values.add(keyValue);
		StringBuilder setList = new StringBuilder();
		for (int i = 0; i < sets.size(); i++) {
			if (i > 0) {
				setList.append(",");
			}
			setList.append(sets.get(i));
		}
		return execute("update " + table + " set " + setList + " where " + keyField + " = ?", values.toArray());
	}

	/** update table set column = value where keyField = keyValue */
	public int update(String table, String keyField, String keyValue, String column, String value) throws SQLException {
		return execute("update " + table + " set " + column + " = ? where " + keyField + " = ?", new Object[] { value, keyValue });
	}

	public int del(String table, String field, String value) throws SQLException {
		return execute("delete from " + table + " where " + field + " = ?", new Object[] { value });
	}

	/** Throws when the connection is missing or closed. */
	public static void checkConn(Connection conn) throws SQLException {
		if (conn == null || conn.isClosed()) {
			throw new SQLException("数据库连接不可用");
		}
	}

	public static void close(Connection conn) {
		com.renreria.util.db.DbUtil.close(conn);
	}

	public static void close(PreparedStatement ps) {
		com.renreria.util.db.DbUtil.close(ps);
	}

	public static void close(ResultSet rs) {
		com.renreria.util.db.DbUtil.close(rs);
	}

	private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		return com.renreria.util.db.DbUtil.prepare(conn, sql, params);
	}

	/** Rows as lower-case-keyed maps; maxRows 0 means all. */
	private List<Map<String, String>> query(String sql, int maxRows, String... params) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepare(sql, params);
			ps.setMaxRows(maxRows);
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			while (rs.next()) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i).toLowerCase(), rs.getString(i));
				}
				rows.add(row);
			}
			return rows;
		} finally {
			close(rs);
			close(ps);
		}
	}

	/** The entries of data whose keys are columns of table (ignoring case), keyed by column name. */
	private Map<String, String> columnValues(String table, Map<String, String> data) throws SQLException {
		Map<String, String> byLower = new HashMap<String, String>();
		for (Map.Entry<String, String> e : data.entrySet()) {
			byLower.put(e.getKey().toLowerCase(), e.getValue());
		}
		Map<String, String> result = new LinkedHashMap<String, String>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select * from " + table + " where 1=0");
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String col = md.getColumnName(i);
				if (byLower.containsKey(col.toLowerCase())) {
					result.put(col, byLower.get(col.toLowerCase()));
				}
			}
			return result;
		} finally {
			close(rs);
			close(ps);
		}
	}
}
