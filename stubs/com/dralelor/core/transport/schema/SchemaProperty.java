// Stand-in for the platform's transport-record library: a property of a record schema.
package com.dralelor.core.transport.schema;

/**
 * A named, typed property of a record.
 */
public class SchemaProperty
{

    private final String name;

    private final SchemaValueType valueType;

    public SchemaProperty(String name, SchemaValueType valueType)
    {
        this.name = name;
        this.valueType = valueType;
    }

    /**
     * @return the name of the property
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the type of the property's values
     */
    public SchemaValueType getValueType()
    {
        return valueType;
    }

    @Override
    public String toString()
    {
        return name + ": " + valueType;
    }

}
