// Stand-in for the platform's quota configuration: the error of a missing or malformed quota setting.
package com.dralelor.kernel.quota.config;

/**
 * A quota setting is missing or malformed.
 */
public class QuotaConfigException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public QuotaConfigException(String message)
    {
        super(message);
    }
}
