/*
 * Works out what a logged-in user may reach: the menu ids they are granted, the buttons under a
 * menu, the departments a menu lets them see, and the process keys tied to menus. Menu grants
 * travel as dot-delimited strings such as ".3.9.", and department scopes travel as comma lists.
 * Every method builds a DbUtil over the one connection given to the constructor.
 * getUserPopedomByLoginId returns the dotted form that getMenuButtonPopedom searches. The
 * two-argument getVisibleDepartmentsByMenuId first reads the stored scope and then expands its
 * tokens.
 */
package com.renreria.system.service.popedom;

import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.net.Web;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.system.service.cache.Cache;
import com.renreria.system.service.room.Room;
import com.renreria.system.service.room.RoomService;
import com.renreria.system.service.sysmenu.SysMenuService;
import com.renreria.system.service.sysmenu.SystemMenu;
import com.renreria.system.service.sysmenu.SystemMenuService;
import com.renreria.system.service.systemManger.SystemManger;
import com.renreria.system.service.systemManger.SystemMangerService;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;

public class PopedomService {
	
	/**
	 * Supplied by the caller; no method here opens or closes it.
	 */
	private Connection conn = null;

	public PopedomService(Connection connection) {
		this.conn = connection;
	}
	
	/**
	 * Walks the menu tree depth-first, adding each node before its children, so ids come out in
	 * tree order. Ids containing "s_" anywhere are left out, but their children are still visited.
	 */
	private void getListByMenu(List<Map<String,Object>> l,List<String> list){
		for(int i = 0; i < l.size(); i++){
			Map<String,Object> m = l.get(i);
			String id = StringTools.checkNull(m.get("id"));
			if(id.indexOf("s_") == -1){
				list.add(id);
			}
			List<Map<String,Object>> children = (List<Map<String,Object>>)m.get("children");
			if(children != null)
				getListByMenu(children, list);
		}
	}
	
