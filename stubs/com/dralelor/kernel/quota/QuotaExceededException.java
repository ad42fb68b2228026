// Stand-in for the platform's quotas: the error thrown when an enforced quota is exceeded.
package com.dralelor.kernel.quota;

/**
 * An enforced quota was exceeded. Unchecked: thrown from a script API method, Rhino hands it to the script as a
 * Java exception (catchable there; otherwise the script ends with it).
 */
public class QuotaExceededException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final String quotaName;

    public QuotaExceededException(String quotaName, String message)
    {
        super(message);
        this.quotaName = quotaName;
    }

    /**
     * @return the id of the quota, e.g. {@code api.jsStringLength}
     */
    public String getQuotaName()
    {
        return quotaName;
    }
}
