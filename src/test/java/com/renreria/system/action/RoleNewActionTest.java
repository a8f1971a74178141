/*
 * Covers /roleNew.do: roles are saved, edited and deleted, and their menu rights and members reach
 * a member's session at login. Rights for each department are stored per role and menu. Two rules
 * of SysMenuService and PopedomService are also checked directly. The admin session, the call
 * helper, db, conn, mvc and checked come from SysTestBase, and clean() is overridden to delete
 * everything these tests create, found by the i5t- role-name prefix or the fixed user id 50511.
 */
package com.renreria.system.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.renreria.framework.listener.UserSession;
import com.renreria.system.service.popedom.PopedomService;
import com.renreria.system.service.role.Role;
import com.renreria.system.service.sysmenu.SysMenuService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import org.junit.Test;

/** /roleNew.do: roles, their menu rights and their members. */
public class RoleNewActionTest extends SysTestBase {

    @Override
    protected void clean() throws Exception {
        // Link rows go first because the subselects find the test roles by name; deleting the
        // roles before this would leave their links behind.
        db.execute("delete from k_userrole where userid = '50511' or rid in (select id from k_role where rolename like 'i5t-%')");
        // Here userid holds a role id, as the role-property rows written by
        // popedomOfDepartmentSave show.
        db.execute("delete from k_userpopedom where userid in (select id from k_role where rolename like 'i5t-%')");
        db.execute("delete from k_role where rolename like 'i5t-%'");
        db.execute("delete from k_user where id = 50511");
    }

    @Test
    public void rolesAreAddedEditedAndDeleted() throws Exception {
        // call posts alternating name and value pairs with the given session and returns the body.
        assertEquals("[{\"result\":\"1\"}]", call(admin, "/roleNew.do?method=save", "editType", "add", "rolename", "i5t-a", "rolevalue", "v"));
        String id = db.get("k_role", "rolename", "i5t-a", "id");
        Map<String, Object> model = mvc.perform(get("/roleNew.do?method=edit").session(admin).param("roleId", id)).andReturn().getModelAndView().getModel();
        assertEquals("update", model.get("editType"));
        // Edit with a roleId puts the stored Role into the model in update mode; without one it
        // opens in add mode.
        assertEquals("v", ((Role) model.get("role")).getRolevalue());
        assertEquals("add", mvc.perform(get("/roleNew.do?method=edit").session(admin)).andReturn().getModelAndView().getModel().get("editType"));

        // an update keeps the menu rights, which only popedomSave writes
        db.execute("update k_role set popedom = '.2.' where id = ?", new Object[] {id});
        call(admin, "/roleNew.do?method=save", "editType", "update", "id", id, "rolename", "i5t-b", "rolevalue", "w");
        assertEquals("i5t-b", db.get("k_role", "id", id, "rolename"));
        assertEquals(".2.", db.get("k_role", "id", id, "popedom"));

        assertEquals("[{\"result\":\"1\"}]", call(admin, "/roleNew.do?method=delete", "roleId", id));
        // get returns an empty map once the row is gone.
        assertTrue(db.get("k_role", "id", id).isEmpty());
        // Deleting the same id again reports result 0.
        assertTrue(call(admin, "/roleNew.do?method=delete", "roleId", id).startsWith("[{\"result\":\"0\""));
    }

