/*
 * Builds formatted serial codes from a counter row in k_autocode, or from a per-organization row
 * in k_autocode_child when the type's state is "是" and the session carries an organ id.
 * getAutoCode resolves the type, peekCurrentSeries loads the row, reduction resets the counter
 * when its period has changed, the format's ${...} placeholders are expanded, and setSeries writes
 * the advanced counter back. bOrgan is set by peekCurrentSeries and read by reduction and
 * setSeries, so the peek must come first. Unless a connection was given through setConn, each
 * helper hands conn to DbUtil.close when done and the next helper reopens it once it reports
 * closed.
 */
package com.renreria.system.service.autocode;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.system.service.autocode.model.AutoCode;

import java.sql.Connection;
import java.util.Map;

import static com.renreria.framework.pub.util.StringTools.checkNull;
import static com.renreria.framework.pub.util.StringTools.getCurDate2;
import static com.renreria.framework.pub.util.StringTools.getCurYear;
import static com.renreria.framework.pub.util.StringTools.getCurYearMonth;
import static com.renreria.framework.pub.util.StringTools.getCurYearMonth2;

/**
 * 系统自动编号生成类
 * 
 * @类名 AutoCodeService.java
 */
public class AutoCodeService {

	private final String TABLENAME = "k_autocode";
	private final String TABLENAMECHILD = "k_autocode_child";
	/**
	 * Record used by the latest getAutoCode call, or null when its lookup failed.
	 */
	private AutoCode UVO_CUR_AC = null;

	private UserSession userSession = null;

	/**
	 * Recomputed on every peekCurrentSeries call; reduction and setSeries read it to choose the
	 * child table and add the organid_ filter.
	 */
	private boolean bOrgan = false; // 是否按组织机构编码

	public UserSession getUserSession() {
		return userSession;
	}

	public void setUserSession(UserSession userSession) {
		this.userSession = userSession;
	}

	private Connection conn = null;
	/**
	 * Becomes true on setConn and is never reset, after which no helper closes the connection.
	 */
	private boolean isOutConn = false;

	public void setConn(Connection conn) {
		this.conn = conn;
		this.isOutConn = true;
	}

