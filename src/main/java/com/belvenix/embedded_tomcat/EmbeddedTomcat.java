/*
 * Runs a Tomcat server in-process, either from another program or from the command line through
 * main. The constructor builds one Embedded container holding one engine and one host.
 * addHttpListener then attaches plain or secure connectors, and registerContext attaches web
 * applications to that host. The container must be started only after this wiring is done, which
 * main does last. The enableSymlinks flag is static, so its value is shared by every instance and
 * applies to each context registered after it is set.
 */
package com.belvenix.embedded_tomcat;

import java.util.Enumeration;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Loader;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Embedded;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

public class EmbeddedTomcat {

    static {
        // set up default log4j configuration; fall back to a NullAppender if the root logger has no appenders
        try {
            // The property is set before the root logger is first obtained, so log4j can pick up
            // this configuration resource when it initialises.
            System.setProperty ("log4j.configuration", "log4j-embeddedTomcat.isc.config.xml");
			final Logger log4j = Logger.getRootLogger();	// An Enumeration of all the Appenders in this Category instance	
    		final Enumeration appenderEnum = log4j.getAllAppenders();
			// An empty appender enumeration means the configuration gave the root logger nowhere
			// to write; a NullAppender is attached so that logging calls have a target and output
			// is discarded.
			if (!appenderEnum.hasMoreElements()) {
				log4j.addAppender(new NullAppender());
			}
        } catch (final Throwable t) {
            // Catching Throwable means a failure here, such as a refused property write, never
            // stops the class from loading; startup continues without the default configuration.
            System.out.println("Unable to call System.setProperty() - Isomorphic's log4j default configuration will not be available." + t.getMessage());
        }
    }


    // algorithm is added to the attributes set on the connector.  Only applied for secure connectors
    public void addHttpListener (final int port, final int maxPostSize, final int maxThreads,
        final boolean secure, final String algorithm)
    {

        // Relies on the container created in the constructor, so the engine already exists when
        // the connector is added.
        final Connector connector = container.createConnector((String) null, port, secure);

        if (secure && algorithm != null) {
            connector.setAttribute("algorithm", algorithm);
        }

        connector.setMaxPostSize(maxPostSize);
        // maxThreads is passed through the generic property setter as a string, unlike
        // maxPostSize, which has its own typed setter.
        connector.setProperty ("maxThreads", String.valueOf (maxThreads));
        
        container.addConnector (connector);
    }

    public void registerContext(final ContextConfig config)
    throws Exception
    {
        // Only contextPath and baseDir are used; the config's context field is neither read nor
        // filled here.
        registerContext(config.contextPath, config.baseDir);    
    }
    
    /**
     * Static, so it is shared across all instances; main sets it before any contexts are
     * registered, because it is checked only at registration time.
     */
    protected static boolean enableSymlinks = false;

    /**
     * A null contextPath throws NullPointerException at the first comparison.
     */
    public void registerContext(String contextPath, final String baseDir)
    {
        //ensure the contextPath starts with "/" ("root" maps to the root context)
        if (contextPath.equalsIgnoreCase("root") || contextPath.equalsIgnoreCase("/root")) {
            contextPath = "/";
        }
        if (!contextPath.startsWith("/"))
            contextPath = "/" + contextPath;
        // Normalisation examples: "root" becomes "/" and then "", "myapp" becomes "/myapp", and ""
        // becomes "/" and then "". An empty string is the root context path.
        if (contextPath.equals("/"))
            contextPath = "";
        
        final Context context = container.createContext(contextPath, baseDir);
        // A null parent is passed, so the container decides the class-loader parent; reloadable
        // lets the context reload when its classes change.
        final Loader loader = container.createLoader(null);
        context.setLoader(loader);
        context.setReloadable(true);
        
        // The cast assumes the container returns a StandardContext, and it is attempted only when
        // the flag is on.
        if (enableSymlinks)
            ((StandardContext)context).setAllowLinking(true);

        host.addChild(context);
    }


    public void unregisterContext(final String contextPath)
    throws Exception
    {
        // host.map resolves the path as a request URI to the matching context, so the path is not
        // normalised the way registerContext does it. If nothing matches, the method does nothing.
        final Context context = host.map(contextPath);
        if (context != null)
            container.removeContext(context);
    }
    // allow running EmbeddedTomcat via command line as well as from another program
    //   e.g.   start 
    //            java EmbeddedTomcat --catalinaHome ..\..\webapps\temp 
    //                                --war sampleApp=..\..\isomorphic\samples
    //                                --war test=c:\tomcat\webapps\tomcat-docs

    public static void main(final String[] args)
    throws Exception
    {
        // Every argument-taking option uses a space as its value separator. maxThreads and
        // maxPostSize have no short letter, so they are looked up by their long names.
        final CommandLineParser parser = new PosixParser();

        final String usage = "EmbeddedTomcat [options]";       
        final Options options = new Options();

        options.addOption("h", "help", false, "Show usage message and exit");

        OptionBuilder.withLongOpt("catalinaHome");
        OptionBuilder.withDescription("Base Catalina directory (CATALINA_HOME)");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        OptionBuilder.withArgName("dir");
        options.addOption(OptionBuilder.create('c'));


        // --war (-w) deserves some explanation:
        //   It can be specified multiple times (each is treated as a separate webapp)
        //   It is configured using an equals sign:  --war <contextPath>=<baseDir>
        //   e.g.  java EmbeddedTomcat --catalinaHome c:\tomcat --war /myapp=webapps/myappProject
        OptionBuilder.withLongOpt("war");
        OptionBuilder.withDescription("Add a WAR deployment with the specified contextPath and baseDir");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        OptionBuilder.withArgName("contextPath=baseDir");
        options.addOption(OptionBuilder.create('w'));

        OptionBuilder.withLongOpt("port");
        OptionBuilder.withDescription("HTTP port number to listen on");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('p'));

