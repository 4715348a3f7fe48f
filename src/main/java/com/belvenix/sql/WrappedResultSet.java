/*
 * Proxies a JDBC result set so that getStatement returns the WrappedStatement's own proxy instead
 * of the driver's statement. Every other call passes straight to the real result set. wrap sets
 * the target and returns the proxy, and gives null for a null result set.
 */
package com.belvenix.sql;

import com.belvenix.base.ISCInvocationHandler;

import java.lang.reflect.Method;

/**
 * A result set of a WrappedStatement: it names the wrapped statement as its statement.
 */
public class WrappedResultSet extends ISCInvocationHandler {

    private final WrappedStatement statement;

    public WrappedResultSet(WrappedStatement statement) {
        this.statement = statement;
    }

    public Object wrap(Object resultSet) {
        if (resultSet == null) return null;
        target = resultSet;
        return getWrappedInstance();
    }

    public Object invoke(Method method, Object[] args) throws Throwable {
        if ("getStatement".equals(method.getName())) return statement.getWrappedStatement();
        return method.invoke(target, args);
    }
}
