/*
 * Management interface exposing StopWatch report lines under the declared object name.
 */
package eu.evmevex.agent.tools;

public interface StopWatchMBean {

    String mbeanName = "eu.evmevex.agent:type=StopWatch";

    String[] printTimes();
}
