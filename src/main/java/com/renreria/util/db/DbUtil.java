/*
 * Every public method works on a Connection owned by the caller: nothing here opens or commits it,
 * and only close(Connection) and rollback act on it directly. Statements and result sets made
 * inside the query and update methods are closed in finally blocks, while prepare hands its
 * statement to the caller. Values are bound through ? marks, but table, column, key and sort names
 * are pasted into the SQL text. Bean reads and writes match column labels to lower-cased field
 * names. Bean writes first read the table's columns with an empty SELECT.
 */
package com.renreria.util.db;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 数据库静态工具类：基于 PreparedStatement 的查询/更新，bean 与行按字段名（不区分大小写）互相映射，
 * 以及连接、语句、结果集的安静关闭。
 */
public class DbUtil {

	private static final Logger log = Logger.getLogger(DbUtil.class);

	private DbUtil() {
	}

	/* ------------------------------ 关闭 / 回滚 ------------------------------ */

	public static void close(Connection conn) {
		// Errors are logged and swallowed, so cleanup in a finally block never replaces an
		// exception already on its way out.
		try {
			if (conn != null) conn.close();
		} catch (Exception e) {
			log.warn("close connection: " + e.getMessage());
		}
	}

	public static void close(PreparedStatement ps) {
		try {
			if (ps != null) ps.close();
		} catch (Exception e) {
			log.warn("close statement: " + e.getMessage());
		}
	}

	public static void close(ResultSet rs) {
		try {
			if (rs != null) rs.close();
		} catch (Exception e) {
			log.warn("close resultset: " + e.getMessage());
		}
	}

	public static void rollback(Connection conn) {
		try {
			// A failed rollback is only logged, leaving the caller's original error to propagate.
			if (conn != null) conn.rollback();
		} catch (Exception e) {
			log.warn("rollback: " + e.getMessage());
		}
	}

	/* ------------------------------ 执行 SQL ------------------------------ */

	public static boolean execute(Connection conn, String sql) throws SQLException {
		return execute(conn, sql, null);
	}

	public static boolean execute(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = null;
		try {
			// prepare closes its own statement when binding fails. In that case ps stays null here
			// and close(null) does nothing.
			ps = prepare(conn, sql, params);
			// Per JDBC, this is true only when the statement produced a result set; an UPDATE
			// gives false even when it changed rows.
			return ps.execute();
		} finally {
			close(ps);
		}
	}

