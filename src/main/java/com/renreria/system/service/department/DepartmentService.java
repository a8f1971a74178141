/*
 * Builds the nodes of an organ, sub-organ, department and person tree, and flat person lists, from
 * k_organ, k_department and k_user over a connection given to the constructor. Each tree method
 * runs one query whose count subqueries decide whether a node is a leaf, then shapes the rows
 * through node(). addUser and userpopedom are instance state, so they must be set before the tree
 * calls that read them: addUser through hasUser, and userpopedom only in getDepartment. Every
 * person-list query starts from SQL_USER and goes through getUsers, which adds the optional organ
 * filter and the ordering. Comma-separated id arguments become one bound parameter each through
 * placeholders.
 */
package com.renreria.system.service.department;

import com.renreria.framework.pub.db.DbUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：机构、片区（下级机构）、部门、人员树，供 UserAction.departmentTree / getUserTree 使用。
 * 树节点为 Ext 树节点 map：id、text、leaf，多选（checked 为 "true"）时带 checked:false；
 * 机构节点另带 departid（机构号）、areaid（机构号）、isSubject="1"，
 * 部门节点带 departid（autoid）、areaid（所属机构 organid_）、isSubject="0"，展开节点时这几项作为参数传回。
 * 取树节点的方法无数据时返回 null，取人员列表的方法返回与 UserAction.getOnLine 同样的 map（id、name、departmentId、departName）。
 * 停用（state=1）的人员不列出。连接由调用者关闭。
 */
public class DepartmentService {

	/**
	 * Ends in a space so more SQL can follow directly. A null state counts as '0', so people with
	 * no state set are still listed.
	 */
	private static final String ACTIVE_USER = "ifnull(d.state,'0') <> '1' ";

	/**
	 * The organs, departments and users counts feed the leaf test in organNodes. The string stops
	 * at the table name, so callers append the whole where clause.
	 */
	private static final String SQL_ORGAN = "select a.departid, a.departname, "
		+ "(select count(*) from k_organ b where b.parentdepartid = a.departid) as organs, "
		+ "(select count(*) from k_department c where c.parentid = a.departid) as departments, "
		+ "(select count(*) from k_user d where d.departmentid = a.departid and " + ACTIVE_USER + ") as users "
		+ "from k_organ a ";

	/**
	 * Already ends in a where clause with one parameter, so getDepartment binds the parent id
	 * first and appends only 'and ...' conditions.
	 */
	private static final String SQL_DEPARTMENT = "select a.autoid, a.departname, a.organid_, "
		+ "(select count(*) from k_department c where c.parentid = a.autoid) as departments, "
		+ "(select count(*) from k_user d where d.departmentid = a.autoid and " + ACTIVE_USER + ") as users "
		+ "from k_department a where a.parentid = ? ";

	/**
	 * Ends right after the active-user filter, so each caller appends 'and ...' conditions. The
	 * left join keeps people whose departmentid matches no department; their departname is then
	 * null.
	 */
	private static final String SQL_USER = "select d.id, d.name, d.departmentid, b.departname "
		+ "from k_user d left join k_department b on b.autoid = d.departmentid "
		+ "where " + ACTIVE_USER;

	/**
	 * Each query wraps this in a new DbUtil rather than keeping one.
	 */
	private Connection conn = null;

	/** "true" 时人员也挂在树上，有人员的节点不是叶子 */
	private String addUser = "";

	/** 非空时只列出这些部门（逗号分隔的 autoid） */
	private String userpopedom = "";

	public DepartmentService(Connection conn) {
		this.conn = conn;
	}

	public void setAddUser(String addUser) {
		this.addUser = addUser == null ? "" : addUser;
	}

	public void setUserpopedom(String userpopedom) {
		this.userpopedom = userpopedom == null ? "" : userpopedom;
	}

	/**
	 * 权限的部门范围（PopedomService.getVisibleDepartmentsTokenByMenuId）含 ${alldeparts} 时，即可看所有机构
	 */
	public static boolean has_right_of_all_organization(String visible_department_token) {
		// A plain substring test, so the marker anywhere in the token counts, and null gives
		// false.
		return visible_department_token != null && visible_department_token.indexOf("${alldeparts}") >= 0;
	}

