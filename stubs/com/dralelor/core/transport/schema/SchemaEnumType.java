// Stand-in for the platform's transport-record library: the schema type of enum values.
package com.dralelor.core.transport.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The type of an enum property. The symbols are the names of the enum's constants.
 */
@SuppressWarnings("rawtypes")
public class SchemaEnumType extends SchemaValueType
{

    private final List<String> symbols = new ArrayList<>();

    public SchemaEnumType(Class<? extends Enum> javaType)
    {
        super(javaType, false);
        for (Enum e : javaType.getEnumConstants())
        {
            symbols.add(e.name());
        }
    }

    /**
     * @param e an enum constant, or null
     * @return its symbol, or null
     */
    public Object getSymbol(Enum e)
    {
        return e == null ? null : e.name();
    }

    /**
     * @param symbol a symbol
     * @return the enum constant of the symbol, or null when there is none
     */
    public Enum getEnum(String symbol)
    {
        int index = symbol == null ? -1 : symbols.indexOf(symbol);
        return index < 0 ? null : (Enum) getJavaType().getEnumConstants()[index];
    }

    /**
     * @return all symbols in declaration order
     */
    public List<String> getSymbols()
    {
        return Collections.unmodifiableList(symbols);
    }

    @Override
    public String toString()
    {
        return getJavaType().getName();
    }

}
