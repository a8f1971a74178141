/*
 * Drives the info.do endpoints through MockMvc as a logged-in user 9911 whose popedom grants the
 * home-page menu 9911 that open inserts. Each test starts from the rows open sets up: the user,
 * the menu, the menu's cache entry refreshed through SystemMenuService, and a session filled by
 * posting to the login action from a fixed client address. The menu's counting SQL reads the
 * session's user, the request's day and the status from its own act, so mainCount can be checked
 * against memos saved through schedularSave2. clean runs both before and after each test, so rows
 * left by an aborted run do not upset the next one.
 */
package com.renreria.system.action.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import com.renreria.AppTestBase;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.system.service.cache.Cache;
import com.renreria.system.service.sysmenu.SystemMenuService;

import java.sql.Connection;

import net.sf.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** Home pages, the counts of the home-page menus and the work memos, as user 9911 of its own menu 9911. */
public class InfoActionTest extends AppTestBase {
    /**
     * Opened per test in open and closed in close; every fixture insert and delete goes through db
     * over this connection.
     */
    private Connection conn;
    private DbUtil db;
    private MockHttpSession user;

    @Before
    public void open() throws Exception {
        conn = new DBConnect().getConnect();
        db = new DbUtil(conn);
        clean();
        // The popedom .9911. is the dot-delimited list naming the menu id inserted next; departid
        // 555555 matches the organid_ of the room row the first test inserts.
        db.execute("insert into k_user(id,loginid,name,password,state,departid,departmentid,popedom) values(9911,'i9t-info','i9t',md5('i9t'),'0','555555','1','.9911.')");
        // a home-page menu counting the memos of the session's user, of the act's status, on the requested day
        db.execute("insert into s_sysmenu(id,menu_id,name,parentid,depth,sysid,ctype,target,act,menusql) values(9911,'i9t','i9t','i9t','0','szkitil','01','homePage',"
                + "'info.do?method=getWorkmemo&status=1','select count(*) from oa_timesreport where userid=''${session.userSession.userId}'' and status=''{status}''"
                + " and workdate=''${request.day}'' and ''${system.SYSTEM.SYSID}''=''szkitil''')");
        // Loads menu 9911 from the row just written into the menu cache, so mainCount can find it;
        // close repeats the call after the row is deleted.
        new SystemMenuService().updateCacheById(conn, "9911");
        user = new MockHttpSession(servletContext);
        // The login must follow the user row and the cache refresh because it fills the session
        // the menu SQL reads its userId from; X-Forwarded-For gives the client address that the
        // room lookup of the first test matches against roomip.
        mvc.perform(post("/login.do?method=login").session(user).header("X-Forwarded-For", "10.9.9.11").param("AS_usr", "i9t-info").param("AS_pwd", "i9t"));
    }

    @After
    public void close() throws Exception {
        // Deletes before the cache refresh, so the refresh reads the menu row as gone.
        clean();
        new SystemMenuService().updateCacheById(conn, "9911");
        DbUtil.close(conn);
    }

    /**
     * Removes every row the tests may create, keyed by the ids 9911 and 9912 and the i9t markers,
     * so it can run before a test as well as after one.
     */
    private void clean() throws Exception {
        db.execute("delete from k_user where id=9911");
        db.execute("delete from s_sysmenu where id=9911");
        db.execute("delete from oa_timesreport where userid in ('9911','9912')");
        db.execute("delete from ja_system_env where uuid='i9t-room'");
        db.execute("delete from k_dic where ctype='i9t'");
    }

