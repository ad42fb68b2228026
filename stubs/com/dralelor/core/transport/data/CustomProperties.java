// Stand-in for the platform's transport-record library: free-form properties of a record.
package com.dralelor.core.transport.data;

/**
 * A record interface extends this to hold properties its schema does not name (scripts see them as c_name).
 */
public interface CustomProperties
{

    /**
     * @param name the name of the custom property
     * @return its value, or null
     */
    Object customGet(String name);

    /**
     * @param name the name of the custom property
     * @param value its value; null removes it
     */
    void customSet(String name, Object value);

}
