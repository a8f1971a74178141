/*
 * Exercises onlineUser.do and the lock action of general.do with two live sessions, admin and user
 * 9912, both logged in through the base class's login helper. online does by hand what the
 * listener of web.xml does, registering each logged-in UserSession with OnlineListListener, and
 * close unregisters the same objects and removes the everyOne_Info cache node. Messages and their
 * read states land in mt_log_notice_info and mt_log_notice_state, which clean removes by the i9t#
 * body prefix and by the user id. The last test shifts the database session's time zone so that
 * OnlineUserService's expiry check runs at a fixed afternoon hour.
 */
package com.renreria.system.action.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.renreria.AppTestBase;
import com.renreria.framework.listener.OnlineListListener;
import com.renreria.framework.listener.UserSession;
import com.renreria.framework.pub.cache.CacheService;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;
import com.renreria.framework.pub.lock.LockInfoVO;
import com.renreria.framework.pub.lock.SysGlobalLocker;
import com.renreria.system.service.info.OnlineUserService;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** Online users, kicking, and messages between admin and user 9912 (i9t-online). */
public class OnlineUserActionTest extends AppTestBase {
    private Connection conn;
    private DbUtil db;
    private MockHttpSession admin;
    private MockHttpSession user;
    /**
     * Every UserSession registered by online, in login order, so close can unregister exactly
     * these.
     */
    private List<UserSession> online = new ArrayList<UserSession>();

    @Before
    public void open() throws Exception {
        conn = new DBConnect().getConnect();
        db = new DbUtil(conn);
        clean();
        // The user must exist before open logs in as i9t-online; the password is stored as md5 of
        // i9t, the value the login sends.
        db.execute("insert into k_user(id,loginid,name,password,state,departid,departmentid) values(9912,'i9t-online','i9t',md5('i9t'),'0','555555','1')");
        admin = online(login("admin", "admin"));
        user = online(login("i9t-online", "i9t"));
    }

    /** as the OnlineListListener of web.xml does when the login puts the user into the session */
    private MockHttpSession online(MockHttpSession session) {
        // Reads the UserSession the login put under userSession and registers that same object,
        // the last one added to online.
        online.add((UserSession) session.getAttribute("userSession"));
        OnlineListListener.addUserSession(online.get(online.size() - 1));
        return session;
    }

    @After
    public void close() throws Exception {
        clean();
        // Each session open registered is taken off the online list, so the next test starts with
        // only its own.
        online.forEach(OnlineListListener::removeUserSession);
        CacheService.removeNode("everyOne_Info");
        DbUtil.close(conn);
    }

    private void clean() throws Exception {
        db.execute("delete from k_user where id=9912");
        db.execute("delete from mt_log_notice_state where userid='9912'");
        // Notices of the message tests are found again by their i9t# body prefix; the expiry test
        // deletes its own b24 rows itself.
        db.execute("delete from mt_log_notice_info where body like 'i9t#%'");
    }

    private String call(String url, MockHttpSession session) throws Exception {
        // Posts with the given session and returns the raw response text; parameters travel in the
        // query string of url.
        return mvc.perform(post(url).session(session)).andReturn().getResponse().getContentAsString();
    }

    @Test
    public void listShowsTheUsersAndTheLocksTakenThroughTheDataJobs() throws Exception {
        // The lock action answers Y when it takes the lock.
        assertEquals("Y", call("/general.do?method=addSysGlobalLocked&key=i9t-lock", admin));
        try {
            List<?> locks = (List<?>) mvc.perform(get("/onlineUser.do?method=list").session(admin)).andReturn().getModelAndView().getModel().get("lockList");
            // lockList holds LockInfoVO entries, and the lock taken above must be among them under
            // its key.
            assertTrue(locks.stream().anyMatch(l -> "i9t-lock".equals(((LockInfoVO) l).getStrKey())));
        } finally {
            // Released in finally so that a failed assert still leaves i9t-lock free for the next
            // run.
            SysGlobalLocker.unlocked("i9t-lock", "1");
        }
    }

    @Test
    public void aKickedUserIsLoggedOutAndNoLongerOnline() throws Exception {
        // With a wrong password the answer is noUser even though the user is online; with the
        // right one it is the login id.
        assertEquals("noUser", call("/onlineUser.do?method=checkUserOnline&userLoginId=i9t-online&password=bad", admin));
        assertEquals("i9t-online", call("/onlineUser.do?method=checkUserOnline&userLoginId=i9t-online&password=i9t", admin));
        // Each online user appears in the list text fenced by double backticks, login id first and
        // then user id.
        assertTrue(call("/onlineUser.do?method=getOnlineUserList", admin).contains("``i9t-online``9912``"));

        // kickUser is given the id of the user's MockHttpSession; afterwards that session is
        // invalid, the list no longer names the user and checkUserOnline answers offLine.
        call("/onlineUser.do?method=kickUser&sessionId=" + user.getId(), admin);
        assertTrue(user.isInvalid());
        assertFalse(call("/onlineUser.do?method=getOnlineUserList", admin).contains("``i9t-online``"));
        assertEquals("offLine", call("/onlineUser.do?method=checkUserOnline&userLoginId=i9t-online&password=i9t", admin));
    }

