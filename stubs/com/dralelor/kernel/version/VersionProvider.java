// Stand-in for the platform's version provider: the API version the current code runs in (settable).
package com.dralelor.kernel.version;

/**
 * Holds the current API version and tells whether a versioned API member ({@code @APIVersion(from, until)}) is
 * visible in it. A null current version stands for the newest one.
 */
public class VersionProvider
{
    private volatile Version currentVersion;

    /**
     * @return the current version, or null for the newest
     */
    public Version getCurrentVersion()
    {
        return currentVersion;
    }

    public void setCurrentVersion(Version currentVersion)
    {
        this.currentVersion = currentVersion;
    }

    /**
     * As in {@code @APIVersion}: {@code from} is the last version before the member applies, {@code until} the first
     * after it; so the member is enabled when from &lt; current &lt; until. A null bound is no bound.
     */
    public boolean isEnabled(Version from, Version until)
    {
        final Version current = currentVersion;
        if (current == null)
        {
            return until == null;
        }
        return (from == null || current.compareTo(from) > 0) && (until == null || current.compareTo(until) < 0);
    }
}
