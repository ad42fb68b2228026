// Stand-in for the platform's transport-record library: the schema type of map values.
package com.dralelor.core.transport.schema;

/**
 * The type of a map property (Map&lt;String, X&gt;).
 */
public class SchemaMapType extends SchemaValueType
{

    private final SchemaValueType itemType;

    public SchemaMapType(Class<?> javaType, SchemaValueType itemType)
    {
        super(javaType, false);
        this.itemType = itemType;
    }

    /**
     * @return the type of the map's values (the keys are strings)
     */
    public SchemaValueType getItemType()
    {
        return itemType;
    }

    @Override
    public boolean isMapType()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return "Map<String, " + itemType + ">";
    }

}