    @Test
    public void aMessageReachesItsUserAndOneToAllReachesEachUntilRead() throws Exception {
        // A message to user 9912 answers [{}]; a destroy_time far ahead keeps it from expiring
        // during the test.
        assertEquals("[{}]", call("/onlineUser.do?method=sendMessage&userId=9912&txtTitle=i9t&txtMsg=one&destroy_time=2099-01-01", admin));
        // The pending text joins the title i9t, a fixed string and the message body.
        assertTrue(call("/onlineUser.do?method=isOkMessage", user).contains("i9t#B70C6hcAone"));
        // notReminding marks the user's pending messages as read, so the next isOkMessage leaves
        // this one out.
        call("/onlineUser.do?method=notReminding", user);
        assertFalse(call("/onlineUser.do?method=isOkMessage", user).contains("one"));

        // The user id 00A00 sends the message to all users instead of one.
        call("/onlineUser.do?method=sendMessage&userId=00A00&txtTitle=i9t&txtMsg=all&destroy_time=2099-01-01", admin);
        assertTrue(call("/onlineUser.do?method=isOkMessage", user).contains("i9t#B70C6hcAall"));
        call("/onlineUser.do?method=notReminding", user);
        // Once 9912 has read both messages nothing is pending and the answer is empty.
        assertEquals("", call("/onlineUser.do?method=isOkMessage", user));
        // 9912 reading the message to all does not clear it for others: admin still gets it.
        assertTrue(call("/onlineUser.do?method=isOkMessage", admin).contains("i9t#B70C6hcAall"));
        // each message read is logged against its notice: 1 for the user's own, 2 for the one to all
        assertEquals("1,2", db.queryForString("select group_concat(s.state order by s.state) from mt_log_notice_state s"
                + " join mt_log_notice_info i on i.uuid=s.info_uuid where s.userid='9912' and i.body like 'i9t#%'"));
    }

    @Test
    public void aNoticeExpiredInTheAfternoonIsMarkedAndItsMessageDropped() throws Exception {
        // the session's clock is put at 15:xx of its day, whatever the hour is
        int hour = Integer.parseInt(db.queryForString("select hour(utc_timestamp())"));
        // Moves the session clock to hour 15: for UTC hour 3, (15-3+36)%24-12 = -12 gives -12:00
        // and local hour 15 of the day before; for hour 20 it gives -05:00. The +36 keeps the left
        // side of % positive and the -12 keeps the offset within -12 to +11.
        db.execute("set time_zone = ?", new Object[] {String.format("%+03d:00", (15 - hour + 36) % 24 - 12)});
        try {
            // Called once before the rows are inserted, with its result ignored; only the call
            // after the inserts is checked.
            new OnlineUserService().updateOther(conn);
            // One notice expired an hour ago and one expires in an hour, both written as
            // yyyy-MM-dd HH:mm in the shifted session time.
            db.execute("insert into mt_log_notice_info(uuid,body,state,destroy_time) values"
                    + "('b24-gone','b24#B70C6hcAgone','1',date_format(sysdate() - interval 1 hour,'%Y-%m-%d %H:%i')),"
                    + "('b24-later','b24#B70C6hcAlater','1',date_format(sysdate() + interval 1 hour,'%Y-%m-%d %H:%i'))");
            // The expired notice's body is cached under key test; marking the notice must remove
            // it.
            CacheService.addCache("everyOne_Info", "test", "b24#B70C6hcAgone");
            assertTrue(new OnlineUserService().updateOther(conn));
            // The expired notice gets other = 1, while the one still ahead keeps other as null.
            assertEquals("1", db.queryForString("select other from mt_log_notice_info where uuid='b24-gone'"));
            assertNull(db.queryForString("select other from mt_log_notice_info where uuid='b24-later'"));
            assertNull(CacheService.getCacheByKey("everyOne_Info", "test"));
        } finally {
            // Resets the time zone before deleting, so the connection that clean and close go on
            // using is back in its default zone.
            db.execute("set time_zone = default");
            db.execute("delete from mt_log_notice_info where uuid in ('b24-gone','b24-later')");
        }
    }
}
