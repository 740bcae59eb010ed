package eu.evmevex.agent;

/**
 * The one place that defines the layout of the 64-bit tags the agent and its native library put on
 * objects, and of the addresses and tags in a reference dump.
 *
 * <pre>
 * object tag set by the agent (bit 63 = 0):
 *   bits 62..32  allocation id = statistics index (31 bits):
 *                (allocation site hash &amp; 0x7FFF) &lt;&lt; 16 | class index (16 bits)
 *   bits 31..20  age: the GC generation the object was tagged in (bit 31 stays 0)
 *   bits 19..0   object index: the object's slot in its statistic, from 1
 * generated tag, set by the native library on objects the agent never tagged:
 *   bits 63..44  all ones (pid 0xFFFFF)
 *   bits 43..28  class index (16 bits)
 *   bits 27..0   serial, from 1
 * class tag, set on a Class object: its class index, 1..0xFFFF. The agent numbers the classes it
 *   sees from 1 (java.lang.Class is always 1); the native library numbers the rest after those.
 * root address: 0, the referrer of a record that no object holds.
 * </pre>
 *
 * The pid of a tag or address is its top 20 bits, its serial the low 28 bits.
 */
public class ObjectIds {

    /** Class index of java.lang.Class, the class of every class tag. */
    public static final int CLASS_OF_CLASSES = 1;

    static final int GENERATED_PID = 0xFFFFF;

    public static int createAllocationId(int siteHash, int classIndex) {
        return ((siteHash & 0x7FFF) << 16) | (classIndex & 0xFFFF);
    }

    public static long objectTag(int statisticsIndex, int age, int objectIndex) {
        return ((long) statisticsIndex << 32) | ((long) (age & 0x7FF) << 20) | (objectIndex & 0xFFFFF);
    }

    public static int getStatisticsIndex(long tag) {
        return (int) (tag >>> 32) & 0x7FFFFFFF;
    }

    public static int getObjectIndex(long tag) {
        return (int) (tag & 0xFFFFF);
    }

    public static int getAge(long tag) {
        return (int) (tag >>> 20) & 0x7FF;
    }

    /** The allocation id of an agent tag, -1 for a generated tag, 0 for a class tag or 0. */
    public static int getAllocationId(long tag) {
        return isGenerated(tag) ? -1 : getStatisticsIndex(tag);
    }

    public static int getType(long tag) {
        return getAllocationId(tag);
    }

    public static Integer rootOf(long tag) {
        return getAllocationId(tag);
    }

    public static int getClassIndexFromTag(long tag) {
        return (int) classIndexOf(tag);
    }

    /** The class index of the object that carries the tag; 0 for 0. */
    public static long classIndexOf(long tag) {
        if (tag == 0) {
            return 0;
        }
        if (isGenerated(tag)) {
            return (tag >>> 28) & 0xFFFF;
        }
        if (isClassTag(tag)) {
            return CLASS_OF_CLASSES;
        }
        return (tag >>> 32) & 0xFFFF;
    }

    public static Long classIdOf(long tag) {
        return classIndexOf(tag);
    }

    public static boolean isClassTag(long tag) {
        return tag > 0 && tag <= 0xFFFF;
    }

    public static int getClassTag(int allocationId) {
        return allocationId & 0xFFFF;
    }

    public static int toClassIndex(long allocationId) {
        return (int) (allocationId & 0xFFFF);
    }

    public static long fromInt(int value) {
        return value & 0xFFFFFFFFL;
    }

    public static int getPid(long address) {
        return (int) (address >>> 44);
    }

    public static int getSerial(long address) {
        return (int) (address & 0xFFFFFFF);
    }

    public static boolean isRootAddress(long address) {
        return address == 0;
    }

    public static boolean isGenerated(long tag) {
        return getPid(tag) == GENERATED_PID;
    }

    /** A tag with no object slot is not a tracked object. */
    public static boolean isExcludedTag(long tag) {
        return getObjectIndex(tag) == 0;
    }

    /** Class objects are never leak targets. */
    public static boolean isIgnoredTag(long tag) {
        return classIndexOf(tag) == CLASS_OF_CLASSES;
    }
}
