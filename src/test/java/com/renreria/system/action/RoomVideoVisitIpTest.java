/*
 * Checks the room, camera and login-IP-rule actions in a unit of their own, and how rooms change
 * login: a user logging in from a room's IP gets that room's menu rights and home page, while
 * other IPs keep the user's own rights. One admin session and one user, i8tuser with rights
 * .1.2.3.4., are created once for the class and shared by every test. Rows are told apart by uuids
 * starting with i8t. After the class, rows are removed by organid_ or departid i8t, and
 * k_userpopedom rows by the i8t userid prefix.
 */
package com.renreria.system.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.renreria.AppTestBase;
import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;

import java.sql.Connection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** Rooms and their menu rights at login, cameras and login-IP rules, in a unit of their own (i8t). */
public class RoomVideoVisitIpTest extends AppTestBase {
    /**
     * Used as organid_ and departid, and also as the start of every uuid. That lets the
     * k_userpopedom cleanup find room and IP-rule rows by the userid prefix.
     */
    private static final String ORG = "i8t";
    /**
     * Static because the class-level setup, teardown and helpers are static.
     */
    private static MockHttpSession admin;

    @BeforeClass
    public static void addUser() throws Exception {
        // Clears first so leftovers from an earlier run do not clash with the new user.
        cleanUp();
        admin = login("admin", "admin");
        // These rights are what a login from an IP with no room keeps.
        sql("insert into k_user(loginid,name,password,state,departid,departmentid,popedom) values('i8tuser','i8t',md5('pw'),'0',?,'1','.1.2.3.4.')", ORG);
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        for (String table : new String[] {"ja_system_env", "ja_sys_movie_env", "oa_visitip", "k_user"}) {
            // k_user is keyed by departid; the other tables by organid_.
            sql("delete from " + table + " where " + (table.equals("k_user") ? "departid" : "organid_") + "=?", ORG);
        }
        sql("delete from k_userpopedom where userid like ?", ORG + "%");
    }

    private static String value(String sql, String param) throws Exception {
        // Opens and closes its own connection for each query, and returns null when no row
        // matches.
        try (Connection conn = new DBConnect().getConnect()) {
            return new DbUtil(conn).queryForString(sql, param);
        }
    }

    private static String post1(String url, String... params) throws Exception {
        org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder request = post(url).session(admin);
        // params must alternate name and value; an odd count runs past the end of the array.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(request).andReturn().getResponse().getContentAsString();
    }

    private static MockHttpSession loginFrom(String ip) throws Exception {
        MockHttpSession session = new MockHttpSession(servletContext);
        // A fresh session whose client address is set through X-Forwarded-For, so the login sees
        // the requested IP.
        mvc.perform(post("/login.do?method=login").session(session).header("X-Forwarded-For", ip)
                .param("AS_usr", "i8tuser").param("AS_pwd", "pw"));
        return session;
    }

    @Test
    public void roomsAreAddedEditedListedAndDeleted() throws Exception {
        assertEquals("[{\"result\":\"1\"}]", post1("/room.do?method=save", "editType", "add", "uuid", "i8tR1", "organId_", ORG, "roombh", "R1"));
        // The add fills sortflag with "0".
        assertEquals("0", value("select sortflag from ja_system_env where uuid=?", "i8tR1"));
        post1("/room.do?method=save", "editType", "update", "uuid", "i8tR1", "organId_", "other", "roombh", "R1b");
        // The update sends organId_ "other", yet the room keeps its unit.
        assertEquals(ORG, value("select organid_ from ja_system_env where uuid=?", "i8tR1"));
        mvc.perform(get("/room.do?method=edit&uuid=i8tR1").session(admin)).andExpect(forwardedUrl("/sys/room/edit.jsp"))
                .andExpect(model().attribute("editType", "update"));
        // Rooms are listed through grid autoid 8001 with upper-case column names.
        assertTrue(post1("/general.do?method=getGridJsonData&autoid=8001&tableId=room&start=0&limit=20&refer=" + ORG).contains("\"ROOMBH\":\"R1b\""));
        post1("/room.do?method=delete", "uuid", "i8tR1");
        assertNull(value("select roombh from ja_system_env where uuid=?", "i8tR1"));
    }

