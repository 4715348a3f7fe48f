package com.belvenix.sql;

import com.belvenix.base.ISCInvocationHandler;
import com.belvenix.base.MethodArgPair;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;

/**
 * A connection of a database whose sandboxes are enabled: the statements it makes are
 * WrappedStatements, which work on the database or on its prevailing sandbox.
 */
public class WrappedConnection extends ISCInvocationHandler {

    private final String dbName;
    private final Connection primary;

    public WrappedConnection(String dbName, Connection primary) {
        this.dbName = dbName;
        this.primary = primary;
        // target starts as the primary connection. The divert methods swap it, and every later
        // call, including statement creation, goes to whichever connection is current.
        this.target = primary;
    }

    public Object invoke(Method method, Object[] args) throws Throwable {
        Object result = method.invoke(target, args);
        if (result instanceof Statement) {
            // The instanceof test also matches PreparedStatement and CallableStatement results, so
            // those come back wrapped too, along with the creating method's name and arguments.
            WrappedStatement statement = new WrappedStatement(dbName, null, this, new MethodArgPair(method.getName(), args));
            statement.setUnwrappedStatement((Statement)result);
            return statement.getWrappedInstance();
        }
        return result;
    }

    public void divertToSandbox(DBSandbox sandbox) {
        target = sandbox.getConnection();
    }

    public void divertToPrimaryDB() {
        target = primary;
    }

    public Connection getUnwrappedConnection() {
        // While diverted, this returns the sandbox's connection, not the primary one.
        return (Connection)target;
    }

    // the database's own connection, which goes back to the pool
    Connection getPrimaryConnection() {
        return primary;
    }
}
