package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.log.Logger;
import com.belvenix.rpc.BuiltinRPC;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.rpc.ServerObject;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class DataSourceDMI  {

    private static Logger log = new Logger(DataSourceDMI.class.getName());

    private static Config config = Config.getGlobal();

    public static DSResponse execute(DSRequest dsRequest, RPCManager rpc, RequestContext context) throws Exception {
	return (new DataSourceDMI(dsRequest, rpc, context)).execute();
    } // execute

    /**
     * Marks the request as having been through DMI before any early return, so even a request that
     * falls back to builtin operations carries the flag.
     */
    public DSResponse execute() throws Exception {           
        dsRequest.setBeenThroughDMI(true);

        // if no dataSourceName specified on the DSRequest, don't try to run a dataSource
        String dsName = dsRequest.getDataSourceName();
        if (dsName == null) return null; // null DSResponse means go on to builtin operations

        // IF no DS instance is available via dsName, don't execute
        DataSource ds = dsRequest.getDataSource();
        if (ds == null) { 
            return null; // null DSResponse means go on to builtin operations
        } // IF no DS instance is available via dsName  

        // get the explicit operationBinding declaration, ie, null if none is defined
        String operationType = dsRequest.getOperationType();
        String operationId = dsRequest.getOperationId();

	// look up the operationBinding matching operationType and operationId; an automatically
	// generated operationId is left out of the description used in error messages
	Map operationBinding = null;
        boolean operationIdIsAuto = false;
        if (operationId != null && operationId.equals(ds.getAutoOperationId(operationType)))
            operationIdIsAuto = true;
        // When the id is auto or null the ", operationId: " label is dropped, but the id itself is
        // still appended, so a missing id shows as "null" at the end of the message.
        String operationBindingString = "operationBinding for DataSource: " + ds.getName() + 
                " with operationType: " + operationType + 
                (!operationIdIsAuto && operationId != null ? ", operationId: "
                                                           : "") + operationId;
        operationBinding = ds.getOperationBinding(operationType, operationId);
	boolean haveExplicitBinding = (operationBinding != null);

	// allow/expect the dataSource to define a serverObject just once for all operations
	Map defServerObjectConfig = ds.getServerObjectConfig();
	
	// just return null, to handle all operationTypes via built-in ops, if there's
        // no explicit operation binding and no default serverObject.
	if (!haveExplicitBinding && defServerObjectConfig == null) return null;
        
        
        // if we don't have explicit bindings and we have default serverObject definitions, see if we're
        // allowed to handle this operationType without explicit bindings
        if (!haveExplicitBinding) {

            // Only operationTypes listed in DMI.operationTypesNotRequiringExplicitBindings may run
            // through the default serverObject without a binding; any other type is rejected here
            // rather than handed to builtins.
            if (!explicitBindingNotRequired(operationType)) {
                // received an unknown/illegal operationType
                throw new Exception("attempt to call unknown operationType: " + operationType);                        
            }
            
            // we have an operation type which required no explicit bindings, but we have no
            // binding for it - create a faux map to represent a binding here.  Don't need full settings,
            // just operationType/Id, since it's only used to check for dropExtraFields overrides
            operationBinding = DataTools.buildMap("operationType", operationType);
            if (operationId != null) {
                operationBinding.put("operationId", operationId);
            }
        } // !haveExplicitBinding
	    
	// let the DataSource validate the request; a non-null response means validation failed
	DSResponse validationFailure = ds.validateDSRequest(dsRequest);
	// Validation runs before any serverObject or script is located, so a rejected request never
	// reaches user code.
	if (validationFailure != null) return validationFailure;		

	// find the serverObject configuration, looking first in the operationBinding
	// for an object reference, otherwise use the dataSource generic serverObject config
	Map serverObjectConfig = (Map)operationBinding.get("serverObject");
	if (serverObjectConfig == null) {
	    serverObjectConfig = defServerObjectConfig;
	} // IF no operation-specific serverObject

        // dropExtraFields - default TRUE for DMI calls.
        //
        // also consider:
        // (1) dropExtraFields may have been declared at the DataSource level, check
        // for it via "dropExtraFieldsDefined()"
        // (2) you can set dropExtraFields on the serverObject - note this takes priority over a DS level
        // setting
        // (3) you may want to set it per method (operationBinding) in case you're handling 2 opTypes in
        // one serverMethod where still have to treat them differently
        // (4) global default can be set via DMI.dropExtraFields
        //
	boolean dropExtraFields = config.getBoolean("DMI.dropExtraFields", true);
        // Precedence, lowest to highest: global DMI.dropExtraFields (default true), DataSource
        // level, serverObject, operationBinding; each later check overwrites the earlier value.
        if(ds.dropExtraFieldsDefined()){
            dropExtraFields = ds.dropExtraFields();
        }
	if (serverObjectConfig != null && serverObjectConfig.get("dropExtraFields") != null) {
	    // Any value whose string form is not "true" in any case, such as "yes" or "1", counts as
	    // false.
	    dropExtraFields = "true".equals(serverObjectConfig.get("dropExtraFields").toString().toLowerCase());
	} 
	if (operationBinding.get("dropExtraFields") != null) {
	    dropExtraFields = "true".equals(operationBinding.get("dropExtraFields").toString().toLowerCase());
	}
	// init here for return
	DSResponse dsResponse = null;
	Object toRet = null;
	Class retClass = null;

	// CALL THE JAVA METHOD -- or script, which is similar in most ways
        String script = (String)operationBinding.get("script");
	// A script in the binding takes priority over any serverObject, which is then ignored for this
	// call.
	if (script != null) {

	    Map criteriaOrValues;
	    // Values win over criteria whenever values are present, even if empty; criteria are used
	    // only when values is null.
	    if (dsRequest.getValues() == null)
	    	criteriaOrValues = dsRequest.getCriteria();
	    else
		criteriaOrValues = dsRequest.getValues();
            
            Map bindings = new HashMap();
            if (context != null) {
                bindings.put("context", context);
                bindings.put("request", context.request);
                bindings.put("response", context.response);
                bindings.put("servletContext", context.servletContext);
                // add Spring beanFactory, if Spring is installed
                try {
                    ISpringBeanFactory i = (ISpringBeanFactory)InterfaceProvider.load("ISpringBeanFactory");
                    if (i != null) {
                        bindings.put("beanFactory", i.getBeanFactory(context.servletContext));
                    }
                } catch (Exception e) {}          
            }
            if (rpc != null) {
                bindings.put("rpc", rpc);
                bindings.put("rpcManager", rpc);
            }
            bindings.put("ds", ds);
            bindings.put("dataSource", ds);
            bindings.put("dsRequest", dsRequest);
            bindings.put("criteria", dsRequest.getCriteria());
            bindings.put("values", dsRequest.getValues());
            bindings.put("criteriaOrValues", criteriaOrValues);
            bindings.put("log", log);
            
	    DataTypeMap evalArgs = new DataTypeMap();
            evalArgs.put("engineName", (String)operationBinding.get("language"));
            evalArgs.put("script", script);
            evalArgs.put("bindings", bindings);
	    RPCResponse rpcResponse = BuiltinRPC.evalServerScript(evalArgs);
	    Map evalResultMap = (Map)rpcResponse.getData();
            toRet = evalResultMap.get("evalResult");
       	    // A null evalResult is wrapped as an empty response; otherwise its class is read here
       	    // to decide whether it is already a DSResponse.
       	    retClass = toRet != null ? toRet.getClass() : Object.class;
	} else { // IF script specified

	// NOT a script, so use an explicit operation binding
	//

	// an explicit operationBinding without a serverObject may use old-style properties that
	// pertain to SQL or Hibernate data sources - return null in that case so we
	// default to builtin operations
	if (haveExplicitBinding && serverObjectConfig == null) {

            // A binding with no serverObject but carrying these SQL or Hibernate settings is meant
            // for the builtin operation, so null hands the request back to it.
            if ("sql".equals(ds.getType())) {
                if (operationBinding.containsKey("customSQL") 
                    || operationBinding.containsKey("selectClause")
                    || operationBinding.containsKey("tableClause")
                    || operationBinding.containsKey("whereClause")
                    || operationBinding.containsKey("valuesClause")
                    || operationBinding.containsKey("orderClause"))
                {
                    return null;
                }
                if (operationBinding.containsKey("criteria")
                    || operationBinding.containsKey("values"))
                {
                    return null;
                }
                if (operationBinding.containsKey("exportResults")) {
                    return null;
                }
            }
            if ("hibernate".equals(ds.getType())) {
                if (operationBinding.containsKey("customSQL")
                    || operationBinding.containsKey("customHQL"))
                {
                    return null;
                }
            }
        } // IF explicit operationBinding specified without a serverObject
	
	// Reached when the binding has no serverObject, the DataSource has no default one, and none of
	// the builtin-only settings above applied.
	if (serverObjectConfig == null) {

             // we try to find a serverObject above - if there wasn't one, nothing to do, throw
            throw new Exception("Can't find serverObject for " + operationBindingString +
                                " - you must define a <serverObject> in the <operationBinding> or provide" +
                                " a default one at the same level as the <operationBindings> declaration.");
            
	}

	ServerObject serverObject = new ServerObject(serverObjectConfig, context, new ReflectionArgument[] {
	  new ReflectionArgument(RPCManager.class, rpc, false, false),
	  new ReflectionArgument(DSRequest.class, dsRequest, false, false)
	}, operationBindingString);

        // if no serverMethod has been specified, assume the name of the method called matches the 
        // operation type
	String methodName = (String)operationBinding.get("serverMethod");
	// With no serverMethod, the method is looked up by operationType name, e.g. a "fetch"
	// operation calls fetch().
	if (methodName == null) {
	    methodName = operationType;
        }

        Class serverObjectClass = serverObject._getClass();
        Method m = serverObject.getMethod(methodName);
        Object target = serverObject.getInstance(m);
        
        // GETTING NO MATCHING METHODS - this is not an error if the user didn't make an *explicit*
        // binding - the call might be to a builtin operation, so default to builtins in this
        // case.
        if (m == null && !haveExplicitBinding) {
            log.debug("DataSourceDMI: no public method name: " + methodName + " available on class: " + 
                      serverObjectClass.getName() +
                      " - defaulting to builtin operations.");
	    return null;
        }

        // METHOD ARGUMENTS
        //
        
        // if there's a user-defined set of methodArgs, evaluate them
        String methodArgs = (String)operationBinding.get("methodArguments");
        ReflectionArgument[] rma = null, oma = null;
        
	Map criteriaOrValues;
	if (dsRequest.getValues() == null)
	    criteriaOrValues = dsRequest.getCriteria();
	else
	    criteriaOrValues = dsRequest.getValues();

        if (methodArgs != null) {
            // The methodArguments string is split on commas into one Velocity expression per
            // argument, so an expression may not itself contain a comma.
            List argExpressions = DataTools.simpleSplit(methodArgs,",");
            rma = new ReflectionArgument[argExpressions.size()];
            
            VelocityEngine engine = getVelocityEngine();
            VelocityContext vContext = new VelocityContext();
            if (context != null) {
                vContext.put("context", context);
                vContext.put("request", context.request);
                vContext.put("response", context.response);
                vContext.put("servletContext", context.servletContext);
            }
            if (rpc != null) {
                vContext.put("rpc", rpc);
                vContext.put("rpcManager", rpc);
            }
            vContext.put("dsRequest", dsRequest);
            vContext.put("ds", ds);
            vContext.put("dataSource", ds);
            vContext.put("criteriaOrValues", criteriaOrValues);
            StringWriter sw = new StringWriter();
            for (int i = 0; i < rma.length; i++) {
                
                String expr = (String)argExpressions.get(i);
                
                // Each expression is evaluated as a #set so its result stays a Java object in the
                // context; the writer output is never used.
                engine.evaluate(vContext, sw, "DataSourceDMI", "#set($iscResult = "+expr+")\n");
                // pull the result out of the vContext in case it's a structured type
                Object tmpObj = vContext.get("iscResult");
                log.debug("assigning: " + expr + 
                          " type: " + (tmpObj == null ? "null" : tmpObj.getClass().getName()));
                // A null result gets a null type, leaving its match to the parameter list to
                // adaptArgsAndInvoke.
                rma[i] = new ReflectionArgument(tmpObj != null ? tmpObj.getClass() : null, tmpObj);
            }
            
        // there were no user-provided methodArgs - we use our default reflective adaptation
        } else {            

            // servlet api utilized by the method
            HttpSession session = null;
            // A session is created only when the target method declares an HttpSession parameter,
            // so other methods never start one.
            if (context != null && Reflection.methodTakesArgType(m, HttpSession.class)) {
                // A null RequestContext leaves the session null when no methodArguments are
                // configured.
                session = context.request.getSession(true);
            }

            oma = new ReflectionArgument[] {
                new ReflectionArgument(RequestContext.class, context, false, false),
                new ReflectionArgument(HttpServletRequest.class, context != null ? context.request : null, false, false),
                new ReflectionArgument(HttpServletResponse.class, context != null ? context.response : null, false, false),
                new ReflectionArgument(ServletContext.class, context != null ? context.servletContext : null, false, false),
                new ReflectionArgument(HttpSession.class, session, false, false),
                new ReflectionArgument(RPCManager.class, rpc, false, false),
                new ReflectionArgument(DSRequest.class, dsRequest, false, false),
                new ReflectionArgument(DataSource.class, ds, false, false),
                new ReflectionArgument(Map.class, criteriaOrValues, true, true)
            };
                
        } // (methodArgs == null)

        // ACTUALLY DO INVOCATION!
	try {
            toRet = Reflection.adaptArgsAndInvoke(target, m, rma, oma, ds);
	} catch (InvocationTargetException e) {
	    // unwrap the root exception from reflection
            Throwable rax = Reflection.getRealTargetException(e);
	    log.debug("Invocation threw exception", rax);
            // Checked exceptions and Errors from the user method are rethrown unchanged so callers
            // see the original type; only other Throwables are wrapped.
            if (rax instanceof Exception) {
                // re-throw the underlying exception
                throw (Exception)rax;
            }            
            if (rax instanceof Error) {
                throw (Error)rax;
            }
            log.error("Invocation threw exception", rax);
            throw new Exception("RPCDMI infocation threw a: " + rax.getClass().getName() + " with error: " + rax.getMessage());
        }
        // The declared return type, not the runtime class, decides wrapping, so a method declared
        // to return Object is always wrapped, even when it returns a DSResponse.
        retClass = m.getReturnType();
	} // NOT a script

	// wrap anything that isn't already a DSResponse
	if (DSResponse.class.isAssignableFrom(retClass)) {
	    dsResponse = (DSResponse)toRet;
	} else {
	    dsResponse = new DSResponse(ds);
	    dsResponse.setData(toRet);
	    dsResponse.setStatus(DSResponse.STATUS_SUCCESS);
	}
	// The resolved flag is attached to every response, including one returned directly by user
	// code.
	dsResponse.dropExtraFields = new Boolean(dropExtraFields);
	return dsResponse;

    } // execute 


    /**
     * A new engine is built and initialised on every call that has methodArguments, logging
     * through Log4J.
     */
    protected VelocityEngine getVelocityEngine() throws Exception {
        VelocityEngine engine = new VelocityEngine();
        Properties p = new Properties();
        p.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
        p.put("runtime.log.logsystem.log4j.category", "org.apache.Velocity");
        engine.init(p);
        return engine;
    }

    protected boolean explicitBindingNotRequired(String operationType) {
        return operationTypesNotRequiringExplicitBindings.contains(operationType);
    }

    // INSTANCE VARIABLES
    // -----------------
    DSRequest dsRequest;
    RPCManager rpc;
    RequestContext context;
    private List operationTypesNotRequiringExplicitBindings;

    /**
     * Read from config on each construction, so a config change applies to the next request; an
     * unset key means no operationType skips explicit bindings.
     */
    private final void initOperationTypes() {
	operationTypesNotRequiringExplicitBindings = config.getList("DMI.operationTypesNotRequiringExplicitBindings",
							new ArrayList());
    }

    public DataSourceDMI(DSRequest dsRequest, RPCManager rpc, RequestContext context) {
	initOperationTypes();
	this.dsRequest = dsRequest;
	this.rpc = rpc;
	this.context = context;
    }
}