	/**
	 * 树的第一级：organId 非空时为该机构，否则为所有顶级机构（parentdepartid 为空）；userId、departmentId 不参与查询
	 */
	public List<Map<String, Object>> getOrgan(String checked, String organId, String userId, String departmentId) throws SQLException {
		// Null and empty organId both fall through to the top-level query.
		if (organId != null && !"".equals(organId)) {
			return organNodes(SQL_ORGAN + "where a.departid = ? ", checked, organId);
		}
		// A top-level organ is one whose parentdepartid is null or empty.
		return organNodes(SQL_ORGAN + "where ifnull(a.parentdepartid,'') = '' order by a.innercode", checked);
	}

	/**
	 * 机构 departid 的下级机构（片区）
	 */
	public List<Map<String, Object>> getArea(String departid, String checked) throws SQLException {
		return organNodes(SQL_ORGAN + "where a.parentdepartid = ? order by a.innercode", checked, departid);
	}

	/**
	 * departid（机构号或上级部门 autoid）下的部门，areaid 非空时限于该机构
	 */
	public List<Map<String, Object>> getDepartment(String departid, String areaid, String checked) throws SQLException {
		// Parameters are collected in the same order their placeholders appear in the SQL text:
		// departid first, then areaid, then the userpopedom ids.
		StringBuilder sql = new StringBuilder(SQL_DEPARTMENT);
		List<String> params = new ArrayList<String>();
		params.add(departid);
		if (areaid != null && !"".equals(areaid)) {
			sql.append("and a.organid_ = ? ");
			params.add(areaid);
		}
		if (!"".equals(userpopedom)) {
			sql.append("and a.autoid in (").append(placeholders(userpopedom, params)).append(") ");
		}
		sql.append("order by a.ordercode, a.autoid");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, String> row : new DbUtil(conn).getListBySql(sql.toString(), params.toArray(new String[params.size()]))) {
			// A department is a leaf when it has no child departments and, if addUser is 'true',
			// no active people. Row values are strings, so the count is compared with '0'.
			boolean leaf = "0".equals(row.get("departments")) && !hasUser(row);
			list.add(node(row.get("autoid"), row.get("departname"), leaf, checked, row.get("autoid"), row.get("organid_"), "0"));
		}
		return list.isEmpty() ? null : list;
	}

	/**
	 * 部门 departid 下的人员（树叶）
	 */
	public List<Map<String, Object>> getUser(String departid, String checked) throws SQLException {
		// ACTIVE_USER ends in a space, so 'order by' joins onto it correctly.
		String sql = "select d.id, d.name, d.loginid from k_user d where d.departmentid = ? and " + ACTIVE_USER + "order by d.id";
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, String> row : new DbUtil(conn).getListBySql(sql, departid)) {
			// Passing a null isSubject makes a person node without departid, areaid or isSubject
			// keys.
			Map<String, Object> node = node(row.get("id"), row.get("name"), true, checked, null, null, null);
			// Added after node() builds the map, so loginid comes last in the LinkedHashMap order.
			node.put("loginid", row.get("loginid"));
			list.add(node);
		}
		return list.isEmpty() ? null : list;
	}

	public List<Map> getUserByKeywords(String keywords, String organId) throws SQLException {
		// Passes empty roleid and department, which the four-argument overload then skips.
		return getUserByKeywords(keywords, "", "", organId);
	}

	/**
	 * 姓名或登录名含 keywords 的人员；roleid、department（逗号分隔）非空时限于这些角色和部门，organId 非空时限于该机构
	 */
	public List<Map> getUserByKeywords(String keywords, String roleid, String department, String organId) throws SQLException {
		StringBuilder sql = new StringBuilder(SQL_USER).append("and (d.name like ? or d.loginid like ?) ");
		List<String> params = new ArrayList<String>();
		// keywords is wrapped in % for a contains match on both name and loginid. A null keywords
		// becomes the text '%null%'.
		params.add("%" + keywords + "%");
		params.add("%" + keywords + "%");
		if (roleid != null && !"".equals(roleid)) {
			// Role ids bind after the two keyword parameters and department ids after the role
			// ids, matching their order in the SQL.
			sql.append("and d.id in (select userid from k_userrole where rid in (").append(placeholders(roleid, params)).append(")) ");
		}
		if (department != null && !"".equals(department)) {
			sql.append("and d.departmentid in (").append(placeholders(department, params)).append(") ");
		}
		return getUsers(sql, params, organId);
	}

	/** 部门（逗号分隔的 autoid）中的人员 */
	public List<Map> getUserByDepartmentId(String departmentIds) throws SQLException {
		List<String> params = new ArrayList<String>();
		// SQL_USER binds nothing, so the list holds only the department ids.
		StringBuilder sql = new StringBuilder(SQL_USER).append("and d.departmentid in (").append(placeholders(departmentIds, params)).append(") ");
		return getUsers(sql, params, null);
	}

	/** 逗号分隔的人员 id */
	public List<Map> getUserByIds(String ids) throws SQLException {
		List<String> params = new ArrayList<String>();
		StringBuilder sql = new StringBuilder(SQL_USER).append("and d.id in (").append(placeholders(ids, params)).append(") ");
		return getUsers(sql, params, null);
	}

	/** 具有角色 roleId 的人员，organId 非空时限于该机构 */
	public List<Map> getUserByRoleId(String roleId, String organId) throws SQLException {
		List<String> params = new ArrayList<String>();
		StringBuilder sql = new StringBuilder(SQL_USER).append("and d.id in (select userid from k_userrole where rid in (")
			.append(placeholders(roleId, params)).append(")) ");
		return getUsers(sql, params, organId);
	}

	/**
	 * Mutates the caller's sql and params, so it must run after all other conditions are added and
	 * before nothing else is appended.
	 */
	private List<Map> getUsers(StringBuilder sql, List<String> params, String organId) throws SQLException {
		if (organId != null && !"".equals(organId)) {
			// Filters on the person's departid column, the same column LoginService uses as the
			// user's organ.
			sql.append("and d.departid = ? ");
			params.add(organId);
		}
		sql.append("order by d.id");
		List<Map> list = new ArrayList<Map>();
		for (Map<String, String> row : new DbUtil(conn).getListBySql(sql.toString(), params.toArray(new String[params.size()]))) {
			// Renames columns to fixed camel-case keys in a set order. No rows give an empty list,
			// not null as in the tree methods.
			Map<String, String> user = new LinkedHashMap<String, String>();
			user.put("id", row.get("id"));
			user.put("name", row.get("name"));
			user.put("departmentId", row.get("departmentid"));
			user.put("departName", row.get("departname"));
			list.add(user);
		}
		return list;
	}

	/**
	 * Shared by getOrgan and getArea. The varargs lets the top-level query run with no parameters
	 * at all.
	 */
	private List<Map<String, Object>> organNodes(String sql, String checked, String... params) throws SQLException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, String> row : new DbUtil(conn).getListBySql(sql, params)) {
			// An organ is a leaf only if it has no sub-organs, no departments and, when people are
			// shown, no active people.
			boolean leaf = "0".equals(row.get("organs")) && "0".equals(row.get("departments")) && !hasUser(row);
			// departid fills id, departid and areaid alike, so expanding an organ sends its own
			// number as both departid and areaid.
			list.add(node(row.get("departid"), row.get("departname"), leaf, checked, row.get("departid"), row.get("departid"), "1"));
		}
		return list.isEmpty() ? null : list;
	}

	private boolean hasUser(Map<String, String> row) {
		// With addUser other than 'true', people never stop a node from being a leaf.
		return "true".equals(addUser) && !"0".equals(row.get("users"));
	}

	private static Map<String, Object> node(String id, String text, boolean leaf, String checked, String departid, String areaid, String isSubject) {
		Map<String, Object> node = new LinkedHashMap<String, Object>();
		node.put("id", id);
		node.put("text", text);
		node.put("leaf", leaf);
		// Only the exact string 'true' adds checked:false. Any other value, including null, leaves
		// the key out.
		if ("true".equals(checked)) {
			node.put("checked", false);
		}
		if (isSubject != null) {
			node.put("departid", departid);
			node.put("areaid", areaid);
			node.put("isSubject", isSubject);
		}
		return node;
	}

	/** 逗号分隔的 ids 加入 params，返回同样个数的 "?"（空串也占一个，故至少一个） */
	private static String placeholders(String ids, List<String> params) {
		StringBuilder sb = new StringBuilder();
		// Example: ' 3, 5' gives '?,?' and adds '3' and '5'. String.split drops trailing empty
		// parts, so '3,5,' also gives two.
		for (String id : ids.split(",")) {
			sb.append(sb.length() == 0 ? "?" : ",?");
			params.add(id.trim());
		}
		return sb.toString();
	}
}