	/**
	 * Builds the user's menu grant in stages: all tree ids, then the union of personal and role
	 * grants, then a room or system filter, and finally the joined string.
	 */
	public String getUserPopedomByLoginId(String userId,HttpServletRequest req) throws Exception{
		DbUtil db = new DbUtil(conn);
		List<String> list = new ArrayList<String>();
		List<String> l1 = new ArrayList<String>();
		List<String> l2 = new ArrayList<String>();
		
		Map<String,String> user = db.get("k_user","id",userId);

		//获取所有的菜单
		SysMenuService menu = new SysMenuService(conn);
		// The tree is taken from the root "00", so only menus under that root can ever be granted.
		List<Map<String,Object>> l = menu.getMenuTree("00");
		getListByMenu(l, list);
		
		//个人权限
		String popedom = StringTools.checkNull(user.get("popedom"));
		if(!"".equals(popedom)){
			// The split is on a literal dot, and empty pieces are skipped, so ".3.7." yields 3 and
			// 7.
			String[] p = popedom.split("\\.");
			for(int i = 0; i < p.length; i++){
				if(!StringTools.checkNull(p[i]).equals("")){
					l1.add(StringTools.checkNull(p[i]));
				}
			}
		}
		
		//角色权限
		String sql = "select a.* from k_role a,k_userrole b where a.id = b.rid and  b.userid = ? ";
		// Returns one row per role assigned to the user, and each row's popedom is split the same
		// way as the personal one.
		List<Map<String,String>> l3 = db.getListBySql(sql, new String[]{userId});
		for(int i = 0; i < l3.size(); i++){
			Map<String,String> m = l3.get(i);
			popedom = StringTools.checkNull(m.get("popedom"));
			if(!"".equals(popedom)){
				String[] p = popedom.split("\\.");
				for(int j = 0; j < p.length; j++){
					if(!StringTools.checkNull(p[j]).equals("")){
						l2.add(StringTools.checkNull(p[j]));
					}
				}
			}
		}
		
		// Drops role ids already granted personally before the union. For example, personal 3,7
		// and role 7,9 give 3,7,9.
		l2.removeAll(l1);
		l1.addAll(l2);
		//用户权限菜单
		list.retainAll(l1);
		
		
		//获取房间权限
		Map<String,String> roomMenus = new HashMap<String,String>();
		RoomService roomService = new RoomService();
		// The room is matched on the client IP and the user's departid; without a match, roomMenus
		// stays empty.
		Room room = roomService.getRoomByRoomIp(conn,Web.getIp(req), user.get("departid"));
		if(room != null){
			String roomPopedom = StringTools.checkNull(room.getPopedom());
			if(!"".equals(roomPopedom)){
				String[] p = roomPopedom.split("\\.");
				for(int i = 0; i < p.length; i++){
					if(!StringTools.checkNull(p[i]).equals("")){
						// Keys carry the "menu" prefix so that they line up with the keys of the
						// map returned by getAllMenu.
						roomMenus.put("menu"+StringTools.checkNull(p[i]), StringTools.checkNull(p[i]));
					}
				}
			}
		}
		
		//获取系统权限
		String sysid = StringTools.checkNull(UTILSysProperty.getProp("SYSTEM.SYSID"));
		Map<String,String> sysMenus = new HashMap<String,String>();
		SystemMangerService systemMangerService = new SystemMangerService();
		// The system record is looked up by the SYSTEM.SYSID property, and its popedom lists the
		// menus allowed from other systems.
		SystemManger systemManger = (SystemManger)systemMangerService.query(conn, new Object[]{sysid});
		if(systemManger != null){
			String sysPopedom = StringTools.checkNull(systemManger.getPopedom());
			if(!"".equals(sysPopedom)){
				String[] p = sysPopedom.split("\\.");
				for(int i = 0; i < p.length; i++){
					if(!StringTools.checkNull(p[i]).equals("")){
						sysMenus.put("menu"+StringTools.checkNull(p[i]), StringTools.checkNull(p[i]));
					}
				}
			}
		}
		
		//循环系统菜单判断
		SystemMenuService systemMenuService = new SystemMenuService();
		Map<String,SystemMenu> datas = systemMenuService.getAllMenu(conn);
		List<String> menuList = new ArrayList<String>();
		// A menu survives only if getAllMenu knows it. If it belongs to the current system, it is
		// kept unless the room lists menus and this one is not among them; an empty room list
		// means no room limit. A menu from another system is kept only if the system popedom names
		// it.
		for(int i = 0 ; i < list.size(); i++){
			String menuId = list.get(i);
			SystemMenu data = datas.get("menu"+menuId);
			boolean isAddMenu = false;
			if(data != null){
				if(data.getSysid().equalsIgnoreCase(sysid)){
					if(roomMenus.size() > 0){
						if(roomMenus.get("menu"+menuId) != null){
							isAddMenu = true;
						}
					}else{
						isAddMenu = true;
					}
				}else{
					if(sysMenus.size() > 0){
						if(sysMenus.get("menu"+menuId) != null){
							isAddMenu = true;
						}
					}
				}
			}
			if(isAddMenu){
				menuList.add(menuId);
			}
		}
		list = menuList;
		
		
		// Joins the ids with dots on both sides, so 3,9 gives ".3.9.". With no ids the result is
		// "".
		String result = "";
		for(int i = 0; i < list.size(); i++){
			result += "." + StringTools.checkNull(list.get(i));
		}
		if(!StringTools.checkNull(result).equals("")){
			result += ".";
		}
		return result;
	}
	
	/**
	 * Lists the child rows of the menu whose id is menuId; a child's parentid equals the parent's
	 * menu_id. Each child becomes {extId: act, show: "true"/"false"}, returned as a JSON array
	 * string. An empty menuId or grant string returns "" instead of "[]".
	 */
	public String getMenuButtonPopedom(String menuId,String userPopedom) throws Exception{
		if(menuId.equals("")) return "";
		if(userPopedom.equals("")) return "";
		List<Map<String,String>> lst = new ArrayList<Map<String,String>>();
		DbUtil db = new DbUtil(conn);
		String sql = "select b.* from s_sysmenu a,s_sysmenu b  where a.id = ? and a.menu_id = b.parentid";
		List<Map<String,String>> l = db.getListBySql(sql, new String[]{menuId});
		for(Map<String,String> m : l){
			Map<String,String> mm = new HashMap<String,String>();
			mm.put("extId", StringTools.checkNull(m.get("act")));
			// Wrapping the id in dots keeps id 1 from matching inside ".12.".
			if(userPopedom.indexOf("." + StringTools.checkNull(m.get("id")) + ".") > -1){
				mm.put("show", "true");
			}
			else{
				mm.put("show", "false");
			}
			lst.add(mm);
		}
		return JSONArray.fromObject(lst).toString();
	}
	
