/*
 * ClassDescriptor backed by a loaded Class, with field names found by index through FieldLookup.
 * It equals another LiveClassDescriptor or a bare Class for the same class, and hashes like that
 * Class.
 */
package eu.evmevex.agent;

import java.lang.reflect.Field;

public class LiveClassDescriptor implements ClassDescriptor {

    private Class javaClass;

    public LiveClassDescriptor(Class javaClass) {
        if (javaClass == null)
            throw new NullPointerException();
        this.javaClass = javaClass;
    }

    public Class getJavaClass() {
        return javaClass;
    }

    public String getName() {
        return javaClass.getName();
    }

    /**
     * An index that can't be resolved gives an empty string, not null.
     */
    public String getFieldName(int i) {
        Field f = FieldLookup.findField(javaClass, i);
        return f != null ? f.getName() : "";
    }

    /**
     * Equality with a bare Class holds only in this direction, since Class.equals never returns
     * true for a descriptor.
     */
    public boolean equals(Object c) {
        if (c == null)
            return false;
        if (c instanceof Class)
            return javaClass.equals(c);
        if (c instanceof LiveClassDescriptor)
            return javaClass.equals(((LiveClassDescriptor) c).javaClass);
        return false;
    }

    public int hashCode() {
        return javaClass.hashCode();
    }

    @Override
    public boolean isArray() {
        return javaClass.isArray();
    }

    @Override
    public Object getComponentType() {
        return javaClass.getComponentType();
    }
}
