/*
 * Turns a numeric field index into a reflected Field by laying out, in a fixed order, the field
 * names GenCounter reports for each type. All interfaces come first, then the superclass chain
 * from the root down to the class itself. The index counts across that combined list, so field 0
 * is the first field of the first type that has any.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.collect.GenCounter;
import eu.evmevex.agent.log.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class FieldLookup {

    private static final Logger log = Logger.getLogger(FieldLookup.class);

	/**
	 * Adds up field counts type by type. When fieldId falls below the running total, the local
	 * position is the type's count minus the overshoot. For example, with counts 2 then 3 and
	 * fieldId 3, the totals are 2 and then 5, and localIndex = 3 - (5 - 3) = 1, the second field
	 * of the second type. Types for which GenCounter returns null add nothing. Reflection failures
	 * are printed and then end in the same warning and null result as an index past the end.
	 */
	public static Field findField(Class<?> c, int fieldId) {
	    List<?> classes = getTypeHierarchy(c);
	    int totalFields = 0;
        try {
            for (Iterator i = classes.iterator(); i.hasNext();) {
                Class currentClass = (Class) i.next();
                String fields[] = GenCounter.getClassFields(currentClass);
                if (fields != null) {
                    totalFields += fields.length;
                    if (fieldId < totalFields) {
                        int localIndex = fields.length - (totalFields - fieldId);
                        String name = fields[localIndex];
                        return currentClass.getDeclaredField(name);
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
	    
	    log.warn("Couldn't find field %d for class %s", fieldId, c.getName());
		return null;
	}

    /**
     * Interfaces come before classes because the class chain is appended to the end of the
     * interface list.
     */
    public static List getTypeHierarchy(Class<?> clazz) {
        List classes = getSuperclassChain(clazz);
        List interfaces = collectInterfaces(classes);
        interfaces.addAll(classes);
        return interfaces;
    }

    /**
     * The LinkedHashSet drops interfaces reached through more than one class and keeps first-seen
     * order.
     */
    public static List collectInterfaces(List classes) {
        Set interfaces = new LinkedHashSet();

        for (Iterator i = classes.iterator(); i.hasNext();) {
            addInterfaces((Class) i.next(), interfaces);
        }

        return new ArrayList(interfaces);
    }

    /**
     * Depth-first: each interface's super-interfaces are added before the interface itself, so
     * parents come before children unless they were already present.
     */
    private static void addInterfaces(Class interfaceClass, Set interfaces) {
        Class[] typeInterfaces = interfaceClass.getInterfaces();

        for (int i = 0; i < typeInterfaces.length; i++) {
            addInterfaces(typeInterfaces[i], interfaces);
            interfaces.add(typeInterfaces[i]);
        }
    }

    /**
     * Pushes the class and each superclass, then pops them. This gives root-first order, so
     * ArrayList yields Object, AbstractCollection, AbstractList, ArrayList. An interface yields
     * just itself.
     */
    public static List getSuperclassChain(Class clazz) {
        List classes = new LinkedList();
        Stack reversed = new Stack();
        Class cursor = clazz;

        do {
            reversed.push(cursor);
        } while ((cursor = cursor.getSuperclass()) != null);

        while (reversed.size() > 0) {
            classes.add(reversed.pop());
        }
        return classes;
    }

}
