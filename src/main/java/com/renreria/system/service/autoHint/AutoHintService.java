/*
 * Reads and writes rows of s_autohintselect for AutoHint beans. query, getAutoHintByUUId, update,
 * updateAutoHint and delete match a row by its uuid column, while getAutoHintById goes by the id
 * column. add, delete and updateAutoHint each refill the inherited logInfo with an action label
 * and the bean serialized through JSONArray.fromObject, then pass it to log.database once the
 * database call has returned; update writes no log entry. updateAutoHint builds its own UPDATE
 * statement and wraps failures in RuntimeException, while the other methods let exceptions reach
 * the caller.
 */
package com.renreria.system.service.autoHint;

import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.sf.json.JSONArray;

public class AutoHintService extends LogTemple implements DataPersistInterface {
	@Override
	public Object query(Connection conn, Object[] objs) throws Exception {
		// objs supplies the value for the single uuid placeholder.
		String sql = "SELECT * FROM s_autohintselect WHERE uuid=? ";
		return DbUtil.getOneObject2Bean(conn, sql, AutoHint.class, objs);
	}

	/**
	 * Never returns null. With no matching row the result is an empty bean; when the query throws,
	 * the exception reaches the caller.
	 */
	public AutoHint getAutoHintByUUId(Connection conn, String uuid) throws Exception {
		AutoHint ah = new AutoHint();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT * FROM s_autohintselect WHERE uuid=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, uuid);
			rs = ps.executeQuery();
			if (rs.next()) {
				ah.setUuid(rs.getString("UUID"));
				// A null or non-numeric ID throws here, and the exception reaches the caller.
				ah.setId(Integer.valueOf(rs.getString("ID")));
				ah.setStrinitsql(rs.getString("STRINITSQL"));
				ah.setStrsql(rs.getString("STRSQL"));
				ah.setStrchecksql(rs.getString("STRCHECKSQL"));
				ah.setMemo(rs.getString("MEMO"));
				ah.setSystemId(rs.getString("SYSTEMID"));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Both handles are handed to DbUtil.close whether the query succeeded or threw.
			DbUtil.close(ps);
			DbUtil.close(rs);
		}
		return ah;
	}

	/**
	 * Delegates to DbUtil.getCountByField with table s_autohintselect, column id and the given
	 * value, and returns its string result unchanged.
	 */
	public String getAutoHintById(Connection conn, String id) throws Exception {
		return DbUtil.getCountByField(conn, "s_autohintselect", "id", id);
	}

	@Override
	public int add(Connection conn, Object bean) throws Exception {
		int result = DbUtil.executeInsert(conn, bean, "s_autohintselect", null);

		logInfo.setLogData("新增下拉配置表信息", "下拉配置表", "s_autohintselect", JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;
	}

	@Override
	public int update(Connection conn, Object bean) throws Exception {
		// systemId is passed as the exclude list and uuid as the key column list.
		String[] exclude = { "systemId" };
		return DbUtil.executeUpdate(conn, bean, "s_autohintselect", new String[] { "uuid" }, exclude, null);
	}

	public int updateAutoHint(Connection conn, AutoHint autoHint) {
		int result = 0;
		// Placeholder order in this SQL must match objs: six SET values, then uuid for the WHERE
		// clause; adding a column to SET means inserting its value into objs before getUuid().
		String sql = " update s_autohintselect \n set id=?,"
				+ "strinitsql = ?,strsql = ?,strchecksql = ?,memo = ?,systemId = ? \n where uuid = ?";
		Object[] objs = { autoHint.getId(), autoHint.getStrinitsql(), autoHint.getStrsql(), autoHint.getStrchecksql(),
				autoHint.getMemo(), autoHint.getSystemId(), autoHint.getUuid() };
		try {
			result = DbUtil.executeUpdate(conn, sql, objs);
			logInfo.setLogData("修改下拉配置表信息", "下拉配置表", "s_autohintselect", JSONArray.fromObject(autoHint).toString(),
					"");
			log.database(logInfo);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	@Override
	public int delete(Connection conn, Object bean) throws Exception {
		int result = DbUtil.executeDelete(conn, bean, "s_autohintselect", new String[] { "uuid" });
		logInfo.setLogData("删除下拉配置表信息", "下拉配置表", "s_autohintselect", JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;
	}

}
