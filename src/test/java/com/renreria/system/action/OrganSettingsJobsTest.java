/*
 * Drives the unit, department, dictionary and environment-config actions against the database,
 * each test starting from a one-node unit tree rooted at i6t. setUp opens a connection, clears
 * every i6t-prefixed row from six tables, inserts the root and then logs in as admin; tearDown
 * clears the same rows and closes the connection. Tree state is read back through tree(), which
 * joins level, leaf flag and inner code into one string so a single assert checks all three. The
 * settings test finishes by reloading the configuration and reading it through UTILSysProperty, so
 * it spans both the stored rows and the values held after reload.
 */
package com.renreria.system.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.renreria.AppTestBase;
import com.renreria.framework.data.TreeService;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.sys.UTILSysProperty;

import java.sql.Connection;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * /unit.do and /dept.do on a unit tree of their own under the root i6t (tree columns as TreeService keeps
 * them), /dicNew.do on k_dic, /envConfig.do on s_config, s_config_child and the settings read again.
 */
public class OrganSettingsJobsTest extends AppTestBase {
    /**
     * Body returned by every successful save, sort or delete in these tests.
     */
    private static final String OK = "[{\"result\":\"1\"}]";
    private Connection conn;
    private DbUtil db;
    private MockHttpSession session;

    @Before
    public void setUp() throws Exception {
        conn = new DBConnect().getConnect();
        db = new DbUtil(conn);
        // Clears first so rows left by a run that stopped before tearDown do not sit beside the
        // new root.
        cleanUp();
        // The root starts at level 1 with leaf flag 1, inner code I6T and an empty parent.
        db.execute("insert into k_organ(departid,departname,parentdepartid,customerlevel,iscollect,innercode) values('i6t','i6根','','1','1','I6T')");
        session = login("admin", "admin");
    }

    @After
    public void tearDown() throws Exception {
        cleanUp();
        DbUtil.close(conn);
    }

    private void cleanUp() throws Exception {
        // Every pattern matches the i6t prefix the tests give ids, login ids, names, types and
        // setting names, so only test rows are removed.
        db.execute("delete from k_user where loginid like 'i6t%'");
        db.execute("delete from k_department where departname like 'i6t%'");
        db.execute("delete from k_organ where departid like 'i6t%'");
        db.execute("delete from k_dic where ctype like 'i6t%'");
        db.execute("delete from s_config where sname like 'i6t%'");
        db.execute("delete from s_config_child where sname like 'i6t%'");
    }

    private String call(MockHttpServletRequestBuilder request) throws Exception {
        // Attaches the admin session and returns the raw response body.
        return mvc.perform(request.session(session)).andReturn().getResponse().getContentAsString();
    }

    private String saveUnit(String editType, String id, String oldParent, String parent) throws Exception {
        // The old parent goes in parentId and the new one in parentDepartId. On an add both are
        // the same; on a move they differ. The unit's name is its id.
        return call(post("/unit.do?method=save").param("editType", editType).param("departId", id)
                .param("parentId", oldParent).param("parentDepartId", parent).param("departName", id));
    }

    /** level, leaf flag and inner code of a unit */
    private String tree(String id) throws Exception {
        // The result reads like "3 1 I6T-1000-1000".
        Map<String, String> row = db.get("k_organ", "departid", id);
        return row.get("customerlevel") + " " + row.get("iscollect") + " " + row.get("innercode");
    }

    private String saveDept(String editType, String autoId, String name) throws Exception {
        // unitId and organId_ are both fixed to i6t, so every department hangs under the test
        // root.
        return call(post("/dept.do?method=save").param("editType", editType).param("autoId", autoId)
                .param("departName", name).param("unitId", "i6t").param("organId_", "i6t"));
    }

    private String saveDic(String editType, String autoId, String ctype, String name) throws Exception {
        // The value is the name plus a fixed suffix, so an update can be checked through the value
        // column.
        return call(post("/dicNew.do?method=save").param("editType", editType).param("autoId", autoId)
                .param("ctype", ctype).param("name", name).param("value", name + "值"));
    }

