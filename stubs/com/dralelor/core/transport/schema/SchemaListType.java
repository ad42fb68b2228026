// Stand-in for the platform's transport-record library: the schema type of list values.
package com.dralelor.core.transport.schema;

/**
 * The type of a list property (List&lt;X&gt;).
 */
public class SchemaListType extends SchemaValueType
{

    private final SchemaValueType itemType;

    public SchemaListType(Class<?> javaType, SchemaValueType itemType)
    {
        super(javaType, false);
        this.itemType = itemType;
    }

    /**
     * @return the type of the list's items
     */
    public SchemaValueType getItemType()
    {
        return itemType;
    }

    @Override
    public boolean isCollectionType()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return "List<" + itemType + ">";
    }

}
