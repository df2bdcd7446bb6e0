/*
 * Starts the daemon from the command line. startApp logs a banner, reads flags for the script
 * config file, the Hibernate config, terminal mode, version and help, and falls back to the
 * srmd.config system property when no config flag was given. initConfiguration loads the
 * JavaScript config in a Rhino context and runs its optional onInitialized function. It then
 * builds a server session from the configured URL and credentials and blocks until a ping
 * succeeds. After that the database session factory is built, with retries, and handed to the
 * SrmClient, whose run call comes last. The Rhino context and scope are kept in fields so the
 * optional console gets the same ones the config script ran in.
 */
package com.elranix.sog.srmd;

import com.elranix.glam.api.ServerStatus;
import com.elranix.glam.srm.SrmClient;
import com.elranix.sog.client.config.GlamConfig;
import com.elranix.sog.client.service.SystemService;
import com.elranix.sog.client.session.GlamSession;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.UniformInterfaceException;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Entry-level class that initializes srmd.
 */
public class Srmd
{

    private static final Logger logger = Logger.getLogger (Srmd.class);
    private static final String APP_NAME = "srmd";
    private static final String DEFAULT_CFG_FILE = "srmd.js";
    private static final String GLAM_SRM_CFG = "hibernate-sog-glam.cfg.xml";
    /**
     * Holds null until initializeDatabase builds a factory; startApp passes whatever it holds to
     * SrmClient.initialize, including when the wait for the database was interrupted first.
     */
    private SessionFactory factorySog = null;

    /**
     * Set by initConfiguration; Context.enter binds the Rhino context to the calling thread, and
     * this context and the scope below are later given to the Console.
     */
    private Context m_GlamContext;
    private Scriptable m_GlamScope;
    private SrmClient m_SrmClient;

    /**
     * Name of an optional top-level function in the config script, looked up after the file is
     * loaded and called once with no arguments.
     */
    private static final String ON_INITIALIZED = "onInitialized";

    /**
     * Initializes this dependency by reading the given JavaScript file in the
     * parameter.
     *
     * @param configFile the config file in JavaScript.
     * @throws IOException if the file could not be found.
     */
    public void initConfiguration (String configFile)
            throws IOException
    {

        // Enter a context, get global scope.
        m_GlamContext = Context.enter ();
        // initStandardObjects gives a fresh global scope with JavaScript's standard built-ins; the
        // config script's top-level definitions land here, which is where onInitialized is looked
        // up afterwards.
        m_GlamScope = m_GlamContext.initStandardObjects ();

        try
        {
            // Must come before the Configuration getters below, which supply the server URL and
            // credentials.
            Configuration.load (configFile, m_GlamContext, m_GlamScope);
        }
        catch (EvaluatorException ex)
        {
            System.err.println ("Could not evaluate configuration file. " + ex);
            // A script that fails to evaluate ends the process with status -1 before any server
            // connection is tried.
            System.exit (-1);
        }

        // call onInitialize.
        Object obj = m_GlamScope.get (ON_INITIALIZED, m_GlamScope);
        // NOT_FOUND is Rhino's marker for a property that is absent, distinct from a property
        // holding null or undefined.
        if (obj == Scriptable.NOT_FOUND)
        {
            if (logger.isDebugEnabled ())
            {
                logger.debug ("onInitialized not defined.");
            }
        }
        else
        {
            // Any value under that name other than a function fails this cast with a
            // ClassCastException.
            Function func = (Function) obj;
            // The global scope serves as both the call scope and the this object, and null is
            // passed as the argument array.
            func.call (m_GlamContext, m_GlamScope, m_GlamScope, null);
        }

        // initialize connection to SOG
        String serverUrl = Configuration.getUrl ();

        GlamConfig cfg = new GlamConfig (serverUrl, Configuration.getUsername (), Configuration.getPassword ());
        // The session factory is initialised with this configuration before createSession can hand
        // out a session.
        GlamSession.GlamSessionFactory.initialize (cfg);

        GlamSession s = GlamSession.GlamSessionFactory.createSession ();
        SystemService sysService = new SystemService (s);

        // try to connect to Sog
        boolean connectivity = false;
        // The loop has no attempt limit: it ends only when ping returns a non-null status, while a
        // null status or any of the caught exceptions leads to another try one second later.
        while (!connectivity)
        {
            try
            {
                ServerStatus status = sysService.ping ();

                if (status != null)
                {
                    if (logger.isDebugEnabled ())
                    {
                        logger.debug ("Server VM: " + status.getFreeMemory () + "/" + status.getTotalMemory ());
                    }
                    connectivity = true;
                }
            }
            catch (ClientHandlerException ex)
            {
                // Jersey raises ClientHandlerException when the request itself cannot be carried
                // out, such as when the server cannot be reached.
                logger.error ("Could not connect to server URL: " + serverUrl + ".\n" + ex);
            }
            catch (UniformInterfaceException ex)
            {
                // Jersey raises UniformInterfaceException when the server answers with an
                // unexpected HTTP status.
                logger.error (ex);
            }
            catch (IOException ex)
            {
                logger.error (ex);
            }

            // try again in 1 sec
            if (!connectivity)
            {
                try
                {
                    // The one-second pause happens only after a failed attempt; an interrupt just
                    // cuts the wait short and is logged, and the loop continues.
                    Thread.currentThread ().sleep (1000);
                }
                catch (InterruptedException ex)
                {
                    logger.error ("We were interrupted.");
                }
            }
        }
    }

