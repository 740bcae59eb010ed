/*
 * Test-only premain that runs agent startup from the point after the licence check. It first
 * installs the configuration, the statistic store, the runtime statistic and the Agent singleton.
 * It then exits if no working directory is configured, attaches the allocation transformer and the
 * recorder listener, and registers the listeners. It ends by firing the running event, so each
 * listener added before that point receives it.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.collect.stats.RuntimeStatistic;
import eu.evmevex.agent.instrumentation.AllocationRecorder;
import eu.evmevex.agent.jmx.EvmevexOnlineStatus;
import eu.evmevex.agent.log.Logger;

import java.io.File;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;

/**
 * For tests only: begins behind the licence check, which always refuses in this build, and builds
 * the same objects EvmevexAgent.premain builds after it. Tests pack it into a jar of its own.
 */
public class PostLicenceAgent {

	/**
	 * Defaults are loaded first, and the comma-separated agent options are applied after them, so
	 * the options take precedence.
	 */
	public static void premain(String options, Instrumentation instrumentation) throws Exception {
		Configuration configuration = new Configuration();
		configuration.configure();
		if (options != null) {
			configuration.configure(options.split(","));
		}
		StatisticStore store = new StatisticStore();
		// The store is set before createInstance, so the new statistic and its class statistics
		// share it.
		MutableClassStatistic.setStore(store);
		RuntimeStatistic runtimeStatistic = RuntimeStatistic.createInstance(configuration, new StatisticSource(), store);
		Agent agent = new Agent(instrumentation, configuration, runtimeStatistic);
		// The instance is set before logging is configured and listeners are added, because those
		// steps may read it through Agent.getInstance.
		Agent.setInstance(agent);
		Logger.configure(true);

		if (configuration.getWorkingDir() == null) {
			System.exit(-1);
		}
		// Allocations in excluded packages are left uninstrumented, and the rest feed the runtime
		// statistic through the static AllocationRecorder.listener hook.
		instrumentation.addTransformer(new AllocationTransformer(configuration.getExcludePackages()));
		AllocationRecorder.listener = new AllocationStatisticListener(runtimeStatistic);
		EvmevexOnlineStatus onlineStatus = new EvmevexOnlineStatus(runtimeStatistic);
		agent.addListener(onlineStatus);
		agent.addListener(runtimeStatistic);
		agent.addListener(new DefaultAgentListener());
		agent.addListener(new StandardAgentListener());
		agent.addListener(new ProgressReporter(configuration));
		// Reports are posted only when HTTP reporting is enabled.
		if (configuration.httpReport()) {
			agent.addListener(new ReportNotifier(configuration));
		}
		agent.addListener(new LeakAnalysisListener());
		if (configuration.doPerfMon()) {
			// The performance monitor writes to a file in the report folder, polling at the
			// configured interval.
			PerformanceMonitor perfMon = new PerformanceMonitor(new PrintStream(new File(configuration.getReportDir(), configuration.perfFileName())),
					configuration.perfPollTimeMs());
			perfMon.start();
			agent.addListener(perfMon);
		}
		Thread registrar = new Thread(new MBeanRegistrar(onlineStatus));
		// A daemon registrar does not keep the JVM alive if JMX registration stalls.
		registrar.setDaemon(true);
		registrar.start();
		agent.fireProgressEvent(EvmevexStatus.EVMEVEX_STATUS_RUNNING);
	}
}
