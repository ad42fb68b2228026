/*
 * Tests the script profiler that Engine.setProfiling switches on. It checks hit counts and own and
 * total times per function, and four sort orders with ties broken by location. The text report is
 * also checked: it shows at most forty entries, then a note. Profiling is switched off after each
 * test so it does not carry into the next.
 */
package com.dralelor.core.script.internal.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralelor.core.script.EngineTestCase;
import com.dralelor.core.script.capi.ScriptLoader;
import com.dralelor.core.script.profiler.ScriptProfileEntry;
import com.dralelor.core.script.profiler.ScriptProfilerController;

import java.util.List;
import java.util.function.ToLongFunction;

import org.junit.After;
import org.junit.Test;

/**
 * The script profiler behind {@code Engine.setProfiling}.
 */
public class ScriptProfilerTest extends EngineTestCase
{
    /**
     * The first line of the text report, which the expected report is built on.
     */
    private static final String HEADER = "[Location]: [hits], [avg. own time], [avg. total time], [own time], [total time]\n\n";

    @After
    public void profilingOff()
    {
        engine.setProfiling(false);
    }

    @Test
    public void functionCalledNTimesHasNHitsAndItsCallerHoldsItsTime() throws Exception
    {
        engine.setProfiling(true);
        // inner sums 0 to 1999, which is 1999000; outer calls it n times and adds the results.
        write("app/scripts/calc.ds", "function inner() { var s = 0; for (var i = 0; i < 2000; i++) s += i; return s; }\n"
                        + "function outer(n) { var t = 0; for (var k = 0; k < n; k++) t += inner(); return t; }\n");
        // Five calls give 5 * 1999000 = 9995000.
        assertEquals(5 * 1999000, ((Number) new ScriptLoader("app", "scripts/calc.ds").callFunction(null, env, "outer", 5)).intValue());

        ScriptProfilerController controller = engine.getProfileController();
        List<ScriptProfileEntry> entries = controller.getResultByTotalTime(false);
        // Entries are keyed by cartridge, path, line and function name.
        ScriptProfileEntry inner = find(entries, "app:scripts/calc.ds:1 (inner())");
        ScriptProfileEntry outer = find(entries, "app:scripts/calc.ds:2 (outer())");
        assertEquals(5, inner.getHits());
        assertEquals(1, outer.getHits());
        assertTrue(inner.getTotalTime() > 0);
        // own time of outer = its total time less the time of its calls of inner (microseconds, rounded down)
        long rest = outer.getTotalTime() - inner.getTotalTime() - outer.getOwnTime();
        assertTrue(String.valueOf(rest), rest == 0 || rest == 1);
    }

    /**
     * Fails with the entry count when the location is missing.
     */
    private static ScriptProfileEntry find(List<ScriptProfileEntry> entries, String location)
    {
        for (ScriptProfileEntry entry : entries)
        {
            if (entry.getLocation().equals(location))
            {
                return entry;
            }
        }
        throw new AssertionError(location + " not in " + entries.size() + " entries");
    }

    @Test
    public void resultsAreSortedByTheirTimeThenLocation()
    {
        engine.setProfiling(true);
        // Twelve functions plus the top-level script make the 13 entries checked in assertSorted.
        eval(functions(12));
        ScriptProfilerController controller = engine.getProfileController();
        for (boolean ascending : new boolean[] { true, false })
        {
            assertSorted(controller.getResultByOwnTime(ascending), ScriptProfileEntry::getOwnTime, ascending);
            assertSorted(controller.getResultByTotalTime(ascending), ScriptProfileEntry::getTotalTime, ascending);
            assertSorted(controller.getResultByAverageOwnTime(ascending), ScriptProfileEntry::getAverageOwnTime, ascending);
            assertSorted(controller.getResultByAverageTotalTime(ascending), ScriptProfileEntry::getAverageTotalTime, ascending);
        }
    }

    private static void assertSorted(List<ScriptProfileEntry> entries, ToLongFunction<ScriptProfileEntry> time, boolean ascending)
    {
        assertEquals(13, entries.size());
        for (int i = 1; i < entries.size(); i++)
        {
            ScriptProfileEntry a = entries.get(i - 1);
            ScriptProfileEntry b = entries.get(i);
            // c is positive when the pair is in the requested direction. A tie is accepted only if
            // the locations ascend strictly, whichever direction the times are sorted in.
            long c = ascending ? time.applyAsLong(b) - time.applyAsLong(a) : time.applyAsLong(a) - time.applyAsLong(b);
            assertTrue(a.toLogString() + b.toLogString(), c > 0 || c == 0 && a.getLocation().compareTo(b.getLocation()) < 0);
        }
    }

    @Test
    public void reportShowsAtMostFortyEntriesLongestFirst()
    {
        engine.setProfiling(true);
        ScriptProfilerController controller = engine.getProfileController();
        // 39 functions and the top-level script: all 40 shown
        eval(functions(39));
        assertReport(controller, 40, "");

        // one more: the first 40 shown, then the note
        controller.resetProfiler();
        eval(functions(40));
        assertReport(controller, 41, "\n... more ...");
    }

    private static void assertReport(ScriptProfilerController controller, int count, String end)
    {
        List<ScriptProfileEntry> entries = controller.getResultByOwnTime(false);
        assertEquals(count, entries.size());
        StringBuilder report = new StringBuilder(HEADER);
        // The report holds the first 40 entries, so the list must have at least 40.
        for (ScriptProfileEntry entry : entries.subList(0, 40))
        {
            report.append(entry.toLogString());
        }
        assertEquals(report.append(end).toString(), controller.getResultByOwnTimeAsString());
    }

    /**
     * @return a script of n functions, one a line, and the calls of each, the function of line i running i loops
     */
    private static String functions(int n)
    {
        // Function fi loops i * 50 times, so f3 loops 150; the calls of all functions then follow
        // on one last line.
        StringBuilder script = new StringBuilder();
        for (int i = 1; i <= n; i++)
        {
            script.append("function f").append(i).append("() { var s = 0; for (var i = 0; i < ").append(i * 50)
                            .append("; i++) s += i; return s; }\n");
        }
        for (int i = 1; i <= n; i++)
        {
            script.append("f").append(i).append("();");
        }
        return script.toString();
    }
}
