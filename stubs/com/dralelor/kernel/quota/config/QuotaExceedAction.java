// Stand-in for the platform's quota configuration: what happens when a quota is exceeded.
package com.dralelor.kernel.quota.config;

/**
 * Action taken when a quota limit is exceeded.
 */
public enum QuotaExceedAction
{
    /** Log a warning; the check answers false and the operation goes on. */
    warn,
    /** Throw a {@link com.dralelor.kernel.quota.QuotaExceededException}. */
    enforce
}