	/**
	 * The property column tells user rows from role rows, and a null kind defaults to "role". Only
	 * the first matching row is read; with no row the result is null.
	 */
	public String get_role_menu_depart_popedom(String user_or_role_id, String menuid, String user_or_role) throws Exception{
		if (user_or_role==null)
			user_or_role = "role";
		String sql_select_rolepopedom = "select departmentid from k_userpopedom where userid = ? and menuid = ? and property = ?";
		
		List<Map<String,String>> record = new DbUtil(conn).getListBySql(
			sql_select_rolepopedom, 
			new String[]{user_or_role_id, menuid, user_or_role});
		if( record.size()==0 )
			return null;
		return record.get(0).get("departmentid");
	}
	
	public Map<String,String> get_role_menu_depart_popedom_as_map(String user_or_role_id, String menuid, String user_or_role) throws Exception{
		String departmentid = get_role_menu_depart_popedom(user_or_role_id, menuid, user_or_role);
		if( departmentid==null )
			return null;
		Map<String,String> map = new HashMap<String,String>();
		// Keys and values are the same id, and empty pieces are skipped, so "5,,8" gives {5,8}. A
		// null lookup returns null rather than an empty map.
		String[] departments = departmentid.split(","); //按逗号分隔
		for(int i=0; i<departments.length; i++)
			if(departments[i].length()>0)
				map.put(departments[i], departments[i]);
		return map;
	}
	
	/**
	 * For the department whose autoid is bound, finds its ancestor with level0 = 1 through the
	 * fullpath prefix. It then returns every department under that ancestor as one comma list.
	 */
	protected static String sql_select_friendly_departments = 
			"select "
		+ "group_concat(distinct c.autoid) as departmentid "
		+ "from k_department a,k_department b ,k_department c "
		+ "where a.autoid = ?  and b.level0 = 1 "
		+ "and a.fullpath like concat(b.fullpath,'%') and c.fullpath like concat(b.fullpath,'%') "
		+ "order by c.fullpath";
	
	//查询用户项目权限中的部门，以及用户所在部门项目权限中的部门
	protected static String sql_select_all_friendly_departments = 
			"select group_concat(distinct autoid) as autoid from ( "
		+"\t\tSELECT a.autoid "
		+"\t\tFROM k_department a,k_user b "
		+"\t\tWHERE b.id=? AND (b.ProjectPopedom LIKE CONCAT('%.',a.autoid,'.%')) "
		+"\t\tUNION "
		+"\t\tSELECT c.autoid "
		+"\t\tFROM k_department a,k_user b ,k_department c "
		+"\t\tWHERE b.id=? AND a.autoid=b.departmentid "
		+"\t\tAND concat(',',a.ProjectPopedom,',') LIKE CONCAT('%,',c.autoid,',%')  "
		+"\t) a";
	
	/*功能说明	传入用户id和权限代号id
		*返回用户个人及其所属权限组对此权限设置的部门范围
		**/
	public String getVisibleDepartmentsTokenByMenuId(String userid,String menuid) throws Exception{
		// Returns the personal scope and the role scope for the menu joined with a comma. The
		// result may still hold tokens that getVisibleDepartmentsByMenuId expands.
		DbUtil db = new DbUtil(conn);
		String menu_personal_authorized_departmentid = null,menu_role_authorized_departmentid = null;
		// 赋给用户个人此权限所能访问的部门范围
		String sql = 
			"select departmentid from k_userpopedom "
			+"where userid = ? and menuid = ? and property = 'user' ";
		// Only the first personal row is used; with none, the personal part is "".
		List<Map<String,String>> records = db.getListBySql(sql, new String[]{userid,menuid});
		if( records.size()!=0 )
			menu_personal_authorized_departmentid = records.get(0).get("departmentid");
		else
			menu_personal_authorized_departmentid = "";
		
		// 权限组赋予用户，来使用此权限所能访问的部门范围
		String userroles = Cache.getUser(userid).get("roleid");
		if (userroles==null)
			userroles = "";
		// The role ids come from the cached user's roleid. Each comma piece gets its own
		// placeholder, and an empty roleid still gives one piece, "".
		String[] roleIds = userroles.split(",");
		// Parameters must follow the SQL order: all role ids fill the IN list, and menuid comes
		// last.
		String[] roleParams = new String[roleIds.length + 1];
		System.arraycopy(roleIds, 0, roleParams, 0, roleIds.length);
		roleParams[roleIds.length] = menuid;
		sql = "select GROUP_CONCAT(departmentid) as departmentid from k_userpopedom "
			+"where userid in ("+placeholders(roleIds.length)+") and menuid = ? and property = 'role' ";
		// GROUP_CONCAT merges the scopes of every matching role row into one value.
		records = db.getListBySql(sql, roleParams);
		if( records.size()!=0 )
			menu_role_authorized_departmentid = records.get(0).get("departmentid");
		else
			menu_role_authorized_departmentid = "";
		
		// For example, personal "5,8" and role "" give "5,8,". When both parts are empty, the lone
		// "," becomes "".
		String result = menu_personal_authorized_departmentid+","+menu_role_authorized_departmentid;
		if (result.length()==1 && result.charAt(0) == ',')
			return "";
		return result;
	}
	