    @Test
    public void unitSaveKeepsLevelLeafAndInnerCodeOnAddAndMove() throws Exception {
        // Children get their parent's code, a hyphen and a counter starting at 1000 in order of
        // addition. i6ta is the root's first child, so it gets I6T-1000; i6tb and i6tc under i6ta
        // get -1000 and -1001. The level is the parent's plus one.
        assertEquals(OK, saveUnit("add", "i6ta", "i6t", "i6t"));
        saveUnit("add", "i6tb", "i6ta", "i6ta");
        saveUnit("add", "i6tc", "i6ta", "i6ta");
        saveUnit("add", "i6td", "i6tc", "i6tc");
        // The root's leaf flag has gone from 1 to 0 now that it has a child, and only units
        // without children keep flag 1.
        assertEquals("1 0 I6T", tree("i6t"));
        assertEquals("2 0 I6T-1000", tree("i6ta"));
        assertEquals("3 1 I6T-1000-1000", tree("i6tb"));
        assertEquals("3 0 I6T-1000-1001", tree("i6tc"));
        assertEquals("4 1 I6T-1000-1001-1000", tree("i6td"));
        // i6tc moves with its child from i6ta up to the root
        assertEquals(OK, saveUnit("update", "i6tc", "i6ta", "i6t"));
        // The root's only other child, i6ta, holds 1000, so the moved i6tc takes the next code,
        // I6T-1001, at level 2. Its child i6td is recoded and relevelled with it.
        assertEquals("2 0 I6T-1001", tree("i6tc"));
        assertEquals("3 1 I6T-1001-1000", tree("i6td"));
    }

    @Test
    public void oneNodesTreeKeepsItsLeafFlagAndPrefix() throws Exception {
        // Calls TreeService directly, without the action. The condition confines each rebuild to
        // the test rows.
        TreeService treeService = new TreeService();
        String condition = "departid like 'i6t%'";
        // With a null prefix and only the root in scope, the rebuild leaves it at level 1, leaf 1,
        // code I6T.
        treeService.updateTreeById(conn, "k_organ", "departid", "parentdepartid", "customerlevel", "iscollect", "innercode", condition, null, "i6t");
        assertEquals("1 1 I6T", tree("i6t"));
        saveUnit("add", "i6ta", "i6t", "i6t");
        // With prefix P, root codes become the prefix followed by a counter with no hyphen: the
        // root gets P1000 and its child P1000-1000.
        treeService.updateTree(conn, "k_organ", "departid", "parentdepartid", "customerlevel", "iscollect", "innercode", condition, "P");
        treeService.updateTreeById(conn, "k_organ", "departid", "parentdepartid", "customerlevel", "iscollect", "innercode", condition, "P", "i6t");
        assertEquals("1 0 P1000", tree("i6t"));
        assertEquals("2 1 P1000-1000", tree("i6ta"));
    }

    @Test
    public void unitSortDeleteAndWholeTreeRebuild() throws Exception {
        saveUnit("add", "i6ta", "i6t", "i6t");
        saveUnit("add", "i6tb", "i6t", "i6t");
        saveUnit("add", "i6tc", "i6tb", "i6tb");
        // Each id's position in the values list becomes its departcode, starting at 0: i6tb gets 0
        // and i6ta gets 1.
        call(post("/unit.do?method=updateSort").param("values", "i6tb,i6ta"));
        assertEquals("0", db.get("k_organ", "departid", "i6tb", "departcode"));
        assertEquals("1", db.get("k_organ", "departid", "i6ta", "departcode"));
        assertEquals(OK, call(post("/unit.do?method=delete").param("departId", "i6ta")));
        // get returns null for a column of a missing row, so this confirms the delete.
        assertNull(db.get("k_organ", "departid", "i6ta", "departid"));
        // the whole tree: roots are U plus 1000 and their place, the rest follow their parent
        assertEquals(OK, call(post("/unit.do?method=initParam")));
        String root = db.get("k_organ", "departid", "i6t", "innercode");
        // Only the first two characters are compared, because the root's place among all roots in
        // the table depends on rows outside this test.
        assertEquals("U1", root.substring(0, 2));
        assertEquals("1 0 " + root, tree("i6t"));
        // i6ta was deleted before the rebuild, so i6tb is now the root's first child and takes
        // -1000.
        assertEquals("2 0 " + root + "-1000", tree("i6tb"));
        assertEquals("3 1 " + root + "-1000-1000", tree("i6tc"));
    }

    @Test
    public void deptSaveFollowsUsersIntoHasUserFlags() throws Exception {
        // An add sends an empty autoId.
        assertEquals(OK, saveDept("add", "", "i6t部门一"));
        String first = db.queryForString("select autoid from k_department where departname='i6t部门一'");
        // The user is written directly and points at the first department by its autoid.
        db.execute("insert into k_user(loginid,departid,departmentid) values('i6tu1','i6t',?)", new Object[] {first});
        // adding a department marks the unit's departments and the unit that have users
        saveDept("add", "", "i6t部门二");
        String second = db.queryForString("select autoid from k_department where departname='i6t部门二'");
        assertEquals("1", db.get("k_department", "autoid", first, "ishasuser"));
        // The department without users holds null, not "0".
        assertNull(db.get("k_department", "autoid", second, "ishasuser"));
        assertEquals("1", db.get("k_organ", "departid", "i6t", "ishasuser"));
        // updating marks the department itself
        db.execute("insert into k_user(loginid,departid,departmentid) values('i6tu2','i6t',?)", new Object[] {second});
        // The second department now has a user, and the update marks it as well as renaming it.
        assertEquals(OK, saveDept("update", second, "i6t部门二改"));
        assertEquals("1", db.get("k_department", "autoid", second, "ishasuser"));
        assertEquals("i6t部门二改", db.get("k_department", "autoid", second, "departname"));
        // updateHasUser sets ishasdept on the unit that has departments.
        assertEquals(OK, call(post("/dept.do?method=updateHasUser")));
        assertEquals("1", db.get("k_organ", "departid", "i6t", "ishasdept"));
    }

