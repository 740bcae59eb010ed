/*
 * Reacts to leak-detection events by making a heap dump and recording the reported objects it can
 * analyse. On each LeakDetectedEvent it prepares the collector and builds a HeapDumper with a
 * TaggedClassResolver. It then writes a path-restrictor dump, a reference dump and class tags.
 * Finally it keeps only the object ids the dumper accepts and passes them to BirthPlaceStore and
 * ReportWriter. Other event types are ignored.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.collect.GenCounter;
import eu.evmevex.agent.log.Logger;
import eu.evmevex.agent.tools.StopWatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LeakAnalysisListener implements ProgressListener {

	private static final Logger log = Logger.getLogger(LeakAnalysisListener.class);

	/**
	 * Replaced on every leak event; filterTargets relies on it being the dumper built for the
	 * current dump.
	 */
	private Filter dumper;

	@Override
	public void onProgressEvent(ProgressEvent event) {
		if (!(event instanceof LeakDetectedEvent)) {
			return;
		}

		List events = ((LeakDetectedEvent) event).events;
		StopWatch.TaskTimer timer = StopWatch.getInstance().start("Analysis");

		log.info("We now have %d leak suspects reported. Starting to dump.", Integer.valueOf(events.size()));

		String dumpFile = null;

		try {
			final Agent agent = Agent.getInstance();
			agent.getCollector().prepareDump();
			final TaggedClassResolver classResolver = new TaggedClassResolver();
			dumper = new HeapDumper(classResolver, agent.getSettings(), agent.getCollector());
			dumper.prepare();

			// An IOException while preparing or dumping ends the handling after stopping the
			// timer, so no targets are stored or reported.
			dumpFile = dumpHeap();

		} catch (IOException e) {
			log.error("Dump creation failed.", e);
			timer.stop();
			return;
		}

		log.debug("Dump completed!");

		List targets = filterTargets(events);
		BirthPlaceStore store = new BirthPlaceStore(dumpFile);
		store.writeTargets(targets);
		store.saveBirthPlaces(targets);
		new ReportWriter(new File(dumpFile)).write(targets);
		timer.stop();
		StopWatch.getInstance().logTimes();
	}

	/**
	 * A failure writing the path-restrictor file is only logged, so the reference dump and class
	 * tags are still written to the new path. The returned path is the one handed to
	 * BirthPlaceStore and ReportWriter.
	 */
	private String dumpHeap() throws IOException {
		String file = DumpFiles.newDumpPath();
		try {
			dumper.dump(DumpFiles.getPathRestrictorFile(file));
		} catch (IOException e) {
			log.error("PathRestrictor dump failed.", e);
		}

		log.debug("Dumping to %s", file);
		log.debug("Heap used: %d", Long.valueOf(ProcessInfoFactory.create().getUsedHeap()));

		// Timed by name with start and stop, separately from the TaskTimer that covers the whole
		// analysis.
		StopWatch.getInstance().start("Dump");
		GenCounter.createReferenceDump(file);
		GenCounter.dumpClassTags(DumpFiles.getClassTagsFile(file));
		StopWatch.getInstance().stop("Dump");

		return file;
	}

	/**
	 * Object ids are boxed to Integer and keep the event order; ids the dumper rejects are
	 * dropped.
	 */
	private List filterTargets(List events) {
		List targets = new ArrayList();

		for (ObjectSnapshot event : (List<ObjectSnapshot>) events) {
			if (dumper.accepts(event.getObjectId())) {
				targets.add(Integer.valueOf(event.getObjectId()));
			}
		}

		log.debug("Valid targets: " + targets);
		log.debug("Got %d valid targets.", Integer.valueOf(targets.size()));

		return targets;
	}
}
