// Stand-in for the platform's transport-record library: a record property backed by Java getter and setter.
package com.dralelor.core.transport.schema;

import java.lang.reflect.Method;

/**
 * A record property as the record interface declares it: a getter (getX or isX) and an optional setter (setX).
 */
public class SchemaNativeProperty extends SchemaProperty
{

    private final Method readMethod;

    private final Method writeMethod;

    public SchemaNativeProperty(String javaName, SchemaValueType valueType, Method readMethod, Method writeMethod)
    {
        super(javaName, valueType);
        this.readMethod = readMethod;
        this.writeMethod = writeMethod;
    }

    /**
     * @return the Java bean name of the property (getFirstName: firstName)
     */
    public String getJavaName()
    {
        return getName();
    }

    /**
     * @return the getter
     */
    public Method getReadMethod()
    {
        return readMethod;
    }

    /**
     * @return the setter, or null for a read-only property
     */
    public Method getWriteMethod()
    {
        return writeMethod;
    }

}
