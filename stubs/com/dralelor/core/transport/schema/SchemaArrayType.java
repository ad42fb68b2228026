// Stand-in for the platform's transport-record library: the schema type of Java array values.
package com.dralelor.core.transport.schema;

/**
 * The type of an array property (X[]).
 */
public class SchemaArrayType extends SchemaValueType
{

    private final SchemaValueType itemType;

    public SchemaArrayType(Class<?> javaType, SchemaValueType itemType)
    {
        super(javaType, false);
        this.itemType = itemType;
    }

    /**
     * @return the type of the array's items
     */
    public SchemaValueType getItemType()
    {
        return itemType;
    }

    @Override
    public String toString()
    {
        return itemType + "[]";
    }

}
