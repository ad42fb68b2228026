// Stand-in for the platform's transport-record library: the schema of a record, read from its Java interface.
package com.dralelor.core.transport.schema;

import com.dralelor.core.transport.data.CustomProperties;
import com.dralelor.core.transport.data.RecordStub;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The type of a record. A record type is a Java interface whose abstract methods are all getters (getX, or isX for
 * booleans) and setters (void setX(value), each with its getter); it may extend {@link CustomProperties}. Its
 * properties, sorted by name, are read lazily (so record types may refer to each other).
 */
public class SchemaRecordType extends SchemaValueType
{

    private static final Map<Class<?>, Boolean> RECORD_INTERFACES = new ConcurrentHashMap<>();

    private List<SchemaNativeProperty> properties;

    private Map<String, SchemaNativeProperty> byName;

    private Map<String, SchemaNativeProperty> byAccessor;

    public SchemaRecordType(Class<?> javaType)
    {
        super(javaType, false);
    }

    /**
     * @param c a class
     * @return true when the class is a record interface
     */
    public static boolean isRecordInterface(Class<?> c)
    {
        if (c == null || !c.isInterface() || c.isAnnotation() || c == RecordStub.class || c == CustomProperties.class)
        {
            return false;
        }
        return RECORD_INTERFACES.computeIfAbsent(c, k -> accessors(k) != null);
    }

    /**
     * @return the simple name of the record interface
     */
    public String getName()
    {
        return getJavaType().getSimpleName();
    }

    /**
     * @param javaName the Java name of a property
     * @return the property, or null when the record has none of that name
     */
    public SchemaNativeProperty getJavaProperty(String javaName)
    {
        init();
        return byName.get(javaName);
    }

    /**
     * @return all properties, sorted by name
     */
    public List<SchemaNativeProperty> getJavaProperties()
    {
        init();
        return properties;
    }

    /**
     * @param method a getter or setter of the record interface
     * @return its property, or null when the method is no accessor
     */
    public SchemaNativeProperty getAccessorProperty(Method method)
    {
        init();
        return byAccessor.get(method.getName());
    }

    @Override
    public boolean isRecordType()
    {
        return true;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    private synchronized void init()
    {
        if (properties != null)
        {
            return;
        }
        Map<String, Method[]> accessors = accessors(getJavaType());
        if (accessors == null)
        {
            throw new IllegalArgumentException("Not a record interface: " + getJavaType().getName());
        }
        List<SchemaNativeProperty> list = new ArrayList<>();
        Map<String, SchemaNativeProperty> names = new HashMap<>();
        Map<String, SchemaNativeProperty> methods = new HashMap<>();
        for (Map.Entry<String, Method[]> e : accessors.entrySet())
        {
            Method[] m = e.getValue();
            SchemaValueType valueType = SchemaValueType.of(m[0].getGenericReturnType());
            SchemaNativeProperty p = new SchemaNativeProperty(e.getKey(), valueType);
            list.add(p);
            names.put(p.getJavaName(), p);
            for (Method accessor : m)
            {
                if (accessor != null)
                {
                    methods.put(accessor.getName(), p);
                }
            }
        }
        byName = names;
        byAccessor = methods;
        properties = Collections.unmodifiableList(list);
    }

    /**
     * Reads the accessors of an interface: property name to {getter, isX getter if also present, setter}; null when
     * an abstract method is no accessor.
     */
    private static Map<String, Method[]> accessors(Class<?> c)
    {
        Map<String, Method[]> props = new TreeMap<>();
        List<Method> setters = new ArrayList<>();
        for (Method m : c.getMethods())
        {
            if (Modifier.isStatic(m.getModifiers()) || m.isDefault() || isForeign(m))
            {
                continue;
            }
            String n = m.getName();
            int argc = m.getParameterCount();
            Class<?> rt = m.getReturnType();
            if (argc == 0 && n.length() > 3 && n.startsWith("get") && rt != void.class)
            {
                Method[] a = props.computeIfAbsent(propertyName(n.substring(3)), k -> new Method[3]);
                if (a[0] != null)
                {
                    a[1] = a[0];
                }
                a[0] = m;
            }
            else if (argc == 0 && n.length() > 2 && n.startsWith("is") && (rt == boolean.class || rt == Boolean.class))
            {
                Method[] a = props.computeIfAbsent(propertyName(n.substring(2)), k -> new Method[3]);
                a[a[0] == null ? 0 : 1] = m;
            }
            else if (argc == 1 && n.length() > 3 && n.startsWith("set") && rt == void.class)
            {
                setters.add(m);
            }
            else
            {
                return null;
            }
        }
        for (Method s : setters)
        {
            Method[] a = props.get(propertyName(s.getName().substring(3)));
            if (a == null)
            {
                return null;
            }
            a[2] = s;
        }
        if (props.isEmpty() && !CustomProperties.class.isAssignableFrom(c))
        {
            return null;
        }
        return props;
    }

    private static boolean isForeign(Method m)
    {
        Class<?> d = m.getDeclaringClass();
        if (d == RecordStub.class || d == CustomProperties.class)
        {
            return true;
        }
        try
        {
            Object.class.getMethod(m.getName(), m.getParameterTypes());
            return true;
        }
        catch (NoSuchMethodException e)
        {
            return false;
        }
    }

    private static String propertyName(String s)
    {
        if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isUpperCase(s.charAt(1)))
        {
            return s;
        }
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

}
