package com.belvenix.base;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the dynamic proxies that stand in for a target object: every call on the proxy
 * (getWrappedInstance) goes to invoke(Method, Object[]).
 */
public abstract class ISCInvocationHandler extends Base implements InvocationHandler {

    protected Object target;
    private Object proxy;

    public abstract Object invoke(Method method, Object[] args) throws Throwable;

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The proxy argument is dropped; subclasses see only the method and its arguments.
        return invoke(method, args);
    }

    // a proxy implementing every interface of the target
    public Object getWrappedInstance() {
        // The proxy is built once and cached, so the target must be set before the first call.
        if (proxy == null) {
            List interfaces = new ArrayList();
            // Superclasses are walked because getInterfaces lists only directly declared ones;
            // duplicates are skipped because Proxy rejects repeated interfaces.
            for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
                Class[] own = c.getInterfaces();
                for (int i = 0; i < own.length; i++) if (!interfaces.contains(own[i])) interfaces.add(own[i]);
            }
            // The target's class loader must be able to see every collected interface.
            proxy = Proxy.newProxyInstance(target.getClass().getClassLoader(),
                                           (Class[])interfaces.toArray(new Class[0]), this);
        }
        return proxy;
    }
}
