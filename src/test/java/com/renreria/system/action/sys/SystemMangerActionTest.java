/*
 * Drives the systemManger.do actions as admin: adding, updating and editing an s_system row, the
 * delete pre-check that counts its menus, removal, and the menu rights a system grants. clean
 * deletes the i5t-system row and its menus, so each test starts with neither.
 */
package com.renreria.system.action.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.renreria.system.action.SysTestBase;
import com.renreria.system.service.systemManger.SystemManger;

import net.sf.json.JSONArray;

import org.junit.Test;

/** /systemManger.do: systems and the menus of other systems each may show. */
public class SystemMangerActionTest extends SysTestBase {

    @Override
    protected void clean() throws Exception {
        db.execute("delete from s_sysmenu where sysid = 'i5t-system'");
        db.execute("delete from s_system where sysid = 'i5t-system'");
    }

    @Test
    public void systemsAreAddedEditedAndRemoved() throws Exception {
        // editType picks between insert and update for the same save action.
        assertEquals("[{\"result\":\"1\"}]", call(admin, "/systemManger.do?method=save", "editType", "add", "sysid", "i5t-system", "sysname", "i5t系统"));
        call(admin, "/systemManger.do?method=save", "editType", "update", "sysid", "i5t-system", "sysname", "i5t系统改");
        SystemManger system = (SystemManger) mvc.perform(get("/systemManger.do?method=edit").session(admin).param("sysId", "i5t-system"))
                .andReturn().getModelAndView().getModel().get("systemManger");
        assertEquals("i5t系统改", system.getSysname());
        // delSystem only counts the menus still under the system: 0 before a menu is added and 1
        // after; remove then deletes the system row.
        assertEquals("[{count:'0'}]", call(admin, "/systemManger.do?method=delSystem", "sysId", "i5t-system"));
        db.execute("insert into s_sysmenu (menu_id, name, parentid, depth, sysid) values ('i5t01', 'i5t菜单', '00', '0', 'i5t-system')");
        assertEquals("[{count:'1'}]", call(admin, "/systemManger.do?method=delSystem", "sysId", "i5t-system"));
        assertEquals("[{\"result\":\"1\"}]", call(admin, "/systemManger.do?method=remove", "sysId", "i5t-system"));
        assertNull(db.get("s_system", "sysid", "i5t-system", "sysname"));
    }

    @Test
    public void menuRightsOfASystemAreSavedAndShownChecked() throws Exception {
        call(admin, "/systemManger.do?method=save", "editType", "add", "sysid", "i5t-system", "sysname", "i5t系统");
        db.execute("insert into s_sysmenu (menu_id, name, parentid, depth, sysid) values ('i5t01', 'i5t菜单', '00', '0', 'i5t-system')");
        String menu = db.get("s_sysmenu", "sysid", "i5t-system", "id");
        // menuIds is a dot-delimited list of menu ids, here the new menu and menu 3; popedomSave
        // redirects back to the system's rights page.
        assertEquals("/systemManger.do?method=sysPopedom&uuid=i5t-system", mvc.perform(get("/systemManger.do?method=popedomSave").session(admin)
                .param("uuid", "i5t-system").param("menuIds", "." + menu + ".3.")).andReturn().getResponse().getRedirectedUrl());
        assertEquals("i5t系统", mvc.perform(get("/systemManger.do?method=sysPopedom").session(admin).param("uuid", "i5t-system"))
                .andReturn().getModelAndView().getModel().get("sysname"));
        JSONArray tree = JSONArray.fromObject(call(admin, "/systemManger.do?method=popedom", "uuid", "i5t-system"));
        // The tree marks granted menus: the new menu and 角色管理 are checked, while 人员管理, which was
        // not granted, is not.
        assertEquals(true, checked(tree, "i5t菜单"));
        assertEquals(true, checked(tree, "角色管理"));
        assertEquals(false, checked(tree, "人员管理"));
        // Saving rights leaves the system's name unchanged.
        assertEquals("i5t系统", db.get("s_system", "sysid", "i5t-system", "sysname"));
    }
}
