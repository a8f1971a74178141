/*
 * Reads and updates SMS reminder rows in the k_sms table. Each operation that has two overloads
 * splits the work the same way. The overload taking a Connection runs the SQL on the caller's
 * connection and lets exceptions propagate. The overload without one opens a new DBConnect
 * connection, delegates to the first, and closes the connection in finally. On any exception it
 * prints the stack trace and returns null or 0 instead of throwing.
 */
package com.renreria.system.service.sms;

import com.renreria.framework.pub.db.DBConnect;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;
import java.util.List;

/**
 * 记录预约短信情况
 *
 */
public class SmsReminderService {
	public SmsReminder getSmsReminderByUUid(String uuid) throws Exception {
		SmsReminder smsReminder = null;

		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			smsReminder = getSmsReminderByUUid(conn, uuid);

		} catch (Exception e) {
			e.printStackTrace();
			// A failure therefore looks the same as a missing row: the caller sees null.
			return smsReminder;
		} finally {
			DbUtil.close(conn);
		}

		return smsReminder;
	}

	public SmsReminder getSmsReminderByUUid(Connection conn, String uuid)
			throws Exception {
		String sql = "SELECT * FROM k_sms WHERE UUID=? ";
		return DbUtil.getOneObject2Bean(conn, sql,
				SmsReminder.class, new Object[] { uuid });
	}

	/**
	 * 查询用户创建的 emergency 为 3 或 5 的短信，按创建时间倒序
	 *
	 * @param conn
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	public List<SmsReminder> getSmsRemindersByUser(Connection conn,
			String userId) throws Exception {
		String sql = "SELECT * FROM k_sms WHERE createuser=? and (emergency=? or emergency=?) order by createdatetime desc";
		return DbUtil.getAllObject2ListBean(conn,
				sql, SmsReminder.class, new Object[] { userId, "3", "5" });
	}

	public int setSmsReminderStatus(Connection conn, String uuid, String status)
			throws Exception {
		// uuid 为逗号分隔的多个 UUID，每个绑定为一个参数
		String[] uuids = uuid.split(",", -1);
		// For example, uuid "a,b" with status "3" gives UPDATE k_sms SET emergency=? WHERE UUID IN
		// (?,?) with params ["3","a","b"]. The limit -1 keeps empty pieces, so "a," yields a
		// second placeholder bound to an empty string.
		StringBuilder sql = new StringBuilder("UPDATE k_sms SET emergency=? WHERE UUID IN (");
		Object[] params = new Object[uuids.length + 1];
		params[0] = status;
		for (int i = 0; i < uuids.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
			params[i + 1] = uuids[i];
		}
		sql.append(")");
		return DbUtil.executeUpdate(conn, sql.toString(), params);
	}

	public int save(SmsReminder smsReminder, String editType) throws Exception {
		int n = 0;
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			n = save(conn, smsReminder, editType);

		} catch (Exception e) {
			e.printStackTrace();
			return n;
		} finally {
			DbUtil.close(conn);
		}

		return n;

	}

	public int save(Connection conn, SmsReminder smsReminder, String editType) throws Exception {
		int n = 0;
		String sql = "";
		// Only the delete branch assigns n, so the method returns a row count only for delete; add
		// and update return 0. An editType matching none of the three does nothing, and a null
		// editType throws at trim.
		if ("add".equals(editType.trim())) {
			DbUtil.executeInsert(conn, smsReminder, "k_sms", null);
		} else if ("update".equals(editType.trim())) {
			// Keeps senddatetime and property out of the update so they change only through
			// smsUpdate; uuid is the match key.
			String[] exclude = { "senddatetime", "property" };
			DbUtil.executeUpdate(conn, smsReminder, "k_sms",
					new String[] { "uuid" }, exclude, null);
		} else if ("delete".equals(editType.trim())) {
			sql = "DELETE FROM k_sms WHERE UUID = ?";
			n = DbUtil.executeUpdate(conn, sql,
					new Object[] { smsReminder.getUuid() });
		}
		return n;
	}

	public int smsUpdate(SmsReminder smsReminder) throws Exception {
		int n = 0;
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			n = smsUpdate(conn, smsReminder);

		} catch (Exception e) {
			e.printStackTrace();
			return n;
		} finally {
			DbUtil.close(conn);
		}
		return n;
	}

	public int smsUpdate(Connection conn, SmsReminder smsReminder)
			throws Exception {
		String sql = "UPDATE K_SMS SET senddatetime=?,property=? WHERE UUID=? ";
		return DbUtil.executeUpdate(conn, sql, new Object[] {
				smsReminder.getSenddatetime(), smsReminder.getProperty(),
				smsReminder.getUuid() });
	}
}
