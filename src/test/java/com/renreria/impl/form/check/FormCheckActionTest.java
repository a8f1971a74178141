/*
 * Tests the /formcheck.do queries on users, roles, dictionary rows and session properties, posting
 * as admin and comparing the JSON text. Before each test, open removes leftover rows and inserts
 * user 9913 in organisation 555555 with roles 9913 and 246, and one i9t dictionary row. close
 * deletes the same rows and then closes the connection, so each test starts from the same data.
 */
package com.renreria.impl.form.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.renreria.AppTestBase;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;

import java.sql.Connection;

import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** The form checks, on user 9913 holding role 9913 and the day-manager role 246. */
public class FormCheckActionTest extends AppTestBase {
    private Connection conn;
    private DbUtil db;
    private MockHttpSession admin;

    @Before
    public void open() throws Exception {
        // A connection per test, closed in close after the cleanup has run on it.
        conn = new DBConnect().getConnect();
        db = new DbUtil(conn);
        // Cleaning first removes rows left by an aborted run, which would otherwise break the
        // inserts with duplicate keys.
        clean();
        // The password hash is computed by the database's md5 function.
        db.execute("insert into k_user(id,loginid,name,password,departid,departmentid) values(9913,'i9t-check','i9t用户',md5('i9t'),'555555','1')");
        db.execute("insert into k_role(id,rolename) values(9913,'i9t角色')");
        db.execute("insert into k_userrole(userid,rid) values('9913','9913'),('9913','246')");
        db.execute("insert into k_dic(ctype,name,value,userdata,property) values('i9t','n1','v1','u1','p1')");
        admin = login("admin", "admin");
    }

    @After
    public void close() throws Exception {
        clean();
        DbUtil.close(conn);
    }

    private void clean() throws Exception {
        db.execute("delete from k_userrole where userid='9913'");
        db.execute("delete from k_role where id=9913");
        db.execute("delete from k_user where id=9913");
        db.execute("delete from k_dic where ctype='i9t'");
    }

    private String call(String url) throws Exception {
        return mvc.perform(post(url).session(admin)).andReturn().getResponse().getContentAsString();
    }

    @Test
    public void checksReadUsersOfRolesRolesOfUsersAndDictionaryRows() throws Exception {
        // Users of role 9913 come back as an array of id and name, with the id as a string.
        assertEquals("[{\"id\":\"9913\",\"name\":\"i9t用户\"}]", call("/formcheck.do?method=getSafeUser&rid=9913"));
        // only users who also hold role 246
        assertTrue(call("/formcheck.do?method=getUserInfo&rid=9913").contains("\"id\":\"9913\""));
        assertEquals("[]", call("/formcheck.do?method=getUserInfo&rid=1"));
        // getPersonInfo answers one object: "userrole" lists the user's roles, and "roleuser"
        // lists the users of the named role.
        JSONObject person = JSONObject.fromObject(call("/formcheck.do?method=getPersonInfo&userid=9913&rolename=i9t角色"));
        assertEquals("i9t角色", person.getJSONArray("userrole").getJSONObject(0).getString("rolename"));
        assertEquals("i9t用户", person.getJSONArray("roleuser").getJSONObject(0).getString("username"));
        assertEquals("[{\"value\":\"v1\",\"userdata\":\"u1\",\"property\":\"p1\"}]", call("/formcheck.do?method=getvalproperty&ctype=i9t&name=n1"));
        // The server time is expected in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(call("/formcheck.do?method=getTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void sessionPropertiesAreSetWithParametersAndReadWithout() throws Exception {
        // With parameters the call stores them in the admin session and answers "done"; the
        // repeated i9t is kept as two values.
        assertEquals("done", call("/formcheck.do?method=userSessionProperty&i9t=a&i9t=b"));
        // Without parameters the same method returns the session properties, so this call must
        // follow the one above on the same session.
        assertEquals("[\"a\",\"b\"]", JSONObject.fromObject(call("/formcheck.do?method=userSessionProperty")).getString("i9t"));
    }
}
