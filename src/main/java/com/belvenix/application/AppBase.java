package com.belvenix.application;

import com.belvenix.auth.Authentication;
import com.belvenix.auth.IUserTypeAuthorizer;
import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.rpc.RPCDMI;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An application: the operations its .app.xml definition declares (under "operations", each with
 * its dataSource, type and, per user type, "constraints" and "outputs") and its user types (under
 * "userTypes", each with the "requirements" a user of that type meets). A subclass, named by the
 * definition's "className", serves an operation OP with a public method _OP(), which reads
 * request and writes result; any other operation goes to the request's data source.
 */
public class AppBase extends Base {

    private static Map apps = Collections.synchronizedMap(new HashMap());

    protected Map appConfig = new HashMap();
    protected DSRequest request;
    protected DSResponse result;
    protected RequestContext context;

    public static AppBase findByAppID(String appID) throws Exception {
        AppBase app = (AppBase)apps.get(appID);
        if (app != null) return app;
        if (DSRequest.BUILTIN_APPLICATION.equals(appID)) {
            // requests name their data source and operation type themselves
            app = new AppBase();
            // With no operations, applyUserTypes finds no constraints and lets every request
            // through.
            app.appConfig.put("operations", new HashMap());
        } else {
            Map appConfig = RPCDMI.loadAppConfig(appID);
            String className = (String)appConfig.get("className");
            // Without a className, the plain AppBase sends every operation to its data source.
            app = className == null ? new AppBase() : (AppBase)Reflection.newInstance(className);
            app.appConfig = appConfig;
        }
        // Nothing here removes an entry, so a changed definition is not loaded again for a cached
        // id.
        apps.put(appID, app);
        return app;
    }

    // operation name -> operation definition
    public Map getOperationsMap() {
        Object operations = appConfig.get("operations");
        // A list of operations is indexed on its ID property.
        if (operations instanceof List) return (Map)DataTools.indexOnProperty((List)operations, "ID");
        return (Map)operations;
    }

    // the application's user types ("userTypes", each an ID and its "requirements") that the
    // current user meets, as the IUserTypeAuthorizer that InterfaceProvider hands out decides
    public List userIsOfTypes() throws Exception {
        List types = new ArrayList();
        List userTypes = (List)appConfig.get("userTypes");
        // Without user types or a context the list is empty, and applyUserTypes still adds "*".
        if (userTypes == null || context == null) return types;
        // the user of the realm that AuthenticationFilter set for this request, if any
        Object user = Authentication.getRealm(context) == null ? null : Authentication.getUser(context);
        IUserTypeAuthorizer authorizer = (IUserTypeAuthorizer)InterfaceProvider.load("IUserTypeAuthorizer");
        for (Object userType : userTypes) {
            Map type = (Map)userType;
            if (authorizer.authorize(context, user, type.get("requirements"))) types.add(type.get("ID"));
        }
        return types;
    }

    // an operation whose constraints name user types runs only for a user of one of them (or of
    // "*"); the constraints and outputs of the user's types apply to the request
    private void applyUserTypes(DSRequest dsRequest) throws Exception {
        String operation = dsRequest.getOperation();
        Map operations = getOperationsMap();
        Map op = operations == null || operation == null ? null : (Map)operations.get(operation);
        Object constraints = op == null ? null : op.get("constraints");
        // Without a constraints map there is no user type check, and the operation runs for
        // everyone.
        if (!(constraints instanceof Map)) return;
        List types = userIsOfTypes();
        types.add("*");
        boolean allowed = false;
        for (Object type : types) {
            // The loop does not stop at the first match: constraints and outputs of every type,
            // including "*", are added.
            if (((Map)constraints).containsKey(type)) allowed = true;
            dsRequest.addConstraints(getConstraintsForUserType((String)type, operation));
            dsRequest.addOutputs(getOutputsForUserType((String)type, operation));
        }
        // The message lists the user's types with "*" appended.
        if (!allowed) throw new Exception("Operation '" + operation + "' is not allowed for the user types " + types);
    }

    public Object getConstraintsForUserType(String userType, String operation) {
        return forUserType("constraints", userType, operation);
    }

    public Object getOutputsForUserType(String userType, String operation) {
        return forUserType("outputs", userType, operation);
    }

    private Object forUserType(String property, String userType, String operation) {
        Map operations = getOperationsMap();
        Map op = operations == null ? null : (Map)operations.get(operation);
        Object byType = op == null ? null : op.get(property);
        return byType instanceof Map ? ((Map)byType).get(userType) : null;
    }

    public DSResponse execute(DSRequest dsRequest, RequestContext context) throws Exception {
        // a fresh instance, so that concurrent requests don't share request, result and context
        AppBase app = (AppBase)Reflection.newInstance(getClass());
        // The definition map is shared with the cached instance, not copied.
        app.appConfig = appConfig;
        app.request = dsRequest;
        app.context = context;
        // This runs before dispatch, so it guards both _OP methods and data source operations, and
        // it throws when none of the user's types is allowed.
        app.applyUserTypes(dsRequest);
        Method method = null;
        if (dsRequest.getOperation() != null) {
            try {
                // getMethod finds only public methods with no parameters, inherited ones included;
                // for example, operation approve calls _approve().
                method = getClass().getMethod("_" + dsRequest.getOperation());
            } catch (NoSuchMethodException e) {
                // not one of this application's own operations
            }
        }
        if (method == null) {
            DataSource ds = dsRequest.getDataSource();
            if (ds == null) throw new Exception("No data source for operation '" + dsRequest.getOperation() + "'");
            // The fresh instance is not used on this path.
            return ds.execute(dsRequest);
        }
        app.result = new DSResponse();
        // The result starts out successful, and the method may change it.
        app.result.setSuccess();
        // An exception thrown by the method arrives wrapped in InvocationTargetException.
        method.invoke(app);
        return app.result;
    }
}
