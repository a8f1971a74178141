/*
 * Persists Paper templates in k_paper through DbUtil on a connection owned by the caller, and
 * finds the attachment holding a template's file. add, update and delete each write the bean first
 * and then record a database log entry with the bean serialized as JSON, using the inherited
 * logInfo and log members. getPaperAttachByType finds the template by type and organization, then
 * asks AttachService for the attachment indexed under "papData" and the template's papid;
 * getPaperAttach does the same for a Paper already loaded. Both return null when the paper is
 * null.
 */
package com.renreria.system.service.paper;

import com.renreria.framework.pub.log.LogTemple;
import com.renreria.framework.service.DataPersistInterface;
import com.renreria.framework.widgets.attach.Attach;
import com.renreria.util.db.DbUtil;
import com.renreria.system.service.attach.AttachService;

import java.sql.Connection;

import net.sf.json.JSONArray;

public class PaperService extends LogTemple  implements DataPersistInterface{

	@Override
	public Object query(Connection conn, Object[] objs) throws Exception {
		String sql = "SELECT * FROM k_paper WHERE papid=? ";
		// objs supplies the single papid parameter.
		return DbUtil.getOneObject2Bean(conn, sql, Paper.class,
				objs);
	}
	
	public Paper queryByType(Connection conn, String papType, String organize) throws Exception {
		String sql = "SELECT * FROM k_paper WHERE typeid=? and organId_=? ";
		return DbUtil.getOneObject2Bean(conn, sql, Paper.class,
				new Object[]{papType, organize});
	}

	@Override
	public int add(Connection conn, Object bean) throws Exception {

		// The log entry is written only after the insert returns; if it throws, nothing is logged.
		int result = DbUtil.executeInsert(conn, bean, "k_paper", null);
		logInfo.setLogData("新增文书模版表信息", "文书模版表", "k_paper",
				JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;
	}

	@Override
	public int update(Connection conn, Object bean) throws Exception {

		// Sort order and creation data are left untouched; the row is matched on papid.
		String[] exclude = { "sortflag", "oper_user_id_", "oper_time_" };
		int result = DbUtil.executeUpdate(conn, bean, "k_paper",
				new String[] { "papid" }, exclude, null);
		logInfo.setLogData("修改文书模版表信息", "文书模版表", "k_paper",
				JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;
	}

	@Override
	public int delete(Connection conn, Object bean) throws Exception {

		int result = DbUtil.executeDelete(conn, bean, "k_paper",
				new String[] { "papid" });
		logInfo.setLogData("删除文书模版表信息", "文书模版表", "k_paper",
				JSONArray.fromObject(bean).toString(), "");
		log.database(logInfo);
		return result;
	}

	
	public Attach getPaperAttachByType(Connection conn, String papType, String organize)
			throws Exception {
		Attach attach = null;
		Paper paper = this.queryByType(conn, papType, organize);
		if (paper != null) {
			AttachService attachService = new AttachService(conn);
			attach = attachService.getAttachByIndexId("papData", paper
					.getPapid());
		}
		return attach;
	}
	
	public Attach getPaperAttach(Connection conn, Paper paper)
	throws Exception {
		Attach attach = null;
		if (paper != null) {
			AttachService attachService = new AttachService(conn);
			attach = attachService.getAttachByIndexId("papData", paper
					.getPapid());
		}
		return attach;
	}
}
