/*
 * Saves numbering rules through /autoCode.do and then draws numbers through /general.do with
 * method AutoCode, checking the text of each number. Before each test there is a fresh admin
 * login. After each test, the k_autocode and k_autocode_child rows whose atype starts with i7test
 * are deleted. save posts a rule of type i7test with a display length of 3, equal current and
 * initial numbers, and extra name/value pairs, and it fails unless the answer is exactly result 1.
 */
package com.renreria.system.action;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import com.renreria.AppTestBase;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Number rules saved through /autoCode.do are the rules the numbering (system/service/autocode) reads. */
public class AutoCodeActionTest extends AppTestBase {
    private MockHttpSession session;

    @Before
    public void logIn() throws Exception {
        session = login("admin", "admin");
    }

    @After
    public void cleanUp() throws Exception {
        // A connection of its own that removes both the parent rules and the organisation rows.
        Connection conn = new DBConnect().getConnect();
        DbUtil.executeUpdate(conn, "delete from k_autocode where atype like 'i7test%'", null);
        DbUtil.executeUpdate(conn, "delete from k_autocode_child where atype like 'i7test%'", null);
        DbUtil.close(conn);
    }

    /**
     * more holds name/value pairs in turn, so its length must be even.
     */
    private void save(String method, String uuid, String format, String num, String... more) throws Exception {
        MockHttpServletRequestBuilder req = post("/autoCode.do")
                .session(session).param("method", method).param("editType", "add").param("uuid", uuid)
                .param("atype", "i7test").param("format", format).param("curnum", num).param("initnum", num)
                .param("showlen", "3").param("flag", "").param("judge", "");
        for (int i = 0; i < more.length; i += 2) {
            req.param(more[i], more[i + 1]);
        }
        mvc.perform(req).andExpect(content().string("[{\"result\":\"1\"}]"));
    }

    @Test
    public void savedRuleNumbersEditsAndDeletes() throws Exception {
        // Format NO${EXT1}-${1F} with current number 7 and length 3: refer=A fills EXT1, giving
        // NOA-008.
        save("save", "i7test-g", "NO${EXT1}-${1F}", "7", "state", "否", "typename", "i7test规则");
        mvc.perform(get("/general.do?method=AutoCode&autoId=i7test&refer=A").session(session))
                .andExpect(content().string("NOA-008"));
        // The same rule is found by its typename, and the counter has moved on to 009.
        mvc.perform(get("/general.do?method=AutoCode&autoId=i7test规则&refer=B").session(session))
                .andExpect(content().string("NOB-009"));
        mvc.perform(get("/autoCode.do?method=edit&uuid=i7test-g").session(session))
                .andExpect(forwardedUrl("/sys/autoCode/edit.jsp")).andExpect(model().attribute("editType", "update"));
        mvc.perform(get("/autoCode.do?method=delete&uuid=i7test-g").session(session));
        // Once the rule is deleted, the numbering answers "_false".
        mvc.perform(get("/general.do?method=AutoCode&autoId=i7test").session(session)).andExpect(content().string("_false"));
    }

    /**
     * With 按机构 the numbering counts on the row of the logged-in user's organisation and fills ${ORGAN} with its
     * English name; an organisation without one still advances.
     */
    @Test
    public void organisationRuleIsCountedForTheUsersOrganisation() throws Exception {
        // The parent rule with its zero counter; numbers come from it only when the user's
        // organisation has no child row.
        save("save", "i7test-o", "G${1F}", "0", "state", "是");
        // The child rule for organisation 555555 starts at 10, so its first number is 011;
        // ${ORGAN} is empty while departenname is null, giving "-011".
        save("childSave", "i7test-c", "${ORGAN}-${1F}", "10", "organid_", "555555");
        assertEquals("-011", autoCode(session));
        Connection conn = new DBConnect().getConnect();
        try {
            DbUtil.executeUpdate(conn, "update k_organ set departenname='I7' where departid='555555'", null);
            // With the English name I7 set and a new login session, the next number is I7-012.
            assertEquals("I7-012", autoCode(login("admin", "admin")));
        } finally {
            DbUtil.executeUpdate(conn, "update k_organ set departenname=null where departid='555555'", null);
            DbUtil.close(conn);
        }
        mvc.perform(get("/autoCode.do?method=childDelete&uuid=i7test-c").session(session));
        // With the child row gone, the parent rule G${1F} goes from 0 to G001.
        assertEquals("G001", autoCode(session));
    }

    /** Numbering and a new period for the user's organisation leave another organisation's row of the type alone. */
    @Test
    public void otherOrganisationsCounterIsKept() throws Exception {
        Connection conn = new DBConnect().getConnect();
        try {
            DbUtil.executeUpdate(conn, "insert into k_organ(departid,departname,parentdepartid) values('i7testorg','i7机构','')", null);
            save("save", "i7test-o", "G${1F}", "0", "state", "是");
            // Both organisations get child rows of the same type; the second counter is then set
            // to 60 directly.
            save("childSave", "i7test-c", "${1F}", "10", "organid_", "555555");
            save("childSave", "i7test-d", "${1F}", "50", "organid_", "i7testorg");
            DbUtil.executeUpdate(conn, "update k_autocode_child set curnum=60 where uuid='i7test-d'", null);
            // The user's organisation 555555 counts from its own 10, giving 011, not from the
            // other row's 60.
            assertEquals("011", autoCode(session));
            // Gives the row a flag and a judge value from a past period; the expected "011" shows
            // the counter went back to its initial 10 before advancing.
            DbUtil.executeUpdate(conn, "update k_autocode_child set flag='月', judge='2000-01' where uuid='i7test-c'", null);
            assertEquals("011", autoCode(session));
            // The other organisation's row still holds 60 after both the numbering and the reset.
            assertEquals("60", DbUtil.queryForString(conn, "select curnum from k_autocode_child where uuid='i7test-d'", null));
        } finally {
            DbUtil.executeUpdate(conn, "delete from k_organ where departid='i7testorg'", null);
            DbUtil.close(conn);
        }
    }

    /**
     * Always asks for type i7test; the session argument decides which login, and so which
     * organisation, the number is counted for.
     */
    private static String autoCode(MockHttpSession session) throws Exception {
        return mvc.perform(get("/general.do?method=AutoCode&autoId=i7test").session(session)).andReturn().getResponse().getContentAsString();
    }
}