    /**
     * Reads the Hibernate configuration from a file path rather than the classpath; a
     * HibernateException propagates to the retry loop in startApp, and factorySog changes only if
     * the build succeeds.
     */
    public void initializeDatabase (String cfgFile)
    {

        AnnotationConfiguration srmGlam = new AnnotationConfiguration ();
        srmGlam.configure (new File (cfgFile));
        factorySog = srmGlam.buildSessionFactory ();
    }

    /**
     * Prints the help command.
     */
    private void printHelp ()
    {
        System.out.println ("Glamd Help");
        System.out.println ("");
        System.out.println ("-v, --version\t Shows the current version of the application.");
        System.out.println ("-c, --config <filename>\t Specify configuration file.");
        System.out.println ("-d, --db <filename>\t Specify hibernate configuration file.");
        System.out.println ("-t, --terminal [off|no|false]\t Disable terminal.");
        System.out.println ("-h, --help\t Print help message.");
    }

    /**
     * Starts the given application defined in the parameter.
     *
     * @param args arguments from the command line.
     */
    public void startApp (String[] args)
    {

        logger.info ("\n\n");
        logger.info ("===========================================================");
        logger.info (" " + "\t\t\t" + APP_NAME + " ");
        logger.info (" Version: " + BuildInfo.BUILD_VERSION + " ");
        logger.info (" Build Date: " + BuildInfo.BUILD_DATE + " ");
        logger.info (" Starting @: " + Calendar.getInstance ().getTime () + " ");
        logger.info ("===========================================================\n\n");

        // Defaults used when no flag overrides them.
        String configFile = DEFAULT_CFG_FILE;
        String hibernateCfg = GLAM_SRM_CFG;
        boolean checkPropForConfig = true;
        boolean terminal = true;

        // parse arguments
        for (int i = 0; i < args.length; i++)
        {
            // Flags are read in order, and each flag that takes a value consumes the next argument
            // by advancing i, so "-c a.js -d db.xml" sets both files; a value flag given last only
            // logs an error and keeps its default.
            String arg = args[i];

            // configuration filename
            if ("-c".equals (arg) || "--config".equals (arg))
            {
                if (i + 1 >= args.length)
                {
                    logger.error ("Config file argument not specified.");
                }
                else
                {
                    i++;
                    // Example: for args "-c my.js", i moves from 0 to 1 and configFile becomes
                    // "my.js", and the loop then ends.
                    configFile = args[i];

                    // since the config arg is specified, don't check for system property
                    checkPropForConfig = false;
                }
            }

            // database filename
            if ("-d".equals (arg) || "--db".equals (arg))
            {
                if (i + 1 >= args.length)
                {
                    logger.error ("Config file argument not specified.");
                }
                else
                {
                    i++;
                    hibernateCfg = args[i];
                }
            }

            // terminal mode
            if ("-t".equals (arg) || "--terminal".equals (arg))
            {
                if (i + 1 >= args.length)
                {
                    logger.error ("No valid argument found, terminal still enabled.");
                }
                else
                {
                    i++;
                    String termEnabled = args[i];
                    // Only the exact lowercase words off, no and false turn the terminal off; any
                    // other value, such as "OFF" or "on", is consumed but leaves it on.
                    if ("off".equals (termEnabled) || "no".equals (termEnabled) || "false".equals (termEnabled))
                    {
                        terminal = false;
                    }
                }
            }

            // version
            if ("-v".equals (arg) || "--version".equals (arg))
            {
                System.out.println ("Version: " + BuildInfo.BUILD_VERSION);
                // Version and help exit as soon as they are reached, so later arguments are never
                // read.
                System.exit (0);
            }

            // help
            if ("-h".equals (arg) || "--help".equals (arg))
            {
                printHelp ();
                System.exit (0);
            }
        }

        // Precedence is the -c/--config flag, then the srmd.config system property, then srmd.js;
        // for example -Dsrmd.config=x.js with no -c flag selects x.js.
        if (checkPropForConfig)
        {
            String propCfg = System.getProperty ("srmd.config");
            if (propCfg != null)
            {
                configFile = propCfg;
            }
        }

        try
        {
            initConfiguration (configFile);
        }
        catch (IOException ex)
        {
            // A configuration file that cannot be read ends the process, since no server
            // session can be set up without it.
            logger.error (ex);
            System.exit (-1);
        }

        // initializes database
        boolean initDatabase = false;
        // A failed build is retried every five seconds without limit; only a successful build or
        // an interrupt during the wait ends the loop.
        while (!initDatabase)
        {
            try
            {
                initializeDatabase (hibernateCfg);
                initDatabase = true;
            }
            catch (HibernateException ex)
            {
                logger.error ("Could not initialized database." + ex);

                try
                {
                    // try the next one every 5 secs
                    Thread.currentThread ().sleep (5000);
                }
                catch (InterruptedException thEx)
                {
                    logger.error ("Got interrupted from waiting for database.");
                    // just leave this loop
                    initDatabase = true;
                }
            }
        }

        m_SrmClient = new SrmClient ();
        m_SrmClient.initialize (factorySog);

        if (terminal)
        {
            // if terminal, start a console
            Console console;
            // The console is given the same Rhino context and scope the config script ran in.
            console = new Console (m_SrmClient, m_GlamContext, m_GlamScope);
            console.start ();
        }

        
        // Reached whether or not a console was started.
        m_SrmClient.run ();
    }

    /**
     * @param args the command line arguments
     */
    public static void main (String[] args)
    {

        // configure logging
        LoggingSetup loggingSetup = new LoggingSetup ();
        // Logging is set up before Srmd is created so the banner lines in startApp go through this
        // setup.
        loggingSetup.setupLogging ();

        Srmd srmd = new Srmd ();
        srmd.startApp (args);
    }
}