    @Test
    public void homePagesNameTheirViewsAndTheRoomOfTheClientMayNameItsOwn() throws Exception {
        // With no specific parameter, index forwards to main.jsp.
        mvc.perform(get("/info.do?method=index").session(user)).andExpect(forwardedUrl("/main.jsp"));
        // The page name is built from specific: beta gives /mainIndex-beta.jsp, and the model
        // carries a refresh interval of 10.
        mvc.perform(get("/info.do?method=mainIndex_other&specific=beta").session(user))
                .andExpect(forwardedUrl("/mainIndex-beta.jsp")).andExpect(model().attribute("refreshPerSecond", "10"));
        mvc.perform(get("/info.do?method=home&specific=beta").session(user)).andExpect(forwardedUrl("/mainIndex-beta.jsp"));
        // A ja_system_env row whose roomip equals the forwarded client address now replaces the
        // specific page with its own indexpage.
        db.execute("insert into ja_system_env(uuid,roomip,indexpage,organid_) values('i9t-room','10.9.9.11','i9t-room.jsp','555555')");
        mvc.perform(get("/info.do?method=home&specific=beta").session(user)).andExpect(forwardedUrl("/i9t-room.jsp"));
    }

    @Test
    public void oneMemoADayIsKeptReadAndCountedByTheHomePageMenu() throws Exception {
        // Two saves for the same day and status; the size-1 check below shows the second replaced
        // the first rather than adding a row.
        for (String memo : new String[] {"first", "second"}) {
            String reply = mvc.perform(post("/info.do?method=schedularSave2").session(user)
                    .param("workdate", "2026-01-09").param("status", "1").param("workmemo", memo)).andReturn().getResponse().getContentAsString();
            assertTrue(reply, reply.contains("保存成功"));
        }
        // A memo of the next day with status 2, which must fall outside both the date range and
        // the count below.
        mvc.perform(post("/info.do?method=schedularSave2").session(user).param("workdate", "2026-01-10").param("status", "2").param("workmemo", "other"));
        // from and to name the same day, so only that day's row comes back; its remark holds the
        // memo text.
        JSONArray memos = JSONArray.fromObject(mvc.perform(get("/info.do?method=getWorkmemo&from=2026-01-09&to=2026-01-09").session(user))
                .andReturn().getResponse().getContentAsString());
        assertEquals(1, memos.size());
        assertEquals("second", memos.getJSONObject(0).getString("remark"));

        String counts = mvc.perform(get("/info.do?method=mainCount&day=2026-01-09").session(user)).andReturn().getResponse().getContentAsString();
        // The menu SQL counts rows of the session user with status 1, taken from the act URL, on
        // the day parameter: one row after the two saves, so menucount is 1, not 2.
        assertEquals("1", JSONArray.fromObject(counts).getJSONObject(0).getString("menucount"));

        // another user's memo of the day stays theirs; the memo saved is the session user's own
        db.execute("insert into oa_timesreport(userid,workdate,remark,status) values('9912','2026-01-11','theirs','1')");
        // A userId parameter naming 9912 is sent; the two asserts show the row is written for 9911
        // while 9912's row keeps its remark.
        mvc.perform(post("/info.do?method=schedularSave2").session(user).param("userId", "9912").param("workdate", "2026-01-11").param("status", "1").param("workmemo", "mine"));
        assertEquals("theirs", db.queryForString("select remark from oa_timesreport where userid='9912' and workdate='2026-01-11'"));
        assertEquals("mine", db.queryForString("select remark from oa_timesreport where userid='9911' and workdate='2026-01-11'"));
    }

    @Test
    public void noticesGiveTheRefreshTimeAndDictionaryValuesComeOnceEach() throws Exception {
        // Only the prefix of the answer is checked.
        assertTrue(mvc.perform(get("/info.do?method=feed_long").session(user)).andReturn().getResponse().getContentAsString().startsWith("{grt:"));
        // The two entries share the value b between their comma lists.
        db.execute("insert into k_dic(ctype,name,value) values('i9t','n1','a,b'),('i9t','n2','b,c')");
        // Reloads Cache so the new k_dic rows are present when getvalue is asked for them.
        Cache.loadAllCache();
        // The values of n1 and n2, a,b and b,c, come back joined as a,b,c, with b only once.
        assertEquals("a,b,c", mvc.perform(get("/info.do?method=getvalue&ctype=i9t&name=n1,n2").session(user)).andReturn().getResponse().getContentAsString());
    }
}
