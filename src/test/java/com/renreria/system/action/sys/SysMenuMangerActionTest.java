/*
 * Tests the menu administration action against both the s_sysmenu table and the menu cache served
 * by SystemMenuService. save posts the form as admin and reads back the highest id for the system
 * and menu code, which is the row just added or updated; cached looks that id up in the cache map
 * under the key menu<id>. clean overrides the base class's hook and deletes every menu whose sysid
 * starts with i5t-. The other-menu tests go through the 其他菜单 system property, which maps a group
 * to a name, a SQL and a URL.
 */
package com.renreria.system.action.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.cache.CacheService;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.impl.other.util.json.JsonUtil;
import com.renreria.system.action.SysTestBase;
import com.renreria.system.service.sysmenu.SystemMenu;
import com.renreria.system.service.sysmenu.SystemMenuService;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** /sysMenuManger.do: menus kept in s_sysmenu and in the SYSTEM/MENU cache, and the other menus. */
public class SysMenuMangerActionTest extends SysTestBase {

    @Override
    protected void clean() throws Exception {
        db.execute("delete from s_sysmenu where sysid like 'i5t-%'");
    }

    /**
     * An empty id adds a row and a given id updates that row; parentid 00 puts the menu at the
     * top, and depth is 1 for the folder and 0 for leaves in these tests.
     */
    private String save(String sysid, String id, String menuId, String name, String parentid, String depth) throws Exception {
        call(admin, "/sysMenuManger.do?method=save", "sysid", sysid, "id", id, "menu_id", menuId, "name", name, "parentid", parentid, "depth", depth);
        // After an add this is the new row's id; after an update, looked up by the new menu code,
        // it is the same id.
        return db.queryForString("select max(id) from s_sysmenu where sysid = ? and menu_id = ?", sysid, menuId);
    }

    private SystemMenu cached(String id) {
        // Menus are keyed as menu followed by their id, so id 42 is looked up as menu42.
        return new SystemMenuService().getMenuAllFromCache().get("menu" + id);
    }

    @Test
    public void menusAreAddedMovedAndDeletedWithTheCache() throws Exception {
        String folder = save("i5t-sys", "", "i5t01", "i5t目录", "00", "1");
        String leaf = save("i5t-sys", "", "i5t0101", "i5t菜单", "i5t01", "0");
        assertEquals("i5t菜单", cached(leaf).getName());
        Map<String, Object> model = mvc.perform(get("/sysMenuManger.do?method=edit").session(admin).param("sysId", "i5t-sys")
                .param("chooseValue", leaf)).andReturn().getModelAndView().getModel();
        // vector lists the leaf's parent chain as menu_id--name entries, here only the folder
        // above it.
        assertEquals("[i5t01--i5t目录]", model.get("vector").toString());
        assertEquals("i5t0101", ((Map<?, ?>) model.get("menu")).get("menu_id"));
        // Relies on the base data having a menu with id 1 and none with id 2.
        assertEquals("noExist", call(admin, "/sysMenuManger.do?method=isExist", "menuid", "2"));
        assertEquals("exist", call(admin, "/sysMenuManger.do?method=isExist", "menuid", "1"));

        // Moves the leaf to the top and changes its code and name; both the cache and the table
        // must follow.
        save("i5t-sys", leaf, "i5t02", "i5t菜单改", "00", "0");
        assertEquals("00", cached(leaf).getParentid());
        assertEquals("i5t菜单改", db.get("s_sysmenu", "id", leaf, "name"));

        // sysMenuMangerRemove takes an id and answers JSON, del takes chooseValue and answers ok;
        // afterwards no i5t-sys row and no cached folder remain.
        assertEquals("[{\"result\":\"1\"}]", call(admin, "/sysMenuManger.do?method=sysMenuMangerRemove", "id", leaf));
        assertEquals("ok", call(admin, "/sysMenuManger.do?method=del", "chooseValue", folder));
        assertNull(db.queryForString("select id from s_sysmenu where sysid = 'i5t-sys'"));
        assertNull(cached(folder));
    }

