package com.belvenix.rpc;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * The RPCs the framework itself serves.
 */
public class BuiltinRPC {

    protected static Logger log = new Logger(BuiltinRPC.class.getName());

    /**
     * Runs a server-side script: params holds the script, its language (engineName, a JSR-223
     * engine name such as "javascript") and the variables bound for it. The response's data is
     * {evalResult: the script's value}.
     */
    public static RPCResponse evalServerScript(DataTypeMap params) throws Exception {
        String engineName = params.getString("engineName", "javascript");
        // A new manager and engine are made for each call, so variables a script defines are not
        // visible to later calls.
        ScriptEngine engine = new ScriptEngineManager().getEngineByName(engineName);
        if (engine == null) throw new Exception("No script engine for the language '" + engineName + "'");
        Bindings bindings = engine.createBindings();
        // bindings must be a Map, otherwise a ClassCastException is thrown. A null value means no
        // variables are bound.
        Map variables = (Map)params.get("bindings");
        if (variables != null) bindings.putAll(variables);
        Object result = engine.eval(params.getString("script"), bindings);
        RPCResponse response = new RPCResponse(DataTools.buildMap("evalResult", result));
        response.setStatus(RPCResponse.STATUS_SUCCESS);
        return response;
    }
}
