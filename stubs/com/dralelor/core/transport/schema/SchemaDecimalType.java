// Stand-in for the platform's transport-record library: the schema type of decimal (BigDecimal) values.
package com.dralelor.core.transport.schema;

import java.math.BigDecimal;

/**
 * The type of a {@link BigDecimal} property.
 */
public class SchemaDecimalType extends SchemaValueType
{

    public SchemaDecimalType()
    {
        super(BigDecimal.class, false);
    }

}