    @Test
    public void roomRightsAndIndexPageFollowTheClientIpAtLogin() throws Exception {
        // The room's roomip and indexpage drive the login checks below.
        post1("/room.do?method=save", "editType", "add", "uuid", "i8tR2", "organId_", ORG, "roomip", "192.0.2.8", "indexpage", "sys/room/list.jsp");
        mvc.perform(post("/room.do?method=popedomSave").session(admin).param("uuid", "i8tR2").param("menuIds", ".2."))
                .andExpect(redirectedUrl("/room.do?method=roomPopedom&uuid=i8tR2"));
        assertTrue(post1("/room.do?method=popedom&uuid=i8tR2").contains("\"checked\":true,\"cls\":\"folder\",\"text\":\"人员管理\""));

        // A login from the room's IP replaces the user's rights with the room's .2., and home
        // forwards to the room's index page.
        MockHttpSession inRoom = loginFrom("192.0.2.8");
        assertEquals(".2.", ((UserSession) inRoom.getAttribute("userSession")).getUserPopedom());
        mvc.perform(get("/info.do?method=home").session(inRoom)).andExpect(forwardedUrl("/sys/room/list.jsp"));
        assertEquals(".1.2.3.4.", ((UserSession) loginFrom("192.0.2.9").getAttribute("userSession")).getUserPopedom());

        post1("/room.do?method=popedomOfDepartmentSave", "user_or_role_id", "i8tR2", "menuid", "2", "departmentid", "1");
        // As for roles, the second save for the same room and menu replaces the first save's
        // departments.
        assertEquals("{success:1}", post1("/room.do?method=popedomOfDepartmentSave", "user_or_role_id", "i8tR2", "menuid", "2", "departmentid", "1,2"));
        assertEquals("1,2", value("select group_concat(departmentid) from k_userpopedom where property='room' and userid=?", "i8tR2"));
    }

    @Test
    public void camerasTakeTheirRoomsNumberAndType() throws Exception {
        post1("/room.do?method=save", "editType", "add", "uuid", "i8tR3", "organId_", ORG, "roombh", "R3", "roomtype", "T3");
        post1("/video.do?method=save", "editType", "add", "uuid", "i8tC1", "organid_", ORG, "mainformid", "i8tR3", "camerabh", "C1");
        // The camera copies the room number and type from the room named by mainformid, with
        // camrejust "0".
        assertEquals("R3 T3 0", value("select concat_ws(' ',roombh,roomtype,camrejust) from ja_sys_movie_env where uuid=?", "i8tC1"));
        // A mainformid naming no room is refused with result 0.
        assertTrue(post1("/video.do?method=save", "editType", "add", "uuid", "i8tC2", "mainformid", "none").contains("\"result\":\"0\""));
        mvc.perform(get("/video.do?method=edit&uuid=i8tC1").session(admin)).andExpect(forwardedUrl("/sys/video/edit.jsp"))
                .andExpect(model().attribute("editType", "update"));
        post1("/video.do?method=delete", "uuid", "i8tC1");
        assertNull(value("select uuid from ja_sys_movie_env where uuid=?", "i8tC1"));
    }

    @Test
    public void loginIpRulesGetTheirUuidFromTheDatabaseAndSwitchState() throws Exception {
        // The uuid sent here is ignored, and the rule is found again by its login IP.
        post1("/visitIp.do?method=save", "editType", "add", "uuid", "i8tIgnored", "organid_", ORG, "loginip", "192.0.2.10", "state", "是");
        String uuid = value("select uuid from oa_visitip where loginip=?", "192.0.2.10");
        assertNotEquals("i8tIgnored", uuid);
        post1("/visitIp.do?method=updateState", "uuid", uuid, "state", "0");
        // State code "0" is stored as the text value the test expects.
        assertEquals("否", value("select state from oa_visitip where uuid=?", uuid));
        // popedomSave takes the rule's uuid in the roleId parameter and stores the rights on the
        // rule row itself.
        mvc.perform(post("/visitIp.do?method=popedomSave").session(admin).param("roleId", uuid).param("menuIds", ".3."))
                .andExpect(redirectedUrl("/visitIp.do?method=loginIPPopedom&uuid=" + uuid));
        assertEquals(".3.", value("select popedom from oa_visitip where uuid=?", uuid));
        mvc.perform(get("/visitIp.do?method=loginIPPopedom&uuid=" + uuid).session(admin)).andExpect(model().attribute("loginIp", "192.0.2.10"));
        // The id here is the unit prefix plus the uuid, so the prefix cleanup also removes it.
        assertEquals("{success:1}", post1("/visitIp.do?method=popedomOfDepartmentSave", "user_or_ip_id", ORG + uuid, "menuid", "3"));
        post1("/visitIp.do?method=delete", "uuid", uuid);
        assertNull(value("select uuid from oa_visitip where uuid=?", uuid));
    }
}
