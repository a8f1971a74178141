/*
 * Runs the js: data jobs of /general.do against script files written into a temporary web root.
 * The setup saves the real root, points UTILSysProperty.Path at a temp folder, writes each script
 * and seeds k_dic rows. Each test then calls a job through GeneralDataTest.call with the shared
 * admin session and checks the reply. The class teardown puts the root back, deletes the folder
 * and the cached /i10 node, and removes the rows.
 */
package com.renreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.renreria.framework.pub.cache.CacheService;
import com.renreria.framework.pub.cache.JsAutoHitSelect.CacheHandler;
import com.renreria.framework.pub.sys.UTILSysProperty;
import com.renreria.util.date.DateUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.util.FileSystemUtils;

/** The js: data jobs of /general.do: scripts under com/tws/script of a temporary web root. */
public class GeneralScriptTest extends AppTestBase {
    /**
     * The real web root, kept so the teardown can put it back after the setup points Path at the
     * temp folder.
     */
    private static String webRoot;
    private static File temp;
    private static MockHttpSession admin;

    /**
     * Path must point at the temp folder before the scripts are written and before any job runs,
     * because the jobs look up their scripts under that root.
     */
    @BeforeClass
    public static void scripts() throws Exception {
        admin = login("admin", "admin");
        webRoot = UTILSysProperty.Path;
        temp = Files.createTempDirectory("i10web").toFile();
        UTILSysProperty.Path = temp.getPath();
        // In the tests, the refer parameter fills $2, so refer=i10js picks the two rows x and y.
        script("autoHitSelect/i10/dic.js", "function getJsonData(){ resultMap.put('sql1', \"select value, name from k_dic where ctype='$2'\"); }");
        // getList fills resultMap with value and text pairs in order, so M comes first in the
        // combo list.
        script("autoHitSelect/i10/sex.js", "function getJsonData(){}\nfunction getList(){ resultMap.put('M', '男'); resultMap.put('F', '女'); }");
        // The orderFields entry VALUE desc puts y ahead of x, which is why the first row of a
        // one-row page is y.
        script("extGridJson/i10/dic.js", "function getJsonData(){ resultMap.put('sql1', \"select value from k_dic where ctype='i10js'\"); resultMap.put('orderFields', 'VALUE desc'); }");
        script("autoData/i10/dic.js", "function getJsonData(){ resultMap.put('sql1', \"select name from k_dic where ctype='i10js' and value='$2'\"); }");
        script("extGridJson/i10/any.js", "function getJsonData(){ resultMap.put('sql1', \"select value from k_dic where ctype='$2'\"); }");
        // In the tests, $2 is filled from refer and $1 from pk1.
        script("autoData/i10/any.js", "function getJsonData(){ resultMap.put('sql1', \"select name from k_dic where ctype='$2' and value='$1'\"); }");
        script("autoScript/i10/hello.js", "function getScript(){ resultMap.put('script', 'alert(' + request.get('who') + ')'); }");
        // DateUtil is a helper the job provides to the script; the expected code uses DateUtils on
        // the Java side, so both must read the same day.
        script("autoCode/i10/code.js", "function getAutoCode(){ return 'JS-' + request.get('refer') + '-' + DateUtil.getCurrentDate(); }");
        script("validate/i10/v.js", "function validate(){ return StringUtil.showNull(request.get('value')) == 'bad' ? 'bad value' : ''; }");
        // The delete runs first so a rerun does not add the rows twice; the doubled quote in SQL
        // stands for a single quote, giving the ctype i10'js.
        sql("delete from k_dic where ctype in ('i10js', 'i10''js')");
        sql("insert into k_dic(ctype,value,name) values('i10js','x','X'),('i10js','y','Y'),('i10''js','o''k','O''K')");
    }