	public static int executeUpdate(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = prepare(conn, sql, params);
			return ps.executeUpdate();
		} finally {
			close(ps);
		}
	}

	/** delete from table where keyField=keyValue */
	public static int executeDelete(Connection conn, String table, String keyField, String keyValue) throws SQLException {
		return executeUpdate(conn, "DELETE FROM " + table + " WHERE " + keyField + "=?", new Object[] { keyValue });
	}

	/** 插入 bean：表中存在且值非 null 的字段；include 为 null 表示全部字段，exclude 中的字段不写。 */
	public static int executeInsert(Connection conn, Object bean, String table, String[] include) throws Exception {
		return executeInsert(conn, bean, table, include, null);
	}

	public static int executeInsert(Connection conn, Object bean, String table, String[] include, String[] exclude) throws Exception {
		Map<String, Field> fields = fieldMap(bean.getClass());
		StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		// Columns drive the loop, so bean fields with no column and columns with no field are both
		// skipped. E.g. a bean {id=null, name="a"} against columns ID, NAME gives INSERT INTO t
		// (NAME) VALUES (?) with params [a].
		for (String col : tableColumns(conn, table)) {
			Field f = fields.get(col.toLowerCase());
			// Null values are left out so that database defaults, such as an auto-assigned id,
			// apply instead.
			if (f == null || !wanted(col, include, exclude) || f.get(bean) == null) continue;
			cols.append(cols.length() > 0 ? "," : "").append(col);
			marks.append(marks.length() > 0 ? "," : "").append("?");
			params.add(f.get(bean));
		}
		return executeUpdate(conn, "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")", params.toArray());
	}

	/** 按 keyFields 更新 bean：除主键、exclude 外的字段（include 非 null 时仅限其中）全部写入，null 值写为 NULL。 */
	public static int executeUpdate(Connection conn, Object bean, String table, String[] keyFields, String[] exclude, String[] include) throws Exception {
		Map<String, Field> fields = fieldMap(bean.getClass());
		StringBuilder sets = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (String col : tableColumns(conn, table)) {
			Field f = fields.get(col.toLowerCase());
			// Key columns are skipped in SET and appear only in the WHERE clause that keyWhere
			// builds.
			if (f == null || contains(keyFields, col) || !wanted(col, include, exclude)) continue;
			sets.append(sets.length() > 0 ? "," : "").append(col).append("=?");
			params.add(f.get(bean));
		}
		// keyWhere appends key values after the SET values, matching the order of the ? marks.
		// E.g. columns ID, NAME with key id give UPDATE t SET NAME=? WHERE id=? and params [name,
		// id].
		String where = keyWhere(bean, fields, keyFields, params);
		return executeUpdate(conn, "UPDATE " + table + " SET " + sets + where, params.toArray());
	}

	/** 按 keyFields 删除 bean 对应的行 */
	public static int executeDelete(Connection conn, Object bean, String table, String[] keyFields) throws Exception {
		List<Object> params = new ArrayList<Object>();
		// keyWhere throws SQLException when no key is given, so a bean delete never runs without a
		// WHERE clause.
		String where = keyWhere(bean, fieldMap(bean.getClass()), keyFields, params);
		return executeUpdate(conn, "DELETE FROM " + table + where, params.toArray());
	}

	/* ------------------------------ 查询 ------------------------------ */

	/** select field from table where keyField=keyValue，取第一行，无行返回 null */
	public static String get(Connection conn, String table, String keyField, String keyValue, String field) throws SQLException {
		return queryForString(conn, "SELECT " + field + " FROM " + table + " WHERE " + keyField + "=?", new Object[] { keyValue });
	}

	/** 表中 field=value 的行数（文本形式） */
	public static String getCountByField(Connection conn, String table, String field, String value) throws SQLException {
		return queryForString(conn, "SELECT COUNT(*) FROM " + table + " WHERE " + field + "=?", new Object[] { value });
	}

	/** 第一行第一列的文本值，无行返回 null */
	public static String queryForString(Connection conn, String sql, Object[] params) throws SQLException {
		Object[] row = getOneObject2Array(conn, sql, params);
		// Types.OTHER makes getStringValue print any java.util.Date, java.sql.Time included, as a
		// full date-time. A NULL first column and an empty result both give null.
		return row == null ? null : (row[0] == null ? null : getStringValue(row[0], Types.OTHER));
	}

	public static int getTotalCount(Connection conn, String sql, Object[] params) throws SQLException {
		Object[] row = getOneObject2Array(conn, "SELECT COUNT(*) FROM (" + sql + ") t", params);
		// No row gives 0; otherwise the driver's count is narrowed to int. The alias t is there
		// because MySQL requires a name on every derived table.
		return row == null ? 0 : ((Number) row[0]).intValue();
	}

	/** 第一行的各列值，无行返回 null */
	public static Object[] getOneObject2Array(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepare(conn, sql, params);
			rs = ps.executeQuery();
			// No row returns null, not an empty array, so callers must check before indexing.
			if (!rs.next()) return null;
			Object[] row = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) row[i] = rs.getObject(i + 1);
			return row;
		} finally {
			close(rs);
			close(ps);
		}
	}

	/** 第一行，键为大写列名，无行返回空 map。以下三个 map 查询出错时抛出包装 SQLException 的 RuntimeException（TreeService 等调用处不声明异常）。 */
	public static Map<String, Object> getOneObject2MapUpper(Connection conn, String sql, Object[] params) {
		List<Map<String, Object>> list = queryMaps(conn, sql, params, true, 1);
		return list.isEmpty() ? new LinkedHashMap<String, Object>() : list.get(0);
	}

	public static List<Map<String, Object>> getAllObject2ListMapUpper(Connection conn, String sql, Object[] params) {
		return queryMaps(conn, sql, params, true, Integer.MAX_VALUE);
	}

	public static List<Map<String, Object>> getAllObject2ListMap(Connection conn, String sql, Object[] params) {
		return queryMaps(conn, sql, params, false, Integer.MAX_VALUE);
	}

	/** 所有行第一列的文本值 */
	public static String[] getAllFirstColumn2Array(Connection conn, String sql, Object[] params) throws SQLException {
		// A NULL value stays null in this list, unlike getAllColumn2Array, where getStringValue
		// turns it into "".
		List<String> values = new ArrayList<String>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepare(conn, sql, params);
			rs = ps.executeQuery();
			while (rs.next()) values.add(rs.getObject(1) == null ? null : getStringValue(rs.getObject(1), rs.getMetaData().getColumnType(1)));
		} finally {
			close(rs);
			close(ps);
		}
		return values.toArray(new String[values.size()]);
	}

	/** 每列（大写列名）所有行的文本值数组；无行时返回空 map */
	public static Map<String, String[]> getAllColumn2Array(Connection conn, String sql, Object[] params) throws SQLException {
		Map<String, String[]> result = new LinkedHashMap<String, String[]>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepare(conn, sql, params);
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			List<String[]> rows = new ArrayList<String[]>();
			while (rs.next()) {
				String[] row = new String[md.getColumnCount()];
				for (int i = 0; i < row.length; i++) row[i] = getStringValue(rs.getObject(i + 1), md.getColumnType(i + 1));
				rows.add(row);
			}
			// The !rows.isEmpty() guard leaves the map empty when nothing matched. Otherwise rows
			// turn into columns, e.g. rows [a,1] and [b,2] under columns name, n give NAME→[a,b]
			// and N→[1,2].
			for (int i = 0; !rows.isEmpty() && i < md.getColumnCount(); i++) {
				String[] col = new String[rows.size()];
				for (int r = 0; r < col.length; r++) col[r] = rows.get(r)[i];
				// Labels that differ only in case land on one key, and the later column overwrites
				// the earlier one.
				result.put(md.getColumnLabel(i + 1).toUpperCase(), col);
			}
		} finally {
			close(rs);
			close(ps);
		}
		return result;
	}

	/** 第一行映射成 bean，无行返回 null */
	public static <T> T getOneObject2Bean(Connection conn, String sql, Class<T> clazz, Object[] params) throws Exception {
		List<T> list = queryBeans(conn, sql, clazz, params, 1);
		return list.isEmpty() ? null : list.get(0);
	}

	public static <T> List<T> getAllObject2ListBean(Connection conn, String sql, Class<T> clazz, Object[] params) throws Exception {
		return queryBeans(conn, sql, clazz, params, Integer.MAX_VALUE);
	}

	/* ------------------------------ 其它 ------------------------------ */

	/** MySQL 分页：sort 非空时加 order by */
	public static String getLimitString(String sql, String sort, int offset, int limit) {
		StringBuilder buf = new StringBuilder(sql);
		if (sort != null && !sort.trim().isEmpty()) buf.append(" ORDER BY ").append(sort);
		// Uses MySQL's LIMIT offset,count form: ("SELECT * FROM t", "id", 20, 10) gives SELECT *
		// FROM t ORDER BY id LIMIT 20,10, which is rows 21 to 30.
		return buf.append(" LIMIT ").append(offset).append(",").append(limit).toString();
	}

	/** 值的文本形式：null 为 ""，日期为 yyyy-MM-dd HH:mm:ss */
	public static String getStringValue(Object value, int sqlType) {
		if (value == null) return "";
		// java.sql.Time extends java.util.Date, so the TIME check keeps it on toString (HH:mm:ss)
		// instead of printing a date part.
		if (value instanceof java.util.Date && sqlType != Types.TIME) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value);
		// toPlainString avoids exponent notation, e.g. 1E+3 prints as 1000.
		if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
		return value.toString();
	}

	/** 按参数值依次绑定 ? 的语句 */
	public static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; params != null && i < params.length; i++) ps.setObject(i + 1, params[i]);
		} catch (SQLException e) {
			// Closed here because a failed prepare never hands the statement to a caller who could
			// close it.
			close(ps);
			throw e;
		}
		return ps;
	}

	/* ------------------------------ 内部 ------------------------------ */

	private static List<Map<String, Object>> queryMaps(Connection conn, String sql, Object[] params, boolean upper, int max) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepare(conn, sql, params);
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (list.size() < max && rs.next()) {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String label = md.getColumnLabel(i);
					Object v = rs.getObject(i);// 日期时间以文本放入，页面的 JSON 才可读
					// Keys come from column labels, so SQL aliases decide the names.
					map.put(upper ? label.toUpperCase() : label.toLowerCase(), v instanceof java.util.Date ? getStringValue(v, md.getColumnType(i)) : v);
				}
				list.add(map);
			}
		} catch (SQLException e) {
			// The SQL text is added to the message so the failing query can be identified from the
			// exception.
			throw new RuntimeException(e.getMessage() + " sql:" + sql, e);
		} finally {
			close(rs);
			close(ps);
		}
		return list;
	}

	private static <T> List<T> queryBeans(Connection conn, String sql, Class<T> clazz, Object[] params, int max) throws Exception {
		List<T> list = new ArrayList<T>();
		Map<String, Field> fields = fieldMap(clazz);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = prepare(conn, sql, params);
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (list.size() < max && rs.next()) {
				T bean = clazz.newInstance();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Field f = fields.get(md.getColumnLabel(i).toLowerCase());
					Object v = f == null ? null : toFieldValue(rs, i, md.getColumnType(i), f.getType());
					// Unmatched columns and null values are skipped, so the field keeps its
					// initial value, e.g. 0 for an int.
					if (v != null) f.set(bean, v);
				}
				list.add(bean);
			}
		} finally {
			close(rs);
			close(ps);
		}
		return list;
	}

	/** 列值转换成字段类型；null 或空文本的数值返回 null（基本类型保持默认值） */
	private static Object toFieldValue(ResultSet rs, int i, int sqlType, Class<?> t) throws SQLException {
		Object v = rs.getObject(i);
		if (v == null) return null;
		if (t == String.class) return getStringValue(v, sqlType);
		if (java.util.Date.class.isAssignableFrom(t)) {
			Timestamp ts = rs.getTimestamp(i);
			// Date-typed fields are read through getTimestamp so the time of day survives.
			// Timestamp and java.util.Date fields take the Timestamp itself; other Date subtypes
			// get a java.sql.Date built from it.
			return ts == null || t == Timestamp.class || t == java.util.Date.class ? ts : new java.sql.Date(ts.getTime());
		}
		// Booleans become "1" or "0" so they can feed the numeric conversions below.
		String s = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString().trim();
		// Blank text, or a non-numeric field type, falls back to the raw value only if it already
		// fits the field, else null. E.g. a Boolean column into a Boolean field passes through,
		// while blank text into an int field leaves it unset.
		if (s.isEmpty() || !(Number.class.isAssignableFrom(t) || t.isPrimitive())) return t.isInstance(v) ? v : null;
		BigDecimal n = new BigDecimal(s);
		// Narrowing truncates: a value of 12.9 into an int field gives 12.
		if (t == int.class || t == Integer.class) return n.intValue();
		if (t == long.class || t == Long.class) return n.longValue();
		if (t == double.class || t == Double.class) return n.doubleValue();
		if (t == float.class || t == Float.class) return n.floatValue();
		if (t == short.class || t == Short.class) return n.shortValue();
		return t == BigDecimal.class ? n : null;
	}

	/** 类及父类声明的非静态字段，键为小写字段名（子类优先） */
	private static Map<String, Field> fieldMap(Class<?> clazz) {
		Map<String, Field> map = new HashMap<String, Field>();
		// Walking up from the subclass and skipping names already seen lets a subclass field hide
		// a same-named parent field. SysMenu declares only a static field, so it maps entirely
		// through SystemMenu's fields.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || map.containsKey(f.getName().toLowerCase())) continue;
				f.setAccessible(true);
				map.put(f.getName().toLowerCase(), f);
			}
		}
		return map;
	}

	private static List<String> tableColumns(Connection conn, String table) throws SQLException {
		List<String> cols = new ArrayList<String>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// WHERE 1=0 returns no rows but still yields metadata, giving the column list at the
			// cost of one extra query per bean write.
			ps = conn.prepareStatement("SELECT * FROM " + table + " WHERE 1=0");
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) cols.add(md.getColumnName(i));
		} finally {
			close(rs);
			close(ps);
		}
		return cols;
	}

	/** " WHERE k1=? AND k2=?"，主键值追加到 params */
	private static String keyWhere(Object bean, Map<String, Field> fields, String[] keyFields, List<Object> params) throws Exception {
		if (keyFields == null || keyFields.length == 0) throw new SQLException("no key fields given");
		StringBuilder where = new StringBuilder(" WHERE ");
		for (int i = 0; i < keyFields.length; i++) {
			Field f = fields.get(keyFields[i].toLowerCase());
			// A key missing from the bean is an error rather than skipped, so the WHERE clause
			// never matches on fewer keys than given.
			if (f == null) throw new SQLException("bean " + bean.getClass().getName() + " has no key field " + keyFields[i]);
			where.append(i > 0 ? " AND " : "").append(keyFields[i]).append("=?");
			params.add(f.get(bean));
		}
		return where.toString();
	}

	private static boolean wanted(String col, String[] include, String[] exclude) {
		// exclude wins over include, so a column named in both is skipped; a null include means no
		// restriction.
		return (include == null || contains(include, col)) && !contains(exclude, col);
	}

	private static boolean contains(String[] names, String col) {
		if (names == null) return false;
		for (String n : names) {
			if (n != null && n.equalsIgnoreCase(col)) return true;
		}
		return false;
	}
}
