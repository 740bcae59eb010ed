/*
 * Keeps one Agent for the whole process in a static field, read and replaced through the
 * synchronized getInstance and setInstance; register and context only forward to them. Each Agent
 * holds the instrumentation, configuration and runtime statistic it was built with, and passes
 * progress events on to its listeners. The several getters for configuration and statistic return
 * the same objects.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.collect.stats.RuntimeStatistic;

import java.lang.instrument.Instrumentation;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registry every part reaches: settings, the runtime statistic and the progress listeners.
 * Without a registered agent, getInstance gives one over the default configuration.
 */
public class Agent {

	private static Agent instance;

	private final Instrumentation instrumentation;
	private final Configuration configuration;
	private final RuntimeStatistic statistic;
	/**
	 * Copy-on-write, so a listener added while an event is being fired does not disturb that loop,
	 * which keeps walking the list as it was when it began.
	 */
	private final List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();

	public Agent(Instrumentation instrumentation, Configuration configuration, RuntimeStatistic statistic) {
		this.instrumentation = instrumentation;
		this.configuration = configuration;
		this.statistic = statistic;
	}

	public static synchronized Agent getInstance() {
		if (instance == null) {
			// The fallback agent has no instrumentation and no statistic, so getInstrumentation
			// and getStatistic return null on it until setInstance replaces it.
			instance = new Agent(null, Configuration.getInstance(), null);
		}
		return instance;
	}

	public static synchronized void setInstance(Agent agent) {
		instance = agent;
	}

	public static void register(Agent agent) {
		setInstance(agent);
	}

	public static Agent context() {
		return getInstance();
	}

	public Instrumentation getInstrumentation() {
		return instrumentation;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public Configuration getSettings() {
		return configuration;
	}

	public RuntimeStatistic getStatistic() {
		return statistic;
	}

	public RuntimeStatistic getCollector() {
		return statistic;
	}

	public RuntimeStatistic getAllocationSites() {
		return statistic;
	}

	public void addListener(ProgressListener listener) {
		listeners.add(listener);
	}

	/**
	 * Each listener gets the event in the order it was added.
	 */
	public void fireProgressEvent(ProgressEvent event) {
		for (ProgressListener listener : listeners) {
			listener.onProgressEvent(event);
		}
	}

	public void publish(ProgressEvent event) {
		fireProgressEvent(event);
	}

	public void attachMonitor(PerformanceMonitor monitor) {
		addListener(monitor);
	}
}
