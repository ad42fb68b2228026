/*
 * Tests quotas both through scripts and through the Rhino quota hooks, after tightening chosen
 * quota settings for the length of one test. limit() records the setting each quota had before the
 * test first changed it, and restoreLimits() puts those settings back after every test. Script
 * tests wrap each call that should fail in TRY's q(), so every outcome, value or error text, lands
 * in one joined string compared at the end. assertQuota expects a QuotaExceededException that
 * carries the given quota name. The method-quota tests switch the kernel's activity between calls,
 * because call counts depend on the current activity.
 */
package com.dralelor.core.script.internal.quota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralelor.core.activity.ActivityType;
import com.dralelor.core.script.EngineTestCase;
import com.dralelor.core.script.annotations.ScriptLimit;
import com.dralelor.core.script.annotations.ScriptQuota;
import com.dralelor.core.script.annotations.ScriptQuotaRef;
import com.dralelor.core.script.capi.EvalScope;
import com.dralelor.kernel.quota.QuotaExceededException;
import com.dralelor.kernel.quota.config.QuotaConfig;
import com.dralelor.kernel.quota.config.QuotaConfigException;
import com.dralelor.kernel.quota.config.QuotaExceedAction;
import com.dralelor.kernel.quota.config.QuotaSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.mozilla.javascript.DralelorRhinoQuota;
import org.mozilla.javascript.DralelorRhinoQuota.ScriptCallQuota;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class QuotaTest extends EngineTestCase
{
    /** Runs f() in a script and answers its result, or the message of its error. */
    private static final String TRY = "function q(f) { try { return f(); } catch (e) { return e.message.replace(/ \\(activity.*/, ''); } }\n";

    /**
     * Keyed by quota id, this holds the setting in force before the test first touched that id.
     */
    private final Map<String, QuotaSetting> saved = new HashMap<String, QuotaSetting>();

    private QuotaConfig config()
    {
        return (QuotaConfig) kernel.getBean(QuotaConfig.BEAN_NAME);
    }

    /** Sets a quota for this test (as a line of quotas.properties); {@link #restoreLimits()} puts back the shipped one. */
    private void limit(String id, String spec)
    {
        // Only the first call per id saves a setting. A second limit() on the same id would
        // otherwise save the test's own value, and the shipped setting would be lost.
        if (!saved.containsKey(id))
        {
            saved.put(id, config().getQuotaSetting(id));
        }
        config().putQuotaSetting(QuotaConfig.parse(id, spec));
    }

    @After
    public void restoreLimits()
    {
        // Only quotas passed to limit() are written back. Every other quota keeps its setting.
        for (QuotaSetting setting : saved.values())
        {
            config().putQuotaSetting(setting);
        }
    }

    @Test
    public void addingPastCollectionSizeIsStopped()
    {
        limit("api.dw.util.collectionSize", "DEFAULT:1000;action=enforce");
        EvalScope scope = scope();
        scope.put("javaList", new ArrayList<Object>(Collections.nCopies(1001, "x")));
        // With a limit of 1000, fill(l, 1000) gives 1000, and one more add would make 1001 and
        // fails. l stays at 1000. addAll onto a one-element list would reach 1 + 1000 = 1001 and
        // fails. Filling the map fails at the 1001st put, so m.size() is 1000. asList(0, 1000) of
        // the 1001-element Java list passes, while asList() of all of it fails.
        Object result = scope.eval(TRY
                        + "function fill(c, n, put) { for (var i = 0; i < n; i++) put ? c.put(i, i) : c.add(i); return c.size(); }"
                        + "var l = new dw.util.ArrayList(), m = new dw.util.HashMap();"
                        + "[fill(l, 1000), q(function() { return l.add(0); }), l.size(),"
                        + " q(function() { return new dw.util.ArrayList('x').addAll(l); }),"
                        + " q(function() { return fill(m, 1001, true); }), m.size(),"
                        + " javaList.iterator().asList(0, 1000).size(), q(function() { return javaList.iterator().asList(); })"
                        + "].join('|')", "test.js");

        String error = "com.dralelor.kernel.quota.QuotaExceededException: Quota api.dw.util.collectionSize exceeded: limit 1000, value 1001";
        assertEquals("1000|" + error + "|1000|" + error + "|" + error + "|1000|1000|" + error, result);
    }

    @Test
    public void moreLiveCollectionsThanCollectionCountAreStopped()
    {
        limit("api.dw.util.collectionCount", "DEFAULT:600;action=enforce");
        // Seven hundred creations are attempted against a limit of 600. The 601st fails, so kept
        // holds exactly 600 lists.
        Object result = scope().eval(TRY + "var kept = [];"
                        + "q(function() { for (var i = 0; i < 700; i++) kept.push(new dw.util.ArrayList()); }) + '|' + kept.length",
                        "test.js");

        assertEquals("com.dralelor.kernel.quota.QuotaExceededException: Quota api.dw.util.collectionCount exceeded: limit 600, value 601|600",
                        result);
    }

    @Test
    public void readerStopsPastItsLimits()
    {
        limit("api.dw.io.Reader.read().length", "DEFAULT:5;action=enforce");
        limit("api.dw.io.Reader.getString().length", "DEFAULT:5;action=enforce");
        limit("api.dw.io.Reader.getLines().size", "DEFAULT:2;action=enforce");
        // Each limited call asks for one more than its limit: read(6) and a six-character
        // getString() against 5, and three lines against a getLines() limit of 2. The calls
        // exactly at the limit pass.
        Object result = eval(TRY + "function r(s) { return new dw.io.Reader(s); }"
                        + "[r('abcdef').read(5), q(function() { return r('abcdef').read(6); }),"
                        + " r('abcde').getString(), q(function() { return r('abcdef').getString(); }),"
                        + " r('a\\nb').getLines().size(), q(function() { return r('a\\nb\\nc').getLines(); })].join('|')");

        String error = "com.dralelor.kernel.quota.QuotaExceededException: Quota api.dw.io.Reader.";
        assertEquals("abcde|" + error + "read().length exceeded: limit 5, value 6|abcde|" + error
                        + "getString().length exceeded: limit 5, value 6|2|" + error
                        + "getLines().size exceeded: limit 2, value 3", result);
    }

    @Test
    public void rhinoSizeHooksStopPastTheirLimits()
    {
        DralelorRhinoQuota hooks = DralelorRhinoQuota.getInstance();
        limit("api.jsStringLength", "DEFAULT:60000;action=enforce");
        char[] chars = new char[60000];
        // 60000 characters is exactly the limit, and 30000 + 30000 concatenated reaches the same
        // total, so both pass. Adding one character makes 60001 and fails.
        assertTrue(hooks.quotaStringLength(new String(chars)));
        assertTrue(hooks.quotaStringConcat(new StringBuilder(new String(chars, 0, 30000)), new String(chars, 0, 30000)));
        assertQuota("api.jsStringLength", () -> hooks.quotaStringLength(new String(chars) + "x"));
        assertQuota("api.jsStringLength", () -> hooks.quotaStringConcat(new String(chars), "x"));

        // These quotas are not changed by limit(), so the test relies on their configured limits.
        // Each one is checked at its bound and one past it.
        assertTrue(hooks.quotaObjectSize(2000));
        assertQuota("api.jsObjectSize", () -> hooks.quotaObjectSize(2001));
        assertTrue(hooks.quotaArraySize(20000));
        assertQuota("api.jsArraySize", () -> hooks.quotaArraySize(20001));
        assertTrue(hooks.quotaXMLfromString(10000000));
        assertQuota("api.jsXMLfromString", () -> hooks.quotaXMLfromString(10000001));
        assertTrue(hooks.quotaXMLSize(10000000));
        assertQuota("api.jsXMLSize", () -> hooks.quotaXMLSize(10000001));
    }

    @Test
    public void objectCountStopsPastTheLimit()
    {
        eval("1"); // enters the activity's script context, which counts the objects
        DralelorRhinoQuota hooks = DralelorRhinoQuota.getInstance();
        limit("api.jsObjectCount", "DEFAULT:10000;action=enforce");
        java.util.List<Scriptable> kept = new ArrayList<Scriptable>();
        boolean answer = true;
        // The loop creates exactly the 10000 objects the limit allows. kept keeps each one
        // referenced, and &= makes any false answer fail the assertTrue below. The next creation
        // is the 10001st.
        for (int i = 0; i < 10000; i++)
        {
            kept.add(new NativeObject());
            answer &= hooks.quotaObjectCreate(kept.get(i));
        }
        assertTrue(answer);
        assertQuota("api.jsObjectCount", () -> hooks.quotaObjectCreate(new NativeObject()));
    }

    public static class Api
    {
        /**
         * The default limit is 2 and STOREFRONT gets 1. The test expects one allowed call in the
         * activity it starts in. In a JOB activity, which has no limit of its own here, it expects
         * two calls under the default limit.
         */
        @ScriptQuota(limit = 2, limits = @ScriptLimit(type = ActivityType.STOREFRONT, limit = 1), action = QuotaExceedAction.enforce)
        public void limited()
        {
        }

        /**
         * This points at a quota by name instead of declaring one, so createCallQuota needs that
         * name to be configured.
         */
        @ScriptQuotaRef(name = "api.webserviceCallsPerPage")
        public void shared()
        {
        }

        /**
         * The test expects no quota of this name to be configured, so creating a call quota for
         * this method throws a QuotaConfigException.
         */
        @ScriptQuotaRef(name = "api.noSuchQuota")
        public void unknown()
        {
        }
    }

    @Test
    public void methodQuotaCountsCallsPerActivity() throws Exception
    {
        ScriptCallQuota limited = DralelorRhinoQuota.getInstance().createCallQuota(Api.class.getMethod("limited"));
        limited.checkCall();
        assertQuota("api." + Api.class.getName() + ".limited()", () -> {
            limited.checkCall();
            return true;
        });

        // Ending the activity and beginning a JOB activity starts a fresh count. The same
        // ScriptCallQuota then allows two calls again, where the first activity allowed one.
        kernel.endActivity();
        kernel.beginActivity(ActivityType.JOB);
        limited.checkCall();
        limited.checkCall();
        assertQuota("api." + Api.class.getName() + ".limited()", () -> {
            limited.checkCall();
            return true;
        });
        // toString carries neither quota annotation, so no call quota is created and the result is
        // null.
        assertNull(DralelorRhinoQuota.getInstance().createCallQuota(Api.class.getMethod("toString")));
    }

    @Test
    public void quotaRefNeedsAConfiguredQuota() throws Exception
    {
        ScriptCallQuota shared = DralelorRhinoQuota.getInstance().createCallQuota(Api.class.getMethod("shared"));
        // Eight calls pass and the ninth fails. The test therefore depends on the configured limit
        // of api.webserviceCallsPerPage being 8 in the current activity.
        for (int i = 0; i < 8; i++)
        {
            shared.checkCall();
        }
        assertQuota("api.webserviceCallsPerPage", () -> {
            shared.checkCall();
            return true;
        });
        try
        {
            DralelorRhinoQuota.getInstance().createCallQuota(Api.class.getMethod("unknown"));
            fail();
        }
        catch (QuotaConfigException e)
        {
            // The message ends with the class name and method that carry the dangling reference.
            assertTrue(e.getMessage(), e.getMessage().endsWith(Api.class.getName() + ".unknown()"));
        }
    }

    /**
     * The check returns boolean so the hook methods fit as lambdas directly. Calls that return
     * nothing are wrapped to return true.
     */
    private interface Check
    {
        boolean run();
    }

    /**
     * If the check returns normally, the test fails. A different exception is not caught and
     * propagates as a test error.
     */
    private static void assertQuota(String quota, Check check)
    {
        try
        {
            check.run();
            fail("no error from " + quota);
        }
        catch (QuotaExceededException e)
        {
            assertEquals(quota, e.getQuotaName());
        }
    }
}
