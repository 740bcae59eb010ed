/*
 * Runs on its own thread and waits for an MBeanServer to appear, checking every ten seconds. It
 * then registers the agent status bean and the StopWatch bean on the first server found. If the
 * configuration names a URL file, it also starts an RMI registry and a JMX connector on a free
 * port and writes the connector address to that file.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.jmx.EvmevexOnlineStatus;
import eu.evmevex.agent.jmx.EvmevexOnlineStatusMBean;
import eu.evmevex.agent.log.Logger;
import eu.evmevex.agent.tools.StopWatch;
import eu.evmevex.agent.tools.StopWatchMBean;

import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class MBeanRegistrar implements Runnable {

	private final EvmevexOnlineStatus status;
	static final Logger log = Logger.getLogger(MBeanRegistrar.class);

	public MBeanRegistrar(EvmevexOnlineStatus status) {
		this.status = status;
	}

	@Override
	public void run() {
		MBeanServer mbs = null;

		// The sleep comes before each lookup, so the first check happens after ten seconds; the
		// loop waits with no limit until some server exists.
		while (true) {
			try {
				Thread.sleep(10000);
				// A null agent id asks MBeanServerFactory for every server created through it; the
				// first one is used.
				ArrayList mbsList = MBeanServerFactory.findMBeanServer(null);
				if (mbsList != null && !mbsList.isEmpty()) {
					mbs = (MBeanServer) mbsList.get(0);
					log.debug("Got MBS " + mbs);
					break;
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns without registering anything.
				log.warn("Interrupted while waiting for MBeanServer", e);
				Thread.currentThread().interrupt();
				return;
			}
		}

		registerBean(mbs, EvmevexOnlineStatusMBean.mbeanName, status);
		registerBean(mbs, StopWatchMBean.mbeanName, StopWatch.getInstance());
		startJmxServer(mbs, findFreePort(3000));
	}

	private void registerBean(MBeanServer mbs, String beanName, Object bean) {
		ObjectName name = null;

		try {
			name = new ObjectName(beanName);
			// Skipping names already registered keeps a second run from failing with
			// InstanceAlreadyExistsException. Other JMX failures are only logged.
			if (!mbs.isRegistered(name)) {
				mbs.registerMBean(bean, name);
			}
		} catch (JMException e) {
			log.warn("Failed to register MBean %s", e, beanName);
		}
	}

	private void startJmxServer(MBeanServer mbs, int port) {
		// With no configured file there is no remote JMX access; the beans stay registered
		// locally.
		String urlFile = Agent.getInstance().getConfiguration().jmxUrl();
		if (urlFile == null) {
			return;
		}
		JMXServiceURL url = null;
		try {
			// The registry and the service URL use the same port, so the connector registers in
			// the registry created here.
			LocateRegistry.createRegistry(port);
			url = new JMXServiceURL("service:jmx:rmi://localhost:" + port);
			JMXConnectorServer conn = JMXConnectorServerFactory.newJMXConnectorServer(url, null, mbs);
			conn.start();
			// The address is read back from the started server, so the file holds the URL that
			// clients actually connect to.
			writeUrlFile(urlFile, conn.getAddress().toString());
		} catch (MalformedURLException e) {
			log.warn("Unbelievable.", e);
		} catch (IOException e) {
			log.warn("Failed to bind registry.", e);
		}
	}

	void writeUrlFile(String file, String url) {
		try {
			try (FileWriter fr = new FileWriter(file)) {
				fr.write(url);
			}
		} catch (IOException e) {
			log.warn("Failed to write url.", e);
		}
	}

	/**
	 * Binding port 0 lets the OS pick a free port, which is read and then released; it is only
	 * known to be free at the time of the check. On IOException the given backup port (3000 from
	 * run) is returned.
	 */
	public int findFreePort(int backup) {
		try {
			ServerSocket srv = new ServerSocket(0);
			int port = srv.getLocalPort();
			srv.close();
			return port;
		} catch (IOException e) {
			log.warn("Cannot find free port to bind.", e);
			return backup;
		}
	}
}
