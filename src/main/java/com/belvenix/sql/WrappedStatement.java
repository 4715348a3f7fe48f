package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInvocationHandler;
import com.belvenix.base.MethodArgPair;
import com.belvenix.log.Logger;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.reflect.MethodUtils;

/***
 * Invocation interceptor for java.sql.Statement objects.  Used to detect when an operation will
 * update the db, and take the following steps:
 * <ul>
 *     <li>if no session sandbox is loaded, create and load a new one</li>
 *     <li>execute the requested statement in the sandbox rather than the primary db</li>
 * </ul>
 * <P>Also keeps track of a log of non-update statements (or non-statement state changing method
 * calls like Statement.setFetchSize()).  When a session sandbox is loaded up but has no current
 * statement, replay the non-update statements into the new statement.
 */
public class WrappedStatement extends ISCInvocationHandler {

    protected static Logger log = new Logger(WrappedStatement.class.getName());
    protected static Config config = Config.getGlobal();

    public static List updateMethods =
        config.getList("sql.sandbox.statementUpdateMethods");

    /***
     * Returns true if the specified method on Statement objects causes an update, based on the value
     *  of the sql.sandbox.statementUpdateMethods list
     */
    public static boolean methodCausesUpdate(String methodName) {
       // The entry "*" marks every Statement method as an update.
       return updateMethods.contains(methodName) || updateMethods.contains("*");
    }

    // FIXME: provide a way to plug in custom logic for dealing with the replayLog
    public static boolean methodAltersState(String methodName) {
        // all methods alter state.  TODO: provide a way to exclude some to reduce memory
        // consumption
        return true;
    }


    /**
     * Calls are recorded only while no sandbox is attached and auto-create is on. The log is
     * emptied on each switch to a sandbox.
     */
    private List<MethodArgPair> replayLog = new ArrayList<MethodArgPair>();

    // fields without which we can't create a new Statement
    String dbName;
    String schemaName;
    WrappedConnection wrappedConnection;
    MethodArgPair statementCreation;

    public WrappedStatement(String dbName, String schemaName, WrappedConnection wrappedConnection,
                            MethodArgPair statementCreation) 
    {
        this.dbName = dbName;
        this.schemaName = schemaName;
        this.wrappedConnection = wrappedConnection;
        this.statementCreation = statementCreation;
    }

    public DBSandbox sandbox = null;

    public Object invoke(Method method, Object args[]) throws Throwable {
        String methodName = method.getName();

        // early exit - methods returning a Connection get the wrapped connection
        Class methodReturnType = method.getReturnType();
        // Returning the wrapped connection keeps callers on the proxy, so later calls through it
        // are also redirected.
        if (java.sql.Connection.class.isAssignableFrom(methodReturnType))
            return wrappedConnection.getWrappedInstance();

        // Skip sandbox stuff if we're in autoTest mode
        boolean autoTestRunning = config.getBoolean("autotest.instance.running", false);

		// if the given dbName is Sandboxed, apply WrappedStatement semantics unless running autoTest
		if (DBSandbox.isEnabled(dbName) && !autoTestRunning) {
			synchronized (DBSandbox.getLock(dbName)) {
				DBSandbox prevailingSandbox = DBSandbox.getPrevailingSandbox(dbName);
				if (prevailingSandbox != null) {
					// use session or prevailing sandbox
					log.debug("Using sandbox: " + prevailingSandbox.getSandboxName());
					// divertToSandbox returns early when this statement is already on a sandbox
					// with the same name, so repeated calls within one sandbox do not recreate the
					// statement.
					divertToSandbox(prevailingSandbox);
				} else {
					// Only reached when prevailingSandbox is null, so this runs when no sandbox is
					// attached; if a sandbox was attached earlier, the else branch sends the
					// statement back to the primary db.
					if (prevailingSandbox != null || sandbox == null) {
						// if autoCreate is enabled and the method causes update, create a sandbox
						if (DBSandbox.autoCreateOnWrite(dbName)) {
							if (methodCausesUpdate(methodName)) {
								log.debug("Auto-creating and diverting to sandbox on update API call: " + methodName);
								prevailingSandbox = new DBSandbox(dbName);
								DBSandbox.setSessionSandbox(prevailingSandbox);
								// Diverting happens before method.invoke below, so the update runs
								// on the sandbox statement and never on the primary one.
								divertToSandbox(prevailingSandbox);
							} else if (methodAltersState(methodName))
							// otherwise, if the method alters state, add it to replayLog
							{
								log.debug("Recording API call in replayLog: " + methodName);
								// The call is recorded before it runs on the primary statement, so
								// a later divert can replay it in the same order onto the new
								// statement.
								replayLog.add(new MethodArgPair(methodName, args)); // note: cloning not required...
							}
						}
					} else {
						// reset self to primary.
						divertToPrimaryDB();
					}
				}
			}
		} else if (autoTestRunning && methodCausesUpdate(methodName)) {
			// if we're running in the autoTest context, detect methods that would update the db and
			// take a snapshot of the db if one hasn't been taken before
			synchronized (WrappedStatement.class) {
				List restoreDBList = config.getList("autotest.instance.restoreDBList");
                String canonicalDBName;
                // The dbName is mapped to a canonical name so two aliases of the same database
                // share one snapshot and one restoreDBList entry.
                if ("Mysql2".equals(dbName)) canonicalDBName = "Mysql";
                else if (dbName.endsWith("/defaultDatabase")) canonicalDBName = config.getString("sql.defaultDatabase");
                else canonicalDBName = dbName;
				if (!dbName.equals(canonicalDBName)) log.debug("Canonicalized dbName: " + dbName + " to: " + canonicalDBName);
                // A null restoreDBList turns off snapshotting. Otherwise each canonical name gets
                // a snapshot only the first time it is seen.
                if (restoreDBList != null && !restoreDBList.contains(canonicalDBName)) {
                    log.debug("In autotest, detected possible update operation: " + method.getName() +
                              " with args:" + (args == null ? "null" : Arrays.asList(args).toString()) +
                              " current restoreDBList: " + restoreDBList.toString() + ", taking snapshot" +
                              "of: " +  canonicalDBName);
                    com.belvenix.sql.SQLDriver.createSnapshot(canonicalDBName);
                    // The name is added to the list from config, so later statements skip the
                    // snapshot. This depends on the list accepting additions.
                    restoreDBList.add(canonicalDBName);
				}
			}
		}

		// call the target
		Object retVal = method.invoke(target, args);
		// The ResultSet check uses the declared return type, not the runtime value, so any method
		// declared to return a ResultSet gets its result wrapped.
		if (java.sql.ResultSet.class.isAssignableFrom(methodReturnType)) {
			// if the return value is a ResultSet, we want to treat it the same as a query, so
			// wrap it and return the wrapped object
			retVal = new WrappedResultSet(this).wrap(retVal);
		}
		return retVal;
	}

