/*
 * Tests SmsReminderService on k_sms rows whose uuid starts with i12-, which close deletes after
 * each test. sms builds a reminder for one phone and the user i12-user, saves it in add mode and
 * returns the object, so tests can change it and save it again. The mode string given to save,
 * add, update or delete, picks what is done with the row.
 */
package com.renreria.system.service.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renreria.AppTestBase;
import com.renreria.framework.pub.db.DBConnect;
import com.renreria.framework.pub.db.DbUtil;

import java.sql.Connection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The SMS outbox rows of k_sms. */
public class SmsReminderServiceTest extends AppTestBase {
    private final SmsReminderService service = new SmsReminderService();
    private Connection conn;

    @Before
    public void open() throws Exception {
        conn = new DBConnect().getConnect();
    }

    @After
    public void close() throws Exception {
        new DbUtil(conn).execute("delete from k_sms where uuid like 'i12-%'");
        DbUtil.close(conn);
    }

    /**
     * emergency is also the column setSmsReminderStatus writes, as the second test shows; created
     * orders the user's list.
     */
    private SmsReminder sms(String uuid, String emergency, String created) throws Exception {
        SmsReminder sms = new SmsReminder();
        sms.setUuid(uuid);
        sms.setPhones("13800000000");
        sms.setContent("预约提醒 " + uuid);
        sms.setCreateuser("i12-user");
        sms.setEmergency(emergency);
        sms.setCreatedatetime(created);
        sms.setSenddatetime("2020-01-01 08:00:00");
        service.save(sms, "add");
        return sms;
    }

    @Test
    public void smsRowIsAddedReadListedAndDeleted() throws Exception {
        sms("i12-a", "3", "2020-01-01");
        sms("i12-b", "5", "2020-01-02");
        sms("i12-c", "1", "2020-01-03");
        assertEquals("预约提醒 i12-a", service.getSmsReminderByUUid("i12-a").getContent());
        // the user's rows of emergency 3 or 5, newest first
        List<SmsReminder> list = service.getSmsRemindersByUser(conn, "i12-user");
        // i12-c has emergency 1, so only a and b are listed; b comes first because its created
        // value is later.
        assertEquals(2, list.size());
        assertEquals("i12-b", list.get(0).getUuid());

        SmsReminder a = service.getSmsReminderByUUid("i12-a");
        // Delete mode removes the row, after which the lookup by uuid gives null.
        service.save(a, "delete");
        assertNull(service.getSmsReminderByUUid("i12-a"));
    }

    @Test
    public void statusUpdateAndSendingTouchOnlyTheirColumns() throws Exception {
        SmsReminder a = sms("i12-a", "3", "2020-01-01");
        sms("i12-b", "3", "2020-01-02");
        // Takes a comma-separated uuid list and returns the number of rows changed, 2 here; the
        // new status lands in emergency.
        assertEquals(2, service.setSmsReminderStatus(conn, "i12-a,i12-b", "9"));
        assertEquals("9", service.getSmsReminderByUUid("i12-b").getEmergency());

        // an update leaves the send time alone; smsUpdate writes it
        a.setContent("changed");
        a.setSenddatetime("2099-01-01 00:00:00");
        // Update mode writes the content but not the send time, which keeps the value from add.
        service.save(a, "update");
        SmsReminder read = service.getSmsReminderByUUid("i12-a");
        assertEquals("changed", read.getContent());
        assertEquals("2020-01-01 08:00:00", read.getSenddatetime());
        // smsUpdate returns 1 for the one row it writes, now with the new send time.
        a.setProperty("sent");
        assertEquals(1, service.smsUpdate(a));
        assertEquals("2099-01-01 00:00:00", service.getSmsReminderByUUid("i12-a").getSenddatetime());
    }
}