	private AutoCode peekCurrentSeries(String Atype) throws Exception {
		AutoCode uvoAutoCode = null;

		try {
			if (Atype == null)
				Atype = "";
			if (Atype.equals(""))
				throw new Exception("没有指定编号种类");
			// A previous helper may have closed the connection, so a fresh one is opened.
			if (conn == null || conn.isClosed()) {
				conn = new DBConnect().getConnect();
			}
			DbUtil db = new DbUtil(conn);

			Map<String, String> m = db.get(TABLENAME, "atype", Atype);
			if (m != null && m.size() > 0) {
				uvoAutoCode = new AutoCode();
				uvoAutoCode.setUuid(checkNull(m.get("uuid")));
				uvoAutoCode.setAtype(checkNull(m.get("atype")));
				uvoAutoCode.setTypename(checkNull(m.get("typename")));
				// Integer.valueOf throws on a null or non-numeric column; the catch below then
				// turns the result into null.
				uvoAutoCode.setCurnum(Integer.valueOf(m.get("curnum")));
				uvoAutoCode.setShowlen(Integer.valueOf(m.get("showlen")));
				uvoAutoCode.setInitnum(Integer.valueOf(m.get("initnum")));
				uvoAutoCode.setFormat(checkNull(m.get("format")));
				uvoAutoCode.setFlag(checkNull(m.get("flag")));
				uvoAutoCode.setJudge(checkNull(m.get("judge")));
				uvoAutoCode.setProperty(checkNull(m.get("property")));
				uvoAutoCode.setState(checkNull(m.get("state")));

				String state = uvoAutoCode.getState();
				bOrgan = false;
				// Organ-scoped numbering applies only with state "是" and a session organ id;
				// otherwise the main row's counter is used.
				if ("是".equals(state) && userSession != null && userSession.getUserOrganId() != null) {
					bOrgan = true;
					String organ = checkNull(userSession.getUserOrganEnName());
					String organId = checkNull(userSession.getUserOrganId());
					m = db.getMap("select * from " + TABLENAMECHILD + " where atype=? and organid_ = ? ", Atype, organId);

					// First use by this organ inserts a child row copied from the main row, with a
					// new uuid and curnum starting at initnum.
					if (m == null || m.size() == 0) {
						uvoAutoCode.setUuid(StringTools.getUUID());
						uvoAutoCode.setCurnum(uvoAutoCode.getInitnum());
						uvoAutoCode.setOper_time_(StringTools.getCurDatetime());
						uvoAutoCode.setOper_user_id_(userSession.getUserId());
						uvoAutoCode.setOper_user_name_(userSession.getUserName());
						uvoAutoCode.setUpdate_time_(StringTools.getCurDatetime());
						uvoAutoCode.setUpdate_user_id_(userSession.getUserId());
						uvoAutoCode.setUpdate_user_name_(userSession.getUserName());
						uvoAutoCode.setOrgan(organ);
						uvoAutoCode.setOrganid_(organId);
						com.renreria.util.db.DbUtil.executeInsert(conn, uvoAutoCode, TABLENAMECHILD, null);
					} else {
						// The stored organ name is rewritten when the session's English organ name
						// differs.
						if (!organ.equals(checkNull(m.get("organ")))) {
							db.execute("UPDATE " + TABLENAMECHILD + " SET organ=? WHERE atype=? and organId_ = ? ",
									new Object[] { organ, Atype, organId });
							uvoAutoCode.setOrgan(organ);
						}else{
							uvoAutoCode.setOrgan(checkNull(m.get("organ")));
						}
						uvoAutoCode.setUuid(checkNull(m.get("uuid")));
						uvoAutoCode.setAtype(checkNull(m.get("atype")));
						uvoAutoCode.setTypename(checkNull(m.get("typename")));
						uvoAutoCode.setCurnum(Integer.valueOf(m.get("curnum")));
						uvoAutoCode.setShowlen(Integer.valueOf(m.get("showlen")));
						uvoAutoCode.setInitnum(Integer.valueOf(m.get("initnum")));
						uvoAutoCode.setFormat(checkNull(m.get("format")));
						uvoAutoCode.setFlag(checkNull(m.get("flag")));
						uvoAutoCode.setJudge(checkNull(m.get("judge")));
						uvoAutoCode.setProperty(checkNull(m.get("property")));
						uvoAutoCode.setState(checkNull(m.get("state")));
					}
				}
				// The period reset applies to whichever row was loaded, main or child.
				reduction(db, uvoAutoCode);
			} // end if
		} catch (Exception e) {
			// Any failure is printed and yields null, which getAutoCode reports as "_false".
			e.printStackTrace();
			uvoAutoCode = null;
		} finally {
			if (!isOutConn)
				DbUtil.close(conn);
		}
		return uvoAutoCode;
	}

	/*
	 * 种类参数复位
	 */
	private void reduction(DbUtil db, AutoCode uvoAutoCode) throws Exception {
		String flag = checkNull(uvoAutoCode.getFlag());
		String judge = checkNull(uvoAutoCode.getJudge());
		String env = "";
		// An unknown flag leaves env empty, so the row is reset only if judge is non-empty, and
		// then judge becomes empty. With flag "月" and judge holding an earlier month, env differs
		// and curnum returns to initnum.
		if ("日".equals(flag)) { // 以天为周期
			env = getCurDate2();
		} else if ("月".equals(flag)) { // 以月为周期
			env = getCurYearMonth();
		} else if ("年".equals(flag)) { // 以年为周期
			env = getCurYear();
		}
		if (!env.equals(judge)) { // 复位条件成立
			String table = bOrgan ? TABLENAMECHILD : TABLENAME;
			String sql = new StringBuilder("update ").append(table).append(" set judge = ? ,curnum = initnum where atype= ?  ").toString();
			String[] params = new String[] { env, uvoAutoCode.getAtype() };
			// On the child table, only the current user's organ is reset.
			if (bOrgan) {
				sql += " and organid_ = ? ";
				params = new String[] { env, uvoAutoCode.getAtype(), checkNull(userSession.getUserOrganId()) };
			}
			db.execute(sql, params);
			// The in-memory record mirrors the database reset so numbering restarts from initnum.
			uvoAutoCode.setCurnum(uvoAutoCode.getInitnum());
			uvoAutoCode.setJudge(env);
		} // end if
	}

