/*
 * Runs one JavaScript text on an engine from ScriptServer, either by evaluating it whole or by
 * calling a named function in it. The two-argument constructor binds each map entry into the
 * engine under its key before any evaluation, so the script sees the entries as globals.
 * getFunctionValue evaluates the text once and then reuses the engine as an Invocable.
 */
package com.renreria.framework.pub.script;

import com.renreria.framework.pub.log.Log;
import com.renreria.framework.pub.log.impl.LogCommon;
import com.renreria.util.date.DateUtils;
import com.renreria.util.string.StringUtil;

import java.util.Map;
import java.util.Set;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

public class ScriptService {
    private Log log = new LogCommon(ScriptService.class);
    private String javaScriptTxt;
    private ScriptEngine engine;

    public ScriptEngine getEngine() {
        return engine;
    }


    private Invocable inv ;

    public ScriptService(String javaScriptTxt) {
        this.javaScriptTxt = javaScriptTxt;
        engine = ScriptServer.getJavaScriptEngine();
    }

    public ScriptService(String javaScriptTxt, Map<String, Object> params) {
        this.javaScriptTxt = javaScriptTxt;
        engine = ScriptServer.getJavaScriptEngine();
        if (params != null) {
            Set<String> setKeys = params.keySet();
            for (String setKey : setKeys) {
                Object value = params.get(setKey);
                //DateUtil、StringUtil 只有静态方法，Nashorn 不能经由实例调用静态方法，按其类绑定
                if (value instanceof DateUtils || value instanceof StringUtil) {
                    try {
                        // If this eval fails, the error is logged and the original instance is
                        // bound instead.
                        value = engine.eval("Java.type('" + value.getClass().getName() + "')");
                    } catch (ScriptException e) {
                        log.error(e.getMessage(), e);
                    }
                }
                engine.put(setKey, value);
            }
        }
    }


    public void eval() throws Exception {
        engine.eval(this.javaScriptTxt);
    }

    /**
     * Failures in evaluation or invocation are logged, not thrown, and yield null, the same as a
     * function that returns null.
     */
    public Object getFunctionValue(String funtionName, Object... args) throws Exception {
        Object result = null;
        try {
            // The text is evaluated only until one pass succeeds; if that evaluation throws, inv
            // stays null and the next call evaluates again.
            if(inv == null){
                engine.eval(javaScriptTxt);
                this.inv =(Invocable) this.engine;
            }
            result = inv.invokeFunction(funtionName, args);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }
}
