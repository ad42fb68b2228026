package com.dralelor.core.script.internal.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralelor.core.activity.ActivityType;
import com.dralelor.core.script.EngineTestCase;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;
import org.mozilla.javascript.DralelorRhino;

/**
 * The API profiler and its two JMX beans. Stock Rhino never calls {@code measureAPI}: the test calls it as the patched
 * Rhino does after a script's call of a Java method or constructor, with the start time of the call.
 */
public class APIProfilerTest extends EngineTestCase
{
    @After
    public void apiProfilerOff()
    {
        // The enabled flag is static, so it is cleared after each test; otherwise contexts made by
        // later tests would time their calls.
        APIProfiler.setEnabled(false);
    }

    @Test
    public void callsTimedInAContextShowInTheTopTotalAndTopAverageBeans() throws Exception
    {
        DralelorRhino rhino = DralelorRhino.getInstance();
        // the activity's context is made while the profiler is off: it records nothing
        assertEquals(2, ((Number) eval("var l = new dw.util.ArrayList(); l.add(1); l.size() + 1")).intValue());
        APIProfiler.setEnabled(true);
        // Started 9 ms before now, but this context was made with the profiler off, so the trim
        // call is never recorded and no third entry shows.
        rhino.measureAPI(String.class.getMethod("trim"), System.nanoTime() - 9000000);
        // Ending the activity releases its context.
        kernel.endActivity();

        // a context made while it is on times the calls and merges them into the shared table when released
        kernel.beginActivity(ActivityType.STOREFRONT);
        assertEquals(2, ((Number) eval("var l = new dw.util.ArrayList(); l.add(1); l.size() + 1")).intValue());
        for (int i = 0; i < 3; i++)
        {
            // Three calls of 20 ms each give count=3 and a total of at least 60 ms.
            rhino.measureAPI(ArrayList.class.getMethod("add", Object.class), System.nanoTime() - 20000000);
        }
        // One call of 40 ms ranks second by total (40 < 60) but first by average (40 > 20).
        rhino.measureAPI(ArrayList.class.getConstructor(int.class), System.nanoTime() - 40000000);
        // The calls stay in the context until it is released, so the shared table is still empty
        // here.
        assertEquals("", attribute("TopTotalAPIProfilerInfo", "TOTAL01"));
        kernel.endActivity();

        String add = "java.util.ArrayList.add(Object): count=3, total=";
        String ctor = "java.util.ArrayList(int): count=1, total=";
        assertTrue(attribute("TopTotalAPIProfilerInfo", "TOTAL01").startsWith(add));
        String ctorTotal = attribute("TopTotalAPIProfilerInfo", "TOTAL02");
        assertTrue(ctorTotal.startsWith(ctor));
        // 40 ms, in microseconds
        long micros = Long.parseLong(ctorTotal.substring(ctor.length(), ctorTotal.indexOf(" us")));
        // The upper bound leaves room for a slow run.
        assertTrue(ctorTotal, micros >= 40000 && micros < 1000000);
        assertEquals("", attribute("TopTotalAPIProfilerInfo", "TOTAL03"));
        assertTrue(attribute("TopAverageAPIProfilerInfo", "AVG01").startsWith(ctor));
        assertTrue(attribute("TopAverageAPIProfilerInfo", "AVG02").startsWith(add));
        assertEquals("", attribute("TopAverageAPIProfilerInfo", "AVG03"));
    }

    private static String attribute(String bean, String name) throws Exception
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        return (String) server.getAttribute(new ObjectName("dralelor:category=api,name=" + bean), name);
    }
}