    @Test
    public void menuRightsAndMembersReachTheMembersSession() throws Exception {
        call(admin, "/roleNew.do?method=save", "editType", "add", "rolename", "i5t-rights");
        String id = db.get("k_role", "rolename", "i5t-rights", "id");
        // Member in unit 555555 whose password is md5 of the plain text used at login.
        db.execute("insert into k_user (id, loginid, name, password, departid, departmentid) values (50511, 'i5t-member', 'i5t', md5('pw'), '555555', '1')");
        // popedomSave answers with a redirect to the role's rights page rather than a JSON body.
        assertEquals("/roleNew.do?method=rolePopedom&id=" + id, mvc.perform(post("/roleNew.do?method=popedomSave").session(admin)
                .param("roleId", id).param("menuIds", ".3.6.")).andReturn().getResponse().getRedirectedUrl());
        // The rights tree comes back as JSON. checked looks a node up by its text, and one node in
        // the saved rights shows as checked while another does not.
        JSONArray tree = JSONArray.fromObject(call(admin, "/roleNew.do?method=popedom", "roleId", id));
        assertEquals(true, checked(tree, "角色管理"));
        assertEquals(false, checked(tree, "人员管理"));

        // pope carries the member user ids, and the action answers with a plain "ok".
        assertEquals("ok", call(admin, "/roleNew.do?method=userRoleSave", "roleId", id, "unitId", "555555", "pope", "50511"));
        // Logging in copies the role's rights into the member's session.
        assertEquals(".3.6.", ((UserSession) login("i5t-member", "pw").getAttribute("userSession")).getUserPopedom());
        // An empty pope unlinks the member, so the next login carries empty rights.
        assertEquals("ok", call(admin, "/roleNew.do?method=userRoleSave", "roleId", id, "unitId", "555555", "pope", ""));
        assertEquals("", ((UserSession) login("i5t-member", "pw").getAttribute("userSession")).getUserPopedom());

        // one row a role and menu: the second save replaces the departments of the first
        assertEquals("{success:1}", call(admin, "/roleNew.do?method=popedomOfDepartmentSave", "user_or_role_id", id, "menuid", "3", "departmentid", "1"));
        assertEquals("{success:1}", call(admin, "/roleNew.do?method=popedomOfDepartmentSave", "user_or_role_id", id, "menuid", "3", "departmentid", "1,2"));
        // group_concat over the role's rows yields "1,2", showing a single row holds the second
        // save's departments.
        assertEquals("1,2", db.queryForString("select group_concat(departmentid) from k_userpopedom where userid = ? and property = 'role'", id));
    }

    @Test
    public void popedomChecksWholeIdsAndDisablesWhenReadOnly() throws Exception {
        List<Map<String, Object>> tree = new ArrayList<Map<String, Object>>();
        // Builds nodes 2, 3, 23 and 5, then moves 5 under node 2 as its only child.
        for (String id : new String[] {"2", "3", "23", "5"}) {
            Map<String, Object> node = new HashMap<String, Object>();
            node.put("id", id);
            node.put("checked", false);
            tree.add(node);
        }
        Map<String, Object> child = tree.remove(3);
        tree.get(0).put("children", new ArrayList<Map<String, Object>>(java.util.Arrays.asList(child)));
        // Rights ".23.5." are applied read-only. Node 2 stays unchecked although "2" occurs inside
        // ".23.", so ids are matched whole. Node 23 is disabled, and child 5 is both checked and
        // disabled.
        new SysMenuService(conn).getPopedemTree(tree, ".23.5.", true);
        assertEquals(false, tree.get(0).get("checked"));
        assertEquals(false, tree.get(1).get("checked"));
        assertEquals(true, tree.get(2).get("disabled"));
        assertEquals(true, child.get("checked"));
        assertEquals(true, child.get("disabled"));
        // The same tree is passed again with ".3." and editable. Node 3 becomes checked and
        // carries no disabled key.
        new SysMenuService(conn).getPopedemTree(tree, ".3.", false);
        assertEquals(true, tree.get(1).get("checked"));
        assertNull(tree.get(1).get("disabled"));
    }

    @Test
    public void noMenuRightsGiveNoProcessKeys() throws Exception {
        PopedomService popedom = new PopedomService(conn);
        // Empty or null rights give an empty string rather than an error.
        assertEquals("", popedom.get_userid_menu_control_pkey(""));
        assertEquals("", popedom.get_userid_menu_start_pkey(null));
    }
}
