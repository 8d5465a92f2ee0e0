/*
 * Starts the server process. A static initializer runs before anything else and sets up message
 * formatting, logging, Unix signal handlers, a startup banner, a single-instance lock in
 * production mode, settings and two security providers. main then sets system properties, starts
 * embedded Tomcat showing the "loading" application, checks disk space, runs updates, builds the
 * Spring root context, waits for the master tenant and switches Tomcat to the "default"
 * application. serviceMain runs main on its own thread when hosted as a service. The signal
 * handlers and serviceMain share the static catalina and ctxRoot through runShutdownSequence.
 */
package com.company.product.bootstrap;

import com.company.product.bootstrap.exceptions.NotEnoughStartupFreeSpaceException;
import com.company.product.services.authentication.core.utils.gssSpnego.LdapGssSpnegoProvider;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.ProductUpdater;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.updates.Update_601_to_610;
import com.company.product.updater.updates.Update_800_to_810;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.SpringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.spring.ContextLoaderListener;
import com.company.product.utils.tomcat.CustomCatalina;
import com.ibm.icu.text.MessageFormat;

import java.io.File;
import java.io.FileFilter;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.joda.time.DateTime;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class Bootstrap extends AbstractService {
    /**
     * Set by main and read by getCatalina; runShutdownSequence stops it and treats null as never
     * started.
     */
    private static CustomCatalina catalina;
    /**
     * Root Spring context taken from the bootstrap context; it stays null until main reaches that
     * step, so shutdown checks it first.
     */
    private static FileSystemXmlApplicationContext ctxRoot;
    /**
     * Startup failure caught in main and exposed by retrieveStartupException; it stays null while
     * startup runs and after success.
     */
    private static Exception startupException = null;

    static {
        //set up language and date time format
        //we need MESSAGE FORMAT with i18n support
        Lang.setMessageFormatStrategy((value, arguments) -> {
            // Every Lang lookup formats its pattern and arguments through ICU's MessageFormat
            // instead of the JDK one.
            MessageFormat messageFormat = new MessageFormat(value);
            return messageFormat.format(arguments);
        });

        //setup logging service implementations
        LoggingServiceImpl.setup();

        //install signal handlers
        if (OsUtils.isUnix())
            installSignalHandlers();
        else
            System.out.println("Skipping installing signal handlers.");

        //print banner
        try {
            // Banner failures are printed but never stop startup.
            printWelcomeMessage();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The lock is only taken in production mode; a second instance exits inside this call,
        // before settings and security providers are set up.
        if (VersionService.isProductionMode())
            ensureSingleApplicationInstance();

        //initialize some settings
        UserdataSettingsServiceImpl.setup();

        //register bouncy castle provider
        Security.addProvider(new BouncyCastleProvider());

        //register dc spnego provider
        Security.addProvider(new LdapGssSpnegoProvider());
    }

    /**
     * Runs startup on the calling thread and returns only after the switch to "default", on an
     * interrupt while waiting, or never if startup fails.
     */
    public static void main(String[] args) {
        DateTime startTime = new DateTime();

        //configure system properties exceptions and performance
        setupSystemProperties();

        System.out.println(Lang.get("services.startup.init.start"));

        // Start embedded catalina
        Bootstrap.catalina = launchCatalina();
        // Tomcat serves the "loading" application while the slow steps below run; "default" is
        // installed only after the master tenant is enabled.
        Bootstrap.catalina.installCatalinaApplication("loading");

        try {
            //remove old heap dump files
            removeOldDumpFiles();

            //ensure at lease 100 MB of free space on current partition
            long freeSpace = new File(System.getProperty("user.dir")).getUsableSpace();
            // 100 * 1024 * 1024 is 104,857,600 bytes; e.g. 50 MiB usable throws with both figures,
            // which lands in the catch below.
            if (freeSpace < 100 * 1024 * 1024) {
                throw new NotEnoughStartupFreeSpaceException(freeSpace, 100 * 1024 * 1024L);
            }

            //check for application updates
            new ProductUpdater().checkAndUpdate();

            //setup some properties
            CommonUtils.setupDatabaseEncryptionPassword();

            //add active profiles
            SpringUtils.addProfile(UserdataSettingsServiceImpl.isProductionMode());

            // Launching spring
            FileSystemXmlApplicationContext bootstrapContext = new FileSystemXmlApplicationContext("classpath:/config/spring-bootstrap.xml");
            // The bootstrap XML must define a bean named "rootContext" of this type, or the cast
            // or lookup fails into the catch.
            Bootstrap.ctxRoot = (FileSystemXmlApplicationContext) bootstrapContext.getBean("rootContext");

            //set parent context for child spring contexts
            ContextLoaderListener.setParentContextRef(Bootstrap.ctxRoot);

            //sleep until master application is loaded and enabled
            while (true) {
                // Polls every 200 ms; an interrupt ends main quietly, with no switch to "default"
                // and no recorded exception.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }

                if (MultitenancyInfoService.isMasterTenantEnabled())
                    break;
            }

            //print startup time
            DateTime endTime = new DateTime();
            // Elapsed wall-clock milliseconds; e.g. a start at 1,000 ms and an end at 46,000 ms
            // prints 45000.
            System.out.println(Lang.get("services.startup.init.done", (endTime.getMillis() - startTime.getMillis())));

            //switch over
            Bootstrap.catalina.installCatalinaApplication("default");
        } catch (Exception t) {
            // Keeps the failure for retrieveStartupException, then parks this thread so the
            // process and the loading application stay up.
            startupException = t;
            t.printStackTrace();

            try {
                // Long.MAX_VALUE milliseconds is effectively forever; only an interrupt ends it.
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    public static Exception retrieveStartupException(){
        return startupException;
    }

    /**
     * Launch tomcat wrapper
     */
    private static CustomCatalina launchCatalina() {
        UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();
        String companyName = VersionService.getProductVersion().getCompany();
        CustomCatalina catalina = new CustomCatalina();
        catalina.setUserdataSettingsService(userdataSettingsService);
        catalina.setCompanyName(companyName);
        catalina.init();

        // Both update steps run with DatabaseManagementService.EMPTY, after Tomcat init and before
        // start, so before ProductUpdater runs in main.
        new Update_601_to_610().doUpdate(DatabaseManagementService.EMPTY);
        new Update_800_to_810().doUpdate(DatabaseManagementService.EMPTY);

        catalina.setAwait(false);
        catalina.start();
        return catalina;
    }

    public static CustomCatalina getCatalina(){
        return catalina;
    }

    /**
     * Held open for the life of the process: it is the lock itself, so a later process fails to
     * bind the same loopback port.
     */
    private static ServerSocket SINGLETON_SOCKET;

    /**
     * This method ensures that only single instance of application is being executed
     */
    private static synchronized void ensureSingleApplicationInstance() {
        // Both outcomes are logged at info level, failure included.
        Logger L = LogManager.getLogger("Main");
        try {
            // A non-null socket means this method already ran in this JVM, which is handled as a
            // failure too.
            if (SINGLETON_SOCKET != null)
                throw new Exception(Lang.get("services.startup.socket.exists"));

            InetAddress inetAddress = InetAddress.getByAddress(new byte[]{(byte) 127, (byte) 0, (byte) 0, (byte) 1});
            SINGLETON_SOCKET = new ServerSocket(65331, 1, inetAddress);
            L.info(Lang.get("services.startup.socket.success", inetAddress.toString(), 65331));
        } catch (Exception e) {
            L.info(Lang.get("services.startup.socket.failure", 65331, Utils.getDescription(e)));
            // Any failure, including the repeat-call case, ends the JVM with status -1.
            System.exit(-1);
        }
    }

    /**
     * Service entry point: starts main on a separate thread and keeps this thread for shutdown,
     * returning 0 after the shutdown sequence.
     */
    public int serviceMain(String[] strings) throws ServiceException {
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        // main needs its own thread because it blocks while waiting, or forever after a failure,
        // and this thread must keep watching for shutdown.
        Thread t = new Thread(() -> {
            System.out.println("Passing control to bootstrap code.");
            main(strings);
        });

        // The system class loader becomes the context class loader of the startup thread and of
        // code that relies on it.
        t.setContextClassLoader(cl);
        t.start();

        System.out.println("Listening for service shutdown.");
        // Checks the service shutdown flag once a second; an interrupt only cuts one sleep short.
        while (true) {
            if (this.isShutdown())
                break;

            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // Exit
        runShutdownSequence();
        return 0;
    }

    /**
     * We will install signals handlers here for common signals like TERM, HUP, INT, ABORT and QUIT
     */
    private static void installSignalHandlers() {
        // Exit codes follow the 128 + signal number convention: TERM 143, INT 130, ABRT 134, QUIT
        // 131.
        System.out.println("Installing signal handlers.");

        // (kill/stop)
        SignalHandler termSignalHandler = signal -> {
            System.out.println("Got TERM signal.");
            runShutdownSequence();
            System.exit(143);
        };

        // (ctrl+c)
        SignalHandler intSignalHandler = signal -> {
            System.out.println("Got INT signal.");
            runShutdownSequence();
            System.exit(130);
        };

        // (abort)
        SignalHandler abortSignalHandler = signal -> {
            // ABRT exits at once without running the shutdown sequence.
            System.out.println("Got ABRT signal.");
            System.exit(134);
        };

        // (ctrl+\)
        SignalHandler quitSignalHandler = signal -> {
            System.out.println("Got QUIT signal.");
            runShutdownSequence();
            System.exit(131);
        };

        // HUP
        SignalHandler hupSignalHandler = signal -> {
            // HUP is only logged, so the process keeps running.
            System.out.println("Got HUP, ignoring.");
        };

        // HUP
        try {
            // Each registration has its own try, so a signal the JVM refuses does not stop the
            // others from being installed.
            Signal.handle(new Signal("HUP"), hupSignalHandler);
            System.out.println("Installed HUP signal handler.");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // TERM
        try {
            Signal.handle(new Signal("TERM"), termSignalHandler);
            System.out.println("Installed TERM signal handler.");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // INT
        try {
            Signal.handle(new Signal("INT"), intSignalHandler);
            System.out.println("Installed INT signal handler.");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // ABRT
        try {
            Signal.handle(new Signal("ABRT"), abortSignalHandler);
            System.out.println("Installed ABRT signal handler.");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // QUIT
        try {
            Signal.handle(new Signal("QUIT"), quitSignalHandler);
            System.out.println("Installed QUIT signal handler.");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Shutdown sequence for the wrapper
     */
    private static void runShutdownSequence() {
        System.out.println("Service shutdown in progress.");

        // Tomcat is stopped before the Spring root context is closed; separate catches make sure a
        // failure in one step does not skip the other.
        try {
            if (catalina != null)
                catalina.stop();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        try {
            if (Bootstrap.ctxRoot != null)
                Bootstrap.ctxRoot.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private static void printWelcomeMessage() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();

        // Memory sizes need the com.sun extension bean; on other JVMs both print as empty strings.
        com.sun.management.OperatingSystemMXBean sunOs = os instanceof com.sun.management.OperatingSystemMXBean ? (com.sun.management.OperatingSystemMXBean) os : null;

        // Network addresses for the banner, passed to NetUtils with the flags true, true, false.
        List<String> ipList = NetUtils.getCurrentEnvironmentNetworkIps(true, true, false);

        //get list of drives with free space available
        List<String> disksList = new ArrayList<String>();
        // Disks are listed only in production mode; otherwise the banner's disk section is empty.
        if (VersionService.isProductionMode())
            for (File root : File.listRoots()) {
                disksList.add(root.getAbsolutePath() + " " +
                        root.getUsableSpace() + " (" + RenderingUtils.prettyBytes(root.getUsableSpace()) + ") / " +
                        root.getTotalSpace() + " (" + RenderingUtils.prettyBytes(root.getTotalSpace()) + ") ");
            }

        //update os version
        OsUtils.updateOsInfo();

        //generate message
        String versionInfo = BrandingResolver.getApplicationProductVersion().toString();

        // getSystemLoadAverage gives a negative value where the platform has no load average.
        String envInfo = Lang.get("services.startup.env",
                // Attributes of os itself
                OsUtils.getOsName(), os.getArch(), OsUtils.getOsVersion(),
                // OS Cores and Load Average
                os.getAvailableProcessors(), os.getSystemLoadAverage(),
                // Memory Status
                sunOs == null ? "" : RenderingUtils.prettyBytes(sunOs.getCommittedVirtualMemorySize()),
                sunOs == null ? "" : RenderingUtils.prettyBytes(sunOs.getTotalPhysicalMemorySize())
        );

        String jvmInfo = Lang.get("services.startup.jvm",
                System.getProperty("java.runtime.version"), System.getProperty("user.timezone"),
                System.getProperty("user.name"), System.getProperty("user.language"),
                System.getProperty("java.home"), StringUtils.join(runtime.getInputArguments(), ",")
        );

        String hostname = NetUtils.getHostname();
        // IPs and disks go one per line with a tab indent, e.g. two disks give "C:\ ...\r\n\tD:\
        // ...".
        String ipInfo = StringUtils.join(ipList.toArray(), "\r\n\t");
        String diskInfo = StringUtils.join(disksList.toArray(), "\r\n\t");
        String javaClassPath = runtime.getClassPath();
        String banner = Lang.get("services.startup.banner", versionInfo, envInfo, jvmInfo, hostname, ipInfo, diskInfo, javaClassPath);

        System.out.println(banner);
    }

    /**
     * Called first in main, before Tomcat and Spring start, so these properties are in place when
     * they initialize.
     */
    private static void setupSystemProperties() {
        //apply jvm settings
        System.setProperty("entityExpansionLimit", "0");
        System.setProperty("h2.implicitRelativePath", "true");
        System.setProperty("java.awt.headless", "true");

        //lower dns cache
        Security.setProperty("networkaddress.cache.ttl", "30");
        Security.setProperty("networkaddress.cache.negative.ttl", "10");

        //disable update checker
        System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");

        // Enable unlimited AES
        Security.setProperty("crypto.policy", "unlimited");

        //apply tomcat specific settings
        System.setProperty("catalina.home", "tomcat");

        //disable long parameter split requirement
        System.setProperty("mail.mime.splitlongparameters", "false");
    }

    /**
     * Deletes heap dumps named java_pid*.hprof in the working directory only, not in subfolders,
     * and ignores the result of each delete.
     */
    private static void removeOldDumpFiles() {
        File dir = new File(".");
        FileFilter fileFilter = new WildcardFileFilter("java_pid*.hprof");
        File[] files = dir.listFiles(fileFilter);

        for (File file : files)
            if (file.isFile())
                file.delete();
    }
}
