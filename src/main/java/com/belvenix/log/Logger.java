package com.belvenix.log;

import com.belvenix.base.Config;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.spi.RootCategory;
import org.apache.log4j.varia.NullAppender;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Standard wrapper for the log4j logging classes.
 * <p>
 * Logging can be switched off and on separately on a per-thread basis.  This can be used for the
 * use case where traces of a particular thread are turned on and off.
 * @see org.apache.log4j.Logger
 */
public class Logger {

    /**
     * Unwraps nested InvocationTargetExceptions recursively so the logged trace shows the
     * underlying failure. Other throwables, and null, are returned unchanged.
     */
    public static Throwable getRealTargetException(Throwable targetException) {
        if (targetException instanceof InvocationTargetException) {
            targetException = getRealTargetException(
                ((InvocationTargetException)targetException).getTargetException());
        }
        return targetException;
    }

    ////////////////////////////////////////////////////////////
    //
    // standard loggers
    //
    ////////////////////////////////////////////////////////////
    
    /** log for authentication related events */
    public static Logger auth;

    /** log for timing measurements */
    public static Logger timing;
        
    /** log for validation issues */
    public static Logger validation;

    /** log for fileSandbox security issues */
    public static Logger fileSandbox;

    /** log for result data handling */
    public static Logger resultData;

    /** log for download handling */
    public static Logger download;

    /** global log for stuff no one has claimed */
    public static Logger global;

    private static boolean initialized = false;
    /**
     * Config and the layout are set up before the first message below is logged. The static
     * loggers stay null until this runs.
     */
    public static void initialize() {
        Config.getGlobal();
        ANSIColorizedPatternLayout.initialize();
        
        Class loggerClass = loggerClassCache;
        if (loggerClass == null) {
            // With isArray false, classForName returns the component type, so this array name
            // resolves to Logger itself and the log is named "com.belvenix.log.Logger".
            loggerClass = Logger.classForName("[Lcom.belvenix.log.Logger;", false);
            loggerClassCache = loggerClass;
        }

        Logger log = new Logger(loggerClass.getName());
        log.info("Logging system started.");
        
        auth = new Logger("com.belvenix.auth.Auth");
        timing = new Logger("com.belvenix.timing.Timing");
        validation = new Logger("com.belvenix.validation.Validation");
        fileSandbox = new Logger("com.belvenix.fileSandbox.FileSandbox");
        resultData = new Logger("com.belvenix.resultData.ResultData");
        download = new Logger("com.belvenix.download.Download");

        // "GLOBAL" has no dot, so its package name is the whole string.
        global = new Logger("GLOBAL");
    }

    ////////////////////////////////////////////////////////////
    //
    // log4j levels
    //
    ////////////////////////////////////////////////////////////
    
    /** The {@code ALL} Level */
    public static Level ALL = Level.ALL;
    
    /** The {@code DEBUG} Level */
    public static Level DEBUG = Level.DEBUG;
        
    /** The {@code ERROR} Level */
    public static Level ERROR = Level.ERROR;
    
    /** The {@code FATAL} Level */
    public static Level FATAL = Level.FATAL;
    
    /** The {@code INFO} Level */
    public static Level INFO = Level.INFO;
    
    /** The {@code OFF} Level */
    public static Level OFF = Level.OFF;
    
    /** The {@code WARN} Level */
    public static Level WARN = Level.WARN;

    ////////////////////////////////////////////////////////////
    //
    // Special methods to ignore requests from a particular thread
    //
    ////////////////////////////////////////////////////////////
    
    /**
     * <b>Don't</b> log after this method is called until the next call to {@link #observeThread()}.
     */
    public static void ignoreThread() {
        // The set holds Thread objects; a thread stays in it until observeThread removes it.
        if (ignoreThreads == null) {
            ignoreThreads = new HashSet();
        }
        if (!threadIgnored()) {
            ignoreThreads.add(Thread.currentThread());
        }
    }
    
    /**
     * <b>Do</b> log after this method is called until the next call to {@link #ignoreThread()}.
     */
    public static void observeThread() {
        if (ignoreThreads != null) {
            ignoreThreads.remove(Thread.currentThread());
        }
    }
    