	/* 根据菜单权限、部门权限 得出当前用户最终能看到哪些部门
	 * 参数一：当前用户id
	 * 参数二：权限代号menuid
	 * 参数三：visible_departmentid 此权限可看到的部门范围，可含${alldeparts}、${office}、${department}
	 */
	public String getVisibleDepartmentsByMenuId(String userid, String menuid, String visible_departmentid) throws Exception{
		// An empty scope means no departments.
		if (visible_departmentid.length()==0)
			return "";
		// 如果${alldeparts}表示所有部门，就替换为所有部门及所有办处
		// 如果${department}表示本部，就自动替换为当前登录用户的所在部门
		// 如果${office}表示办处，就自动替换为当前登录用户所在办处及其下属部门
		DbUtil db = new DbUtil(conn);
		// ${alldeparts} wins over the other tokens and replaces the whole string, not just the
		// token. The result is every department autoid followed by every organ departid.
		int token_index = visible_departmentid.indexOf("${alldeparts}");
		if (token_index>=0) {
			String sql = "select group_concat(autoid) as departmentid from k_department ";
			Map<String,String> record = db.getMap(sql);
			visible_departmentid = record.get("departmentid");
			sql = "SELECT GROUP_CONCAT(departid) AS organid FROM k_organ";
			record = db.getMap(sql);
			visible_departmentid += ","+record.get("organid");
		} else {
			String user_departmentid = Cache.getUser(userid).get("departmentid");
			if( (token_index = visible_departmentid.indexOf("${office}"))>=0 ) {
				// ${office} expands to the departments under the user's organization followed by
				// the organization id. Only one of ${office} or ${department} is expanded, and
				// ${office} is checked first.
				String organizationId = Cache.getOrganizationId(user_departmentid);
				String friendly_departmentid = Cache.getSubordinateDepartments(organizationId);
				visible_departmentid = StringTools.replaceStr(visible_departmentid, "${office}", friendly_departmentid + "," + organizationId);
			} else
			if( (token_index = visible_departmentid.indexOf("${department}"))>=0 ) 
				visible_departmentid = StringTools.replaceStr(visible_departmentid, "${department}", user_departmentid );
		}
		// Guards the case where the lookup or the expansion produced null.
		if (visible_departmentid==null)
			return "";
		// 去掉字符串开头或末尾的逗号
		if (visible_departmentid.length()>0 && visible_departmentid.charAt(0)==',')
			visible_departmentid = visible_departmentid.substring(1);
		// Only one leading comma and one trailing comma are trimmed.
		int len = visible_departmentid.length();
		if (len>0 && visible_departmentid.charAt(len-1)==',')
			visible_departmentid = visible_departmentid.substring(0,len-1);
		// Doubled commas left by empty parts are collapsed, so ",5,,8," ends as "5,8".
		return visible_departmentid.replaceAll(",,", ",");
	}
	
	/* 根据菜单权限，结合用户权限 得出当前用户最终能看到哪些部门
	 * 参数一：当前用户id
	 * 参数二：权限代号menuid
	 */
	public String getVisibleDepartmentsByMenuId(String userid, String menuid) throws Exception{
		// Reads the stored scope for the user and menu, then expands its tokens against the user's
		// own department.
		String visible_departmentid = getVisibleDepartmentsTokenByMenuId(userid, menuid);
		return getVisibleDepartmentsByMenuId(userid, menuid, visible_departmentid);
	}
	