    @Test
    public void deptSortAndDelete() throws Exception {
        saveDept("add", "", "i6t甲");
        saveDept("add", "", "i6t乙");
        String a = db.queryForString("select autoid from k_department where departname='i6t甲'");
        String b = db.queryForString("select autoid from k_department where departname='i6t乙'");
        // ordercode follows the position in values: b is first and gets 0, a gets 1.
        call(post("/dept.do?method=updateSort").param("values", b + "," + a));
        assertEquals("1", db.get("k_department", "autoid", a, "ordercode"));
        assertEquals("0", db.get("k_department", "autoid", b, "ordercode"));
        // The delete carries the unit id along with the department's autoid.
        assertEquals(OK, call(post("/dept.do?method=delete").param("autoId", a).param("unitId", "i6t")));
        assertNull(db.get("k_department", "autoid", a, "autoid"));
    }

    @Test
    public void dicEntriesOfTwoTypesAddedUpdatedAndDeleted() throws Exception {
        assertEquals(OK, saveDic("add", "", "i6t性别", "男"));
        saveDic("add", "", "i6t性别", "女");
        saveDic("add", "", "i6t学历", "本科");
        // getList counts by ctype, so the entry saved under the second type does not count toward
        // the first.
        assertEquals(2, db.getList("k_dic", "ctype", "i6t性别").size());
        String id = db.get("k_dic", "ctype", "i6t学历", "autoid");
        assertEquals(OK, saveDic("update", id, "i6t学历", "硕士"));
        // The value follows the new name plus suffix, so the update rewrote value as well as name.
        assertEquals("硕士值", db.get("k_dic", "autoid", id, "value"));
        assertEquals(OK, call(post("/dicNew.do?method=delete").param("autoId", id)));
        assertNull(db.get("k_dic", "autoid", id, "autoid"));
    }

    @Test
    public void settingsSavedAreReadAgainByReload() throws Exception {
        // An add with an empty autoid. The new row's autoid is then read back by sname.
        assertEquals(OK, call(post("/envConfig.do?method=save").param("editType", "add").param("autoid", "")
                .param("sname", "i6t.参数").param("svalue", "全局").param("property", "user")));
        String id = db.get("s_config", "sname", "i6t.参数", "autoid");
        assertEquals(OK, call(post("/envConfig.do?method=save").param("editType", "update").param("autoid", id)
                .param("sname", "i6t.参数").param("svalue", "全局二").param("property", "user")));
        // The update stamps upuser with the expected name of the logged-in admin, not its login
        // id.
        assertEquals("管理员", db.get("s_config", "autoid", id, "upuser"));
        // A child setting with the same sname, bound to unit i6t through organid_, under a uuid
        // chosen by the caller.
        assertEquals(OK, call(post("/envConfig.do?method=childSave").param("editType", "add").param("uuid", "i6t-c")
                .param("organid_", "i6t").param("sname", "i6t.参数").param("svalue", "机构")));
        // The lookups below return the values saved above only after this reload.
        assertEquals(OK, call(post("/envConfig.do?method=reloadConfig")));
        // Without a unit the global value comes back. Unit i6t gets its child override, and a unit
        // with no child row falls back to the global value.
        assertEquals("全局二", UTILSysProperty.getProp("i6t.参数"));
        assertEquals("机构", UTILSysProperty.getProp("i6t", "i6t.参数"));
        assertEquals("全局二", UTILSysProperty.getProp("555555", "i6t.参数"));

        // This update sends no organid_, yet the row still holds i6t afterwards.
        assertEquals(OK, call(post("/envConfig.do?method=childSave").param("editType", "update").param("uuid", "i6t-c")
                .param("sname", "i6t.参数").param("svalue", "机构二")));
        assertEquals("机构二", db.get("s_config_child", "uuid", "i6t-c", "svalue"));
        assertEquals("i6t", db.get("s_config_child", "uuid", "i6t-c", "organid_"));
        // The child row is deleted before its parent setting, and both are gone afterwards.
        assertEquals(OK, call(post("/envConfig.do?method=childDelete").param("uuid", "i6t-c")));
        assertEquals(OK, call(post("/envConfig.do?method=delete").param("uuid", id)));
        assertNull(db.get("s_config_child", "uuid", "i6t-c", "uuid"));
        assertNull(db.get("s_config", "autoid", id, "autoid"));
    }
}
