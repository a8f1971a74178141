package com.renreria.system.action;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.renreria.AppTestBase;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;

import java.sql.Connection;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The tests of the role, menu and system jobs: a connection, admin's session, and their own rows cleaned before and after. */
public abstract class SysTestBase extends AppTestBase {
    protected Connection conn;
    protected DbUtil db;
    protected MockHttpSession admin;

    /** deletes the rows the test writes */
    protected abstract void clean() throws Exception;

    @Before
    public void open() throws Exception {
        conn = new DBConnect().getConnect();
        db = new DbUtil(conn);
        clean();
        admin = login("admin", "admin");
    }

    @After
    public void close() throws Exception {
        clean();
        DbUtil.close(conn);
    }

    /** posts params (name, value, ...) to url in the session and gives the reply */
    public static String call(MockHttpSession session, String url, String... params) throws Exception {
        MockHttpServletRequestBuilder request = post(url).session(session);
        for (int i = 0; i < params.length; i += 2) request.param(params[i], params[i + 1]);
        return mvc.perform(request).andReturn().getResponse().getContentAsString();
    }

    /** the checked state of the node with the given text in a method=popedom tree, null when missing */
    public static Object checked(JSONArray tree, String text) {
        for (int i = 0; i < tree.size(); i++) {
            JSONObject node = tree.getJSONObject(i);
            Object found = text.equals(node.get("text")) ? node.get("checked") : checked(node.getJSONArray("children"), text);
            if (found != null) return found;
        }
        return null;
    }
}
