/*
 * Spring controller that serves "/user.do" requests and picks the handler from the "method"
 * request parameter, covering user accounts in k_user and their role links in k_userrole: editing,
 * saving, disabling or deleting, restoring, password and phone changes, existence checks,
 * department and user trees as JSON, favourite lists, per-user menu permissions, fingerprint keys
 * and a per-session property store. Each handler opens its own JDBC connection through DBConnect,
 * wraps it in DbUtil and closes it in a finally block, so handlers share no connection. The state
 * they do share is the static Cache, the listener's online list and the caller's UserSession.
 * Disabling, restoring and fingerprint changes also queue text commands in ja_opendoorcmd or go
 * through OpenDoorCmdService.
 */
package com.renreria.system.action.sys;

import com.renreria.framework.listener.OnlineListListener;
import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.impl.other.util.json.JsonUtil;
import com.renreria.system.service.cache.Cache;
import com.renreria.system.service.department.DepartmentService;
import com.renreria.system.service.popedom.PopedomService;
import com.renreria.system.service.syscmd.OpenDoorCmdService;
import com.renreria.system.service.sysmenu.SysMenuService;
import com.renreria.system.service.user.User;
import com.renreria.system.service.user.UserService;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Spring matches the "method" parameter against each params mapping, so every handler below is
 * reached as /user.do?method=<name>.
 */
@Controller
@RequestMapping("/user.do")
public class UserAction extends MultiActionController {
	
	/**
	 * Default edit view; edit replaces it with an edition-specific JSP when the system property
	 * read there is non-empty.
	 */
	private final String EDIT = "sys/user/edit.jsp";
	private final String POPEDOM = "sys/user/popedom.jsp";
	/**
	 * Lists users with their department name, their distinct role names joined by commas, and a
	 * password status column computed from whether the stored hash still equals MySQL md5(1). With
	 * a single column inside the parentheses, the IN test is plain equality between autoID and
	 * departmentid. Because the text ends in "where 1=1", appended filters must each begin with
	 * "and".
	 */
	protected static String sql_select_users = "select a.*,b.DepartName "
		+ ", c.roles, "
		+ "\tconvert(if(a.password = md5(1),'未修改缺省密码','已修改') using gbk) as apwd "
		+ "\tfrom k_user a "
		+ " left join k_department b "
		+ " on   b.autoID in (a.departmentid)"
		+ "\tleft join (select userid,group_concat(distinct rolename) as roles from k_userrole a,k_role b where a.rid=b.id group by userid) c on a.id=c.userid "
		+ "\twhere 1=1 ";
	
	
	
	/**
	 * Builds the user form model. The target is the "id" parameter, or the logged-in user when
	 * flag=1. A target adds its row, role ids and home pages to the model, and every call adds the
	 * department scope of the logged-in manager. Requires a "userSession" attribute in the
	 * session.
	 */
	@RequestMapping(params="method=edit")
	public ModelAndView edit(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView modelAndView = new ModelAndView(EDIT);
		UserSession userSession  = (UserSession)request.getSession().getAttribute( "userSession");
		String target_userid = request.getParameter("id");
		String flag = request.getParameter("flag");
		// flag=1 overrides any id, so a user always edits their own profile on this path.
		if ("1".equals(flag)){
			target_userid = userSession.getUserId();
		}
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			// With no id and no flag the form opens blank for a new user, and only the scope
			// objects further down are added.
			if (target_userid != null){
				DbUtil db = new DbUtil(conn);
				Map<String, String> target_user = db.get("k_user", "id", target_userid);
				String sql = "select group_concat(distinct rid) as roles "
						+ "from k_userrole a "
						+ "where a.userid=? ";
				// Roles are attached as comma-joined distinct rid values, for example "3,7", so
				// the form can preselect them. MySQL group_concat yields NULL when the user has no
				// role rows.
				target_user.put("roles", db.queryForString(sql, new String[]{target_userid}));
				String isLoginDisabled = "false";
				// Only the account whose login id is exactly "admin" gets its login field marked
				// as disabled.
				if (target_user.get("loginid").equals("admin")){
					isLoginDisabled = "true";
				}
				SysMenuService sysMenuService = new SysMenuService(conn);
				List<Map<String, String>> indexpages = sysMenuService.getIndexPages(target_userid, "u");
				String indexpages_str = "";
				// Joins the menu ids with a trailing comma and then cuts the last character: pages
				// 12 and 15 give "12,15," and then "12,15". The size check keeps substring from
				// running on an empty string.
				if(indexpages != null && indexpages.size() > 0){
					for (Map<String, String> page: indexpages){
						indexpages_str = new StringBuilder().append(indexpages_str).append(page.get("menuid")).append(",").toString();
					}
					indexpages_str = indexpages_str.substring(0, indexpages_str.length() - 1);
				}
				modelAndView.addObject("target_userid", target_userid);
				modelAndView.addObject("indexpages", indexpages_str);
				modelAndView.addObject("isLoginDisabled", isLoginDisabled);
				modelAndView.addObject("user", target_user);
			}
			
			// The scope comes from the cached record of the logged-in manager, not from the user
			// being edited.
			String manager_userid = userSession.getUserId();
			Map<String, String> manager_user = Cache.getUser(manager_userid);
			String organizationId = manager_user.get("departid");
			// Subordinate department ids of the manager's organization, passed to the form's
			// department picker.
			String departmentsid = Cache.getSubordinateDepartments(organizationId);
			PopedomService popedomService = new PopedomService(conn);
			// Reads the manager's visible-department token for the menu named "人员管理". When
			// DepartmentService judges that the token covers all organizations, the view gets
			// "all" instead of the manager's own organization id.
			String visible_department_token = popedomService.getVisibleDepartmentsTokenByMenuId(manager_userid, Cache.getMenuId("人员管理"));
			if (DepartmentService.has_right_of_all_organization(visible_department_token)){
				modelAndView.addObject("organizationId", "all");
			}else{
				modelAndView.addObject("organizationId", organizationId);
			}
			modelAndView.addObject("departmentsid", departmentsid);
			
			// A non-empty value selects the view sys/user/edit-<value>.jsp; for example "x" gives
			// sys/user/edit-x.jsp.
			String specific = StringTools.checkNull(UTILSysProperty.getProp("系统英文名"));
			if (!"".equals(specific)) {
				modelAndView.setViewName("sys/user/edit-" + specific +".jsp");
			}
				
		} catch (Exception e){
			throw e;
		} finally {
			DbUtil.close(conn);
		}
		
