/*
 * Checks through MockMvc that drop-down SQL saved through /autoHint.do is served as combo-box JSON
 * by /general.do, that a second add with an id already in use is refused, and that the edit page
 * puts the stored row in its model only when the row has an id. Before each test, logIn signs in
 * as admin and opens a JDBC connection. The tests use that connection to read the uuids the action
 * generates and to write rows directly. The update and remove steps need the uuid of a row added
 * earlier, so uuid() has to run after the add that created it.
 */
package com.renreria.system.action;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import com.renreria.AppTestBase;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.system.service.autoHint.AutoHint;
import com.renreria.util.db.DbUtil;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** Drop-down SQL saved through /autoHint.do is what /general.do serves under MT_SYS_AUTOHINTSELECT. */
public class AutoHintActionTest extends AppTestBase {
    /**
     * Admin session from login(), attached to every request so the actions run as a logged-in
     * user.
     */
    private MockHttpSession session;
    /**
     * Connection owned by this test instance; cleanUp deletes the test rows through it before
     * closing it.
     */
    private Connection conn;

    @Before
    public void logIn() throws Exception {
        session = login("admin", "admin");
        conn = new DBConnect().getConnect();
    }

    @After
    public void cleanUp() throws Exception {
        // Both ids are deleted because the first test renames id 7921 to 7922. The row inserted
        // without an id can only be matched by its uuid.
        DbUtil.executeUpdate(conn, "delete from s_autohintselect where id in (7921, 7922) or uuid='i7hint-noid'", null);
        DbUtil.close(conn);
    }

    /**
     * Posts the fields the save action reads and returns the raw body. Per the asserts, that body
     * is a JSON array whose result is "1" on success, or "0" with an error text when the save is
     * refused.
     */
    private String save(String editType, String uuid, String id, String sql) throws Exception {
        return mvc.perform(post("/autoHint.do?method=save").session(session).param("editType", editType)
                .param("uuid", uuid).param("id", id).param("strinitsql", sql).param("memo", "i7test"))
                .andReturn().getResponse().getContentAsString();
    }

    /**
     * Gives null when no row has the id, which the removal check relies on.
     */
    private String uuid(String id) throws Exception {
        return DbUtil.queryForString(conn, "select uuid from s_autohintselect where id=?", new Object[] {id});
    }

    @Test
    public void savedSqlIsServedUpdatedAndRemoved() throws Exception {
        assertEquals("[{\"result\":\"1\"}]", save("add", "", "7921", "select 'i7a' as id, 'A' as name"));
        // The combox body reports totalProperty 1 and one item, whose value and id come from the
        // SQL's id column and whose text comes from its name column.
        mvc.perform(get("/general.do?method=combox&autoid=7921").session(session))
                .andExpect(content().string("{totalProperty:1,data:[{\"value\":\"i7a\",\"text\":\"A\",\"id\":\"i7a\"}]}"));
        // Sending the existing uuid with a new id moves the row to id 7922, so the combo is then
        // looked up under autoid 7922.
        save("update", uuid("7921"), "7922", "select 'i7b' as id, 'B' as name");
        mvc.perform(get("/general.do?method=combox&autoid=7922").session(session))
                .andExpect(content().string("{totalProperty:1,data:[{\"value\":\"i7b\",\"text\":\"B\",\"id\":\"i7b\"}]}"));
        // Removal goes by uuid, so the uuid is read while the row still exists.
        mvc.perform(get("/autoHint.do?method=autoHintRemove&uuid=" + uuid("7922")).session(session));
        assertEquals(null, uuid("7922"));
    }

    @Test
    public void duplicateIdIsRefused() throws Exception {
        save("add", "", "7921", "select 1");
        // The error text is compared exactly as the action returns it.
        assertEquals("[{\"result\":\"0\",\"error\":\"该id已存在请重新输入\"}]", save("add", "", "7921", "select 2"));
        // The count stays 1, so the refused save wrote no second row.
        assertEquals("1", DbUtil.queryForString(conn, "select count(*) from s_autohintselect where id=7921", null));
    }

    @Test
    public void editShowsTheStoredRowOrNone() throws Exception {
        save("add", "", "7921", "select 1");
        AutoHint hint = (AutoHint) mvc.perform(get("/autoHint.do?method=edit&uuid=" + uuid("7921")).session(session))
                .andReturn().getModelAndView().getModel().get("autoHint");
        assertEquals("select 1", hint.getStrinitsql());
        // The add sends no systemId, yet the row read back through edit holds "0".
        assertEquals("0", hint.getSystemId());
        // a row without an id is not handed to the page as if it were read
        DbUtil.executeUpdate(conn, "insert into s_autohintselect(uuid,strinitsql,memo) values('i7hint-noid','select 3','i7test')", null);
        // The row is inserted directly, without the id column, so the action's own save never sees
        // it.
        mvc.perform(get("/autoHint.do?method=edit&uuid=i7hint-noid").session(session)).andExpect(model().attributeDoesNotExist("autoHint"));
    }
}
