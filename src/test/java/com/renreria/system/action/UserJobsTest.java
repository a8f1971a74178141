/*
 * Runs the user jobs of userNew.do and user.do through MockMvc in the admin session, against an
 * organisation i4torg and one department that open creates. Every test user has a loginid starting
 * with i4t, and their ids collect in MINE so clean can delete rows keyed by id, such as door
 * commands, role links and fingerprints, even for users a test already deleted. clean runs in open
 * to clear a previous run's leftovers and again once after the class. Each test uses its own
 * loginids, so the tests do not depend on one another's order.
 */
package com.renreria.system.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.renreria.AppTestBase;
import com.renreria.framework.listener.OnlineListListener;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.util.StringTools;
import com.renreria.system.service.user.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSessionBindingEvent;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The jobs of /userNew.do and /user.do, on users i4t* of an organisation i4torg made here. */
public class UserJobsTest extends AppTestBase {
    /**
     * Static, so the ids outlast the users' own rows; clean walks these for the tables keyed by
     * user id rather than by loginid.
     */
    private static final Set<String> MINE = new HashSet<String>();
    /**
     * Set once in open and shared by every test and by the static helpers.
     */
    private static MockHttpSession admin;
    private static Connection conn;
    private static DbUtil db;
    private static String dept;

    @BeforeClass
    public static void open() throws Exception {
        admin = login("admin", "admin");
        conn = new DBConnect().getConnect();
        db = new DbUtil(conn);
        // Clears leftovers of a run that stopped before its own cleanup, before i4torg is inserted
        // again.
        clean();
        // An organisation with an empty parent and one department under it; the department's
        // autoid is generated, so it is read back into dept.
        db.execute("insert into k_organ(departid,departname,parentdepartid) values('i4torg','i4t机构','')");
        db.execute("insert into k_department(departname,parentid,organid_) values('i4t部门','i4torg','i4torg')");
        dept = db.queryForString("select autoid from k_department where organid_='i4torg'");
    }

    @AfterClass
    public static void clean() throws Exception {
        // Collects the ids before the deletes below remove the users, so the deletes keyed by id
        // can still find their rows.
        for (Map<String, String> user : db.getListBySql("select id from k_user where loginid like 'i4t%'")) {
            MINE.add(user.get("id"));
        }
        for (String id : MINE) {
            // Door commands are matched either by foreignid or by the exact myDelPerson command
            // text for the id.
            db.execute("delete from ja_opendoorcmd where foreignid=? or cmd=?", new Object[] {id, "myDelPerson('" + id + "');"});
            db.execute("delete from k_userrole where userid=?", new Object[] {id});
            db.execute("delete from k_user_finger where userid=?", new Object[] {id});
        }
        db.execute("delete from k_user_fav where name like 'i4t%'");
        db.execute("delete from mt_com_attach where indextable='k_user' and indexid like 'i4t%'");
        db.execute("delete from k_user where loginid like 'i4t%'");
        db.execute("delete from k_department where organid_='i4torg'");
        db.execute("delete from k_organ where departid='i4torg'");
    }

