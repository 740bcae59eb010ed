/*
 * Resolves tags to loaded classes through GenCounter.getClassByTag and caches hits in a static map
 * shared by every instance and subclass. When the class tag resolves to Class itself, the object
 * tag is resolved instead, so a Class object describes the class it stands for.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.collect.GenCounter;
import eu.evmevex.agent.tools.StopWatch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OnlineClassResolver implements ClassResolver {

	private static Map classCache = new ConcurrentHashMap();

	private static StopWatch stopWatch = StopWatch.getInstance();

	@Override
	public ClassDescriptor resolve(long classTag, long tag) {
		StopWatch.TaskTimer time = stopWatch.start("Online getClassByTag");

		Class javaClass = lookupClass(classTag);
		if (javaClass == Class.class) {
			javaClass = lookupClass(tag);
		}

		time.stop();
		return (javaClass == null) ? null : new LiveClassDescriptor(javaClass);
	}

	/**
	 * Id 0 is never resolved. On a cache miss, the id is tried as given and then through
	 * ObjectIds.fromInt on its low 32 bits. A hit is cached under the id that was tried, so a
	 * fallback hit is cached under the converted id rather than the original. Misses are not
	 * cached.
	 */
	private Class lookupClass(long id) {
		if (id == 0) {
			return null;
		}

		Class cachedClass = (Class) classCache.get(id);
		if (cachedClass == null) {
			cachedClass = loadClassByTag(id);
			if (cachedClass == null) {
				cachedClass = loadClassByTag(ObjectIds.fromInt((int) id));
			}
		}
		return cachedClass;
	}

	private Class loadClassByTag(long id) {
		Class javaClass = GenCounter.getClassByTag(id);
		if (javaClass != null) {
			classCache.put(id, javaClass);
		}
		return javaClass;
	}
}
