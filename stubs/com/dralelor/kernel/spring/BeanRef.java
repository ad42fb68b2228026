// Stand-in for the platform's Spring helpers: a reference to a kernel bean by name, looked up on each use.
package com.dralelor.kernel.spring;

/**
 * A reference to a kernel bean, safe to keep in static or long-lived fields: each {@link #get()} looks the bean up, so
 * an activity scoped bean is the one of the current activity.
 */
public class BeanRef<T>
{
    private final String name;

    public BeanRef(String name)
    {
        this.name = name;
    }

    /**
     * @return the bean, or null when it is not available (see {@link Beans#findBean(String)})
     */
    @SuppressWarnings("unchecked")
    public T get()
    {
        return (T) Beans.findBean(name);
    }
}
