/*
 * Checks utility classes in isolation. A meta description from XmlMetaParser drives XmlMeta.parse,
 * turning an element into a map of values, arrays, lists and beans. Token fills templates from a
 * map, the logged-in user, the session and the clock, and CommandDispatcher runs a command's
 * handlers in turn. It also covers CacheInvoker and Reflector paths, JsonUtil's loose JSON, and
 * TimeUtil's date tokens, including under eight concurrent threads. The only shared state is the
 * entry that Timer's static block adds to CacheInvoker.invokepathes.
 */
package com.renreria.impl.other.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renreria.AppTestBase;
import com.renreria.impl.other.util.command.Command;
import com.renreria.impl.other.util.command.CommandDispatcher;
import com.renreria.impl.other.util.json.JsonUtil;
import com.renreria.impl.other.util.reflect.CacheInvoker;
import com.renreria.impl.other.util.reflect.Reflector;
import com.renreria.impl.other.util.time.TimeUtil;
import com.renreria.impl.other.util.token.Token;
import com.renreria.impl.other.util.xml.XmlIterateParser;
import com.renreria.impl.other.util.xml.XmlMeta;
import com.renreria.impl.other.util.xml.XmlMetaParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** XML to objects by a meta description, templates, command dispatch, invoke paths, loose JSON and date tokens. */
public class OtherUtilJobsTest extends AppTestBase {

    /**
     * The target of a meta "class" attribute; it has no setter, so title being set shows the field
     * is assigned directly.
     */
    public static class Bean {
        String title;
    }

    /** registers its method under its invoke path when loaded */
    public static class Timer {
        static {
            // Runs when Timer is initialised, registering the method under its class name plus
            // ".twice", the path that invokePathLoadsItsClassOnFirstUse calls.
            CacheInvoker.invokepathes.put(Timer.class.getName() + ".twice", Reflector.brutalGetMethod(Timer.class, "twice"));
        }

        /**
         * Takes an Integer so that the boxed argument 4 matches; returns 8 for it.
         */
        static int twice(Integer i) {
            return 2 * i;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void metaDescribedXmlBecomesMapWithArrayListAndBean() throws Exception {
        // The meta types count as int, items as an array of item, and tags as a list of double,
        // and maps bean to the Bean class.
        XmlMeta meta = XmlMetaParser.getMetaConfig("<root><count type='int'/><items type='array'><item/></items>"
                + "<tags type='list'><tag type='double'/></tags><bean class='" + Bean.class.getName() + "'><title type='string'/></bean></root>");
        // the meta gives no type to item: it is a map of the item's attributes
        Map<String, Object> map = (Map<String, Object>) meta.parse(XmlIterateParser.document("<root><count>3</count>"
                + "<items><item n='a'/><item n='b'/><item n='c'/></items><tags><tag>1.5</tag></tags>"
                + "<bean><title>t</title></bean><entry key='k' value='v'/><name>n</name></root>").getRootElement());
        // The int type turns the text "3" into the Integer 3.
        assertEquals(3, map.get("count"));
        Object[] items = (Object[]) map.get("items");
        assertEquals(3, items.length);
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(((Map<?, ?>) items[0]).get("n"), ((Map<?, ?>) items[1]).get("n"), ((Map<?, ?>) items[2]).get("n")));
        // The double type gives 1.5 as a Double in a one-element list.
        assertEquals(Collections.singletonList(1.5), map.get("tags"));
        assertEquals("t", ((Bean) map.get("bean")).title);
        // Elements that the meta does not describe are still read: an entry's key and value become
        // a map entry, and a plain element becomes its text.
        assertEquals("v", map.get("k"));
        assertEquals("n", map.get("name"));
    }

    @Test
    public void metaArrayTakesItsClassAndPropertySetsByKey() throws Exception {
        // An array with class java.lang.String is returned as a String[], not as an Object[].
        XmlMeta meta = XmlMetaParser.getMetaConfig("<root><names type='array' class='java.lang.String'><name type='string'/></names>"
                + "<bean class='" + Bean.class.getName() + "'/></root>");
        Map<?, ?> map = (Map<?, ?>) meta.parse(XmlIterateParser.document("<root><names><name>a</name><name>b</name><name>c</name></names>"
                + "<bean><property key='title' value='t'/></bean><property key='p' value='v'/></root>").getRootElement());
        assertArrayEquals(new String[] {"a", "b", "c"}, (String[]) map.get("names"));
        // A property element sets a field on the bean by its key, and outside a bean it adds a map
        // entry.
        assertEquals("t", ((Bean) map.get("bean")).title);
        assertEquals("v", map.get("p"));
    }

