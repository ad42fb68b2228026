// Stand-in for the platform's transport-record library: creating records and reading their schemas.
package com.dralelor.core.transport.data;

import com.dralelor.core.transport.schema.SchemaEnumType;
import com.dralelor.core.transport.schema.SchemaNativeProperty;
import com.dralelor.core.transport.schema.SchemaRecordType;
import com.dralelor.core.transport.schema.SchemaValueType;

import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Records: typed data objects. A record type is a Java interface of getters and setters (see
 * {@link SchemaRecordType}); {@link #newRecord(Class)} makes a record of it, a dynamic proxy that implements the
 * interface and {@link RecordStub} (and {@link CustomProperties} when the interface extends it). Its equals and
 * hashCode are those of identity; toString is {@link #toJson(RecordStub)}.
 */
public final class Records
{

    private static final Map<Class<?>, SchemaRecordType> TYPES = new ConcurrentHashMap<>();

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Records()
    {
    }

    /**
     * Makes an empty record.
     *
     * @param recordInterface a record interface
     * @return the new record
     * @throws IllegalArgumentException when the class is no record interface
     */
    public static <T> T newRecord(Class<T> recordInterface)
    {
        SchemaRecordType type = recordType(recordInterface);
        Class<?>[] interfaces = RecordStub.class.isAssignableFrom(recordInterface)
            ? new Class<?>[] {recordInterface}
            : new Class<?>[] {recordInterface, RecordStub.class};
        Object proxy = Proxy.newProxyInstance(recordInterface.getClassLoader(), interfaces, new RecordHandler(type));
        return recordInterface.cast(proxy);
    }

    /**
     * @param obj an object, or null
     * @return true when the object is a record
     */
    public static boolean isRecord(Object obj)
    {
        return obj instanceof RecordStub;
    }

    /**
     * @param c a class, or null
     * @return true when the class is a record interface
     */
    public static boolean isRecordType(Class<?> c)
    {
        return SchemaRecordType.isRecordInterface(c);
    }

    /**
     * @param recordInterface a record interface
     * @return its schema (one per interface)
     * @throws IllegalArgumentException when the class is no record interface
     */
    public static SchemaRecordType recordType(Class<?> recordInterface)
    {
        if (!isRecordType(recordInterface))
        {
            throw new IllegalArgumentException("Not a record interface: " + recordInterface);
        }
        return TYPES.computeIfAbsent(recordInterface, SchemaRecordType::new);
    }

    /**
     * @param record a record, or a record interface
     * @return the schema of the record
     */
    public static SchemaRecordType recordType(Object record)
    {
        if (record instanceof Class)
        {
            return recordType((Class<?>) record);
        }
        return asStub(record).recordSchemaType();
    }

    /**
     * @param record a record
     * @return the record's generic view (the record itself)
     * @throws IllegalArgumentException when the object is no record
     */
    public static RecordStub asStub(Object record)
    {
        if (!isRecord(record))
        {
            throw new IllegalArgumentException("Not a record: " + (record == null ? null : record.getClass().getName()));
        }
        return (RecordStub) record;
    }

    /**
     * Writes a record as JSON: its non-null properties sorted by name, then its custom properties as c_name. Nested
     * records and maps become objects, lists and arrays arrays, enums their symbols, decimals numbers.
     *
     * @param record a record
     * @return the JSON text
     */
    public static String toJson(RecordStub record)
    {
        try
        {
            return MAPPER.writeValueAsString(toPlain(record));
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot write record as JSON", e);
        }
    }

    /**
     * Turns a value into maps, lists and scalars for Jackson.
     */
    private static Object toPlain(Object value)
    {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
            || value instanceof Date)
        {
            return value;
        }
        if (value instanceof RecordStub)
        {
            RecordStub stub = (RecordStub) value;
            Map<String, Object> json = new LinkedHashMap<>();
            for (SchemaNativeProperty p : stub.recordSchemaType().getJavaProperties())
            {
                Object v = stub.recordPropertyGet(p);
                if (v != null)
                {
                    json.put(p.getJavaName(), toPlain(v));
                }
            }
            if (Proxy.isProxyClass(stub.getClass()) && Proxy.getInvocationHandler(stub) instanceof RecordHandler)
            {
                for (Map.Entry<String, Object> e : ((RecordHandler) Proxy.getInvocationHandler(stub)).custom.entrySet())
                {
                    json.put("c_" + e.getKey(), toPlain(e.getValue()));
                }
            }
            return json;
        }
        if (value instanceof Enum)
        {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map)
        {
            Map<String, Object> json = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
            {
                json.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
            }
            return json;
        }
        if (value instanceof Collection || value.getClass().isArray())
        {
            List<Object> json = new ArrayList<>();
            if (value instanceof Collection)
            {
                for (Object item : (Collection<?>) value)
                {
                    json.add(toPlain(item));
                }
            }
            else
            {
                for (int i = 0; i < Array.getLength(value); i++)
                {
                    json.add(toPlain(Array.get(value, i)));
                }
            }
            return json;
        }
        return value.toString();
    }

    /**
     * The behaviour of a record: its values by property name and its custom properties.
     */
    private static final class RecordHandler implements InvocationHandler
    {

        private final SchemaRecordType type;

        private final Map<String, Object> values = new HashMap<>();

        private final Map<String, Object> custom = new LinkedHashMap<>();

        RecordHandler(SchemaRecordType type)
        {
            this.type = type;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            String name = method.getName();
            Class<?> declarer = method.getDeclaringClass();
            if (declarer == Object.class)
            {
                switch (name)
                {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return toJson((RecordStub) proxy);
                }
            }
            if (method.isDefault())
            {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            if (declarer == RecordStub.class)
            {
                switch (name)
                {
                    case "recordSchemaType":
                        return type;
                    case "recordPropertyGet":
                        return get(own((SchemaNativeProperty) args[0]));
                    default:
                        set(own((SchemaNativeProperty) args[0]), args[1]);
                        return null;
                }
            }
            if (declarer == CustomProperties.class)
            {
                if ("customGet".equals(name))
                {
                    return custom.get((String) args[0]);
                }
                if (args[1] == null)
                {
                    custom.remove((String) args[0]);
                }
                else
                {
                    custom.put((String) args[0], args[1]);
                }
                return null;
            }
            SchemaNativeProperty p = type.getAccessorProperty(method);
            if (p == null)
            {
                throw new UnsupportedOperationException(method.toString());
            }
            if (args == null || args.length == 0)
            {
                return get(p);
            }
            set(p, args[0]);
            return null;
        }

        private SchemaNativeProperty own(SchemaNativeProperty property)
        {
            SchemaNativeProperty p = type.getJavaProperty(property.getJavaName());
            if (p == null)
            {
                throw new IllegalArgumentException("Record type " + type.getName() + " has no property " + property);
            }
            return p;
        }

        private Object get(SchemaNativeProperty p)
        {
            Object value = values.get(p.getJavaName());
            Class<?> javaType = p.getValueType().getJavaType();
            if (value == null && javaType.isPrimitive())
            {
                return Array.get(Array.newInstance(javaType, 1), 0);
            }
            return value;
        }

        private void set(SchemaNativeProperty p, Object value)
        {
            values.put(p.getJavaName(), coerce(p, value));
        }

        /**
         * Fits a value to a property: numbers to its number type, symbols to its enum; else the value must be of its
         * type.
         */
        private Object coerce(SchemaNativeProperty p, Object value)
        {
            if (value == null)
            {
                return null;
            }
            SchemaValueType valueType = p.getValueType();
            Class<?> javaType = MethodType.methodType(valueType.getJavaType()).wrap().returnType();
            Object result = value;
            if (valueType instanceof SchemaEnumType && value instanceof String)
            {
                Enum<?> e = ((SchemaEnumType) valueType).getEnum((String) value);
                result = e == null ? value : e;
            }
            else if (value instanceof Number && !javaType.isInstance(value))
            {
                result = toNumber((Number) value, javaType);
            }
            if (!javaType.isInstance(result))
            {
                throw new IllegalArgumentException("Cannot set " + type.getName() + "." + p.getJavaName() + " ("
                    + valueType + ") to " + value + " (" + value.getClass().getName() + ")");
            }
            return result;
        }

        private static Object toNumber(Number n, Class<?> javaType)
        {
            if (javaType == BigDecimal.class)
            {
                return n instanceof BigInteger ? new BigDecimal((BigInteger) n) : new BigDecimal(n.toString());
            }
            if (javaType == Integer.class)
            {
                return n.intValue();
            }
            if (javaType == Long.class)
            {
                return n.longValue();
            }
            if (javaType == Double.class)
            {
                return n.doubleValue();
            }
            if (javaType == Float.class)
            {
                return n.floatValue();
            }
            if (javaType == Short.class)
            {
                return n.shortValue();
            }
            if (javaType == Byte.class)
            {
                return n.byteValue();
            }
            return n;
        }

    }

}
