/*
 * Bridges the agent to native heap-tagging code and builds the reference dump. createReferenceDump
 * refuses to run while the RuntimeStatistic tracker thread is alive, prepares the target file and
 * directory, then has the native side write the dump and a sorted copy beside it. The remaining
 * static methods pass object tags and arrays straight to native code; only getClassByTag adds
 * Java-side checks on the result.
 */
package eu.evmevex.agent.collect;

import eu.evmevex.agent.Agent;
import eu.evmevex.agent.collect.stats.RuntimeStatistic;
import eu.evmevex.agent.tools.StopWatch;

import java.io.File;
import java.io.IOException;

public class GenCounter {
	public static int gcCount;
	
	public static int getGcCount() {
		return gcCount;
	}
	
	/**
	 * Call this only after the tracker thread has been stopped (for example through
	 * RuntimeStatistic.prepareDump), otherwise IllegalStateException is thrown before any file is
	 * touched.
	 */
	public static void createReferenceDump(String path) throws IOException {
		RuntimeStatistic statistic = Agent.getInstance().getStatistic();
		if (statistic.isTrackerAlive()) {
			throw new IllegalStateException("Do not create reference dump while statistics are still being collected!");
		}
		File file = new File(path);
		File dir = file.getAbsoluteFile().getParentFile();
		// An existing regular file at the path is deleted first; a directory at the same path is
		// left alone.
		if (file.exists() && file.isFile()) {
			if (!file.delete()) {
				throw new IOException("Cannot remove existing dump file: " + path);
			}
		}
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new IOException("Cannot create directories for dump file: " + path);
			}
		}
		// Class indexes are handed out from 1 upward, so getClassCount() equals the highest index;
		// one is added to that value here.
		createReferenceDumpInternal(path, statistic.getClassCount()+1);
		sortReferenceDump(path);
	}
	
	private static native void createReferenceDumpInternal(String path, int classCount);
	
	public static void sortReferenceDump(String path) {
		StopWatch.TaskTimer timer = StopWatch.getInstance().start("sortReferenceDump");
		// The sorted output always goes to the input path plus ".sorted", e.g. "heap.dump" gives
		// "heap.dump.sorted".
		sortReferenceDumpInternal(path, path+".sorted");
		timer.stop();
	}
	
	private static native void sortReferenceDumpInternal(String path, String sortedPath);
	
	/**
	 * Calculates retained heap sizes of the objects with the given tags.
	 * 
	 * @param objectTags object tags
	 * @param retainedSizes receives the computed sizes
	 */
	public native static void calculateRetainedHeap(long[] objectTags, long[] retainedSizes);
	
	public native static void calculateObjectsSizes(long[] objectTags, long[] sizes);
	
	public static native Object getObjectByTag(long tag);
    
	public static native boolean unsupportedEnv();
	
	/**
	 * Returns null when no object is found for the tag, and throws ClassCastException when the
	 * tagged object is not a Class.
	 */
	public static Class getClassByTag(long tag) {
		Object obj = getObjectByTag(tag);
		if (obj != null) {
			if (obj instanceof Class) {
				return (Class)obj;
			}
			else {
				throw new ClassCastException("Got " + obj.getClass().getName() + " instead of java.lang.Class");
			}
		}
		else {
			return null;
		}
	}
	
	public static native void tagMe(Object obj, Class clazz, long tag, long classTag);
	
	public static native String[] getClassFields(Class cls);
	
	public static native void dumpClassTags(String path);
	
	public static native void tagClass(Class cls, long tag);
	
	public native static void setStatus(int status);
}
