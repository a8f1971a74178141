/*
 * Drives /paper.do as admin and as a clerk of organisation i7organ. Templates are saved, appear in
 * the grid served by /general.do, open in edit and are deleted. Edit, save and delete respect the
 * owning organisation unless the user is admin. The clerk is created once per class and removed
 * afterwards, together with every k_paper row whose papid starts with i7test. Tests insert their
 * own templates with insert ignore, so a row left from an earlier run does not stop them.
 */
package com.renreria.system.action;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import com.renreria.AppTestBase;

import java.util.Collections;

import org.hamcrest.CoreMatchers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** Print templates through /paper.do: saved, listed, edited read-only by another organisation's user, deleted. */
public class PaperActionTest extends AppTestBase {

    @BeforeClass
    public static void clerk() throws Exception {
        // The password is stored as md5 of the plain text the clerk logs in with.
        sql("insert ignore into k_user (id, loginid, name, password, state, departid) values (7901, 'i7clerk', 'i7', md5('i7'), '0', 'i7organ')");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        sql("delete from k_user where loginid='i7clerk'");
        sql("delete from k_paper where papid like 'i7test%'");
    }

    @Test
    public void templateIsSavedListedAndDeleted() throws Exception {
        MockHttpSession admin = login("admin", "admin");
        mvc.perform(post("/paper.do?method=save").session(admin).param("editType", "add").param("papid", "i7test-p")
                .param("papname", "i7模版").param("typeid", "i7type").param("organId_", "i7organ"))
                .andExpect(content().string("[{\"result\":\"1\"}]"));
        // Grid rows come back with upper-case column names. refer selects the organisation whose
        // templates are listed.
        mvc.perform(get("/general.do?method=getGridJsonData&autoid=7004&tableId=paper&start=0&limit=10&refer=i7organ").session(admin))
                .andExpect(content().string(CoreMatchers.containsString("\"PAPNAME\":\"i7模版\",\"TYPEID\":\"i7type\"")));
        // For a stored template, edit opens in update mode with an empty classList.
        mvc.perform(get("/paper.do?method=edit&papId=i7test-p&unitId=i7organ").session(admin))
                .andExpect(model().attribute("editType", "update")).andExpect(model().attribute("classList", Collections.emptyList()));
        mvc.perform(get("/paper.do?method=delete&papid=i7test-p").session(admin));
        // Once the row is gone, edit falls back to add mode, which is how this test confirms the
        // delete.
        mvc.perform(get("/paper.do?method=edit&papId=i7test-p").session(admin)).andExpect(model().attribute("editType", "add"));
    }

    @Test
    public void anotherOrganisationsTemplateIsReadOnlyUnlessAdmin() throws Exception {
        // This template belongs to i7other, not the clerk's organisation.
        sql("insert ignore into k_paper (papid, papname, organid_) values ('i7test-r', 'i7', 'i7other')");
        MockHttpSession clerk = login("i7clerk", "i7");
        mvc.perform(get("/paper.do?method=edit&papId=i7test-r&unitId=i7other").session(clerk)).andExpect(model().attribute("view", "true"));
        // Even when unitId names the clerk's own organisation, view stays "true", so the request's
        // unitId does not grant write access to i7other's template.
        mvc.perform(get("/paper.do?method=edit&papId=i7test-r&unitId=i7organ").session(clerk)).andExpect(model().attribute("view", "true"));
        // Admin gets the same template writable.
        mvc.perform(get("/paper.do?method=edit&papId=i7test-r&unitId=i7other").session(login("admin", "admin")))
                .andExpect(model().attribute("view", "false"));
    }

    @Test
    public void onlyTheOwningOrganisationOrAdminSavesAndDeletesATemplate() throws Exception {
        sql("insert ignore into k_paper (papid, papname, organid_) values ('i7test-o', 'i7', 'i7other'), ('i7test-m', 'i7', 'i7organ')");
        MockHttpSession clerk = login("i7clerk", "i7");
        // The clerk updates both templates. Only the one owned by i7organ should change.
        for (String[] paper : new String[][] {{"i7test-o", "i7other"}, {"i7test-m", "i7organ"}}) {
            mvc.perform(post("/paper.do?method=save").session(clerk).param("editType", "update").param("papid", paper[0])
                    .param("papname", "i7改").param("organId_", paper[1]));
        }
        // The foreign template keeps its name while the clerk's own takes the new one.
        assertEquals("i7", waitFor("select papname from k_paper where papid='i7test-o'"));
        assertEquals("i7改", waitFor("select papname from k_paper where papid='i7test-m'"));
        // Only the result field is checked, because the refusal body carries more than the result.
        mvc.perform(post("/paper.do?method=delete").session(clerk).param("papid", "i7test-o"))
                .andExpect(content().string(CoreMatchers.containsString("\"result\":\"0\"")));
        mvc.perform(post("/paper.do?method=delete").session(clerk).param("papid", "i7test-m")).andExpect(content().string("[{\"result\":\"1\"}]"));
        // Admin deletes the template the clerk could not.
        mvc.perform(post("/paper.do?method=delete").session(login("admin", "admin")).param("papid", "i7test-o"))
                .andExpect(content().string("[{\"result\":\"1\"}]"));
    }
}