	/**
	 * Builds one placeholder per id, so 3 gives "?,?,?" and 0 gives "".
	 */
	private static String placeholders(int count){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < count; i++){
			if(i > 0) sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}
	
	/**
	 * Trims every piece and drops empty ones, so " 4, ,7," gives [4,7].
	 */
	private static String[] splitIds(String ids){
		String[] parts = StringTools.checkNull(ids).split(",");
		List<String> result = new ArrayList<String>();
		for(int i = 0; i < parts.length; i++){
			String part = parts[i].trim();
			if(part.length() > 0)
				result.add(part);
		}
		return result.toArray(new String[result.size()]);
	}
	
	/*收集流程指令相关联的交易的pkey，ppm为s_sysmenu以逗号分隔的id*/
	public String get_userid_menu_control_pkey(String ppm) throws Exception{
		DbUtil db = new DbUtil(conn);
		// Returns "" when no id remains, so the query never runs with an empty IN list.
		String[] ids = splitIds(ppm);
		if(ids.length == 0) return "";
		String inList = placeholders(ids.length);
		// The IN list appears twice in the query, so the ids are bound twice in the same order.
		String[] params = new String[ids.length * 2];
		System.arraycopy(ids, 0, params, 0, ids.length);
		System.arraycopy(ids, 0, params, ids.length, ids.length);
		// The first branch takes chosen menus whose act is an auditList URL with control=true. The
		// second takes the parents of chosen children whose act is supervise or control. UNION
		// removes repeats. The prefix is then stripped and the text before the first '&' is kept,
		// so "process.do?method=auditList&pkey=P1&control=true" yields "P1".
		String sql = 
			"SELECT GROUP_CONCAT(SUBSTRING(pkey,1,INSTR(pkey,'&')-1)) AS pkey FROM ( "
			+"\t\tSELECT REPLACE(a.act,'process.do?method=auditList&pkey=','') AS pkey "
			+"FROM s_sysmenu a "
			+"\t\tWHERE act LIKE '%process.do?method=auditList%control=true%' "
			+"AND id in ("+inList+") " 
			+"\t\tUNION  "									// 流程监察
			+"\t\tSELECT REPLACE(a.act,'process.do?method=auditList&pkey=','') AS pkey " 
			+"\t\tFROM s_sysmenu a,s_sysmenu b "
			+"\t\tWHERE b.act IN ('supervise','control') AND a.menu_id = b.parentid AND b.id IN ("+inList+") "  
			+"\t) a";
		List<Map<String,String>> records = db.getListBySql(sql, params);
		// The aggregate yields at most one row; its pkey, or "", is the comma list of keys.
		return records.size() != 0 ? StringTools.checkNull(records.get(0).get("pkey")) : "";
	}
	
	/*收集工单发起中相关联的交易的pkey，ppm为s_sysmenu以逗号分隔的id*/
	public String get_userid_menu_start_pkey(String ppm) throws Exception{
		DbUtil db = new DbUtil(conn);
		String[] ids = splitIds(ppm);
		if(ids.length == 0) return "";
		// Takes the chosen children of the menu with the fixed name literal whose act starts a
		// formTree. It strips the URL prefix and keeps the text before '&', so
		// "formDefine.do?method=formTree&pKey=F2&x=1" yields "F2".
		String sql = 
			"SELECT GROUP_CONCAT(SUBSTRING(pkey,1,INSTR(pkey,'&')-1)) AS pkey FROM ( "
			+"\t\tSELECT REPLACE(b.act,'formDefine.do?method=formTree&pKey=','') AS pkey "
			+" FROM s_sysmenu a,s_sysmenu b "
			+"\t\tWHERE a.name='工单发起' AND a.menu_id=b.parentid "
			+"\t\tAND b.act LIKE '%formDefine.do?method=formTree&pKey=%' " 	// 所有自由交易发起
			+"\t\tAND b.id in ("+placeholders(ids.length)+") " 
			+"\t) a ";
		// The IN list appears once here, so the split ids serve directly as the parameters.
		List<Map<String,String>> records = db.getListBySql(sql, ids);
		return records.size() != 0 ? StringTools.checkNull(records.get(0).get("pkey")) : "";
	}
}
