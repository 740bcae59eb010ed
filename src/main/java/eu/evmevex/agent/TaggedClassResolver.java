/*
 * Adds a last resort to class-tag resolution. If no class is found and the object tag is nonzero,
 * the tagged object is fetched through GenCounter and described by its runtime class. Only
 * class-tag hits are cached, so this fallback runs again on every call that needs it.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.collect.GenCounter;
import eu.evmevex.agent.tools.StopWatch;

public class TaggedClassResolver extends OnlineClassResolver {

    @Override
    public ClassDescriptor resolve(long classTag, long tag) {
        ClassDescriptor cd = super.resolve(classTag, tag);
        if (cd == null && tag != 0) {
            StopWatch stopWatch = StopWatch.getInstance();
            stopWatch.start("getObjectByTag");
            Object object = GenCounter.getObjectByTag(tag);
            if (object != null) {
                cd = new LiveClassDescriptor(object.getClass());
            }
            stopWatch.stop("getObjectByTag");
        }
        return cd;
    }
}
