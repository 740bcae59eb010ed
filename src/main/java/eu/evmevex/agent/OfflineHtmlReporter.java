/*
 * HTML reporter that works from the context's dump and birth place store without preparing extra
 * output. The leaking object count is the number of dump records for the allocation, the
 * allocation site comes from the store, heap info and an added warning message are fixed
 * templates, and retained size is always 0. Each holding reference is rendered as the dotted class
 * name, highlighted and indented by the given shift in pixels.
 */
package eu.evmevex.agent;

import java.io.FileNotFoundException;
import java.util.Map;

public class OfflineHtmlReporter extends AbstractHtmlReporter {
	
	Dump instanceIndex;
	BirthPlaceStore birthPlaceStore;
	
	
	public OfflineHtmlReporter(AgentContext context) throws FileNotFoundException {
		super(context.getClassResolver());
		this.instanceIndex = context.getDump();
		this.birthPlaceStore = context.getBirthPlaceStore();
	}




	@Override
	protected void prepareOutput(Map<Integer, Candidates> pathsByRoot) {
		// Do nothing
	}
	

	@Override
	protected String leakingObjectsCount(Integer allocationId) {
		return String.valueOf(instanceIndex.getRecordsOfType(allocationId).size());
	}


	@Override
	protected AllocationSite allocationSite(Integer allocationId) {
		return birthPlaceStore.getBirthPlace(allocationId);
	}
	
	@Override
	protected Long retainedSize(Integer allocationId) {
		return 0L;
	}


	@Override
	protected String heapInfo(Map<Integer, Candidates> results) {
		return loadTemplate("heapInfoOffline");
	}


	@Override
	protected String renderReference(ClassDescriptor descriptor, DumpRecord record, int shift) {
		return String.format("<p style=\"margin-left:%dpx\">in <span class=\"highlight\">%s</span></p>", 
				shift, toDottedName(descriptor.getName()));
	}
	
	@Override
	protected String messages() {
		return loadTemplate("offlineWarning");
	}	

	

	
}
