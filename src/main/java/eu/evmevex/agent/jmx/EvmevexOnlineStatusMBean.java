package eu.evmevex.agent.jmx;

/**
 * JMX reads getters here as attributes, such as Status and LastMaxRatio. Other methods, such as
 * classStatistics and getClassStatistic, become operations. Only methods declared here are visible
 * to JMX clients.
 */
public interface EvmevexOnlineStatusMBean {
    /**
     * ObjectName string for the bean: domain eu.evmevex.agent with key type=EvmevexOnlineStatus.
     */
    String mbeanName = "eu.evmevex.agent:type=EvmevexOnlineStatus";
    
    String getStatus();

    /**
     * @return current generation of the Java heap
     */
    long getCurrentPeriod();

    /**
     * @return number of monitored classes for which see size for 1st objects were captured
     */
    int getNumberOfClassesWithLiveInstances();

    /**
     * @return number of periods next 1st period was seen for these classes
     */
    int getNumberOfTimesLeakDetectionRan();

    /**
     * @return class monitoring statistics
     */
    String[] classStatistics();

    /**
     * Returns details for a given class
     * @param i index of class in the list returned by classStatistics()
     * @return live object map for given class
     */
    String[] getClassStatistic(int i);

    /**
     * @return number of pairs where once seen branded object is again seen in a 2nd gen
     */
    int getStatisticCount();

    /**
     * @return number objects currently witing for GC in e-q to be examined when they are next dead
     */
    int getPendingObjectsCount();

    /**
     * @return configured first tagging generation
     */
    int getFirstTaggingPeriod();
    
    /**
     * @return Total size of work enqueued for next GC
     */
    long getTotalObjectsToQueue();
    
    /**
     * @return Total number of objects rejected form burining queue
     */
    long getRejectedObjectes();
    
    /**
     * @return Total number of queued objects collected before tagging
     */
    long getDeadInQueue();
    
    /**
     * @return Last computed sampling ratio for old heap share
     */
    double getLastMaxRatio();
}