		return modelAndView;
	}
	
	/**
	 * Inserts or updates a k_user row from the request parameters, replaces the user's role links,
	 * reloads the user into Cache and redirects back to the edit form.
	 */
	@RequestMapping(params="method=save")
	public void save(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// The class-wide lock serializes every save across threads. Otherwise two concurrent
		// inserts could interleave, and the lookup by login id that follows an insert might not
		// find the row just added.
		synchronized(UserAction.class){
			Connection conn = null;
			try {
				Map<String, String> parameters = new HashMap<String, String>();
				Map<String, String[]> multiValues = new HashMap<String, String[]>();
				// Parameters with exactly one value go into the map that DbUtil writes as columns.
				// Parameters sent more than once go into multiValues instead, so they never reach
				// the insert or update.
				Enumeration paramNames = request.getParameterNames();
				while(paramNames.hasMoreElements()){
					String paramName = (String)paramNames.nextElement();
					String[] paramValue = request.getParameterValues(paramName);
					if (paramValue.length == 1){
						parameters.put(paramName, paramValue[0]);
					}else {
						multiValues.put(paramName, paramValue);
					}
				}
				// departid is always derived from departmentid through Cache.getOrganizationId,
				// overwriting any departid the form sent.
				String departmentid = request.getParameter("departmentid");
				if (departmentid != null){
					String organizationid = Cache.getOrganizationId(departmentid);
					parameters.put("departid", organizationid);
				}
				conn = new DBConnect().getConnect();
				DbUtil db = new DbUtil(conn); 
				String id = StringTools.checkNull(parameters.get("id")) ;
				String password = StringTools.checkNull(parameters.get("password")) ;
				String loginid = StringTools.checkNull(parameters.get("loginid"));
				String roles = StringTools.checkNull(parameters.get("roles"));
				String flag = StringTools.checkNull(parameters.get("flag"));
				// An empty id means a new user. The password is hashed with StringTools.md5 before
				// the insert, and the new id is then read back by login id.
				if("".equals(id)){
					parameters.put("password", StringTools.md5(password));
					db.add("k_user", "id", parameters);
					id = StringTools.checkNull(db.get("k_user", "loginid", loginid, "id")) ;
				}else{
					// On update, a blank password removes the key, so the stored hash is left
					// unchanged instead of being overwritten.
					if ("".equals(password)){
						parameters.remove("password");
					}else{
						parameters.put("password", StringTools.md5(password));
					}
					db.update("k_user", "id", parameters);
				}
				// Role links are replaced wholesale: all rows for the user are deleted, then one
				// row is added per comma-separated id. For example, roles "2,5" give two
				// k_userrole rows.
				db.del("k_userrole", "userid", id);
				String[] role = roles.split(",");
				for(int i =0;i<role.length;i++){
					Map<String, String> m = new HashMap<String, String>();
					m.put("userid", id);
					m.put("rid", role[i]);
					db.add("k_userrole", "", m);
				}
				// Reloads the cached copy so later Cache.getUser calls see the saved values.
				Cache.loadUser(id);
				// A self-edit (flag=1) returns to the user's own form with usereditmsg=1.
				// Otherwise the redirect opens the saved user by id.
				if ("1".equals(flag)){
					response.sendRedirect(new StringBuilder().append(request.getContextPath()).append("/user.do?method=edit&flag=1&usereditmsg=1").toString());
				}else{
					response.sendRedirect(new StringBuilder().append(request.getContextPath()).append("/user.do?method=edit&id=").append(id).toString());
				}
			} catch (Exception e){
				throw e;
			} finally {
				DbUtil.close(conn);
			}
		}
	}
	
	

	/**
	 * Changes the logged-in user's password and/or mobile phone. It writes "0" when there is no
	 * session user, otherwise the result of db.execute. It returns null because the body is
	 * written directly.
	 */
	@RequestMapping(params="method=editPass")
	public ModelAndView editPass(HttpServletRequest request, HttpServletResponse response) throws Exception{
		UserSession userSession = (UserSession)request.getSession().getAttribute( "userSession");
		String pass = StringTools.checkNull(request.getParameter("pass"));
		String phone = StringTools.checkNull(request.getParameter("phone"));
		Connection conn = null;
		try{
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			// The writer is taken before the session check so that "0" can be sent.
			PrintWriter out = response.getWriter();
			if(userSession == null || "".equals(userSession.getUserName())){ 
				out.print("0");
				return null;
			}
			// Builds the SET clause. Password only gives PASSWORD='<hash>', phone only gives
			// mobilePhone=?, and both give PASSWORD='<hash>',mobilePhone=?. The hash is inlined as
			// a literal, so only the phone and the id are bound.
			String parm = "";
			if(!"".equals(pass)){
				parm += "PASSWORD='" + StringTools.md5(pass) + "'";
			}
			if(!"".equals(phone)){
				if (!"".equals(pass)){
					parm += ",mobilePhone=?";
				}else{
					parm += "mobilePhone=?";
				}
				// The session copy of the phone is updated before the UPDATE runs.
				userSession.setMobilePhone(phone);
			}
			String sql = new StringBuilder("UPDATE k_user SET ").append(parm).append(" WHERE id=?").toString();
			// The bound values must follow placeholder order: the phone first when present, then
			// the user id for WHERE id=?.
			String[] args = "".equals(phone) ? new String[]{userSession.getUserId()} : new String[]{phone, userSession.getUserId()};
			out.print(db.execute(sql, args));
		} catch (Exception e){
			throw e;
		} finally {
			DbUtil.close(conn);
		}
		
  		return null;
	}

    /**
     * Returns the password help view without touching the database.
     */
    @RequestMapping(params="method=Help")
    public ModelAndView Help(HttpServletRequest request, HttpServletResponse response) {
        ModelAndView modelAndView = new ModelAndView("sys/user/pwdHelp.jsp");
        return modelAndView;
    }

    /**
     * Writes "yes" when some k_user row matches every filter supplied among id, loginid and state,
     * otherwise "no". With no filters, any row matches. Exceptions are only printed, which can
     * leave the response empty.
     */
    @RequestMapping(params="method=CheckUser")
    public void CheckUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		try {
            String id = StringTools.checkNull(request.getParameter("id"));
            String loginid = StringTools.checkNull(request.getParameter("loginid"));
            String state = StringTools.checkNull(request.getParameter("state"));
            boolean b = false;
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
				conn = new DBConnect().getConnect();
				DbUtil db = new DbUtil(conn);
				// "where 1=1" lets each optional filter append " and ..." with its value bound in
				// the same order as args.
				String sql = "select 1 from k_user where 1=1 ";
				List<String> args = new ArrayList<String>();
                if (!"".equals(id)){
                    sql += " and id = ? ";
                    args.add(id);
                }
                if (!"".equals(loginid)){
                    sql += " and loginid = ? ";
                    args.add(loginid);
                }
                if (!"".equals(state)){
                    sql += " and state = ? ";
                    args.add(state);
                }
                // A match returns the selected constant 1. When no row matches, the value never
                // equals "1", so the answer is "no".
                b = "1".equals(StringTools.checkNull(db.queryForString(sql, args.toArray(new String[0]))));
                if (b)
                    out.write("yes");
                else
                	out.write("no");
                out.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
        finally {
			DbUtil.close(conn);
		}
	}

    /**
     * Writes "yes" only when the user with the given id has the login id "admin", otherwise "no".
     * An unknown id also gives "no".
     */
    @RequestMapping(params="method=CheckName")
    public void CheckName(HttpServletRequest request, HttpServletResponse response) throws Exception {
			Connection conn = null;
			try {
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
            boolean b = false;
			String id = StringTools.checkNull(request.getParameter("id"));

            String sql = "select loginid from k_user where id = ? ";
            b = "admin".equals(StringTools.checkNull(db.queryForString(sql, new String[]{id})));
			response.setContentType("text/html;charset=utf-8");
			PrintWriter out = response.getWriter();
            if (!b)
                out.write("no");
            else
            	out.write("yes");
            out.close();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DbUtil.close(conn);
		}
    }

	/**
	 * With opt "0", queues a myDelPerson('<id>') door command and sets state=1 on that user. Any
	 * other opt deletes every listed id from k_user. Both paths write the same success text when
	 * an id is given.
	 */
	@RequestMapping(params="method=Remove")
	public void Remove(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		PrintWriter out = null;
		try {
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			String id = StringTools.checkNull(request.getParameter("id")) ;
			String opt = StringTools.checkNull(request.getParameter("opt"));
			response.setContentType("text/html;charset=utf-8");
			out = response.getWriter();
			if(!"".equals(id)){
				String sql = "";
				if ("0".equals(opt))
				{
					// Queuing the door command sits in its own try, so a failure there does not
					// stop the state change below.
					try{
                        int i = 0;
						// order1 is stamped from the database's current date and time, and order2
						// gets the counter value 0.
						sql = "INSERT INTO ja_opendoorcmd (UUID,order1,order2,cmd) VALUES (UUID(),CONCAT(CURDATE(),' ', CURTIME()),?,?)";
                        db.execute(sql, new String[]{i++ + "", new StringBuilder("myDelPerson('").append(id).append("');").toString()});
					}catch(Exception e){

					}
					sql = "update k_user set state = 1 where id = ? ";
					db.execute(sql, new String[]{id});
				}
				else
				{
					// The ids are trimmed and bound one per placeholder. For example, "5, 8" gives
					// ["5","8"] and "in (?,?)".
					String[] ids = splitIds(id);
					sql = (new StringBuilder("delete from k_user where id in (")).append(placeholders(ids.length)).append(") ").toString();
					db.execute(sql, ids);
				}
				out.write("禁用成功！");
			} else {
				out.write("禁用失败！");
			}
		} catch(Exception e) {
			// Any failure after the writer exists is reported with the delete-failure text,
			// whichever opt was used.
			out.print("删除失败！");
		} finally {
			out.close();
			DbUtil.close(conn);
		}
	}

	/**
	 * Restores a user: sets state 0 and the given department, optionally changes the login id,
	 * replaces the role links, then queues door commands to re-add the person and re-register a
	 * stored fingerprint key.
	 */
	@RequestMapping(params="method=Revert")
	public void Revert(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		PrintWriter out = null;
		try {
            String id = StringTools.checkNull(request.getParameter("id")) ;
            String loginid = StringTools.checkNull(request.getParameter("loginid")) ;
            String departmentid = StringTools.checkNull(request.getParameter("departmentid"));
            String roles = StringTools.checkNull(request.getParameter("roles"));
			response.setContentType("text/html;charset=utf-8");
			out = response.getWriter();
			if(!"".equals(id)){
				conn = new DBConnect().getConnect();
				DbUtil db = new DbUtil(conn);
                Map<String, String> user = new HashMap<String, String>();
                user.put("id", id);
                // The login id is written only when sent, so an empty parameter keeps the stored
                // value. departmentid is written even when empty.
                if (!"".equals(loginid))
				    user.put("loginid", loginid);
                user.put("departmentid", departmentid);
                user.put("state", "0");
				db.update("k_user", "id", user);

                // Role replacement works as in save: delete all links for the user, then insert
                // one per comma-separated id.
                db.del("k_userrole", "userid", id);
                String[] role = roles.split(",");
                for(int i =0;i<role.length;i++){
                    Map<String, String> m = new HashMap<String, String>();
                    m.put("userid", id);
                    m.put("rid", role[i]);
                    db.add("k_userrole", "", m);
				}
                // Door commands run in their own try, so their failure never changes the success
                // text. The counter gives order2 the value 0 for the add and 1 for the fingerprint
                // command.
                try{
					String name = db.queryForString("select name from k_user where id=?",new String[]{id});
                    int i = 0;
                    String sql = "INSERT INTO ja_opendoorcmd (UUID,order1,order2,cmd) VALUES (UUID(),CONCAT(CURDATE(),' ', CURTIME()),?,?)";
                    // The name and the fingerprint key pass through OpenDoorCmdService.escapeQuote
                    // before being placed inside the single-quoted command arguments.
                    db.execute(sql, new String[]{i++ + "", new StringBuilder("myAddPerson('").append(id).append("','").append(OpenDoorCmdService.escapeQuote(name)).append("');").toString()});
						String pFingerKey = db.queryForString("select clientDogSysUi from k_user where id=?",new String[]{id});
						// The fingerprint command is queued only for users whose clientDogSysUi
						// column is non-empty.
						if (pFingerKey != null && !"".equals(pFingerKey)){
                            db.execute(sql, new String[]{i++ + "", new StringBuilder("myRegisterFinger('").append(id).append("','").append(OpenDoorCmdService.escapeQuote(pFingerKey)).append("');").toString()});
						}
                }catch(Exception e){

                }
                out.write("还原成功！");
			} else {
				out.write("还原失败！");
			}

		} catch(Exception e) {
            out.print("还原失败！");
		} finally {
			out.close();
			DbUtil.close(conn);
		}

	}
	
	/**
	 * Splits a comma list and trims each part. For example, " 4 , 9" gives ["4","9"]. String.split
	 * drops trailing empty parts, so "4,9," also gives two ids.
	 */
	private static String[] splitIds(String ids) {
		String[] parts = ids.split(",");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	/**
	 * Builds the JDBC placeholder list for an IN clause. For example, a count of 3 gives "?,?,?"
	 * and 0 gives "".
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * Writes tree nodes as JSON for a department picker. isSubject "1" loads areas first and falls
	 * back to departments (plus users when addUser is "true"), then filters by deptIds. Any other
	 * non-empty value except "undefined" loads departments directly. Otherwise organization nodes
	 * are loaded, with a department fallback.
	 */
	@RequestMapping(params="method=departmentTree")
	public void departmentTree(HttpServletRequest request, HttpServletResponse response)throws Exception{
		String checked = StringTools.checkNull(request.getParameter("checked"));
		String departid = StringTools.checkNull(request.getParameter("departid"));
		String areaid = StringTools.checkNull(request.getParameter("areaid"));
		String isSubject = StringTools.checkNull(request.getParameter("isSubject"));
		String userpopedom = StringTools.checkNull(request.getParameter("userpopedom"));
		String addUser = StringTools.checkNull(request.getParameter("addUser"));
		String deptIds = StringTools.checkNull(request.getParameter("deptIds"));
		String useOrgan = StringTools.checkNull(request.getParameter("useOrgan"));
		response.setContentType("text/html;charset=utf-8");
		Connection conn = null;
		UserSession userSession  = (UserSession)request.getSession().getAttribute( "userSession");
		try {
			// A non-empty deptIds forces the isSubject "1" branch with departid "555555", so the
			// filtering step below applies.
			if(!deptIds.equals("")){
				isSubject="1";
				departid = "555555";
			}
			System.out.println(deptIds+"|departid="+departid+"|areaid="+areaid);
			conn = new DBConnect().getConnect();
				DepartmentService ds = new DepartmentService(conn);
				// The session's department ids restrict the tree only when userpopedom is
				// "userpopedom". In that case checked is also forced to "false".
				String departments = userSession.getUserDepartmentId();
				ds.setAddUser(addUser);
				List list = null;
				if (!"".equals(isSubject) && !"undefined".equals(isSubject)) {
					if ("1".equals(isSubject)) {
						// The department and user lists are built only when getArea returns null.
						list = ds.getArea(departid, checked);
						
						if(list==null){
							if ("userpopedom".equals(userpopedom)) {
								checked = "false";
								ds.setUserpopedom(departments);
							}
							list = ds.getDepartment(departid,areaid, checked);
							// 是否将人员加入树
							if ("true".equals(addUser)) {
								// Users are appended after the departments in the same list, which
								// is created when there are no departments.
								List list2 = ds.getUser(departid, checked);
								if (list2 != null) {
									if (list == null) {
										list = new ArrayList();
									}
									for (int i = 0; i < list2.size(); i++) {
										list.add(list2.get(i));
									}
								}
							}
						}
						// 只保留deptIds中列出的部门
						if(!"".equals(deptIds)){
							List list3 = new ArrayList();
							String[] dIds = deptIds.split(",");
							for(String dId:dIds){
								for(int i=0;i<list.size();i++){
									Map map = (Map)list.get(i);
									String d = StringTools.checkNull(map.get("departid"));
									if(d.equals(dId)){
										list3.add(map);
									}
								}
							}
							list=list3;
						}
					} else {
						if ("userpopedom".equals(userpopedom)) {
							checked = "false";
							ds.setUserpopedom(departments);
						}
						list = ds.getDepartment(departid, areaid,checked);
						if ("true".equals(addUser)) {
							List list2 = ds.getUser(departid, checked);
							if (list2 != null) {
								if (list == null) {
									list = new ArrayList();
								}
								for (int i = 0; i < list2.size(); i++) {
									list.add(list2.get(i));
								}
							}
						}
					}
				}
				else{
					// useOrgan "true" passes the session's organization id to getOrgan; otherwise
					// null is passed.
					if(useOrgan.equals("true")){
						list = ds.getOrgan(checked, userSession.getUserOrganId(), userSession.getUserId(), userSession.getUserDepartmentId());
					}else{
						list = ds.getOrgan(checked, null, userSession.getUserId(), userSession.getUserDepartmentId());
						if(list==null){
							if ("userpopedom".equals(userpopedom)) {
								checked = "false";
								ds.setUserpopedom(departments);
							}
							// When getOrgan returns nothing, the department tree is loaded from
							// the fixed root id used above.
							departid = "555555";
							list = ds.getDepartment(departid, areaid, checked);
						}
					}
				}
				
				// When no list was built, the body is the empty JSON object "{}", not an array.
				String json = "{}";
				if (list != null) {
					json = JSONArray.fromObject(list).toString();
				}
				response.getWriter().write(json);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DbUtil.close(conn);
		}
	}

	/**
	 * 获取人员
	 */

	@RequestMapping(params="method=getUserTree")
	public void getUserTree(HttpServletRequest request, HttpServletResponse response)throws Exception{
		request.setCharacterEncoding("utf-8");
		response.setContentType("text/html;charset=utf-8");
		String autoid = StringTools.checkNull(request.getParameter("autoid"));
		String keywords = StringTools.checkNull(request.getParameter("keywords"));
		String ids = StringTools.checkNull(request.getParameter("ids"));
		String roleId = StringTools.checkNull(request.getParameter("roleId"));
		String mode=StringTools.checkNull(request.getParameter("mode"));
		System.out.println(mode);
		Connection conn = null;
		try {
			UserSession userSession  = (UserSession)request.getSession().getAttribute( "userSession");
			conn = new DBConnect().getConnect();
			DepartmentService ds = new DepartmentService(conn);
			List<Map> list = null;
			if(!"".equals(keywords)){
				if (!"".equals(mode)){
					String roleid = "";
					String department = "";
					// mode is a ;-separated list of key=value segments. For example,
					// "role=3;department=5" gives roleid "3," and department "5,". A segment
					// containing both words feeds both lists.
					String[] s = mode.split(";");
					for(int i=0;i<s.length;i++){
						if(s[i].indexOf("role")>-1){
							String[] r = s[i].split("=");
							roleid += r[1]+",";
						}
						if(s[i].indexOf("department")>-1){
							String[] r = s[i].split("=");
							department += r[1]+",";
						}
					}
					list = ds.getUserByKeywords(keywords,  roleid,department,userSession.getUserOrganId());
				}	
				else{
					list = ds.getUserByKeywords(keywords,  userSession.getUserOrganId());
				}
			}else if(!"".equals(autoid)){
					// "onLineUser" returns the users from current sessions. "commonlyUsed" throws,
					// and the catch prints the error, leaving the response empty.
					if ("onLineUser".equals(autoid)){
						list=getOnLine(userSession);
					}else if ("commonlyUsed".equals(autoid)){
						throw new Exception("还不支持");
					}else{					
				        String subDepartmentIds = Cache.getSubordinateDepartments(autoid);
				        // Expands a department to include its subordinates. For example, autoid
				        // "4" with subordinates "9,10" becomes "4,9,10".
				        autoid = subDepartmentIds.length() > 0 ? new StringBuilder().append(autoid).append(",").append(subDepartmentIds).toString() : autoid;
						list = ds.getUserByDepartmentId(autoid);
					}
            } else if(!"".equals(ids)) {
				// Drops one trailing comma: "1,2," becomes "1,2", and "," becomes "", which skips
				// the query.
				if (ids.substring(ids.length() - 1, ids.length()).equals(",")) {
					ids = ids.substring(0, ids.length() - 1);
				}
				if(!"".equals(ids)) {
					list = ds.getUserByIds(ids);
				}
			}else if(!"".equals(roleId)){
				list = ds.getUserByRoleId(roleId,userSession.getUserOrganId());
			}
			String json = "{}";
			if (list != null) {
                json = JsonUtil.toJson(list);
			}
			response.getWriter().write(json);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DbUtil.close(conn);
		}
	}

	/**
	 * Builds one map per non-null session in OnlineListListener's list, with id, name,
	 * departmentId and departName. A user logged in twice therefore appears twice.
	 */
	@RequestMapping(params="method=getOnLine")
	@ResponseBody
	public List<Map> getOnLine(UserSession userSession) {
		List list = new ArrayList();
		List<UserSession> userList = OnlineListListener.getList();

		// 获得所有在线用户
		try {
			String userId = "";
			String allUserId = "";
			if (userList != null && !userList.isEmpty()) {
				for (int i = 0; i < userList.size(); i++) {
					userSession = userList.get(i);
					if (userSession != null) {
						userId = StringTools.checkNull(userSession.getUserId());
						if (!(allUserId.indexOf(userId) > -1)) {
							allUserId += userId + ",";
						}
						Map<String, String> map = new HashMap();
						map.put("id", userId);
						map.put("name", userSession.getUserName());
						map.put("departmentId", userSession.getUserDepartmentId());
						map.put("departName", userSession.getUserDepartmentName());
						list.add(map);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	
	/**
	 * When id is "0", lists roles with non-empty names as leaf nodes {id, text, leaf}, ordered by
	 * property and then id, optionally limited to the ids in rIds. The JSON is written after the
	 * finally block has closed the connection.
	 */
	@RequestMapping(params="method=getRoleTree")
	public ModelAndView getRoleTree(HttpServletRequest request, HttpServletResponse response) throws Exception{
		response.setContentType("text/html;charset=utf-8");
		String roleId = StringTools.checkNull(request.getParameter("id"));
		String rIds = StringTools.checkNull(request.getParameter("rIds"));
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List treeList = null;
		try {
			String str = "";
			String[] roleIds = null;
			if(!"".equals(rIds)){
				roleIds = splitIds(rIds);
				// Each role id gets its own placeholder, and the ids array is bound only when this
				// filter exists.
				str = " and id in (" + placeholders(roleIds.length) + ") ";
			}
			conn = new DBConnect().getConnect();
				if("0".equals(roleId))
				{
					String sql = " select id,roleName as text,true as leaf from k_role where rolename !='' "+str+" order by property,id ";
					DbUtil dbUtil = new DbUtil(conn);
					treeList = roleIds == null ? dbUtil.getListBySql(sql) : dbUtil.getListBySql(sql, roleIds);
				}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DbUtil.close(conn);
			DbUtil.close(ps);
			DbUtil.close(rs);
		}
		String jsonStr = JSONArray.fromObject(treeList).toString();
		response.getWriter().write(jsonStr);
		return null;
	}


	/**
	 * 人员收藏
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(params = "method=doSaveFav")
	public ModelAndView doSaveFav(HttpServletRequest request,
								  HttpServletResponse response) throws Exception {

		Connection conn = null;
		DbUtil dbUtil = null;
		response.setContentType("text/html;charset=utf-8");
		UserSession userSession  = (UserSession)request.getSession().getAttribute( "userSession");
		String re = "";
		try {
			conn = new DBConnect().getConnect();
			dbUtil = new DbUtil(conn);
			String name = StringTools.checkNull(request.getParameter("name")) ;
			String fav_user_ids = StringTools.checkNull(request.getParameter("fav_user_ids")) ;
			String str = StringTools.checkNull(request.getParameter("str")) ;
			System.out.println("str "+str+"fav_user_ids "+fav_user_ids);
			String sql = "";
			if(str.equals("have")){
				System.out.println("execute have");
				sql = "update k_user_fav set fav_user_ids=? where userid=? and name=?";
				dbUtil.execute(sql, new Object[] { fav_user_ids, userSession.getUserId(), name });
			}else{
				System.out.println("execute nohave");
				sql = "insert k_user_fav (uuid," +
						"fav_user_ids,userid,name) values(?,?,"
						+ "?,?) ";
				// The random UUID is the key that doDelFav later matches against its myid
				// parameter.
				dbUtil.execute(sql, new Object[]{ UUID.randomUUID().toString(),fav_user_ids,userSession.getUserId(),name});
			}
			re = "保存成功";

		} catch (Exception ex) {
			// On failure the exception message is sent as the response text in place of the
			// success text.
			re = ex.getLocalizedMessage();
			ex.printStackTrace();

		} finally {
			DbUtil.close(conn);
		}
		response.getWriter().write(re);
		return null;
	}

	/**
	 * 删除人员收藏
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(params = "method=doDelFav")
	public ModelAndView doDelFav(HttpServletRequest request,
								 HttpServletResponse response) throws Exception {

		Connection conn = null;
		DbUtil dbUtil = null;
		response.setContentType("text/html;charset=utf-8");
		String re = "";
		try {
			conn = new DBConnect().getConnect();
			dbUtil = new DbUtil(conn);
			String myid = StringTools.checkNull(request.getParameter("myid")) ;
			System.out.println(myid);
			String sql = "DELETE FROM k_user_fav WHERE UUID=? ";
			dbUtil.execute(sql, new Object[] { myid });
			System.out.println("删除节点成功");
			re = "删除成功";
		} catch (Exception ex) {
			re = ex.getLocalizedMessage();
			ex.printStackTrace();

		} finally {
			DbUtil.close(conn);
		}
		response.getWriter().write(re);
		return null;
	}

	/**
	 * 查找人员收藏
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(params = "method=doFindFav")
	public ModelAndView doFindFav(HttpServletRequest request,
								  HttpServletResponse response) throws Exception {
		System.out.println("findFav");
		Connection conn = null;
		DbUtil dbUtil = null;
		response.setContentType("text/html;charset=utf-8");
		UserSession userSession  = (UserSession)request.getSession().getAttribute( "userSession");
		String re = "";
		try {
			conn = new DBConnect().getConnect();
			dbUtil = new DbUtil(conn);
			String name = StringTools.checkNull(request.getParameter("name")) ;
			System.out.println("name "+name);
			String sql = "select 1 from k_user_fav where userid=? and name=?";
			List userFavVOs = dbUtil.getListBySql(sql, new String[] {userSession.getUserId(), name});
			if (userFavVOs.size()>0)
			{
				re = "have";
			}else{
				re = "nohave";
			}

		} catch (Exception ex) {
			re = ex.getLocalizedMessage();
			ex.printStackTrace();

		} finally {
			DbUtil.close(conn);
		}
		response.getWriter().write(re);
		return null;
	}

	/**
	 * Opens the permission page for one user with their id and name. Errors are only printed, and
	 * the view is returned either way.
	 */
	@RequestMapping(params="method=userPopedom")
	public ModelAndView userPopedom(HttpServletRequest request, HttpServletResponse response) throws Exception{
		ModelAndView modelAndView = new ModelAndView(POPEDOM);
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			String id = StringTools.checkNull(request.getParameter("id"));
			Map<String, String> m = db.get("k_user", "id", id);
			modelAndView.addObject("userId", id);
			modelAndView.addObject("userName", StringTools.checkNull(m.get("name")));
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			DbUtil.close(conn);
		}
		return modelAndView;
	}

	/**
	 * Builds the menu tree below parentId (default "00") and overlays permissions on that same
	 * list. Each role's stored popedom is applied with true, then the user's own popedom is
	 * applied with false, and the result is written as JSON.
	 */
	@RequestMapping(params="method=popedom")
	public void popedom(HttpServletRequest request, HttpServletResponse response)throws Exception{
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			SysMenuService menu = new SysMenuService(conn);
			String parentId = StringTools.checkNull(request.getParameter("parentId"));
			String userId = StringTools.checkNull(request.getParameter("userId"));
			if (parentId.equals("")){//若parentId为空，设为"00"
				parentId = "00";
			}
			List<Map<String, Object>> l = menu.getMenuTree(parentId);
			List<Map<String, String>> r =db.getList("k_userrole", "userid", userId);
			String popedom = "";
			for (int i = 0; i < r.size(); i++) {
				Map<String, String> m = r.get(i);
				popedom = StringTools.checkNull(db.get("k_role", "id", StringTools.checkNull(m.get("rid")), "popedom"));
				menu.getPopedemTree(l, popedom, true);
			}
			popedom = StringTools.checkNull(db.get("k_user", "id", userId, "popedom"));
			menu.getPopedemTree(l, popedom, false);
			response.setContentType("text/html;charset=utf-8");
			String json = "{}";
			if (l != null) {
				json = JSONArray.fromObject(l).toString();
			}
			response.getWriter().write(json);
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			DbUtil.close(conn);
		}
	}

	/**
	 * Stores the posted menu id list as the user's own popedom column, then redirects to that
	 * user's edit form.
	 */
	@RequestMapping(params="method=popedomSave")
	public void popedomSave(HttpServletRequest request, HttpServletResponse response) throws Exception{
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			String userId = StringTools.checkNull(request.getParameter("userId"));
			String menuIds = StringTools.checkNull(request.getParameter("menuIds"));
			DbUtil db = new DbUtil(conn);
			db.update("k_user", "id", userId, "popedom", menuIds);
			response.sendRedirect(new StringBuilder().append(request.getContextPath()).append("/user.do?method=edit&id=").append(userId).toString());
        }catch (Exception e){
			e.printStackTrace();
		}finally{
			DbUtil.close(conn);
		}
	}

	/**
	 * Returns a JSON array holding the user's mobilephone and email. The aliases fix the lowercase
	 * key names, and an unknown id yields an empty array.
	 */
	@RequestMapping(params="method=getUserinfo")
	public void getUserinfo(HttpServletRequest request, HttpServletResponse response) throws Exception{
		Connection conn = null;
		try{
            String userid = StringTools.checkNull(request.getParameter("userid")) ;
		    response.setContentType("text/html;charset=utf-8");
		    PrintWriter  out = response.getWriter();
            conn = new DBConnect().getConnect();
            DbUtil db = new DbUtil(conn);
            String sql = "select mobilePhone as mobilephone,email as email from k_user where id=?";
            List result = db.getListBySql(sql, new String[]{userid});
            String json = JSONArray.fromObject(result).toString();
			out.write(json);
			out.close();

        }catch (Exception e){
            e.printStackTrace();
        }finally{
            DbUtil.close(conn);
        }
	}

	/*
	 * 根据id获取用户名字
	 */
	@RequestMapping(params="method=getUserinfoById", produces="text/html;charset=utf-8")
	@ResponseBody
	public static String getUserinfoById(String userid)
	{
		String username =null;
		Connection conn = null;
		try{
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			username = db.get("k_user","id",userid,"name");
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			DbUtil.close(conn);
		}
		return username;
	}

	/**
	 * Stores the fingerprint key in clientDogSysUi, reports success, then pushes the user to the
	 * door controller through OpenDoorCmdService.myAddPerson.
	 */
	@RequestMapping(params="method=setFingerRead")
	public void setFingerRead(HttpServletRequest request, HttpServletResponse response) throws Exception{
		Connection conn = null;
		try{
			String userid = StringTools.checkNull(request.getParameter("pPersonId")) ;
			String pFingerKey = StringTools.checkNull(request.getParameter("pFingerKey")) ;
			response.setContentType("text/html;charset=utf-8");
			PrintWriter  out = response.getWriter();
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			String sql = "update k_user set clientDogSysUi = ? where id = ?";

			db.execute(sql, new String[]{pFingerKey, userid});
			out.write("指纹保存成功！");
			// The success text is already written before this step, and failures in it are
			// ignored, so they never reach the client.
			try{
				User user = new UserService().getUserById(conn,userid);
				OpenDoorCmdService openDoorCmdService = new OpenDoorCmdService();
				openDoorCmdService.myAddPerson(user);
			}catch (Exception e){

			}
			out.close();

		}catch (Exception e){
			e.printStackTrace();
		}finally{
			DbUtil.close(conn);
		}
	}

	/**
	 * Lists id, name and key for every user with a stored fingerprint key.
	 */
	@RequestMapping(params="method=getFingerRead")
	public void getFingerRead(HttpServletRequest request, HttpServletResponse response) throws Exception{
		Connection conn = null;
		try{
			response.setContentType("text/html;charset=utf-8");
			PrintWriter  out = response.getWriter();
			conn = new DBConnect().getConnect();
			DbUtil db = new DbUtil(conn);
			// In SQL, NULL > '' is not true and '' > '' is false, so rows with a null or empty key
			// are left out.
			String sql = "select id,name,clientDogSysUi from k_user where clientDogSysUi >'' ";
			List<Map<String, String>> l = db.getList(sql);
			String json = JSONArray.fromObject(l).toString();
			out.write(json);
			out.close();
		}catch (Exception e){
			e.printStackTrace();
		}finally{
			DbUtil.close(conn);
		}
	}

	/**
	 * Reads or writes a per-session map of strings. A request carrying more than one parameter
	 * stores each of them and answers "done". A request carrying only the method parameter gets
	 * the map back as a JSON object.
	 */
	@RequestMapping(params = "method=userSessionProperty")
	public void userSessionProperty(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession httpSession = request.getSession();
		if (httpSession == null) return;
		UserSession userSession = (UserSession) httpSession.getAttribute("userSession");
		if (userSession == null) return;
		Map<String, String> property = userSession.getProperty();
		// Double-checked creation under the session's lock, so concurrent requests in one session
		// end up sharing a single ConcurrentHashMap.
		if (property == null) {
			synchronized (userSession) {
				property = userSession.getProperty();
				if (property == null) {
					property = new ConcurrentHashMap<String, String>();
					userSession.setProperty(property);
				}
			}
		}
		String responseText = null;
		Map requestMap = request.getParameterMap();
		// The count includes the "method" parameter itself, so
		// method=userSessionProperty&theme=dark stores both theme and method.
		if (requestMap.size() > 1) {
			request.setCharacterEncoding("utf-8");
			Iterator<Map.Entry> it = requestMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = it.next();
				String key = (String) entry.getKey();
				String values[] = (String[]) entry.getValue();
				String value = null;
				// Repeated parameters are stored as JSON array text. For example, values a and b
				// become ["a","b"].
				if (values.length > 1) {
					value = JSONArray.fromObject(values).toString();
				} else {
					value = values[0];
				}
				property.put(key, value);
			}
			responseText = "done";
		} else {
			responseText = JSONObject.fromObject(property).toString();
		}
		response.setContentType("text/html;charset=utf-8");
		response.getWriter().write(responseText);
	}

}
