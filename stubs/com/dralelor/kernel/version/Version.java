// Stand-in for the platform's API version: a dotted number such as "16.1", compared numerically part by part.
package com.dralelor.kernel.version;

import java.util.Arrays;

/**
 * An API version. Parts are compared as numbers, missing parts count as 0 ("16" equals "16.0").
 */
public final class Version implements Comparable<Version>
{
    /** No valid version; equal only to itself and older than every other version. */
    public static final Version ILLEGAL = new Version();

    private final String name;

    private final int[] parts;

    /**
     * @throws IllegalArgumentException
     *             when the name is not a dotted sequence of numbers
     */
    public Version(String name)
    {
        this.name = name.trim();
        final String[] split = this.name.split("\\.", -1);
        int length = split.length;
        final int[] numbers = new int[length];
        for (int i = 0; i < length; i++)
        {
            try
            {
                numbers[i] = Integer.parseInt(split[i]);
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException("Illegal version: '" + name + "'");
            }
            if (numbers[i] < 0)
            {
                throw new IllegalArgumentException("Illegal version: '" + name + "'");
            }
        }
        while (length > 0 && numbers[length - 1] == 0)
        {
            length--;
        }
        this.parts = Arrays.copyOf(numbers, length);
    }

    private Version()
    {
        this.name = "ILLEGAL";
        this.parts = null;
    }

    @Override
    public int compareTo(Version other)
    {
        if (parts == null || other.parts == null)
        {
            return (parts == null ? 0 : 1) - (other.parts == null ? 0 : 1);
        }
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++)
        {
            final int a = i < parts.length ? parts[i] : 0;
            final int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b)
            {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