	/**
	 * 取环境变量的值的名称 <br/>
	 * regEx = "\\$\\{(.*)\\}(.*)";
	 * 
	 * @参数 @param text
	 * @参数 @return
	 * @返回 String
	 */
	private String getEnv(String text) {
		// Expects text starting with "${" and returns the name up to the first "}", e.g.
		// "${1F0}-X" gives "1F0"; with no "}" the substring call throws.
		int index = text.indexOf("}");
		return text.substring(2, index);
	}

	/**
	 * 返回不足ilen的字符
	 * 
	 * @参数 @param values
	 * @参数 @param len
	 * @参数 @param fchar
	 * @参数 @return
	 * @参数 @throws Exception
	 * @返回 String
	 */
	private String fillChar(int values, int len, char fchar, char aorb) throws Exception {
		String st_temp = "";
		int int_len = -1;
		st_temp = String.valueOf(values);
		int_len = st_temp.length();
		// Pads only up to len and never truncates: 7, len 4, 'a' gives "0007", while 12345 stays
		// "12345". 'a' prepends, 'b' appends, any other aorb adds nothing.
		if (len >= int_len) {
			for (int i = 1; i <= len - int_len; i++) {
				if (aorb == 'a') {
					st_temp = fchar + st_temp;
				} else if (aorb == 'b') {
					st_temp += fchar;
				}
			}
			return st_temp;
		} else {
			return st_temp;
		}
	}

	/**
	 * Left padding, used for the ${1F...} placeholders.
	 */
	private String fillChar(int values, int len, char fchar) throws Exception {
		return fillChar(values, len, fchar, 'a');
	}

	/**
	 * 更新自动编号记录
	 * 
	 * @参数 @param Atype
	 * @参数 @param ai
	 * @返回 void
	 */
	private void setSeries(String Atype, int ai) throws Exception {
		try {
			if (conn == null || conn.isClosed()) {
				conn = new DBConnect().getConnect();
			}
			if (checkNull(Atype).equals(""))
				throw new Exception("没有指定编号种类");

			// bOrgan comes from the preceding peekCurrentSeries, so the update hits the same row
			// that was read.
			String table = bOrgan ? TABLENAMECHILD : TABLENAME;
			String sql = new StringBuilder("update ").append(table).append(" set curnum = ? where atype= ?  ").toString();
			// ai is the last number issued, so the next call starts counting from it.
			String[] params = new String[] { checkNull(ai), Atype };
			if (userSession != null) {
				String organId = checkNull(userSession.getUserOrganId());
				if (bOrgan) {
					sql += " and organid_ = ? ";
					params = new String[] { checkNull(ai), Atype, organId };
				}
			}

			DbUtil db = new DbUtil(conn);
			db.execute(sql, params);
		} catch (Exception e) {
			throw e;
		} finally {
			if (!isOutConn)
				DbUtil.close(conn);
		}
	}

