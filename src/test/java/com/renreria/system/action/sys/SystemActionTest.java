/*
 * Covers the cache maintenance actions of system.do and some static helpers of Cache. size scans
 * Cache.info(), a map from the cache's fields to their sizes, for the field of a given name; clear
 * must bring k_user_id and k_department down to zero and load must fill them again. Each call logs
 * in as admin afresh through the static call and login helpers.
 */
package com.renreria.system.action.sys;

import static com.renreria.system.action.SysTestBase.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renreria.AppTestBase;
import com.renreria.system.service.cache.Cache;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

/** /system.do: the caches of system/service/cache/Cache cleared and loaded again. */
public class SystemActionTest extends AppTestBase {

    /**
     * Returns null when no field has that name; the asserts unbox the value as an Integer.
     */
    private static Object size(String name) {
        for (Map.Entry<Field, Object> entry : Cache.info().entrySet()) {
            if (entry.getKey().getName().equals(name)) return entry.getValue();
        }
        return null;
    }

    @Test
    public void cachesAreClearedAndLoaded() throws Exception {
        // Fills the user cache first so that clear has something to empty.
        Cache.getUser("1");
        assertEquals("cache clear done", call(login("admin", "admin"), "/system.do?method=clear"));
        assertEquals(0, size("k_user_id"));
        assertEquals(0, size("k_department"));
        assertEquals("cache reload done", call(login("admin", "admin"), "/system.do?method=load"));
        assertTrue((Integer) size("k_user_id") > 0);
        assertTrue((Integer) size("k_department") > 0);
        assertEquals("gc done", call(login("admin", "admin"), "/system.do?method=gc"));
    }

    @Test
    public void loadCachesEachUserWithItsOwnRoles() throws Exception {
        // Two users, each with its own role through k_userrole, show that load binds roles to each
        // user separately.
        sql("insert into k_user(id,loginid,name) values(82401,'b24-a','b24-a'),(82402,'b24-b','b24-b')");
        sql("insert into k_role(id,rolename) values(82401,'b24-ra'),(82402,'b24-rb')");
        sql("insert into k_userrole(userid,rid) values('82401','82401'),('82402','82402')");
        try {
            call(login("admin", "admin"), "/system.do?method=clear");
            assertEquals("cache reload done", call(login("admin", "admin"), "/system.do?method=load"));
            // At least the two new users plus admin.
            assertTrue((Integer) size("k_user_id") >= 3);
            assertEquals("82402", Cache.getUser("82402").get("roleid"));
            assertEquals("b24-rb", Cache.getUserByName("b24-b").get("rolename"));
            // An id with no row gives null.
            assertNull(Cache.getUser("82403"));
        } finally {
            sql("delete from k_userrole where userid in ('82401','82402')");
            sql("delete from k_role where id in (82401,82402)");
            sql("delete from k_user where id in (82401,82402)");
        }
    }

    @Test
    public void aQueryIsSplitAtSelectAndFromWithItsWholeTail() {
        // The subquery stays whole in the middle part, so the cut falls at the leading select and
        // the outer from; the middle part keeps its trailing space.
        assertArrayEquals(new String[] {"select", "id,(select max(rid) from k_userrole) ", "from k_user"},
                Cache.split_sql_into_3_part("select id,(select max(rid) from k_userrole) from k_user"));
    }

    @Test
    public void organizationOfADepartmentIsRememberedOnItsRow() {
        // seed department 1 (level0 "1") sits right under organisation 555555
        assertEquals("555555", Cache.getOrganizationId("1"));
        // The department's cached row carries its organisation id, and an organisation id given
        // itself maps to itself.
        assertEquals("555555", Cache.getDepartment("1").get("organizationid"));
        assertEquals("555555", Cache.getOrganizationId("555555"));
    }
}
