/*
 * Serves the s_sysmenu table over one JDBC connection, as flat lookups and as nested maps for a
 * tree widget. The public getMenuTree makes one folder per row of s_system. Under each folder it
 * puts an optional home-page group and then the menu rows, found one level at a time by parentid.
 * getPopedemTree then walks a built tree in place and ticks the nodes whose id appears in a
 * permission string. The other methods read a menu's action path, validation flag, parent list and
 * index pages, or delete a menu by id.
 */
package com.renreria.system.service.sysmenu;

import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.system.service.cache.Cache;
import com.renreria.system.service.systemManger.SystemManger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SysMenuService {
	/**
	 * Shared by every query method except deleteSysMenuById, which takes its own connection; the
	 * no-argument constructor leaves it null. Statements and result sets are closed here, but the
	 * connection itself is never closed by this class.
	 */
	private Connection conn = null;

	public SysMenuService() {
	}

	public SysMenuService(Connection conn) {
		this.conn = conn;
	}

	/**
	 * Returns "menu_id--name" strings in menu_id order, for example "0102--Users", one per
	 * distinct row with a non-zero depth.
	 */
	public Vector<String> getParentid(String sysId) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			Vector<String> vc = new Vector<String>();
			ps = conn.prepareStatement("SELECT DISTINCT menu_id,NAME,depth FROM s_sysmenu WHERE DEPTH<>0 AND sysid=? ORDER BY menu_id");
			ps.setString(1, sysId);
			rs = ps.executeQuery();
			while (rs.next()) {
				if (!rs.getString(3).equals("0")) {
					String entry = rs.getString(1) + "--" + rs.getString(2);
					vc.add(entry);
				}
			}
			return vc;
		} catch (Exception e) {
			throw new Exception("访问失败：" + e.getMessage(), e);
		} finally {
			DbUtil.close(rs);
			DbUtil.close(ps);
		}
	}

	public String getIdByMenuId(String menuid) throws Exception {
		DbUtil.checkConn(conn);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String id = "";
			// If several rows match, the loop keeps the id of the last one; with no match the
			// result is an empty string.
			String sql = "select id from s_sysmenu where parentid!='000' and  menu_id=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, menuid);

			rs = ps.executeQuery();
			while (rs.next()) {
				id = rs.getString(1);
			}

			return id;
		} catch (Exception e) {
			throw new Exception("访问失败：" + e.getMessage(), e);
		} finally {
			DbUtil.close(rs);
			DbUtil.close(ps);
		}
	}

	/**
	 * 获取菜单的访问路径，并附加 menuid 参数
	 * 
	 * @param menuId
	 *            菜单id
	 */
	public String getMenuAct(String menuId) throws Exception {
		DbUtil.checkConn(conn);
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Stays "error_page.jsp" with no menuid appended when no row has this id.
		String act = "error_page.jsp";
		try {
			String sql = "select act from s_sysmenu where id=? ";
			ps = conn.prepareStatement(sql);
			ps.setString(1, menuId);

			rs = ps.executeQuery();
			if (rs.next()) {
				act = StringTools.checkNull(rs.getString(1));
				if ("".equals(act)) {
					act = "error_page.jsp";
				}
				// Appends the menuid with the right separator: "list.jsp" with id 12 becomes
				// "list.jsp?menuid=12", and "a.jsp?x=1" becomes "a.jsp?x=1&menuid=12"; an empty
				// act gives "error_page.jsp?menuid=12".
				if (act.indexOf("?") >= 0) {
					act = act + "&";
				} else {
					act = act + "?";
				}
				act = act + "menuid=" + menuId;
			}
		} catch (Exception e) {
			throw new Exception("获取菜单路径出错：" + e.getMessage(), e);
		} finally {
			DbUtil.close(rs);
			DbUtil.close(ps);
		}
		return act;
	}

	/**
	 * 获取菜单的 isvalidate 值，为空时返回 "-1"
	 * 
	 * @param menuId
	 *            菜单id
	 */
	public String getMenuValidate(String menuId) throws Exception {
		DbUtil.checkConn(conn);
		PreparedStatement ps = null;
		ResultSet rs = null;
		String validate = "-1";
		try {
			String sql = "select isvalidate from s_sysmenu where id=? ";
			ps = conn.prepareStatement(sql);
			ps.setString(1, menuId);

			rs = ps.executeQuery();
			if (rs.next()) {
				validate = rs.getString(1);
			}
		} catch (Exception e) {
			throw new Exception("获取菜单人员角色：" + e.getMessage(), e);
		} finally {
			DbUtil.close(rs);
			DbUtil.close(ps);
		}
		// A missing row or an empty string gives "-1"; a SQL NULL in the column is returned as
		// null.
		return "".equals(validate) ? "-1" : validate;
	}

	/**
	 * 按系统构建菜单树
	 * 
	 * @param parentId
	 * @throws Exception
	 */
	public List<Map<String, Object>> getMenuTree(String parentId) throws Exception {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		DbUtil db = new DbUtil(conn);
		String sql = "SELECT * FROM s_system order by sysname ";
		// Loaded in sysname order, so the top-level folders appear in that order; each folder id
		// is "s_" plus the sysid.
		List<SystemManger> systemMangers = com.renreria.util.db.DbUtil.getAllObject2ListBean(conn, sql, SystemManger.class, null);
		for (SystemManger systemManger : systemMangers) {

			String sysId = systemManger.getSysid();
			String sysName = systemManger.getSysname();
			Map<String, Object> m = new HashMap<String, Object>();
			Map<String, String> n = new HashMap<String, String>();
			n.put("menuversion", sysName);
			n.put("autoid", "1831");
			String menuversion = StringTools.checkNull(n.get("menuversion"));
			m.put("cls", "folder");
			m.put("leaf", false);
			m.put("checked", false);
			m.put("id", "s_" + sysId);
			m.put("text", menuversion);
			m.putAll(n);

			// The home-page group, when present, comes first in the children list, ahead of the
			// root-level menus.
			List<Map<String, Object>> lst = getHomePageTree(db, sysId);
			if (lst != null && lst.size() > 0) {
				lst.addAll(getMenuTree(parentId, menuversion, sysId));
				m.put("children", lst);
			} else {
				m.put("children", getMenuTree(parentId, menuversion, sysId));
			}
			l.add(m);
		}
		return l;
	}

	private List<Map<String, Object>> getHomePageTree(DbUtil db, String sysId) throws Exception {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		// Menu rows whose ctype is '02' get the suffix '-按钮' appended to their name.
		String sql = " SELECT distinct depth,menu_id,concat(name,convert(if(ctype='02','-按钮','') using gbk)) as NAME,ctype,parentid,id  from s_sysmenu  where target = 'homePage' and sysid=?"
				+ " order by menu_id ";

		List<Map<String, String>> list = queryList(sql, sysId);
		// Returns either an empty list or a list holding one "首页" folder, whose children are leaf
		// nodes, one per homePage menu row.
		if (list != null && list.size() > 0) {
			Map<String, Object> mm = new HashMap<String, Object>();
			List<Map<String, Object>> l1 = new ArrayList<Map<String, Object>>();
			mm.put("cls", "folder");
			mm.put("leaf", false);
			mm.put("checked", false);
			mm.put("id", "s_homePage_" + sysId);
			mm.put("text", "首页");

			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> m = new HashMap<String, Object>();
				Map<String, String> n = list.get(i);
				String name = StringTools.checkNull(n.get("name"));
				String ctype = StringTools.checkNull(n.get("ctype"));
				m.put("cls", "folder");
				m.put("leaf", true);
				m.put("checked", false);
				m.put("text", name);
				m.put("ctype", ctype);
				// Copies every selected column (depth, menu_id, name, ctype, parentid, id) into
				// the node, so the node id is the menu's own id.
				m.putAll(n);
				l1.add(m);
			}
			mm.put("children", l1);
			l.add(mm);
			return l;
		}
		return l;
	}

	/**
	 * Depth-first build that issues one query per node. Recursion stops at rows with no children,
	 * so the parentid links must not form a cycle or it never returns.
	 */
	private List<Map<String, Object>> getMenuTree(String parentId, String menuversion, String sysId) throws Exception {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		String sql = "SELECT distinct depth,menu_id,concat(name,convert(if(ctype='02','-按钮','') using gbk)) as NAME,ctype,parentid,id  "
				+ "\tFROM s_sysmenu a " + "\tWHERE a.parentid = ? and sysid=? "
				+ "\torder by menu_id";

		List<Map<String, String>> list = queryList(sql, parentId, sysId);
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> m = new HashMap<String, Object>();
			Map<String, String> n = list.get(i);
			String menuid = StringTools.checkNull(n.get("menu_id"));
			String name = StringTools.checkNull(n.get("name"));
			String depth = StringTools.checkNull(n.get("depth"));
			String ctype = StringTools.checkNull(n.get("ctype"));
			m.put("cls", "folder");
			// Only a depth of exactly "0" marks a leaf, but children are still queried and set for
			// every node, often as an empty list.
			m.put("leaf", "0".equals(depth));
			m.put("checked", false);
			m.put("text", name);
			m.put("ctype", ctype);
			m.putAll(n);
			m.put("children", getMenuTree(menuid, menuversion, sysId));
			l.add(m);
		}
		return l;
	}

	/**
	 * Binds each parameter as a string in the order given and returns one map per row. SQL NULL
	 * values are kept as null.
	 */
	private List<Map<String, String>> queryList(String sql, String... params) throws Exception {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int cols = md.getColumnCount();
			while (rs.next()) {
				Map<String, String> row = new HashMap<String, String>();
				for (int c = 1; c <= cols; c++) {
					// Labels are lower-cased so that the alias NAME is read back as "name" by the
					// tree builders.
					row.put(md.getColumnLabel(c).toLowerCase(), rs.getString(c));
				}
				list.add(row);
			}
			return list;
		} finally {
			DbUtil.close(rs);
			DbUtil.close(ps);
		}
	}

	/**
	 * 根据权限串（形如 .id.）勾选菜单树节点，只读时同时禁用
	 * 
	 * @param l
	 * @param popedom
	 * @throws Exception
	 */
	public void getPopedemTree(List<Map<String, Object>> l, String popedom, boolean readonly) throws Exception {
		// Works on the list in place and returns nothing.
		for (int i = 0; i < l.size(); i++) {
			Map<String, Object> m = l.get(i);
			String id = StringTools.checkNull(m.get("id"));

			@SuppressWarnings("unchecked")
			List<Map<String, Object>> children = (List<Map<String, Object>>) m.get("children");
			// Matches whole ids only: with popedom ".12.34.", ids 12 and 34 are checked but 1 and
			// 3 are not. Children are visited whether or not the parent matched.
			if (popedom.indexOf("." + id + ".") > -1) {
				m.put("checked", true);
				if (readonly)
					m.put("disabled", true);
			}
			if (children != null) {
				getPopedemTree(children, popedom, readonly);
			}
		}
	}

	/**
	 * 获取角色或用户的首页，目前始终返回空列表
	 * 
	 * @param role_or_user_id
	 * @throws Exception
	 */
	public List<Map<String, String>> getIndexPages(String role_or_user_id, String mode) throws Exception {
		return new ArrayList<Map<String, String>>();
	}

	public List<Map<String, String>> getDefaultIndexPages() throws Exception {
		String sql_select_default_indexpages = "SELECT s.menu_id AS menuid, s.name, s.property, s.parentid, s.act, s.helpact, s.power"
				+ " FROM s_sysmenu s where property = 'indexdefault' ORDER BY power * 1 DESC";
		return new DbUtil(conn).getListBySql(sql_select_default_indexpages);
	}

	/**
	 * Tries the user's own pages, then the pages of the user's role taken from the cache, then the
	 * defaults, stopping at the first list that is not empty.
	 */
	public List<Map<String, String>> getUserIndexPages(String userId) throws Exception {
		List<Map<String, String>> indexpages = getIndexPages(userId, "u");
		if (indexpages.size() > 0)
			return indexpages;

		Map<String, String> user = Cache.getUser(userId);
		String roleid = user.get("roleid");
		if (roleid != null && roleid.length() > 0) {
			indexpages = getIndexPages(roleid, "r");
		}
		if (indexpages == null || indexpages.size() == 0) {
			indexpages = getDefaultIndexPages();
		}
		return indexpages;
	}

	/**
	 * 根据ID删除菜单，出错时返回 0
	 * 
	 * @param conn
	 * @param id
	 */
	public int deleteSysMenuById(Connection conn, String id) {
		int result = 0;
		String sql = " delete from s_sysmenu where id=?";
		Object[] obj = new Object[] { id };
		try {
			// Any failure is printed and swallowed, so 0 means either that no row matched or that
			// an error occurred.
			result = com.renreria.util.db.DbUtil.executeUpdate(conn, sql, obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
