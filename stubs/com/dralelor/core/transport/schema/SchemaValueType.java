// Stand-in for the platform's transport-record library: the schema type of a record property's value.
package com.dralelor.core.transport.schema;

import com.dralelor.core.transport.data.Records;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * The type of a value held by a record property. A plain instance stands for a scalar (String, a primitive or its box:
 * {@link #isPrimitive()} is true) or for any other Java type; the subclasses stand for records, arrays, lists, maps,
 * enums and decimals.
 */
public class SchemaValueType
{

    private final Class<?> javaType;

    private final boolean primitive;

    protected SchemaValueType(Class<?> javaType, boolean primitive)
    {
        this.javaType = javaType;
        this.primitive = primitive;
    }

    /**
     * Returns the schema type of the given Java type (a getter's generic return type).
     *
     * @param type the Java type
     * @return its schema type
     */
    public static SchemaValueType of(Type type)
    {
        if (type instanceof ParameterizedType)
        {
            ParameterizedType pt = (ParameterizedType) type;
            Class<?> raw = (Class<?>) pt.getRawType();
            Type[] args = pt.getActualTypeArguments();
            if (List.class.isAssignableFrom(raw))
            {
                return new SchemaListType(raw, of(args[0]));
            }
            if (Map.class.isAssignableFrom(raw))
            {
                return new SchemaMapType(raw, of(args[1]));
            }
            return of(raw);
        }
        if (type instanceof GenericArrayType)
        {
            SchemaValueType itemType = of(((GenericArrayType) type).getGenericComponentType());
            return new SchemaArrayType(Array.newInstance(itemType.getJavaType(), 0).getClass(), itemType);
        }
        if (type instanceof WildcardType)
        {
            return of(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable)
        {
            return of(((TypeVariable<?>) type).getBounds()[0]);
        }
        Class<?> c = (Class<?>) type;
        if (c == String.class || c.isPrimitive() || c == Boolean.class || c == Character.class
            || c == Byte.class || c == Short.class || c == Integer.class || c == Long.class
            || c == Float.class || c == Double.class)
        {
            return new SchemaValueType(c, true);
        }
        if (c == BigDecimal.class)
        {
            return new SchemaDecimalType();
        }
        if (c.isEnum())
        {
            return new SchemaEnumType(c.asSubclass(Enum.class));
        }
        if (c.isArray())
        {
            return new SchemaArrayType(c, of(c.getComponentType()));
        }
        if (List.class.isAssignableFrom(c))
        {
            return new SchemaListType(c, of(Object.class));
        }
        if (Map.class.isAssignableFrom(c))
        {
            return new SchemaMapType(c, of(Object.class));
        }
        if (Records.isRecordType(c))
        {
            return Records.recordType(c);
        }
        return new SchemaValueType(c, false);
    }

    /**
     * @return the Java type of the values
     */
    public Class<?> getJavaType()
    {
        return javaType;
    }

    /**
     * @return true for String, the primitives and their boxes
     */
    public boolean isPrimitive()
    {
        return primitive;
    }

    /**
     * @return true for a {@link SchemaRecordType}
     */
    public boolean isRecordType()
    {
        return false;
    }

    /**
     * @return true for a {@link SchemaMapType}
     */
    public boolean isMapType()
    {
        return false;
    }

    /**
     * @return true for a {@link SchemaListType}
     */
    public boolean isCollectionType()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return javaType.getSimpleName();
    }

}