	/**
	 * 根据类型名称获取编码类型
	 * 
	 * @参数 @param typename
	 * @返回 String
	 */
	private String getAutoCodeName(String typename) throws Exception {
		try {
			if (conn == null || conn.isClosed()) {
				conn = new DBConnect().getConnect();
			}
			DbUtil db = new DbUtil(conn);
			// Looks up the atype whose typename equals the argument; empty when none is found or
			// on error.
			return checkNull(db.get(TABLENAME, "typename", typename, "atype"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!isOutConn)
				DbUtil.close(conn);
		}
		return "";
	}

	/**
	 * 自动编号方法，返回字符串如果前面为_false表示发生错误
	 * 
	 * @参数 @param aType
	 * @参数 @return
	 * @参数 @throws Exception
	 * @返回 String
	 */
	public synchronized String getAutoCode(String aType) throws Exception {
		// No extension values, so any ${EXT...} placeholder throws.
		return getAutoCode(aType, null);
	}

	/**
	 * 自动编号方法，返回字符串如果前面为_false表示发生错误
	 * 
	 * @参数 @param aType
	 * @参数 @param exts
	 * @参数 @return
	 * @参数 @throws Exception
	 * @返回 String
	 */
	public synchronized String getAutoCode(String aType, String exts[]) throws Exception {
		// A missing type or record is reported as "_false" rather than thrown; bad EXT
		// configuration still throws.
		if (aType == null || aType.trim().equals(""))
			return "_false";
		// The argument may be a type name, mapped here to its atype; otherwise it is used as
		// given.
		String at = getAutoCodeName(aType);
		if (!checkNull(at).equals(""))
			aType = at;
		AutoCode uvoAutoCode = peekCurrentSeries(aType);
		UVO_CUR_AC = uvoAutoCode;
		if (uvoAutoCode == null)
			return "_false";
		else {
			// curnum holds the last issued number; each numeric placeholder increments before use,
			// so two of them consume two numbers.
			int ai = -1; // 流水号
			int codeLen = -1; // 自动编号长度
			ai = uvoAutoCode.getCurnum();
			codeLen = uvoAutoCode.getShowlen();
			String strConf = uvoAutoCode.getFormat();
			String strResult = "";
			int idx = 0;
			int oldIdx = 0;
			// Placeholders are scanned left to right, and oldIdx marks where the previous one
			// ended so the literal text between is copied.
			for (idx = strConf.indexOf("${"); idx >= 0; idx = strConf.indexOf("${", oldIdx)) {
				String env = getEnv(strConf.substring(idx));
				strResult += strConf.substring(oldIdx, idx);
				// ${1} appends the number unpadded, ${1F} pads with '0' to showlen, and ${1Fx}
				// pads with x. With curnum 41, showlen 4 and format "A${1F0}", the result is
				// "A0042" and 42 is stored.
				if (env.equals("1")) {
					ai++;
					strResult += ai;
				} else if (env.startsWith("1F")) {
					ai++;
					char fc = '0'; // fill char
					if (env.length() >= 3)
						fc = env.charAt(2);
					strResult += fillChar(ai, codeLen, fc);
				} else if (env.equals("CURYEAR")) {// 当年的字符
					String strYear = getCurYear();
					strResult += strYear;
				} else if (env.equals("CURYEARMONTH")) {// 当年月的字符
					String strYearMonth = getCurYearMonth();
					strResult += strYearMonth;
				} else if (env.equals("CURYEARMONTH2")) {// 当年月的字符
					String strYearMonth = getCurYearMonth2();
					strResult += strYearMonth;
				} else if (env.equals("CURDATE")) {// 当前的年月日
					String strDate = getCurDate2();
					strResult += strDate;
				} else if (env.equals("ORGAN")) {// 当前用户的组织机构
					String strOrgan = "";
					if (userSession != null)
						strOrgan = checkNull(userSession.getUserOrganEnName());
					strResult += strOrgan;
				} else if (env.startsWith("EXT")) {// 扩展参数
					// ${EXT} means ${EXT1}; ${EXTn} takes exts[n-1], 1-based, and null entries
					// become empty; n of 0 fails on a negative index.
					String extNum = "1";
					if (env.length() > 3)
						extNum = env.substring(3);
					int iExtNum = new Integer(extNum);
					if (exts == null || iExtNum > exts.length)
						throw new Exception("自动编号配置错误,扩展信息长度非法[" + strConf + "]");
					String strExt = exts[iExtNum - 1];
					if (strExt == null)
						strExt = "";
					strResult += strExt;
				}
				// Skips "${", the name and "}"; unrecognised names add nothing to the result.
				oldIdx = idx + 2 + env.length() + 1;
			}
			// Appends the literal text after the last placeholder.
			strResult += strConf.substring(oldIdx);

			// The counter is written back even when the format has no numeric placeholder, leaving
			// it unchanged.
			setSeries(aType, ai);
			// Keeps the cached record's curnum in step with the stored value.
			if (UVO_CUR_AC != null)
				UVO_CUR_AC.setCurnum(ai);
			return strResult;
		}
	}

}