    /**
     * Are we ignoring this thread as indicated by calling {@link #ignoreThread()}?
     * @return is the current thread being ignored.
     */
    public static boolean threadIgnored() {
        boolean ignored = false;
        if((ignoreThreads != null) && ignoreThreads.contains(Thread.currentThread())){
            ignored = true;
        }
        return ignored;
    }

    ////////////////////////////////////////////////////////////
    //
    // threadContext
    //
    ////////////////////////////////////////////////////////////

    private static Map threadContext = Collections.synchronizedMap(new HashMap());

    /** Don't log anything for these threads */
    public static Set ignoreThreads;

    private static final String DEFAULT_SUBSYSTEM = "Undefined Subsystem";

    /**
     * Prepends the current thread's context stack, if any, to the message.
     */
    private static final String prependContext (Object message) {
        // The stack prints as a list: after pushContext("req1"), "msg" becomes "[req1] msg".
        Stack s = getStackForCurrentThread();
        if (s.empty()) {
            return message.toString();
        } else {
            return s.toString() + ' ' + message.toString();
        }
    }

    
    ////////////////////////////////////////////////////////////
    //
    // internal instance members
    //
    ////////////////////////////////////////////////////////////

    public Logger () { 
        this("Undefined Subsystem"); 
    }

    public Logger(Object o) {
        this(o.getClass().getName());
    }
    
    public Logger(String subsystem) {
        this(subsystem, null);
    }
    
    public Logger(String subsystem, String messagePrefix) {
        if (subsystem == null) subsystem = DEFAULT_SUBSYSTEM;

        // find package name     
        int start = 0;
        int end = 0;
        if (subsystem.indexOf(".") != -1) {
            // Takes the segment between the last two dots: "com.belvenix.auth.Auth" gives
            // "AUTH". With only one dot, as in "a.B", start is -1 and the whole name is used.
            end = subsystem.lastIndexOf(".");
            start = subsystem.lastIndexOf(".", end - 1);
        }
        if (start > 0 && end > start) {
            packageName = subsystem.substring(start + 1, end).toUpperCase();
        } else {
            packageName = subsystem;
        }
        
        packagePrefix = packageName + " - ";
        // Loggers come from the private hierarchy built in the static block, not from log4j's
        // default repository.
        nativeLog = hierarchy.getLogger(subsystem);
        
        if (messagePrefix != null) {
            this.messagePrefix = messagePrefix + " - ";
        }
    }

    // create a new, separate, log4j hierarchy.
    private static Hierarchy hierarchy;
    static {
        try {
            // With no config file, the root level of WARN lets only WARN and above through.
            hierarchy = new Hierarchy(new RootCategory(WARN));
            
            URL configURL = Loader.getResource("log4j.isc.config.xml");
            if (configURL == null) {
                System.out.println("=== SmartClient Init: "+
                        "log4j.isc.config.xml not found in CLASSPATH. " +
                        "Assuming log4j configuration for com.belvenix is located in " +
                        "some other log4j configuration file.");
            } else {
                System.out.println("ISC: Configuring log4j from: "+configURL);
                new DOMConfigurator().doConfigure(configURL, hierarchy);
                
                // The project file is applied second, on the same hierarchy, so it can add to or
                // override the base settings.
                URL projectConfigURL = Loader.getResource("log4j.isc.project.config.xml");
                if (projectConfigURL != null) {
                    System.out.println("ISC: Appending log4j config from: "+projectConfigURL);
                    new DOMConfigurator().doConfigure(projectConfigURL, hierarchy);
                }
            }
            
            // This check prevents the "no appenders could be found for category" warning:
            // if no appenders are configured, a NullAppender is added.
            org.apache.log4j.Logger rootLogger = hierarchy.getRootLogger();
            Enumeration appenders = rootLogger.getAllAppenders();
            // Adding a NullAppender leaves a root logger that was configured with appenders
            // untouched.
            if (!appenders.hasMoreElements()) {
                rootLogger.addAppender(new NullAppender());
            }
        } catch (Throwable t) {
            // Catching Throwable keeps a log4j failure from breaking class initialization;
            // System.out is used because logging may be unusable.
            System.out.println("ISC: ERROR: Unable to configure log4j - logging may not be "+
                    "available." + t.getMessage());
        }
    }

    private org.apache.log4j.Logger nativeLog;


    ////////////////////////////////////////////////////////////
    //
    // Public API
    //
    ////////////////////////////////////////////////////////////