    /**
     * Every request made through this helper goes in the admin session.
     */
    private static String call(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request.session(admin)).andReturn().getResponse().getContentAsString();
    }

    /** userNew.do save of a new user of i4torg as edit.jsp posts it, with other values (name, value, ...) */
    private static String add(String loginId, String... other) throws Exception {
        // Defaults describe a new user of i4torg and dept with password p1, state 0 and role 1.
        List<String> pairs = new ArrayList<String>(Arrays.asList("editType", "add", "loginid", loginId, "name", "名" + loginId,
                "password", "p1", "state", "0", "departid", "i4torg", "departmentid", dept, "roleId", "1"));
        pairs.addAll(Arrays.asList(other));
        // The pairs from other come after the defaults, and the LinkedHashMap lets one with the
        // same name replace the default while keeping its place; for example, add("i4t1",
        // "editType", "update", "password", "p2") sends update and p2 in place of add and p1, so
        // add also posts updates.
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.size(); i += 2) {
            form.put(pairs.get(i), pairs.get(i + 1));
        }
        MockHttpServletRequestBuilder save = post("/userNew.do?method=save");
        for (Map.Entry<String, String> field : form.entrySet()) {
            save.param(field.getKey(), field.getValue());
        }
        return call(save);
    }

    /**
     * Also records the id in MINE so clean removes the user's id-keyed rows; returns null once the
     * user is gone.
     */
    private static String id(String loginId) throws Exception {
        String id = db.queryForString("select id from k_user where loginid=?", loginId);
        if (id != null) {
            MINE.add(id);
        }
        return id;
    }

    private static boolean loggedIn(String loginId, String password) throws Exception {
        // A login counts as successful when the session holds userSession; the checks rely on a
        // wrong password or a disabled user leaving it out.
        return login(loginId, password).getAttribute("userSession") != null;
    }

    @Test
    public void userNewAddsEditsDisablesAndDeletes() throws Exception {
        // The list page gets admin's own unit, 555555.
        mvc.perform(get("/userNew.do?method=list").session(admin)).andExpect(model().attribute("unitId", "555555"));
        // Clears the organisation flag, so the check below shows that the save sets it.
        db.execute("update k_organ set ishasuser=null where departid='i4torg'");
        assertEquals("[{\"result\":\"1\"}]", add("i4t1"));
        String id = id("i4t1");
        // The stored password is the StringTools.md5 digest of the text entered.
        assertEquals(StringTools.md5("p1"), db.get("k_user", "id", id, "password"));
        assertEquals("1", db.queryForString("select rid from k_userrole where userid=?", id));
        // Adding a user marks both its department and its organisation as having users.
        assertEquals("1", db.get("k_department", "autoid", dept, "ishasuser"));
        assertEquals("1", db.get("k_organ", "departid", "i4torg", "ishasuser"));
        // The add also queues a myAddPerson door command with the id and the name.
        assertNotNull(db.queryForString("select 1 from ja_opendoorcmd where cmd=?", "myAddPerson('" + id + "','名i4t1');"));

        mvc.perform(get("/userNew.do?method=edit&userId=" + id).session(admin)).andExpect(forwardedUrl("/sys/user/edit.jsp"))
                .andExpect(model().attribute("editType", "update")).andExpect(model().attribute("userRole", "1"));
        // the form posts the stored digest back: unchanged; a new text: its digest
        String hash = db.get("k_user", "id", id, "password");
        // Posting the stored digest back as the password keeps it as is rather than hashing it
        // again, and an empty roleId leaves the single existing role row.
        add("i4t1", "editType", "update", "id", id, "password", hash, "name", "改名", "roleId", "");
        assertEquals(hash, db.get("k_user", "id", id, "password"));
        assertEquals("改名", db.get("k_user", "id", id, "name"));
        assertEquals("1", db.queryForString("select count(*) from k_userrole where userid=?", id));
        // A new plain password is digested, so p1 stops working and p2 logs in.
        add("i4t1", "editType", "update", "id", id, "password", "p2");
        assertFalse(loggedIn("i4t1", "p1"));
        MockHttpSession own = login("i4t1", "p2");
        User user = (User) mvc.perform(get("/userNew.do?method=personEdit").session(own)).andReturn().getModelAndView().getModel().get("user");
        assertEquals("i4t1", user.getLoginid());

        String info = call(get("/userNew.do?method=getUserInfo&loginId=i4t1"));
        // The info reply carries the id and no password field.
        assertTrue(info.contains("\"id\":\"" + id + "\"") && !info.contains("password"));
        // state 1 disables the user, which then blocks login even with the current password.
        call(post("/userNew.do?method=updateState").param("userId", id).param("state", "1"));
        assertFalse(loggedIn("i4t1", "p2"));
        call(post("/userNew.do?method=delete").param("id", id));
        // null here confirms that delete removed the k_user row.
        assertNull(id("i4t1"));
    }

    @Test
    public void fingerprintsWriteDoorRows() throws Exception {
        // reFinger 1 with key 7~x~T7 stores template T7 under fid 7 and queues myRegisterFinger
        // with the whole key, as the two checks below read it.
        add("i4t2", "reFinger", "1", "clientDogSysUi", "7~x~T7");
        String id = id("i4t2");
        assertNotNull(db.queryForString("select 1 from ja_opendoorcmd where cmd=?", "myRegisterFinger('" + id + "','7~x~T7');"));
        assertEquals("T7", db.queryForString("select template from k_user_finger where userid=? and fid='7'", id));

        assertEquals("指纹保存成功！", call(post("/userNew.do?method=setFingerRead").param("pPersonId", id).param("pFingerKey", "8~x~T8")));
        assertEquals("T8", db.queryForString("select template from k_user_finger where userid=? and fid='8'", id));
        // Without pFingerKey nothing is saved and the failure message comes back instead.
        assertEquals("无法保存指纹！", call(post("/userNew.do?method=setFingerRead").param("pPersonId", id)));
        call(post("/user.do?method=setFingerRead").param("pPersonId", id).param("pFingerKey", "9~x~T9"));
        String fingers = call(get("/user.do?method=getFingerRead"));
        // getFingerRead reports the key just set through user.do under clientdogsysui and includes
        // no passwords.
        assertTrue(fingers.contains("\"clientdogsysui\":\"9~x~T9\"") && !fingers.contains("password"));
        // The count is taken first, so the check below shows that retFingerRead for i4torg adds
        // exactly one door row for this user.
        int rows = Integer.parseInt(db.queryForString("select count(*) from ja_opendoorcmd where foreignid=?", id));
        assertEquals("[{\"result\":\"1\"}]", call(post("/userNew.do?method=retFingerRead").param("unitId", "i4torg").param("ftype", "1")));
        assertEquals(rows + 1, Integer.parseInt(db.queryForString("select count(*) from ja_opendoorcmd where foreignid=?", id)));
    }

    @Test
    public void doorCommandsKeepAQuoteInTheName() throws Exception {
        // A single quote in the name must reach the stored command doubled, the way SQL text
        // literals escape it.
        add("i4t10", "name", "O'i4t");
        String id = id("i4t10");
        String cmd = "myAddPerson('" + id + "','O''i4t');";
        // Exactly one command with that text exists after the add.
        assertEquals("1", db.queryForString("select count(*) from ja_opendoorcmd where cmd=?", cmd));
        assertEquals("还原成功！", call(post("/user.do?method=Revert").param("id", id).param("departmentid", dept).param("roles", "1")));
        // Revert queues the same myAddPerson command again, which makes two.
        assertEquals("2", db.queryForString("select count(*) from ja_opendoorcmd where cmd=?", cmd));
        db.execute("delete from ja_opendoorcmd where cmd=?", new Object[] {cmd});
    }

    /** an xlsx of title, header and the given rows, uploaded as an attachment of k_user/indexId */
    private static void upload(String indexId, String[]... rows) throws Exception {
        // Row 0 holds a title and row 1 a header, so the data rows start at row 2.
        XSSFWorkbook book = new XSSFWorkbook();
        Sheet sheet = book.createSheet();
        sheet.createRow(0).createCell(0).setCellValue("人员");
        sheet.createRow(1).createCell(0).setCellValue("姓名");
        for (int i = 0; i < rows.length; i++) {
            Row row = sheet.createRow(i + 2);
            for (int j = 0; j < rows[i].length; j++) {
                // Each string fills the next cell from column 0; the import test passes name,
                // loginid, department name, a number, sex and role name in that order.
                row.createCell(j).setCellValue(rows[i][j]);
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Wraps the workbook bytes in a hand-built multipart body with boundary XB, as a single
        // part named file.
        body.write("--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"u.xlsx\"\r\n\r\n".getBytes("UTF-8"));
        book.write(body);
        body.write("\r\n--XB--\r\n".getBytes("UTF-8"));
        mvc.perform(post("/general.do?method=attachUpload&policy=simple&indexTable=k_user&indexId=" + indexId).session(admin)
                .contentType("multipart/form-data; boundary=XB").content(body.toByteArray()));
    }

    /**
     * attachId names the upload by the indexId it was attached under.
     */
    private static String importUsers(String indexId) throws Exception {
        return call(post("/userNew.do?method=saveImport").param("unitId", "i4torg").param("indexTable", "k_user").param("attachId", indexId));
    }

    @Test
    public void importAddsUsersAndRefusesDuplicatesAndMissingFiles() throws Exception {
        upload("i4timp", new String[] {"导入甲", "i4t3", "i4t部门", "139", "男", "系统管理员"}, new String[] {"导入乙", "i4t4", "i4t部门", "", "女", "系统管理员"});
        // Both rows are imported into i4torg, and the sex 女 is stored as F.
        assertEquals("[{\"result\":\"1\"}]", importUsers("i4timp"));
        assertEquals("F", db.get("k_user", "loginid", "i4t4", "sex"));
        // An imported user is given the digest of 111111 as password.
        assertEquals(StringTools.md5("111111"), db.get("k_user", "loginid", "i4t3", "password"));
        // The role name in the sheet resolves to role id 1.
        assertEquals("1", db.queryForString("select rid from k_userrole where userid=?", id("i4t3")));

        upload("i4timp2", new String[] {"导入丙", "i4t5", "i4t部门", "", "", "系统管理员"}, new String[] {"导入甲", "i4t3", "i4t部门", "", "", "系统管理员"});
        // A loginid that already exists fails the whole import, so i4t5, which comes earlier in
        // the same file, is not added either.
        assertTrue(importUsers("i4timp2").contains("用户【i4t3】【导入甲】已经存在！"));
        assertNull(id("i4t5"));

        // An indexId with no attachment returns its own error message.
        assertTrue(importUsers("i4tnone").contains("找不到导入文件！"));
        // The stored file path is the attachment's folder joined to its file name; deleting that
        // file keeps the row but leaves no file.
        String file = db.queryForString("select concat(attachfilepath,attachfile) from mt_com_attach where indexid='i4timp2'");
        assertTrue(new File(file).delete());
        // With the row present but the file gone, the reply is result 0 with a different error.
        assertEquals("[{\"result\":\"0\",\"error\":\"请上传需要导入的数据文件！\"}]", importUsers("i4timp2"));
    }

    @Test
    public void userDoSavesChecksChangesPasswordDisablesAndReverts() throws Exception {
        // user.do save with an empty id adds a user and redirects to that user's edit page.
        String saved = mvc.perform(post("/user.do?method=save").session(admin).param("id", "").param("loginid", "i4t6").param("name", "六")
                .param("password", "p6").param("departmentid", "1").param("roles", "1")).andReturn().getResponse().getRedirectedUrl();
        String id = id("i4t6");
        assertEquals("/user.do?method=edit&id=" + id, saved);
        // Department 1 places the user under organisation 555555.
        assertEquals("555555", db.get("k_user", "id", id, "departid"));
        mvc.perform(get(saved).session(admin)).andExpect(forwardedUrl("/sys/user/edit.jsp"))
                .andExpect(model().attribute("isLoginDisabled", "false"));
        // CheckUser answers yes for a loginid that is taken, and answers no for the same loginid
        // when state=1 is passed.
        assertEquals("yes", call(get("/user.do?method=CheckUser&loginid=i4t6")));
        assertEquals("no", call(get("/user.do?method=CheckUser&loginid=i4t6&state=1")));
        // CheckName answers yes for id 1 and no for the new user.
        assertEquals("yes", call(get("/user.do?method=CheckName&id=1")));
        assertEquals("no", call(get("/user.do?method=CheckName&id=" + id)));

        MockHttpSession own = login("i4t6", "p6");
        // editPass changes the caller's own password and replies 1.
        assertEquals("1", mvc.perform(post("/user.do?method=editPass").session(own).param("pass", "n6")).andReturn().getResponse().getContentAsString());
        assertFalse(loggedIn("i4t6", "p6"));
        assertTrue(loggedIn("i4t6", "n6"));

        // opt 0 disables the user, so login fails and a myDelPerson door command is queued.
        assertEquals("禁用成功！", call(post("/user.do?method=Remove").param("id", id).param("opt", "0")));
        assertFalse(loggedIn("i4t6", "n6"));
        assertNotNull(db.queryForString("select 1 from ja_opendoorcmd where cmd=?", "myDelPerson('" + id + "');"));
        // Revert, given a department and roles, enables the user again with the same password.
        assertEquals("还原成功！", call(post("/user.do?method=Revert").param("id", id).param("departmentid", "1").param("roles", "1")));
        assertTrue(loggedIn("i4t6", "n6"));
        // opt 1 deletes the user outright.
        call(post("/user.do?method=Remove").param("id", id).param("opt", "1"));
        assertNull(id("i4t6"));
    }

    @Test
    public void treesListDepartmentsAndActiveUsers() throws Exception {
        // i4t8 is disabled, so the user listing below can be seen to leave it out.
        add("i4t7");
        add("i4t8");
        String id = id("i4t7");
        call(post("/userNew.do?method=updateState").param("userId", id("i4t8")).param("state", "1"));
        // Without isSubject the tree lists organisations; isSubject=1 gives the departments of the
        // given organisation, and isSubject=0 with addUser gives the users of the department.
        assertTrue(call(get("/user.do?method=departmentTree")).contains("\"id\":\"i4torg\""));
        assertTrue(call(get("/user.do?method=departmentTree&isSubject=1&departid=i4torg")).contains("\"text\":\"i4t部门\""));
        String users = call(get("/user.do?method=departmentTree&isSubject=0&departid=" + dept + "&addUser=true"));
        assertTrue(users.contains("\"loginid\":\"i4t7\"") && !users.contains("i4t8"));
        assertTrue(call(get("/user.do?method=getUserTree&autoid=" + dept)).contains("\"id\":\"" + id + "\""));
        // by role: only users of the caller's organisation
        String byRole = call(get("/user.do?method=getUserTree&roleId=1"));
        // i4t7 holds role 1 yet is missing here, because it belongs to i4torg rather than to
        // admin's organisation.
        assertTrue(byRole.contains("管理员") && !byRole.contains("名i4t7"));
        // ids takes a comma-separated list and accepts a trailing comma.
        assertTrue(call(get("/user.do?method=getUserTree&ids=" + id + ",")).contains("名i4t7"));
        assertTrue(call(get("/user.do?method=getRoleTree&id=0")).contains("系统管理员"));
        // online users as the session listener of web.xml keeps them
        MockHttpSession own = login("i4t7", "p1");
        // The event carries the same userSession value that login stored, which the listener
        // reads.
        HttpSessionBindingEvent online = new HttpSessionBindingEvent(own, "userSession", own.getAttribute("userSession"));
        // Puts the user on the online list, and the removal after the check leaves the list as it
        // was.
        new OnlineListListener().attributeAdded(online);
        assertTrue(call(get("/user.do?method=getOnLine")).contains("\"name\":\"名i4t7\""));
        new OnlineListListener().attributeRemoved(online);
        // getUserinfo returns the record's fields, mobilephone among them, while getUserinfoById
        // returns only the name as plain text.
        assertTrue(call(get("/user.do?method=getUserinfo&userid=" + id)).contains("mobilephone"));
        assertEquals("名i4t7", call(get("/user.do?method=getUserinfoById&userid=" + id)));
    }

    @Test
    public void favouritesAreSavedFoundAndDeleted() throws Exception {
        // nohave means the caller has no favourite of that name yet.
        assertEquals("nohave", call(get("/user.do?method=doFindFav&name=i4t收藏")));
        call(post("/user.do?method=doSaveFav").param("name", "i4t收藏").param("fav_user_ids", "1").param("str", "nohave"));
        // The second save posts have, as doFindFav would then report, and the row read below must
        // carry the ids 1,2.
        call(post("/user.do?method=doSaveFav").param("name", "i4t收藏").param("fav_user_ids", "1,2").param("str", "have"));
        assertEquals("have", call(get("/user.do?method=doFindFav&name=i4t收藏")));
        // The uuid is the key that doDelFav takes as myid.
        String uuid = db.queryForString("select uuid from k_user_fav where userid='1' and name='i4t收藏' and fav_user_ids='1,2'");
        assertEquals("删除成功", call(post("/user.do?method=doDelFav").param("myid", uuid)));
        assertEquals("nohave", call(get("/user.do?method=doFindFav&name=i4t收藏")));
    }

    @Test
    public void menuRightsOfAUserOpenOnlyThoseMenus() throws Exception {
        // With no role, the user's menu rights come only from what popedomSave grants below.
        add("i4t9", "roleId", "", "password", "p9");
        String id = id("i4t9");
        mvc.perform(get("/userNew.do?method=userPopedom&id=" + id).session(admin)).andExpect(forwardedUrl("/sys/user/popedom.jsp"))
                .andExpect(model().attribute("userName", "名i4t9"));
        // menuIds is a dot-delimited list, so .3. grants menu 3 alone.
        mvc.perform(post("/userNew.do?method=popedomSave").session(admin).param("userId", id).param("menuIds", ".3."))
                .andExpect(redirectedUrl("/user.do?method=userPopedom&id=" + id));
        // Finds the flat JSON object of the node titled 角色管理 in the popedom tree; it must be
        // checked and must not be disabled.
        Matcher node = Pattern.compile("\\{[^{}]*\"text\":\"角色管理\"[^{}]*\\}").matcher(call(get("/user.do?method=popedom&userId=" + id)));
        assertTrue(node.find() && node.group().contains("\"checked\":true") && !node.group().contains("disabled"));
        MockHttpSession own = login("i4t9", "p9");
        mvc.perform(get("/userNew.do?method=main&menuid=3").session(own)).andExpect(forwardedUrl("/sys/user/main.jsp"));
        // A menu that was not granted redirects to the no-right page.
        mvc.perform(get("/userNew.do?method=main&menuid=2").session(own)).andExpect(redirectedUrl("./hasNoRight.jsp?errorId=1"));

        // user.do popedomSave grants menu 2 and redirects to the edit page, unlike the userNew.do
        // version, which goes back to the popedom page.
        mvc.perform(post("/user.do?method=popedomSave").session(admin).param("userId", id).param("menuIds", ".2."))
                .andExpect(redirectedUrl("/user.do?method=edit&id=" + id));
        // The new grant is checked in a session opened after the change.
        own = login("i4t9", "p9");
        mvc.perform(get("/userNew.do?method=main&menuid=2").session(own)).andExpect(forwardedUrl("/sys/user/main.jsp"));
    }

    @Test
    public void sessionPropertiesAreSetAndRead() throws Exception {
        // Each posted parameter is stored on the session, and a repeated parameter keeps all its
        // values.
        assertEquals("done", call(post("/user.do?method=userSessionProperty").param("i4tKey", "v").param("i4tList", "a", "b")));
        String read = call(get("/user.do?method=userSessionProperty"));
        // Read back, a single value comes as a plain string, while a list comes as JSON array text
        // nested inside a string.
        assertTrue(read.contains("\"i4tKey\":\"v\"") && read.contains("\"i4tList\":\"[\\\"a\\\",\\\"b\\\"]\""));
    }
}