    @Test
    public void aLoginAfterOneMenuWasCachedAloneGetsAllItsMenus() throws Exception {
        // as when the start has not cached the menus: a save caches its own menu alone
        CacheService.removeNode("SYSTEM");
        try {
            // With the SYSTEM node gone, this save caches only its own menu; the login below must
            // still see all menus.
            save("i5t-sys", "", "i5tall", "i5t全部", "00", "0");
            String popedom = ((UserSession) login("admin", "admin").getAttribute("userSession")).getUserPopedom();
            // Admin's popedom must still include menu 2 from the base data, not only the newly
            // cached menu.
            assertTrue(popedom, popedom.contains(".2."));
        } finally {
            // Drops the partial cache and rebuilds it in full through getAllMenu, so later tests
            // see every menu.
            CacheService.removeNode("SYSTEM");
            new SystemMenuService().getAllMenu(conn);
        }
    }

    @Test
    public void aMenuIdUsedInTwoSystemsCachesEachRow() throws Exception {
        // The same menu code in two systems: each save gives a distinct row id, and each id is
        // cached with its own sysid rather than one row overwriting the other.
        String first = save("i5t-sys", "", "i5tdup", "i5t甲", "00", "0");
        String second = save("i5t-sys2", "", "i5tdup", "i5t乙", "00", "0");
        assertFalse(first.equals(second));
        assertEquals("i5t-sys", cached(first).getSysid());
        assertEquals("i5t-sys2", cached(second).getSysid());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void otherMenusComeFromTheSetting() throws Exception {
        // Rebuilds the other-menu groups from the 其他菜单 setting before they are read.
        assertEquals("成功刷新其他工单", call(admin, "/sysMenuManger.do?method=refreshOthers"));
        Map<String, Object> menu = JsonUtil.toMap(call(admin, "/sysMenuManger.do?method=getOtherMenu", "group", "sys"));
        assertEquals("系统管理", menu.get("name"));
        String items = menu.get("items").toString();
        // Items come out as name and url pairs.
        assertTrue(items.contains("name=角色管理, url=roleNew.do?method=list"));
        assertTrue(items.contains("name=重载缓存"));
        assertFalse(items.contains("菜单管理"));
        Object page = mvc.perform(get("/sysMenuManger.do?method=others").session(admin).param("group", "sys"))
                .andReturn().getModelAndView().getModel().get("menu");
        // others puts the same group into the model as a JSON string; its item count must equal
        // that of getOtherMenu.
        assertEquals(((List<Object>) menu.get("items")).size(), ((List<Object>) JsonUtil.toMap((String) page).get("items")).size());
    }

    @Test
    public void anOtherMenuRecordWithItsOwnActKeepsIt() throws Exception {
        save("i5t-sys", "", "i5tact", "i5t有链接", "i5t-other", "0");
        // Gives the row its own act, which the group's SQL selects next to pname.
        db.execute("update s_sysmenu set act='i5t.do?method=own' where sysid='i5t-sys'");
        // Kept to be put back in finally.
        String setting = UTILSysProperty.getProp("其他菜单");
        // The group's SQL yields pname and act; the assert below shows a row's own act is kept as
        // its URL in place of the group's x.do.
        UTILSysProperty.getSysProperty().setProperty("其他菜单",
                "{\"i5t\":{\"name\":\"i5t\",\"sql\":\"select name as pname,act from s_sysmenu where sysid='i5t-sys'\",\"url\":\"x.do\"}}");
        try {
            call(admin, "/sysMenuManger.do?method=refreshOthers");
            String items = JsonUtil.toMap(call(admin, "/sysMenuManger.do?method=getOtherMenu", "group", "i5t")).get("items").toString();
            assertTrue(items, items.contains("name=i5t有链接, url=i5t.do?method=own"));
        } finally {
            UTILSysProperty.getSysProperty().setProperty("其他菜单", setting);
            // Refreshes again after restoring, so the cached groups match the restored setting.
            call(admin, "/sysMenuManger.do?method=refreshOthers");
        }
    }
}