    public void divertToPrimaryDB() throws Exception {
        // reset self to primary.
        sandbox = null;
        Statement stmt = getUnwrappedStatement();
        try {
            if (stmt != null) stmt.close();
        } catch (Exception exc) {
            // ignore exceptions trying to close previous statement
        }
        // make our connection match
        getWrappedConnection().divertToPrimaryDB();
        // create a new statement to match
        // (always create a statement, even though strictly only required if the original call was a
        //  method on Connection)
        Connection conn = getUnwrappedConnection();
        stmt = (Statement)MethodUtils.invokeMethod(conn, statementCreation.getMethodName(),
                                                   statementCreation.getArgs());
        setUnwrappedStatement(stmt);
        // replayLog is not replayed here, because it's only used in sandbox mode
    }

	public void divertToSandbox(DBSandbox sandbox) throws Exception {
        // Sandboxes are compared by name, not by identity, so a new DBSandbox object with the same
        // name does not trigger a switch.
        if (this.sandbox != null &&
                sandbox.getSandboxName().equals(this.sandbox.getSandboxName()))
        {
            // we're already on this sandbox - return
            return;
        }
        this.sandbox = sandbox;
        Statement stmt = getUnwrappedStatement();
        try {
            // A failure while closing the old statement is ignored, so the switch still goes
            // ahead.
            if (stmt != null) stmt.close();
        } catch (Exception exc) {
            // ignore exceptions trying to close previous statement
        }
        // make our connection match
        getWrappedConnection().divertToSandbox(sandbox);
        // create a new statement to match
        // (always create a statement, even though strictly only required if the original call was a
        //  method on Connection)
        Connection conn = getUnwrappedConnection();
        // The new statement is built with the same creation method and args as the original, for
        // example createStatement(type, concurrency), so its settings match.
        stmt = (Statement)MethodUtils.invokeMethod(conn, statementCreation.getMethodName(),
                                                   statementCreation.getArgs());
        setUnwrappedStatement(stmt);

        // replay log to create same statement state
        Iterator<MethodArgPair> it = replayLog.iterator();
        // Entries are replayed in the order they were recorded, since later setter calls may
        // override earlier ones.
        while (it.hasNext()) {
            MethodArgPair replayEntry = it.next();
            MethodUtils.invokeMethod(stmt, replayEntry.getMethodName(), replayEntry.getArgs());
        }
        // The log is cleared after replay, so a statement that has left the sandbox and is
        // diverted again does not repeat old calls.
        replayLog.clear();
    }

    public WrappedConnection getWrappedConnection() {
        return wrappedConnection;
    }
    public Connection getUnwrappedConnection() {
        return getWrappedConnection().getUnwrappedConnection();
    }
    public Statement getWrappedStatement() {
        return (Statement)getWrappedInstance();
    }
    public Statement getUnwrappedStatement() {
        return (Statement)target;
    }

    public void setUnwrappedStatement(Statement stmt) {
        target = stmt;
    }
}