    /**
     * Writes text as UTF-8 under WEB-INF/classes/com/tws/script of the temp root, creating missing
     * folders, so the Chinese texts keep their characters.
     */
    static void script(String path, String text) throws Exception {
        File file = new File(temp, "WEB-INF/classes/com/tws/script/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Removing the /i10 cache node matters because the combo test leaves a reply cached under
     * /i10/dic.
     */
    @AfterClass
    public static void cleanUp() throws Exception {
        UTILSysProperty.Path = webRoot;
        FileSystemUtils.deleteRecursively(temp);
        CacheService.removeNode("/i10");
        sql("delete from k_dic where ctype in ('i10js', 'i10''js')");
    }

    @Test
    public void comboFromScriptUsesTheCacheOnlyWhenItsConditionHolds() throws Exception {
        String saved = UTILSysProperty.getProp("cfg.cache");
        // The test node i10.dic is cached only when the parameter refer equals i10js.
        UTILSysProperty.getSysProperty().setProperty("cfg.cache", "<caches><node id='i10.dic' type='jsAutoHitSelect'><cache>"
                + "<syntable>k_dic</syntable><key>auto</key><condition><pname>refer</pname><pvalue>i10js</pvalue></condition></cache></node></caches>");
        CacheHandler.initConfig();
        // The old cfg.cache value goes back right after initConfig, which has already loaded the
        // test node.
        UTILSysProperty.getSysProperty().setProperty("cfg.cache", saved);

        String reply = GeneralDataTest.call(admin, "combox&autoid=js:i10.dic&refer=i10js");
        assertEquals(2, JSONObject.fromObject(reply).getInt("totalProperty"));
        // The first reply has been stored under key 555555 of the node /i10/dic.
        assertEquals(reply, CacheService.getCacheByKey("/i10/dic", "555555"));
        // Overwriting the cached entry shows that the next matching call returns the cache rather
        // than running the script.
        CacheService.addCache("/i10/dic", "555555", "cached");
        assertEquals("cached", GeneralDataTest.call(admin, "combox&autoid=js:i10.dic&refer=i10js"));
        // With refer=other the condition fails, so the script runs and the planted entry is not
        // returned.
        assertNotEquals("cached", GeneralDataTest.call(admin, "combox&autoid=js:i10.dic&refer=other"));
    }

    @Test
    public void comboFromScriptListAndItsCheckedItems() throws Exception {
        JSONObject list = JSONObject.fromObject(GeneralDataTest.call(admin, "combox&autoid=js:i10.sex"));
        assertEquals("M 男", list.getJSONArray("data").getJSONObject(0).get("value") + " " + list.getJSONArray("data").getJSONObject(0).get("text"));
        // With checkmode=1 and pk1=F,M the reply is an array whose first object joins the ids and
        // the texts in pk1 order.
        JSONObject checked = JSONArray.fromObject(GeneralDataTest.call(admin, "combox&autoid=js:i10.sex&checkmode=1&pk1=F,M")).getJSONObject(0);
        assertEquals("F,M 女,男", checked.get("id") + " " + checked.get("text"));
    }

    @Test
    public void gridAutoDataAndScriptFromScripts() throws Exception {
        // totalCount counts both rows while limit=1 returns only the first row in VALUE desc
        // order.
        JSONObject grid = JSONObject.fromObject(GeneralDataTest.call(admin, "getGridJsonData&autoid=js:i10.dic&tableId=t&start=0&limit=1"));
        assertEquals(2, grid.getInt("totalCount"));
        assertEquals("y", grid.getJSONArray("results").getJSONObject(0).get("VALUE"));
        assertEquals("[{\"NAME\":\"Y\"}]", GeneralDataTest.call(admin, "getAutoJsonData&autoid=js:i10.dic&refer=y"));
        assertEquals("alert(bob)", GeneralDataTest.call(admin, "getAutoScript&autoid=js:i10.hello&who=bob"));
    }

    @Test
    public void valuesWithQuotesFindTheirRowsThroughScripts() throws Exception {
        // Each reply still finds its one row when refer and pk1 carry single quotes.
        assertEquals(1, JSONObject.fromObject(GeneralDataTest.call(admin, "combox&autoid=js:i10.dic&refer=i10'js")).getInt("totalProperty"));
        assertEquals(1, JSONObject.fromObject(GeneralDataTest.call(admin, "getGridJsonData&autoid=js:i10.any&tableId=t&start=0&limit=5&refer=i10'js")).getInt("totalCount"));
        assertEquals("[{\"NAME\":\"O'K\"}]", GeneralDataTest.call(admin, "getAutoJsonData&autoid=js:i10.any&refer=i10'js&pk1=o'k"));
    }

    @Test
    public void codeAndValidationFromScriptsWithTheHelpers() throws Exception {
        // The code reads JS-, then refer R, then the current date; a run that crosses midnight
        // gives two different dates.
        assertEquals("JS-R-" + DateUtils.getCurrentDate(), GeneralDataTest.call(admin, "AutoCode&autoId=js:i10.code&refer=R"));
        assertEquals("bad value", GeneralDataTest.call(admin, "validate&validateId=js:i10.v&value=bad"));
        assertEquals("", GeneralDataTest.call(admin, "validate&validateId=js:i10.v&value=good"));
    }
}