    /**
     *  Log name. (All Isomorphic logs use either the package name or a name specified in the
     *  constructor, so we don't have parent - child relationships between loggers.)
     */
    private String packageName;
    
    /**
     *  Constant prefix for the packageName.
     */
    private String packagePrefix;
    
    /**
     *  Optional, arbitrary message prefix.
     */
    private String messagePrefix;

    /**
     *  Prefix the passed message with any context information (context stack, package name etc).
     */
    private final String prefixMessage (Object o) {
        // Order of wrapping: messagePrefix + packagePrefix + context + message. prefixWithPackage
        // is false in this class, so the package prefix is not added here.
        if (o != null) {
            o = prependContext(o);
            if (prefixWithPackage) {
                o = packagePrefix + o.toString();
            }
            if (messagePrefix != null) {
                o = messagePrefix + o.toString();
            }
        } else {
            o = "null";
        }
        return o.toString();
    }

    public void fatal(Object o) {
        if (isFatalEnabled() && !(Logger.threadIgnored())) {
            nativeLog.fatal(prefixMessage(o));
        }
    }

    public void fatal(Object o, Throwable t) {
        if (isFatalEnabled() && !(Logger.threadIgnored())) {
            nativeLog.fatal(prefixMessage(o), getRealTargetException(t));
        }
    }

    /**
     * o must be non-null. The combined text passes through fatal(Object), so the enabled and
     * ignored checks run twice.
     */
    public void fatal(Object o, Object msg) {
        if (isFatalEnabled() && !(Logger.threadIgnored())) {
            String ostring = "null";
            if (msg != null) {
                ostring = msg.toString();
            }
            this.fatal(o.toString() + ": " + ostring);
        }
    }

    public void error(Object o) {
        if (isErrorEnabled() && !(Logger.threadIgnored())) {
            nativeLog.error(prefixMessage(o));
        }
    }

    public void error(Object o, Throwable t) {
        if (isErrorEnabled() && !(Logger.threadIgnored())) {
            nativeLog.error(prefixMessage(o), getRealTargetException(t));
        }
    }

    public void error(Object o, Object msg) {
        if (isErrorEnabled() && !(Logger.threadIgnored())) {
            String ostring = "null";
            if (msg != null) {
                ostring = msg.toString();
            }
            error(o.toString() + ": " + ostring);
        }
    }

    public void warning(Object o) {
        if (isWarnEnabled() && !(Logger.threadIgnored())) {
            nativeLog.warn(prefixMessage(o));
        }
    }

    public void warning(Object o, Throwable t) {
        if (isWarnEnabled() && !(Logger.threadIgnored())) {
            nativeLog.warn(prefixMessage(o), getRealTargetException(t));
        }
    }

    public void warning(Object o, Object msg) {
        if (isWarnEnabled() && !(Logger.threadIgnored())) {
            String ostring = "null";
            if (msg != null) {
                ostring = msg.toString();
            }
            warning(o.toString() + ": " + ostring);
        }
    }
    /* aliases of the warning() methods */
    public void warn(Object o) {
        if (isWarnEnabled() && !(Logger.threadIgnored())) {
            nativeLog.warn(prefixMessage(o));
        }
    }

    public void warn(Object o, Throwable t) {
        if (isWarnEnabled() && !(Logger.threadIgnored())) {
            nativeLog.warn(prefixMessage(o), getRealTargetException(t));
        }
    }

    /**
     * Delegates to warning, so the level and thread checks are repeated there.
     */
    public void warn(Object o, Object msg) {
        if (isWarnEnabled() && !(Logger.threadIgnored())) {
            warning(o, msg);
        }
    }

    public void info(Object o, Throwable t) {
        if (isInfoEnabled() && !(Logger.threadIgnored())) {
            nativeLog.info(prefixMessage(o), getRealTargetException(t));
        }
    }

    public void info(Object o) {
        if (isInfoEnabled() && !(Logger.threadIgnored())) {
            nativeLog.info((Object)prefixMessage(o));
        }
    }

    public void info(Object o, Object msg) {
        if (isInfoEnabled() && !(Logger.threadIgnored())) {
            String ostring = "null";
            if (msg != null) {
                ostring = msg.toString();
            }
            // Prefixes apply to o only; msg is appended after ": ".
            nativeLog.info(prefixMessage(o.toString()) + ": " + ostring);
        }
    }

