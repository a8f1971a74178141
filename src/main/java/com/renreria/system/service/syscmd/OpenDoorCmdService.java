/*
 * Queues door-controller commands by inserting rows into ja_opendoorcmd, and reads a row back by
 * UUID. myAddPerson builds up to two commands for a user: an add-person command and, when the user
 * has a fingerprint value, a register-finger command. Each gets a fresh UUID, an increasing order2
 * counter and operator fields copied from that same user. Quoted arguments pass through
 * escapeQuote, so a single quote inside them cannot end the quoted argument early.
 */
package com.renreria.system.service.syscmd;

import com.renreria.framework.pub.db.DBConnect;
import com.renreria.system.service.user.User;
import com.renreria.util.date.DateUtils;
import com.renreria.util.db.DbUtil;
import com.renreria.util.string.StringUtil;

import java.sql.Connection;

public class OpenDoorCmdService {
	public OpenDoorCmd getOpenDoorCmdById(String uuid) throws Exception {
		OpenDoorCmd openDoorCmd = null;

		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			String sql = "SELECT * FROM ja_opendoorcmd WHERE UUID=? ";
			openDoorCmd = DbUtil.getOneObject2Bean(conn, sql, OpenDoorCmd.class, new Object[] { uuid });
		} catch (Exception e) {
			e.printStackTrace();
			return openDoorCmd;
		} finally {
			DbUtil.close(conn);
		}

		return openDoorCmd;
	}

	/**
	 * 指令中单引号内的参数：其中的单引号写两遍
	 * 
	 * @param value
	 * @return
	 */
	public static String escapeQuote(String value) {
		// String.valueOf turns null into the text null, so a missing value is written as 'null'
		// rather than throwing; for example, O'N becomes O''N.
		return String.valueOf(value).replace("'", "''");
	}

	public int addDoorCmd(Connection conn, Object bean) throws Exception {
		return DbUtil.executeInsert(conn, bean, "ja_opendoorcmd", null);
	}

	/**
	 * 添加一个人员 的所有指令
	 * 
	 * @param applyUser
	 * @throws Exception
	 */
	public void myAddPerson(User applyUser) throws Exception {

		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			// Counter for order2: the first command gets 0, and the fingerprint command, if any,
			// gets 1.
			int i = 0;

			OpenDoorCmd openDoorCmd = new OpenDoorCmd();
			openDoorCmd.setUuid(StringUtil.getUUID());
			openDoorCmd.setOrder1(DateUtils.getCurrentDateTime());
			openDoorCmd.setOrder2((i++) + "");
			// Id and name are placed between single quotes, a quote in the name written twice. For
			// example, id u1 and name O'N give myAddPerson('u1','O''N');
			openDoorCmd.setCmd(new StringBuilder("myAddPerson('").append(applyUser.getId()).append("','").append(escapeQuote(applyUser.getName())).append("');").toString());
			openDoorCmd.setForeignid(applyUser.getId());
			openDoorCmd.setCasenumber("");
			openDoorCmd.setOper_user_id_(applyUser.getId());
			openDoorCmd.setOper_user_name_(applyUser.getName());
			openDoorCmd.setOper_time_(DateUtils.getCurrentDateTime());
			openDoorCmd.setOrganid_(applyUser.getDepartid());

			// Each insert runs separately on the same connection, so the add-person insert is
			// issued before the fingerprint condition is checked.
			addDoorCmd(conn, openDoorCmd);

			// 添加指纹
			if (null != applyUser.getClientDogSysUi() && !applyUser.getClientDogSysUi().equals("")) {
				openDoorCmd = new OpenDoorCmd();
				openDoorCmd.setUuid(StringUtil.getUUID());
				openDoorCmd.setOrder1(DateUtils.getCurrentDateTime());
				openDoorCmd.setOrder2((i++) + "");
				openDoorCmd.setCmd(new StringBuilder("myRegisterFinger('").append(applyUser.getId()).append("','").append(escapeQuote(applyUser.getClientDogSysUi())).append("');").toString());
				openDoorCmd.setForeignid(applyUser.getId());
				openDoorCmd.setCasenumber("");
				openDoorCmd.setOper_user_id_(applyUser.getId());
				openDoorCmd.setOper_user_name_(applyUser.getName());
				openDoorCmd.setOper_time_(DateUtils.getCurrentDateTime());
				openDoorCmd.setOrganid_(applyUser.getDepartid());

				addDoorCmd(conn, openDoorCmd);
			}

		} catch (Exception e) {
			// Any failure is printed and swallowed, so callers cannot tell whether zero, one or
			// two commands were inserted.
			e.printStackTrace();
			return;
		} finally {
			DbUtil.close(conn);
		}
	}

}
