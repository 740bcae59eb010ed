/*
 * Abstract view of a class: its name, its field names by numeric index, and its array component
 * type.
 */
package eu.evmevex.agent;

public interface ClassDescriptor {

    String getName();

    String getFieldName(int index);

    boolean isArray();

    Object getComponentType();
}
