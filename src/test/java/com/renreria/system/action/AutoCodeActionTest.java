package com.renreria.system.action;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import com.renreria.AppTestBase;
import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.system.service.autocode.AutoCodeService;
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
        Connection conn = new DBConnect().getConnect();
        DbUtil.executeUpdate(conn, "delete from k_autocode where atype like 'i7test%'", null);
        DbUtil.executeUpdate(conn, "delete from k_autocode_child where atype like 'i7test%'", null);
        DbUtil.close(conn);
    }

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
        save("save", "i7test-g", "NO${EXT1}-${1F}", "7", "state", "否");
        mvc.perform(get("/general.do?method=AutoCode&autoId=i7test&refer=A").session(session))
                .andExpect(content().string("NOA-008"));
        mvc.perform(get("/autoCode.do?method=edit&uuid=i7test-g").session(session))
                .andExpect(forwardedUrl("/sys/autoCode/edit.jsp")).andExpect(model().attribute("editType", "update"));
        mvc.perform(get("/autoCode.do?method=delete&uuid=i7test-g").session(session));
        mvc.perform(get("/general.do?method=AutoCode&autoId=i7test").session(session)).andExpect(content().string("_false"));
    }

    /** With 按机构 the numbering counts on the organisation's row; an organisation without an English name still advances. */
    @Test
    public void organisationRuleIsCountedForItsOrganisation() throws Exception {
        save("save", "i7test-o", "G${1F}", "0", "state", "是");
        save("childSave", "i7test-c", "ORG-${1F}", "10", "organid_", "555555");
        AutoCodeService numbering = new AutoCodeService();
        numbering.setUserSession((UserSession) session.getAttribute("userSession"));
        assertEquals("ORG-011", numbering.getAutoCode("i7test"));
        assertEquals("ORG-012", numbering.getAutoCode("i7test"));
        mvc.perform(get("/autoCode.do?method=childDelete&uuid=i7test-c").session(session));
        assertEquals("G001", numbering.getAutoCode("i7test"));
    }
}
