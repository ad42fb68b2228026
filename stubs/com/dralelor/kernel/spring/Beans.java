// Stand-in for the platform's Spring helpers: bean lookup in the kernel's container that tolerates absence.
package com.dralelor.kernel.spring;

import com.dralelor.kernel.Kernel;

/**
 * Lookup of kernel beans.
 */
public final class Beans
{
    private Beans()
    {
    }

    /**
     * @return the bean of the name, or null when the kernel is not booted, has no such bean, or the bean lives in the
     *         activity scope and no activity runs on this thread
     */
    public static Object findBean(String name)
    {
        return Kernel.isBooted() ? Kernel.getInstance().findBean(name) : null;
    }
}