    @Test
    public void templateIsFilledFromMapUserSessionAndClock() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext);
        request.setSession(login("admin", "admin"));
        Map<String, Object> map = new HashMap<String, Object>();
        // The value holds a quote and "$1", and both must come out literally.
        map.put("name", "O'N$1");
        map.put("base", Collections.singletonMap("list", Arrays.asList("x", "y")));
        // Traced: ${name} gives O'N$1, string(q) quotes it with the quote doubled, .base.list[1]
        // gives y, and the missing ${none} gives the default "?".
        assertEquals("O'N$1|'O''N$1'|y|?", Token.i.dollar("${name}|${string(q).name}|${.base.list[1]}|${none}", map, "?", request, null));
        // a nested path or a missing value under string(...), and backslashes kept as written
        map.put("dir", "C:\\temp\\");
        // string(q) applies to a nested path too, giving 'y'; a missing value under it gives the
        // bare default, unquoted.
        assertEquals("'y'|?|C:\\temp\\", Token.i.dollar("${string(q)..base.list[1]}|${string(q).none}|${dir}", map, "?", request, null));
        // dollarc reads $(...) tokens from the user, the session and the clock, here the admin's
        // name, login id and the current year.
        assertEquals("管理员/admin/" + new SimpleDateFormat("yyyy").format(new Date()),
                Token.i.dollarc("$(user.userName)/$(session.userSession.userLoginId)/$(time.yyyy)", map, "?", request, null));
    }

    @Test
    public void commandRunsThroughItsHandlersInTurn() throws Exception {
        CommandDispatcher<StringBuilder> dispatcher = new CommandDispatcher<StringBuilder>();
        dispatcher.setContext(new StringBuilder());
        // Handlers for one name run in registration order, and each receives the previous
        // handler's result as prev.
        dispatcher.register("say", (cmd, context, arg, prev) -> context.append(cmd.string).length());
        dispatcher.register("say", (cmd, context, arg, prev) -> (Integer) prev + (Integer) arg);
        Command cmd = new Command();
        cmd.name = "say";
        cmd.string = "hi";
        // Traced: the first handler appends "hi" and returns length 2; the second returns 2 plus
        // the argument 10, which is 12; handle collects both.
        assertEquals(Arrays.asList(2, 12), dispatcher.handle(cmd, 10));
        assertEquals("hi", dispatcher.getContext().toString());
        cmd.name = "none";
        // A name with no handlers gives null rather than an empty list.
        assertNull(dispatcher.handle(cmd));
    }

    @Test
    public void invokePathLoadsItsClassOnFirstUse() throws Exception {
        // The path is resolved without touching Timer first, so the lookup itself must load the
        // class; 4 gives 8.
        assertEquals(8, CacheInvoker.invokeByPath(Timer.class.getName() + ".twice", null, 4));
        try {
            CacheInvoker.invokeByPath(Timer.class.getName() + ".none", null);
            fail();
        } catch (NoSuchMethodException expected) {
        }
        // the last segment of a set path is a key when its owner is a map
        Map<String, Object> inner = new HashMap<String, Object>();
        // "inner" is followed into the outer map, and "k" is then put as a key of inner; the outer
        // singleton map is only read.
        Reflector.brutalRecursiveSet(Collections.singletonMap("inner", inner), "v", "inner.k");
        assertEquals(Collections.singletonMap("k", "v"), inner);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void looseJsonIsReadAndDateTokensWorkedOut() {
        // Unquoted and single-quoted keys are accepted, and commas and colons inside a string stay
        // text; the key order of the input is kept.
        Map<String, Object> map = JsonUtil.toMapQuickly(" {a:1, 'b':\"x,y:\", c:[1, 2.5, {d:true}], e:null}");
        assertEquals(Arrays.asList("a", "b", "c", "e"), Arrays.asList(map.keySet().toArray()));
        assertEquals("x,y:", map.get("b"));
        assertEquals(true, ((Map<String, Object>) ((List<Object>) map.get("c")).get(2)).get("d"));
        // 1 is read as an Integer and 2.5 as a Double.
        assertArrayEquals(new Object[] {1, 2.5}, ((List<Object>) map.get("c")).subList(0, 2).toArray());
        assertNull(map.get("e"));
        // 3000000000 exceeds the int maximum 2147483647, so it becomes a Long; 1e5 has an exponent
        // and becomes the Double 100000.0.
        map = JsonUtil.toMapQuickly("{n:3000000000, x:1e5}");
        assertEquals(3000000000L, map.get("n"));
        assertEquals(1e5, map.get("x"));

        // a month token crosses the year: 13 months back is the month before, last year
        Calendar c = Calendar.getInstance();
        // The day is set to 15 before moving the month, so the add never clamps to a shorter
        // month's end; from month 3 of year Y, thirteen months back is month 2 of year Y-1.
        c.set(Calendar.DAY_OF_MONTH, 15);
        c.add(Calendar.MONTH, -13);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()), TimeUtil.timeTokenToString("$m-13.15"));
        c = Calendar.getInstance();
        // "$d1" is tomorrow, in TimeUtil's own yyyy_MM_dd format.
        c.add(Calendar.DATE, 1);
        assertEquals(TimeUtil.yyyy_MM_dd.format(c.getTime()), TimeUtil.timeTokenToString("$d1"));

        // Day 15 exists in every month, so it is returned unchanged.
        assertEquals(Integer.valueOf(15), TimeUtil.validateDayFrom(15));
        // the current month's day must not carry a shorter month over (seen late in a month)
        assertEquals(TimeUtil.count_day_of_month(TimeUtil.year(), 2), TimeUtil.count_day_of_month(2));
    }

    @Test
    public void datesFormatRightFromManyThreads() throws Exception {
        final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            // The threads' dates lie 400 days apart, and each thread's expected text comes from
            // its own SimpleDateFormat.
            final long millis = System.currentTimeMillis() + t * 400 * TimeUtil.MILLI_DAY;
            final String expected = new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
            threads[t] = new Thread(() -> {
                for (int n = 0; n < 2000; n++) {
                    try {
                        String got = TimeUtil.date(millis);
                        if (!expected.equals(got)) {
                            wrong.add(got);
                        }
                    } catch (RuntimeException e) {
                        // Exceptions are collected too, so a failure in a worker thread shows up
                        // in the assertion instead of being lost.
                        wrong.add(e.toString());
                    }
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Only the first three wrong results are compared, which keeps the failure message short;
        // any wrong result fails the test.
        assertEquals(Collections.emptyList(), wrong.subList(0, Math.min(wrong.size(), 3)));
    }
}
