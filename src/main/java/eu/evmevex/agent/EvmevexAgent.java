/*
 * Startup code for -javaagent. premain checks the native library, builds the configuration,
 * statistics store and Agent, and checks the environment, the license and the working directory,
 * exiting the JVM with -1 or 3 on a failed check. Only after all checks pass does it register the
 * class transformer and point AllocationRecorder.listener at the statistics listener. It then
 * attaches the Agent listeners, starts the optional performance monitor and the MBean registration
 * thread, and fires the running status.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.collect.GenCounter;
import eu.evmevex.agent.collect.stats.RuntimeStatistic;
import eu.evmevex.agent.instrumentation.AllocationRecorder;
import org.jboss.netty.logging.InternalLoggerFactory;
import eu.evmevex.agent.jmx.EvmevexOnlineStatus;
import eu.evmevex.agent.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;

/**
 * Class with "premain" method that can be specified as an
 * instrumentation agent via the JVM option -javaagent.
 */
public class EvmevexAgent {

    final static Logger logger = Logger.getLogger(EvmevexAgent.class);

    public static void premain(String inputArguments, Instrumentation instrumentation) {
        verifyNativeSupport();
        // Defaults are applied first, then the comma-separated argument string, for example
        // "a=1,b=2" gives two entries; with no arguments only the defaults apply.
        Configuration configuration = loadConfiguration(inputArguments);

        StatisticStore store = new StatisticStore();
        MutableClassStatistic.setStore(store);

        RuntimeStatistic runtimeStatistic = RuntimeStatistic.createInstance(configuration, new StatisticSource(), store);
        Agent agent = new Agent(instrumentation, configuration, runtimeStatistic);
        Agent.setInstance(agent);

        Logger.configure(true);
        InternalLoggerFactory.setDefaultFactory(new AgentLoggerFactory());

        LicenseManager mc = new LicenseManager();
        mc.load();
        configuration.setCustomerKey(mc.getCustomerKey());
        ProgressReporter progressReporter = new ProgressReporter(configuration);

        checkEnvironment(progressReporter);

        // progressReporter is created before checkEnvironment so that the inactive status can be
        // reported before that check exits.
        if (!mc.isValid()) {
            System.exit(-1);
        }

        checkWorkingDir(configuration);

        // A transformer added this way sees only classes loaded from now on; classes already
        // loaded keep their bytecode.
        instrumentation.addTransformer(new AllocationTransformer(configuration.getExcludePackages()));
        // Injected recorder calls reach the statistics through this static field.
        AllocationRecorder.listener = new AllocationStatisticListener(runtimeStatistic);

        EvmevexOnlineStatus evmevexOnlineStatus = new EvmevexOnlineStatus(runtimeStatistic);

        agent.addListener(evmevexOnlineStatus);

        agent.addListener(runtimeStatistic);
        agent.addListener(new DefaultAgentListener());
        agent.addListener(new StandardAgentListener());
        agent.addListener(progressReporter);

        if (configuration.httpReport()){
            agent.addListener(new ReportNotifier(configuration));
        }

        agent.addListener(new LeakAnalysisListener());

        startPerfMonitor(configuration, agent);
        startMBeanRegistrator(evmevexOnlineStatus);

        // Whole days until the expiration value, truncated toward zero. Example: 3 days and 5
        // hours ahead gives 3. parseLong throws NumberFormatException if the property is missing
        // or not numeric.
        int expDays = (int) ((Long.parseLong(mc.getProperties().getProperty("expirationDate")) - System.currentTimeMillis()) / 86400000);
        AgentMessages.agentStarted(configuration.getVersion(), expDays);

        agent.fireProgressEvent(EvmevexStatus.EVMEVEX_STATUS_RUNNING);
    }

    private static void startMBeanRegistrator(EvmevexOnlineStatus evmevexOnlineStatus) {
        MBeanRegistrar registrar = new MBeanRegistrar(evmevexOnlineStatus);
        // A daemon thread, so registration does not block premain and does not keep the JVM alive.
        final Thread registratorThread = new Thread(registrar, "Evmevex MBeans registrator");
        registratorThread.setDaemon(true);
        registratorThread.start();
    }

    private static void startPerfMonitor(Configuration configuration, Agent agent) {
        // When the monitor is disabled it is skipped; if the output file cannot be opened, a
        // warning is logged and the agent runs without it.
        if (!configuration.doPerfMon()) return;

        try {
            File dir = configuration.getReportDir();
            PerformanceMonitor perfMon = new PerformanceMonitor(new PrintStream(new File(dir, configuration.perfFileName())), configuration.perfPollTimeMs());
            perfMon.start();
            agent.addListener(perfMon);
        } catch (FileNotFoundException e) {
            logger.warn("Starting perfmon failed.", e);
        }
    }

    private static Configuration loadConfiguration(String inputArguments) {
        Configuration configuration = new Configuration();
        configuration.configure();
        if (null != inputArguments) {
            configuration.configure(inputArguments.split(","));
        }

        return configuration;
    }

    private static void checkWorkingDir(Configuration configuration) {
        // The message names the report directory, or a fixed placeholder text when none is set,
        // and then the JVM exits with -1.
        if (configuration.getWorkingDir() == null) {
            File dir = configuration.getReportDir();
            AgentMessages.workingDirMissing(dir == null ? "evmevex.jar folder" : dir.getAbsolutePath());
            System.exit(-1);
        }
    }

    private static void checkEnvironment(ProgressReporter progressReporter) {
        if (GenCounter.unsupportedEnv()) {
            logger.debug("Unsupported environment.");
            progressReporter.onProgressEvent(EvmevexStatus.EVMEVEX_STATUS_INACTIVE);
            System.exit(-1);
        }
    }

    // Exits when the GenCounter native library cannot be used
    private static void verifyNativeSupport() {
        try {
            // Any Throwable from this native call, such as UnsatisfiedLinkError, exits with status
            // 3 before anything else is set up.
            GenCounter.getObjectByTag(0L);
        } catch (Throwable e) {
            AgentMessages.nativeLibraryMissing();
            System.exit(3);
        }
    }
}