        OptionBuilder.withLongOpt("securePort");
        OptionBuilder.withDescription("HTTPS port number to listen on");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('s'));

        OptionBuilder.withLongOpt("secureAlgorithm");
        OptionBuilder.withDescription("Set to: IbmX509 if using IBM JDK");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('a'));

        OptionBuilder.withLongOpt("hostname");
        OptionBuilder.withDescription("Hostname");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create('n'));

        OptionBuilder.withLongOpt("maxThreads");
        OptionBuilder.withDescription("Max request processing threads");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("maxPostSize");
        OptionBuilder.withDescription("Max size of POST request");
        OptionBuilder.hasArg();
        OptionBuilder.withValueSeparator(' ');
        options.addOption(OptionBuilder.create());
        

        OptionBuilder.withLongOpt("enableSymlinks");
        OptionBuilder.withDescription("Set this parameter to enable symlink resolution in all deployed webapps (sets allowLinking attribute in Tomcat to true).  Do NOT set this on windows. For more info: http://jakarta.apache.org/tomcat/tomcat-5.0-doc/config/context.html");
        options.addOption(OptionBuilder.create('l'));

        final CommandLine line = parser.parse( options, args );
        
        // With --help, usage is printed and the process exits before any server object is built.
        if (line.hasOption('h')) { outputHelp(usage, options); System.exit(0); }
        
        String hostname = "localhost";      if (line.hasOption('n')) hostname   = line.getOptionValue('n');
        if (line.hasOption('l')) enableSymlinks = true;
        String catalinaHome = null;         if (line.hasOption('c')) catalinaHome = line.getOptionValue('c');
        int port = 8080;                    if (line.hasOption('p')) port = 			 Integer.parseInt(line.getOptionValue('p'));
        // The default maxPostSize is 2 * 1024 * 1024 = 2097152 bytes. A non-numeric value for the
        // port, maxPostSize or maxThreads makes Integer.parseInt throw, so main fails before the
        // server starts.
        int maxPostSize = 2 * 1024 * 1024;  if (line.hasOption("maxPostSize")) maxPostSize = Integer.parseInt(line.getOptionValue("maxPostSize"));
        int maxThreads  = 200;              if (line.hasOption("maxThreads")) maxThreads   = Integer.parseInt(line.getOptionValue("maxThreads"));
                                             
        final EmbeddedTomcat tomcat = new EmbeddedTomcat(catalinaHome, hostname);

        // A plain listener is always created. A secure one is added only when --securePort is
        // given, and it shares the same post-size and thread limits.
        tomcat.addHttpListener (port, maxPostSize, maxThreads, false, null);

        if (line.hasOption('s')) {
            int securePort = Integer.parseInt(line.getOptionValue('s'));
            String secureAlgorithm = null;
            if (line.hasOption('a')) secureAlgorithm = line.getOptionValue('a');
            tomcat.addHttpListener(securePort, maxPostSize, maxThreads, true, secureAlgorithm);
        }

        if (line.hasOption("w")) {
            final String[] optionValues = line.getOptionValues("w");

            for (int i = 0; i < optionValues.length; i++) {
                final String warSpec = optionValues[i];
                // The spec is split at the first "=", so "sampleApp=..\..\samples" gives
                // contextPath "sampleApp" and baseDir "..\..\samples". Any later "=" stays in
                // baseDir. A spec without "=" aborts main before the container starts.
                final int separator = warSpec.indexOf("=");
                if (separator == -1)
                    throw new Exception("format for --war is: contextPath=baseDir");

                final String contextPath = warSpec.substring(0, separator);
                final String baseDir     = warSpec.substring(separator + 1, warSpec.length());
                tomcat.registerContext(new ContextConfig(contextPath, baseDir));
            }
        }

        // Start comes after all connectors and contexts are attached.
        tomcat.container.start();

        // Keeps the main thread alive after the container starts.
        while (true) {
            Thread.sleep(60000);
        }
    }

    public static void outputHelp (final String usage, final Options options) {
        // Empty header and footer strings leave only the usage line and the option table.
        new HelpFormatter().printHelp(usage, "", options, "");
    }

    /**
     * A holder that pairs a context path with a base directory.
     */
    static public class ContextConfig {
        public String contextPath;
        public String baseDir;
        public Context context;
        
        public ContextConfig(final String contextPath, final String baseDir)
        throws Exception
        {
            this.contextPath = contextPath;
            this.baseDir     = baseDir;
        }
    }


    protected Embedded container;

    protected Host     host;

    protected String catalinaHome;

    /**
     * Clears every field before the constructor assigns it, so each starts from null.
     */
    private final void initFields() {
        catalinaHome   = null;

        host           = null;

        container      = null;
    }

    public EmbeddedTomcat(final String catalinaHome, final String hostname) {
        initFields();

        this.catalinaHome = catalinaHome;
        
        // catalina.home is set as a system property only when a directory was given; otherwise any
        // existing value is left unchanged.
        if (catalinaHome != null)
            System.setProperty("catalina.home", catalinaHome);

        container = new Embedded();

        // The host's application base is derived from catalinaHome, so "c:\tomcat" gives
        // "c:\tomcat/webapps".
        host = container.createHost(hostname, catalinaHome + "/webapps");

        Engine engine = null;

        engine = container.createEngine();

        // The default host name matches the host created above, so requests whose Host header
        // names no other host are routed to it.
        engine.setDefaultHost(hostname);
        engine.addChild(host);
        container.addEngine(engine);
    }
}
