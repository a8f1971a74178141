/*
 * Holds one process-wide ScriptEngineManager behind a lazily created ScriptServer and hands out
 * JavaScript engines from it. getJavaScriptEngine goes through getInstance, so the manager exists
 * before the first lookup.
 */
package com.renreria.framework.pub.script;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class ScriptServer {
    private static  ScriptServer scriptServer;
    private static  ScriptEngineManager scriptEngineManager;
    public ScriptEngineManager getScriptEngineManager() {
        return this.scriptEngineManager;
    }

    /**
     * 构造器创建一个新的 script engine manager.
     */
    private ScriptServer() {
        scriptEngineManager = new ScriptEngineManager();
    }

    /**
     * 全局只存在一个ScriptServer实例。
     *
     * @return the ScriptServer object.
     */
    public static ScriptServer getInstance() {
        if (scriptServer == null) {
            scriptServer = new ScriptServer();
        }
        return scriptServer;
    }

    /**
     * 获得JavaScript的脚本引擎。
     *
     * @return The ScriptEngine.
     */
    public static ScriptEngine getJavaScriptEngine() {
        // Looks the engine up by MIME type; the manager returns null when no engine registers that
        // type.
        return getInstance().getScriptEngineManager().
                getEngineByMimeType("application/javascript");
    }

}
