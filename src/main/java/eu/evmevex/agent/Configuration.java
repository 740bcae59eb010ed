/*
 * Holds the agent's settings, each with a default, and setters marked with @Setting names through
 * which values are applied. Several getters compute and cache a value on first use: the file
 * prefix from the process id, the report dir, the working dir named by that prefix inside the
 * report dir, and the log file path resolved against the working dir. Because the working dir
 * depends on the report dir, setReportDir clears the cached working dir. A session id is made at
 * construction from a hash of the environment seed and the current time. A deprecated static
 * instance is created and configured on first getInstance call and dropped by reset.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.log.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Configuration extends BaseSettings {
	
	private static final Logger log = Logger.getLogger(Configuration.class);
	
	private int firstTaggingGeneration = 0;

	private boolean perfMonitor = false;
	
	private long perfPollTimeMs = 1000;		// 1 sec
	
	private List excludeClasses = new ArrayList();
	
	/**
	 * Entries use slash-separated form, matching the dot-to-slash conversion applied to configured
	 * values.
	 */
	private List excludePackages = new ArrayList(Arrays.asList("eu/evmevex/", "org/objectweb/asm/", "org/jboss/netty/", "org/sqlite/", "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/jcp/", "org/ietf/jgss/", "org/w3c/dom/", "org/xml/sax/", "netscape/javascript/"));
	
	private File reportDir = null;
	
	private String logFile = "stdout";

	private String logLevel = "ERROR";
	

	private URI updateServerUrl = null;
	
	private int newObjectsQueueMaxSize = 1000000;

	private String version = null; 
	
	private String evmevexFilePrefix = null;
	
	private boolean forceAnalysis = false;
	
	private boolean dumpStatistics = true;
	
	private String customerKey = null;
	
	private String remoteAnalysisHost = null;
	
	private int remoteAnalysisPort = -1;
	
	private File workingDir = null;
	
	private boolean httpReport;	

	private boolean usageReport;	
	

	private String jmxUrl = null;
	

	private String sessionId;


	private static Configuration INSTANCE = null;
	
	/**
	 * Holder of the legacy configuration.
	 * 
	 * @deprecated configuration is accessible via Agent#context()
	 */
	@Deprecated
	public synchronized static Configuration getInstance() {
		// The instance is configured only when first created; later calls return it unchanged
		// until reset.
		if (INSTANCE == null) {
			INSTANCE = new Configuration();
			INSTANCE.configure();
		}
		
		return INSTANCE;
	}
	
	/**
	 * Field initializers run before the constructor body, so env is ready when newSessionId reads
	 * it.
	 */
	final private Environment env = new Environment();
	
	
	public Configuration() {
		sessionId = newSessionId(env);
	}

	public String getSessionId() {
		return sessionId;
	}
	
	public Environment getEnv() {
		return env;
	}

	@Setting(name="excludeClasses")
	protected void setExcludeClasses(String value) {
		List list = excludeStringToList(value);
		
		// Configured names are appended to the existing list, so the built-in defaults stay in
		// effect.
		if(excludeClasses == null) {
			excludeClasses = list;
		} else {
			excludeClasses.addAll(list);
		}
	}

	@Setting(name="excludePackages")
	protected void setExcludePackages(String value) {
		List list = excludeStringToList(value);
		
		if(excludePackages == null) {
			excludePackages = list;
		} else {
			excludePackages.addAll(list);
		}
	}	

	/**
	 * "com.foo, org.bar" becomes "com/foo,org/bar" and then the list ["com/foo", "org/bar"]; a
	 * null value throws NullPointerException at the first replace.
	 */
	private static List excludeStringToList(String value) {
		String stageOne = value.replace('.', '/');
		stageOne = stageOne.replaceAll("\\s", "");
		
		String[] items = stageOne.split(",");
		
		return Arrays.asList(items);
	}

	@Setting(name="perfMonitor")
	public void setPerfMonitor(Boolean doPerf) {
		// Unboxing means a null Boolean throws NullPointerException here.
		this.perfMonitor = doPerf;
	}
	
	public boolean doPerfMon() {
		return perfMonitor;
	}

	public String getEvmevexFilePrefix() {
		if (evmevexFilePrefix == null) {
			// The prefix is computed once from the process id, so an id of 1234 gives
			// "1234_evmevex".
			evmevexFilePrefix = ProcessInfoFactory.create().getPid() + "_evmevex";
		}
		return evmevexFilePrefix;
	}
	
	public String perfFileName() {
		return getEvmevexFilePrefix() + ".perf";
	}

	@Setting(name="firstTaggingGeneration")
	public void setFirstTaggingGeneration(int gen) {
		this.firstTaggingGeneration = gen;
	}

	public int firstTaggingGeneration() {
		return firstTaggingGeneration;
	}

	public List getExcludeClasses() {
		return excludeClasses;
	}

	public List getExcludePackages() {
		return excludePackages;
	}

	public long perfPollTimeMs() {
		return perfPollTimeMs;
	}

	@Setting(name="perfPollTime")
	public void setPerfPollTimeMs(long perfPollTimeMs) {
		this.perfPollTimeMs = perfPollTimeMs;
	}

	public String getLogFile() {		

		// A relative name such as "agent.log" is resolved against the working dir and stored back,
		// so later calls return the absolute path directly.
		if(logFile != null && !logFile.equals("stdout")) {
			File file = new File(logFile);
			if(!file.isAbsolute()) {
				logFile = new File(this.getWorkingDir(), logFile).getAbsolutePath();
			}
		}
		return logFile;
	}

	@Setting(name="logFile")
	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public File getWorkingDir() {
		if(workingDir == null) {
			// If the report dir is null the working dir is resolved against the current directory,
			// as with the single-argument File constructor.
			File wd = new File(this.getReportDir(), this.getEvmevexFilePrefix());
			
			if(!wd.exists()) {
				if(!wd.mkdirs()) {
					log.error("Can't create working dirs: " + wd.getAbsolutePath());
					// The failure is not cached, so the next call tries to create the directory
					// again.
					return null;
				}
			}
			
			workingDir = wd;
		}

		return workingDir;
	}

	public File getReportDir() {
		if(reportDir == null) {
			// The default is a "evmevex" directory under the agent location, or under the current
			// directory.
			File rd = new File(BaseSettings.getAgentLocationOrCurrentDir(), "evmevex");
			if(!rd.exists()) {
				if(!rd.mkdirs()) {
					log.error("Can't create working dirs: " + rd.getAbsolutePath());
					return null;
				}
			}

			reportDir = rd;
		}

		return reportDir;
	}

	@Setting(name="reportDir")
	public void setReportDir(String reportDir) {
		// Clearing the cached working dir makes the next getWorkingDir build it inside the new
		// report dir; a null or blank value restores the default location.
		this.workingDir = null;
		if(reportDir == null || reportDir.trim().length() == 0) {
			this.reportDir = null;
		} else {
			this.reportDir = new File(reportDir);
		}
	}

	public int getNewObjectsQueueMaxSize() {
		return newObjectsQueueMaxSize;
	}

	@Setting(name="newObjectsQueueMaxSize")
	public void setNewObjectsQueueMaxSize(int newObjectsQueueMaxSize) {
		this.newObjectsQueueMaxSize = newObjectsQueueMaxSize;
	}

	
	public URI getUpdateServerUrl() {
		return updateServerUrl;
	}

	@Setting(name="updateServerUrl")
	public void setUpdateServerUrl(String updateServerUrl) {
		try {			
			// A null or blank string or an unparseable URI leaves the URL unset.
			if (updateServerUrl != null && updateServerUrl.trim().length() != 0) {
				this.updateServerUrl = new URI(updateServerUrl);
				
				// Default to port 80 when none is given
				if (this.updateServerUrl.getPort() == -1) {
					this.updateServerUrl = new URI(this.updateServerUrl.getScheme(), 
							this.updateServerUrl.getUserInfo(), this.updateServerUrl.getHost(), 80, 
							this.updateServerUrl.getPath(), this.updateServerUrl.getQuery(), 
							this.updateServerUrl.getFragment());
				}
			} else {
				this.updateServerUrl = null;
			}
		} catch (URISyntaxException e) {
			this.updateServerUrl = null;
		}
	}
	
	public String getVersion() {
		return version;
	}

	@Setting(name="version")
	public void setVersion(String version) {
		this.version = version;
	}

	public boolean forceAnalysis() {
		return forceAnalysis;
	}

	@Setting(name="forceAnalysis")
	public void setForceAnalysis(boolean forceAnalysis) {
		this.forceAnalysis = forceAnalysis;
	}

	public String getCustomerKey() {
		return customerKey;
	}

	@Setting(name="customer")
	public void setCustomerKey(String customerKey) {
		this.customerKey = customerKey;
	}	
	
	public boolean isDumpStatistics() {
		return dumpStatistics;
	}

	@Setting(name="dumpStatistics")
	public void setDumpStatistics(boolean dumpStatistics) {
		this.dumpStatistics = dumpStatistics;
	}

	public String getRemoteAnalysisHost() {
		return remoteAnalysisHost;
	}

	@Setting(name="remoteAnalysisHost")
	public void setRemoteAnalysisHost(String remoteAnalysisHost) {
		this.remoteAnalysisHost = remoteAnalysisHost;
	}

	public int getRemoteAnalysisPort() {
		return remoteAnalysisPort;
	}

	@Setting(name="remoteAnalysisPort")
	public void setRemoteAnalysisPort(int remoteAnalysisPort) {
		this.remoteAnalysisPort = remoteAnalysisPort;
	}
	
	public boolean doRemoteAnalysis() {
		// Remote analysis is enabled whenever a host is set, whatever the port.
		return remoteAnalysisHost != null;
	}
	
	@Setting(name="logLevel")
	protected void setLogLevel(String level) {
		this.logLevel = level == null ? null : level.trim();
	}
	
	public String getLogLevel() {
		return logLevel;
	}
	
	@Setting(name="httpReport")
	protected void setHttpReport(String value) {
		// Only "true", in any letter case, gives true; null or any other text gives false.
		httpReport = Boolean.valueOf(value);
	}
	
	public boolean httpReport() {
		return httpReport;
	}
	
	
	@Setting(name="usageReport")
	protected void setUsageReport(String value) {
		usageReport = Boolean.valueOf(value);
	}	

	public boolean usageReport() {
		return usageReport;
	}

	@Setting(name=JMX_URL_PARAM_NAME)
	public void setJmxUrl(String string) {
		jmxUrl = string;
	}
	
	public String jmxUrl() {
		return jmxUrl;	
	}
	

	
	/**
	 * Convenience for re-configure.
	 */
	public static void reset() {
		// The next getInstance call then builds and configures a new instance.
		INSTANCE = null;
	}

	public static final String JMX_URL_PARAM_NAME = "jmxUrl";


	private String newSessionId(Environment env) {
		// The seed text with the current millisecond time appended is hashed with SHA1 and hex
		// encoded; if the digest or encoding is unavailable, the id stays "Default session".
		StringBuilder buffer = new StringBuilder(env.sessionSeed);
		buffer.append(System.currentTimeMillis());
		
		String sid = "Default session";

		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			byte[] digestBytes = digest.digest(buffer.toString().getBytes("UTF-8"));
			sid = HexEncoder.encode(digestBytes);
			
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sid;
	}




	
}
