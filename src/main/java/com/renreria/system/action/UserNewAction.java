/*
 * Serves the user-management screens under /userNew.do, choosing a handler by the "method" request
 * parameter: page views, the edit and personal-info forms, save and delete, fingerprint
 * registration with door devices, Excel import, state changes, menu permissions and user lookup.
 * Each handler opens its own JDBC connection through DBConnect and closes it in finally with
 * DbUtil.close, so requests share no state except the logger. Data handlers write a JSON array
 * holding "result" ("1" or "0") and an "error" text cut to 500 characters, then return null so no
 * view is rendered. save and saveImport switch off auto-commit, so their database writes commit
 * together or are rolled back together.
 */
package com.renreria.system.action;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.log.CompareBean;
import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.LogInfo;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.framework.widgets.attach.Attach;
import com.renreria.system.service.dept.Dept;
import com.renreria.system.service.dept.DeptService;
import com.renreria.system.service.role.RoleService;
import com.renreria.system.service.syscmd.OpenDoorCmdService;
import com.renreria.system.service.unit.UnitService;
import com.renreria.system.service.user.User;
import com.renreria.system.service.user.UserService;
import com.renreria.util.db.DbUtil;
import com.renreria.util.encrypt.MD5;
import com.renreria.util.excel.PoiUtil;
import com.renreria.util.file.FileUtil;
import com.renreria.util.string.StringUtil;
import com.renreria.util.web.WebUtil;
import com.renreria.system.service.attach.AttachService;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JsonConfig;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * 类名 UserNewAction 描述 用户
 */
@Controller
@RequestMapping("/userNew.do")
public class UserNewAction {
	/**
	 * Shared by every handler; info calls pass a message, a module or table label, and the
	 * request.
	 */
	private Log log = new LogCommon(UserNewAction.class);

	/**
	 * JSP paths for the page handlers; each of those handlers builds its ModelAndView from one of
	 * these constants.
	 */
	private static final String MAIN_VIEW = "sys/user/main.jsp";

	private static final String EDIT_VIEW = "sys/user/edit.jsp";

	private static final String LIST_VIEW = "sys/user/list.jsp";

	private static final String PERSON_INFO_VIEW = "sys/user/personInfo.jsp";
	
	private static final String POPEDOM="sys/user/popedom.jsp";

