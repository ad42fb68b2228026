// Stand-in for the platform's transport-record library: a record property backed by Java getter and setter.
package com.dralelor.core.transport.schema;

/**
 * A record property as the record interface declares it: a getter (getX or isX) and an optional setter (setX).
 */
public class SchemaNativeProperty extends SchemaProperty
{

    public SchemaNativeProperty(String javaName, SchemaValueType valueType)
    {
        super(javaName, valueType);
    }

    /**
     * @return the Java bean name of the property (getFirstName: firstName)
     */
    public String getJavaName()
    {
        return getName();
    }

}
