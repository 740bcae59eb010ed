package eu.evmevex.agent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the agent's status, and the customer key, to a file named by this process's pid in the
 * status dir, where the status command reads it.
 */
public class ProgressReporter implements ProgressListener {

	public static final File STATUS_DIR = new File(System.getProperty("java.io.tmpdir"), "evmevex-status");

	private final String customerKey;

	public ProgressReporter(Configuration configuration) {
		this.customerKey = configuration.getCustomerKey();
	}

	@Override
	public void onProgressEvent(ProgressEvent event) {
		if (event instanceof EvmevexStatus) {
			write((EvmevexStatus) event);
		} else if (event instanceof LeakDetectedEvent) {
			write(EvmevexStatus.EVMEVEX_STATUS_LEAK_DETECTED);
		}
	}

	private void write(EvmevexStatus status) {
		STATUS_DIR.mkdirs();
		File file = new File(STATUS_DIR, String.valueOf(ProcessInfoFactory.create().getPid()));
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(status.name() + "\n" + (customerKey == null ? "unknown" : customerKey) + "\n");
		} catch (IOException e) {
			System.err.println("Evmevex: cannot write status to " + file.getAbsolutePath());
		}
	}
}