	/**
	 * method main 入口
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=main")
	public ModelAndView main(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("进入人员管理主界面", "用户表", request);

		ModelAndView modelAndView = new ModelAndView(MAIN_VIEW);
		String view = StringUtil.showNull(request.getParameter("view"));

		modelAndView.addObject("view", view);
		return modelAndView;
	}

	/**
	 * method list
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=list")
	public ModelAndView list(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("进入人员管理列表界面", "用户表", request);

		ModelAndView modelAndView = new ModelAndView(LIST_VIEW);

		// 查看方式
		String view = StringUtil.showNull(request.getParameter("view"));
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		// A blank unitId falls back to the organisation of the logged-in user, read from the
		// "userSession" session attribute, which must be present.
		if (unitId.equals("")) {
			UserSession userSession = (UserSession) request.getSession().getAttribute("userSession");
			unitId = userSession.getUserOrganId();
		}

		modelAndView.addObject("unitId", unitId);
		modelAndView.addObject("view", view);

		return modelAndView;
	}

	/**
	 * method edit
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=edit")
	public ModelAndView edit(HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("进入人员管理编辑界面", "用户表", request);

		ModelAndView view = new ModelAndView(EDIT_VIEW);

		String editType = StringUtil.showNull(request.getParameter("editType"));
		String userId = StringUtil.showNull(request.getParameter("userId"));
		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		String userRole = "";

		Connection conn = null;
		try {
			// Every request gets its own connection, which the finally block closes.
			conn = new DBConnect().getConnect();
			DeptService deptService = new DeptService();
			// The unitId parameter is first tried as a department id; if no department matches,
			// the code below treats it as a unit id.
			Dept dept = (Dept) deptService.query(conn, new Object[] { unitId });

			UserService userService = new UserService();
			User user = (User) userService.query(conn, new Object[] { userId });
			// When the user already exists, the form always opens in update mode, whatever
			// editType was sent.
			if (user != null) {
				editType = "update";

				RoleService roleService = new RoleService();
				List<Map<String, Object>> roles = roleService.getRolesByUserId(conn, userId);
				// Joins the user's role IDs with commas for the form. For example, roles 3 and 7
				// give "3,7", and no roles leave "".
				for (int index = 0; index < roles.size(); index++) {
					if (index == 0) {
						userRole = StringUtil.showNull(roles.get(index).get("ID"));
					} else {
						userRole += "," + StringUtil.showNull(roles.get(index).get("ID"));
					}
				}
			} else {
				user = new User();
				// For a new user, a department unitId puts the department's organisation into
				// departid and the department into departmentid. Otherwise unitId itself becomes
				// departid. New users start with state "0".
				if (dept == null) {
					user.setDepartid(unitId);
				} else {
					user.setDepartid(dept.getOrganId_());
					user.setDepartmentid(unitId);
				}
				user.setState("0");
				editType = "add";
			}
			view.addObject("user", user);
		} catch (Exception e) {
			// A failure is only logged. The page is still rendered, but without a "user" object.
			log.error(e.getMessage(), e);
		} finally {
			DbUtil.close(conn);
		}

		// These are added outside the try block, so the page receives them even when loading
		// fails.
		view.addObject("editType", editType);
		view.addObject("userId", userId);
		view.addObject("unitId", unitId);

		view.addObject("userRole", userRole);

		return view;
	}
	
	
	/**
	 * method personEdit
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=personEdit")
	public ModelAndView personEdit(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView view = new ModelAndView(PERSON_INFO_VIEW);

		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			// The record edited is always the session user's own; no userId parameter is read.
			UserSession userSession = (UserSession) request.getSession().getAttribute("userSession");
			UserService userService = new UserService();
			User user = (User) userService.query(conn, new Object[] { userSession.getUserId() });
			view.addObject("user", user);
			view.addObject("editType", "update");
			view.addObject("userId", user.getId());
			view.addObject("unitId", user.getDepartid());
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			DbUtil.close(conn);
		}
		return view;
	}
	

	/**
	 * method save
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=save")
	public ModelAndView save(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();

		// Fills the User's fields from the request parameters of the same names.
		User user = WebUtil.handleRequestParams(User.class, request);

		String editType = StringUtil.showNull(request.getParameter("editType"));
		// 重新录入指纹
		String reFinger = StringUtil.showNull(request.getParameter("reFinger"));
		String roleId = StringUtil.showNull(request.getParameter("roleId"));

		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			// Auto-commit is off, so the user row, the has-user flags, the role links and the
			// fingerprint record all commit together at the commit call or are rolled back
			// together.
			conn.setAutoCommit(false);
			UnitService unitService = new UnitService();
			DeptService deptService = new DeptService();
			UserService userService = new UserService();
			RoleService roleService = new RoleService();
			// LogInfo carries a CompareBean with the stored and submitted users, so the service
			// can log which fields changed.
			LogInfo logInfo = new LogInfo(request);
			userService.setLogInfo(logInfo);
			// 记录比较关系
			CompareBean userCompareBean = new CompareBean();
			logInfo.setCompareBean(userCompareBean);
			// The stored record is loaded before any write, so the comparison reflects the state
			// before the save.
			User oldUser = (User) userService
					.query(conn, new Object[] { user.getId() });
			userCompareBean.setOldBean(oldUser);
			userCompareBean.setNewBean(user);

			if (editType.equals("add")) {

				// On add, the form's plain password is stored as its MD5 hash.
				user.setPassword(MD5.md5(user.getPassword()));
				userService.add(conn, user);
				// The new row's id is read back through the login id, so the steps that follow can
				// use user.getId().
				user.setId(userService.getUserByLoginId(conn, user.getLoginid()).getId());

				// Marks the user's department and unit as having users.
				deptService.updateHasUser(conn, user.getDepartmentid());
				unitService.updateHasUser(conn, user.getDepartid());

				// roleId is a comma-separated list, and each entry becomes one link. For example,
				// "2,5" adds two user-role rows.
				if (!roleId.equals("")) {
					User userNew = userService.getUserByLoginId(conn, user.getLoginid());
					String[] roleids = roleId.split(",");
					for (int index = 0; index < roleids.length; index++) {
						roleService.addUserRole2(conn, userNew.getId(), roleids[index]);
					}
				}

			} else {

				// If the submitted password equals the stored hash, it is kept as is. Any other
				// value is treated as a new plain password and hashed. For example, a form that
				// sends back the unchanged hash leaves it untouched.
				User userOld = (User) userService.query(conn, new Object[] { user.getId() });
				if (!userOld.getPassword().equals(user.getPassword())){
					user.setPassword(MD5.md5(user.getPassword()));
				}

				userService.update(conn, user);
				// Recomputes the has-user flags of every department in the user's unit.
				deptService.updateHasUserByUnit(conn, user.getDepartid());
				
				// Roles are replaced only when roleId is non-blank; a blank value keeps the
				// existing role links.
				if (!roleId.equals("")) {
					roleService.deleteUserRoleByUser(conn, user.getId());
					String[] roleids = roleId.split(",");
					for (int index = 0; index < roleids.length; index++) {
						roleService.addUserRole2(conn, user.getId(), roleids[index]);
					}
				}
			}
			
			//重新录入指纹
			if (reFinger.equals("1")){
				// With reFinger "1", both added and updated users are pushed to the door device,
				// and the fingerprint record is stored.
				OpenDoorCmdService openDoorCmdService = new OpenDoorCmdService();
				openDoorCmdService.myAddPerson(user);
				userService.addFingerPrint(conn, user.getId(), user.getClientDogSysUi());
			} else {
				// Without reFinger, only new users are pushed. Each is reloaded by login id so the
				// stored fields are sent.
				if (editType.equals("add")) {
					User userNew = userService.getUserByLoginId(conn, user.getLoginid());
					OpenDoorCmdService openDoorCmdService = new OpenDoorCmdService();
					openDoorCmdService.myAddPerson(userNew);
					userService.addFingerPrint(conn, userNew.getId(), userNew.getClientDogSysUi());
				}
			}

			// Commits, then restores auto-commit before the connection is closed.
			conn.commit();
			conn.setAutoCommit(true);
			resultMap.put("result", "1");

		} catch (Exception e) {
			log.error(e.getMessage(), e);	
			// Undoes the database writes. myAddPerson receives no connection, so its work lies
			// outside this rollback.
			DbUtil.rollback(conn);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}

		// Writes, for example, [{"result":"1"}]. Returning null tells Spring that no view is
		// rendered.
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));

		return null;
	}

	/**
	 * method delete
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=delete")
	public ModelAndView delete(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();

		// The user to delete is bound from the request parameters.
		User user = WebUtil.handleRequestParams(User.class, request);

		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			UserService userService = new UserService();

			LogInfo logInfo = new LogInfo(request);
			userService.setLogInfo(logInfo);

			userService.delete(conn, user);

			resultMap.put("result", "1");
			// Logged only when delete returns without an exception.
			log.info("删除用户ID为:" + user.getId() + "的用户", "用户管理", request);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));

		return null;
	}

	/**
	 * method setFingerRead
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(params = "method=setFingerRead")
	public void setFingerRead(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Person id and fingerprint key sent by the fingerprint-reader page.
		String userid = StringUtil.showNull(request.getParameter("pPersonId"));
		String pFingerKey = StringUtil.showNull(request.getParameter("pFingerKey"));
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			UserService userService = new UserService();

			User user = userService.getUserById(conn, userid);
			// Both a known user and a non-blank key are needed; otherwise a plain-text refusal is
			// sent.
			if (user != null && !pFingerKey.equals("")) {

				// The key is saved on the user first, so the door device and the fingerprint table
				// both receive the new value.
				user.setClientDogSysUi(pFingerKey);
				userService.updateClientDogSysUi(conn, user);
				
				//指纹保存数据库
				OpenDoorCmdService openDoorCmdService = new OpenDoorCmdService();
				openDoorCmdService.myAddPerson(user);
				userService.addFingerPrint(conn, user.getId(), user.getClientDogSysUi());
				
				// These replies are plain text, not the JSON used by the other handlers.
				WebUtil.writeHtml(response, "指纹保存成功！");
			} else {
				WebUtil.writeHtml(response, "无法保存指纹！");
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			WebUtil.writeHtml(response, "指纹保存失败！");
		} finally {
			DbUtil.close(conn);
		}
	}
	
	/**
	 * method retFingerRead
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=retFingerRead")
	public ModelAndView retFingerRead(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();

		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		String ftype = StringUtil.showNull(request.getParameter("ftype"));
		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			OpenDoorCmdService openDoorCmdService = new OpenDoorCmdService();
			UserService userService = new UserService();
			// Re-registers every user of the unit with the door device.
			List<User> users = userService.getAllUserByUnitId(conn, unitId);
			for (User user : users) {
				// With ftype "0", each stored fingerprint is sent too. Any other value blanks
				// ClientDogSysUi on the in-memory object only, so just the user details go out and
				// nothing is saved.
				if (ftype.equals("0")) {
					openDoorCmdService.myAddPerson(user);
					log.info("重新注册用户:【" + user.getId() + "】【" + user.getName() + "】"
							+ "的【用户信息】及【指纹信息】到【门禁设备】", "用户管理", request);
				} else {
					user.setClientDogSysUi("");
					openDoorCmdService.myAddPerson(user);
					log.info("重新注册用户:【" + user.getId() + "】【" + user.getName() + "】"
							+ "的【用户信息】到【门禁设备】", "用户管理", request);
				}
			}

			// "1" means the loop finished. An exception stops it part-way, and users already sent
			// stay registered on the device.
			resultMap.put("result", "1");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));

		return null;
	}
	
	/**
	 * method userPopedom
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=userPopedom")
	public ModelAndView userPopedom(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView modelAndView = new ModelAndView(POPEDOM);
		
		Connection conn = null;
		try{
			conn = new DBConnect().getConnect();

			// StringTools.checkNull normalises a missing id before the lookup.
			String id=StringTools.checkNull(request.getParameter("id"));
			
			//获取用户基本信息
			User user = new UserService().getUserById(conn, id);
			
			// When id matches no user, the page shows the logged-in user instead.
			if (user != null){
				modelAndView.addObject("userId", id);
				modelAndView.addObject("userName", user.getName());
			} else {
				UserSession userSession=(UserSession)request.getSession().getAttribute("userSession");
				modelAndView.addObject("userId", userSession.getUserId());
				modelAndView.addObject("userName", userSession.getUserName());
			}
		}catch(Exception e){
			// On failure the page is still returned, possibly without userId and userName.
			log.error(this.getClass(),e);
		}finally{
			DbUtil.close(conn);
		}
		
		return modelAndView;
	}
	
	/**
	 * method popedomSave
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping(params = "method=popedomSave")
	public void popedomSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Connection conn = null;
		try{
			conn = new DBConnect().getConnect();
			
			String userId=StringTools.checkNull(request.getParameter("userId"));
			// menuIds is stored as-is in the popedom column of the k_user row whose id equals
			// userId.
			String menuIds=StringTools.checkNull(request.getParameter("menuIds"));
			
			com.renreria.framework.pub.db.DbUtil db=new com.renreria.framework.pub.db.DbUtil(conn);
			db.update("k_user", "id", userId, "popedom", menuIds);
			
			// Redirects to user.do with method=userPopedom for the same id, so the page reloads
			// showing the saved permissions.
			response.sendRedirect(request.getContextPath()+"/user.do?method=userPopedom&id="+userId);
		}catch(Exception e){
			// On failure nothing is written to the response.
			log.error(this.getClass(),e);
		}finally{
			DbUtil.close(conn);
		}
	}
	 
	
	/**
	 * method saveImport
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=saveImport")
	public ModelAndView saveImport(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();

		String unitId = StringUtil.showNull(request.getParameter("unitId"));
		// attachId and indexTable together identify the uploaded attachment record.
		String indexId = StringUtil.showNull(request.getParameter("attachId"));
		String indexTable = StringUtil.showNull(request.getParameter("indexTable"));
		Connection conn = null;
		FileInputStream inStream = null;
		try {
			conn = new DBConnect().getConnect();
			conn.setAutoCommit(false);

			AttachService attachService = new AttachService(conn);
			Attach attach = attachService.getAttachByIndexId(indexTable, indexId);

			UnitService unitService = new UnitService();
			DeptService deptService = new DeptService();
			RoleService roleService = new RoleService();
			UserService userService = new UserService();
			// A missing attachment throws, which leads to a rollback and a "0" result carrying
			// this message.
			if (attach == null) {
				throw new RuntimeException("找不到导入文件！");
			}

			// Lookup maps from department name to autoId (within the unit) and from role name to
			// id, used to translate the cell texts.
			Map<String, String> deptMap = deptService.getDeptMapByUnitId(conn, unitId, "departName", "autoId");
			Map<String, String> roleMap = roleService.getRoleMap(conn, "roleName", "id");

			// 获取附件文件保存路径
			String attachPath = attachService.getAttachFilePath(attach);
			File file = new File(attachPath);
			// If the file is absent from disk, the result is "0" with a prompt, but the has-user
			// update and the commit below still run.
			if (file.exists()) {
				inStream = new FileInputStream(file);
				// 先按.xls读取，失败再按.xlsx读取
				Workbook wb = null;
				// Tries the .xls format first. If that fails, the file is reopened by path as
				// .xlsx, so the partly read stream is not reused.
				try {
					wb = new HSSFWorkbook(inStream);
				} catch (Exception e) {
					OPCPackage opcPackage = OPCPackage.open(file);
					wb = new XSSFWorkbook(opcPackage);
				}

				Sheet sheet = wb.getSheetAt(0);

				// Rows 0 and 1 are skipped as headers. For example, 10 physical rows mean rows 2
				// to 9 are read.
				int rows = sheet.getPhysicalNumberOfRows();
				for (int i = 2; i < rows; i++) {
					Row row = sheet.getRow(i);
					// 初始化User
					User user = new User();
					user.setDepartid(unitId);
					// Every imported user gets the MD5 hash of the same default password and the
					// given unit.
					user.setPassword(MD5.md5("111111"));

					String roleId = "";

					String result = "";
					// 判断是否在最后一行
					result = PoiUtil.getCellString(row, 0);
					// A blank first cell ends the import; rows after it are ignored.
					if (result == null || result.trim().equals("")) {
						break;
					}

					String keyValue = "";
					// Columns 0 to 5 hold the name, login id, department name, mobile phone, sex
					// and role name.
					for (int j = 0; j < 6; j++) {
						result = PoiUtil.getCellString(row, j);
						switch (j) {
						case 0:
							user.setName(result);
							break;
						case 1:
							user.setLoginid(result);
							break;
						case 2:
							// An unknown department name throws and rolls back every row already
							// imported.
							keyValue = deptMap.get(result);
							if (keyValue == null || keyValue.equals("")) {
								throw new RuntimeException("部门【" + result + "】不存在");
							} else {
								user.setDepartmentid(keyValue);
							}

							break;
						case 3:
							user.setMobilephone(result);
							break;
						case 4:
							// "男" maps to M and "女" maps to F; any other text stores an empty sex.
							if (result.equals("男")) {
								keyValue = "M";
							} else if (result.equals("女")) {
								keyValue = "F";
							} else {
								keyValue = "";
							}
							user.setSex(keyValue);
							break;
						case 5:
							// Each row gets exactly one role; an unknown role name aborts the
							// whole import.
							keyValue = roleMap.get(result);
							if (keyValue == null || keyValue.equals("")) {
								throw new RuntimeException("角色【" + result + "】不存在");
							} else {
								roleId = keyValue;
							}

							break;
						default:
							break;
						}
					}

					// 检查工号是否存在
					User oldUser = userService.getUserByUnitLoginId(conn, unitId, user.getLoginid());
					if (oldUser != null) {
						throw new RuntimeException("用户【" + user.getLoginid() + "】【" + user.getName() + "】已经存在！");
					}
					userService.add(conn, user);
					
					// The new row is read back to get the id needed for the role link.
					oldUser = userService.getUserByUnitLoginId(conn, unitId, user.getLoginid());
					roleService.addUserRole(conn, oldUser.getId(), roleId);
				}
				resultMap.put("result", "1");
			} else {
				resultMap.put("result", "0");
				resultMap.put("error", "请上传需要导入的数据文件！");
			}

			// Runs whether or not the file existed, and recomputes the has-user flags for the
			// whole unit.
			deptService.updateHasUserByUnit(conn, unitId);
			unitService.updateHasUser(conn, unitId);

			conn.commit();
			conn.setAutoCommit(true);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			
			DbUtil.rollback(conn);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
			FileUtil.closeInputStream(inStream);
		}
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));

		return null;
	}

	/**
	 * method updateState
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(params = "method=updateState")
	public ModelAndView updateState(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, String> resultMap = new HashMap<String, String>();

		String userid = StringUtil.showNull(request.getParameter("userId"));
		String state = StringUtil.showNull(request.getParameter("state"));

		Connection conn = null;
		try {
			conn = new DBConnect().getConnect();
			// Only id and state are set, so the update gets a User carrying just those two fields.
			User user = new User();
			user.setId(userid);
			user.setState(state);

			UserService userService = new UserService();
			userService.updateUserState(conn, user);

			resultMap.put("result", "1");

			log.info("更新用户ID为:" + user.getId() + "的用户", "用户管理", request);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			resultMap.put("result", "0");
			resultMap.put("error", StringUtil.left(e.getMessage(), 500));
		} finally {
			DbUtil.close(conn);
		}
		WebUtil.writeHtml(response, JSONArray.fromObject(resultMap));

		return null;
	}
	
	/**
	 * 
	 * <p>方法说明：根据userId或loginId获取用户信息</p>
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(params="method=getUserInfo")
	public ModelAndView getUserInfo(HttpServletRequest request,HttpServletResponse response) throws Exception{
		// No-cache headers make the browser fetch fresh user data on each call.
		response.setContentType("text/html;charset=utf-8");                        
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setDateHeader("Expires", 0);
		
		Connection conn = null;
		try {
			conn =new DBConnect().getConnect();
			
			String userId=StringTools.checkNull(request.getParameter("userId"));
			String loginId=StringTools.checkNull(request.getParameter("loginId"));
			UserService userService = new UserService();
			User user = new User();
			// If both parameters are given, loginId wins because it is checked last. If neither is
			// given, an empty User is returned.
			if(!"".equals(userId))
			{
				user = userService.getUserById(conn, userId);
			}
			if(!"".equals(loginId))
			{
				user = userService.getUserByLoginId(conn, loginId);
			}
			
			JsonConfig jsonConfig = new JsonConfig();
			// The password is excluded from the JSON, which is an array holding one user object.
			jsonConfig.setExcludes(new String[] { "password" });
			response.getWriter().write(JSONArray.fromObject(user, jsonConfig).toString());
		} catch (Exception e) {
			// On failure only the log receives the error; the response body stays empty.
			log.error(this.getClass(), e);
		}finally{
			DbUtil.close(conn);
		}
		return null;
	}
}