    public void debug(Object o) {
        if (isDebugEnabled() && !(Logger.threadIgnored())) {
            nativeLog.debug(prefixMessage(o));
        }
    }

    public void debug(Object o, Throwable t) {
        if (isDebugEnabled() && !(Logger.threadIgnored())) {
            nativeLog.debug(prefixMessage(o), getRealTargetException(t));
        }
    }

    public void debug(Object o, Object msg) {
        if (isDebugEnabled() && !(Logger.threadIgnored())) {
            String ostring = "null";
            if (msg != null) {
                ostring = msg.toString();
            }
            nativeLog.debug(prefixMessage(o.toString()) + ": " + ostring);
        }
    }

    public boolean isFatalEnabled () {
        return isEnabledFor(Level.FATAL);
    }

    public boolean isDebugEnabled () {
        return isEnabledFor(Level.DEBUG);
    }

    public boolean isInfoEnabled () {
        return isEnabledFor(Level.INFO);
    }

    public boolean isWarnEnabled () {
        return isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled () {
        return isEnabledFor(Level.ERROR);
    }

    /**
     * When an instance level is set, it alone decides: true when the requested level is at least
     * that level, regardless of the native logger's level. A non-Level argument throws
     * ClassCastException.
     */
    public boolean isEnabledFor (Object o) {
        if (level != null) {
            return ((Level)o).isGreaterOrEqual(level);
        } else {
            return nativeLog.isEnabledFor((Level)o);
        }
    }

    ////////////////////////////////////////////////////////////
    // thread context
    ////////////////////////////////////////////////////////////

    private static final Stack getStackForCurrentThread() {
        Stack s = (Stack)threadContext.get(Thread.currentThread().getName());
        if (s == null) {
            s = new Stack();
            threadContext.put(Thread.currentThread().getName(), s);
        }
        return s;
    }

    /**
     * Add the following message to the message context.
     * @param message Is a String.
     */
    public static void pushContext(String message) {
        Stack s = getStackForCurrentThread();
        s.push(message);
    }

    /** 
     *  Remove the last message from the stack of contexts. 
     */
    public static void popContext() {
        Stack s = getStackForCurrentThread();

        // Popping an empty stack is silently ignored.
        try {
            s.pop();
        } catch (Exception e) {
        }
    }

    /** 
     *  Clear all contexts. 
     */
    public static void removeContext() {
        // Drops the whole stack for this thread name; later pushes start from an empty stack.
        threadContext.remove(Thread.currentThread().getName());
    }

    ////////////////////////////////////////////////////////////
    // Switches
    ////////////////////////////////////////////////////////////

    protected static boolean logEnabled = true;
    private static boolean prefixWithPackage = false;
    private static boolean useExistingLogOnly = false;

    ////////////////////////////////////////////////////////////
    // log level changing
    ////////////////////////////////////////////////////////////

    public Object getLevel() {
        return nativeLog.getLevel();
    }

    public void setLevel(Object lev) {
        nativeLog.setLevel((Level)lev);        
    }

    /**
     * Instance level setting; when set, it is used instead of the native logger's level.
     */
    public Level level;
    
    public Object getInstanceLevel() {
        if (level != null) { 
            return level;
        } else {
            return getLevel();
        }
    }
    
    public void setInstanceLevel(Object level) {
        // Passing null restores use of the native logger's level.
        this.level = (Level)level;
    }

    ////////////////////////////////////////////////////////////
    // class lookup
    ////////////////////////////////////////////////////////////

    static Class loggerClassCache;

    /**
     * Loads the named class; unless componentOnly is false... returns the component type
     * of an array class when the flag is false.
     */
    static Class classForName(String name, boolean isArray) {
        Class theClass = null;
        
        try {
            // A missing class surfaces as NoClassDefFoundError, with the ClassNotFoundException as
            // its cause.
            theClass = Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            NoClassDefFoundError ncdfe = new NoClassDefFoundError();
            throw (NoClassDefFoundError)ncdfe.initCause(cnfe);         
        }
        
        if (!isArray) {
            // For a non-array class the component type is null, so the result is null.
            theClass = theClass.getComponentType();
        }
        
        return theClass;
    }
}
