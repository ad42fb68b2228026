/*
 * Runs scripts over dw.util and checks the results in Java. The tests cover index and property
 * access, sorting with script functions and comparators, slices and clones, and sorted collections
 * whose script comparators run on another thread. They also cover Decimal and BigInteger
 * arithmetic, Bytes with its size limit, and Assert's failure message.
 */
package dw.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralelor.core.script.EngineTestCase;
import com.dralelor.core.script.capi.EvalScope;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.SortedMap;
import java.util.SortedSet;

import org.junit.Test;
import org.mozilla.javascript.Context;

/**
 * Collections, numbers, bytes and assertions of dw.util as scripts use them.
 */
public class DwUtilTest extends EngineTestCase
{
    @Test
    public void collectionsInScripts()
    {
        // Assigning l[2] on a two-element list appends, so the length becomes 3.
        assertEquals("3 a c", eval("var l = new dw.util.ArrayList('a', 'b'); l[2] = 'c'; [l.length, l[0], l[2]].join(' ')"));
        // for-in walks the keys in insertion order, and m.x reads the value stored under 'x'.
        assertEquals("xy 12 1", eval("var m = new dw.util.LinkedHashMap(); m.put('x', 1); m.put('y', 2);"
                        + " var k = '', v = ''; for (var key in m) k += key; for (var it = m.values().iterator(); it.hasNext();) v += it.next();"
                        + " [k, v, m.x].join(' ')"));
    }

    @Test
    public void sortWithScriptFunctionAndPropertyComparator()
    {
        // The function returns 1 when a < b, which gives descending order.
        assertEquals("c,b,a", eval("var l = new dw.util.ArrayList('b', 'c', 'a'); l.sort(function(a, b) { return a < b ? 1 : -1; }); l.join()"));
        assertEquals("a,b,c", eval("var l = new dw.util.ArrayList({ name: 'b' }, { name: 'c' }, { name: 'a' });"
                        + " l.sort(new dw.util.PropertyComparator('name'));"
                        + " [l[0].name, l[1].name, l[2].name].join()"));
    }

    @Test
    public void slicesAndClonesOfViewsStandAlone()
    {
        // The slice a,b is a copy, so adding 'x' to it leaves l alone, and adding 'd' to l leaves
        // it alone too. A start of -9 yields a,b. headMap('b') holds only 'a', and its clone still
        // answers lastKey() with 'a'.
        assertEquals("a,b,c,d a,b,x a,b a", eval("var l = new dw.util.ArrayList('a', 'b', 'c'), s = l.slice(0, 2); s.add('x'); l.add('d');"
                        + " var m = new dw.util.SortedMap(); m.put('a', 1); m.put('b', 2);"
                        + " [l.join(), s.join(), l.slice(-9, 2).join(), m.headMap('b').clone().lastKey()].join(' ')"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void sortedSetAndMapKeepTheOrderOfTheScriptFunction() throws Exception
    {
        EvalScope scope = scope();
        // b - a sorts the set descending, so first() is 3. The map compares key lengths, so 'a'
        // comes first.
        final SortedSet<Object> set = (SortedSet<Object>) scope.eval("var set = new dw.util.SortedSet(function(a, b) { return b - a; });"
                        + " set.add(1); set.add(3); set.add(2); set", "test.js");
        final SortedMap<Object, Object> map = (SortedMap<Object, Object>) scope.eval("var map = new dw.util.SortedMap("
                        + "function(a, b) { return a.length - b.length; }); map.put('ccc', 3); map.put('a', 1); map", "test.js");
        assertEquals("3 a", scope.eval("set.first() + ' ' + map.firstKey()", "test.js"));

        // the comparators outlive the script: Java adds on a thread with no context
        final Object[] context = new Object[1];
        // Java code adds on a thread with no script running. The results show the script
        // comparators still order the entries, and context[0] being null shows no Rhino context is
        // left current on that thread. The set's numbers come back as doubles.
        Thread thread = new Thread()
        {
            public void run()
            {
                set.add(2.5);
                map.put("bb", 2);
                context[0] = Context.getCurrentContext();
            }
        };
        thread.start();
        thread.join();
        assertEquals(Arrays.asList(3.0, 2.5, 2.0, 1.0), Arrays.asList(set.toArray()));
        assertEquals(Arrays.asList("a", "bb", "ccc"), Arrays.asList(map.keySet().toArray()));
        assertEquals(null, context[0]);
    }

    @Test
    public void decimalAndBigInteger()
    {
        EvalScope scope = scope();
        scope.put("price", new BigDecimal("19.99"));
        // 19.99 + 4 = 23.99, and 10 / 3 rounds to 3.33. 2.345 rounds half up to 2.35, and -2.5
        // rounds away from zero to -3. addPercent(10) gives 21.989, which rounds to 22.
        assertEquals("23.99 3.33 2.35 -3 22", scope.eval("[price.add(4).round(2), new dw.util.Decimal(10).divide(3).round(2),"
                        + " new dw.util.Decimal('2.345').round(2), new dw.util.Decimal(-2.5).round(0),"
                        + " price.addPercent(10).round(0)].join(' ')", "test.js"));
        // BigDecimal.equals also compares scale, so this pins the result to 39.980 with scale 3.
        assertEquals(new BigDecimal("39.980"), scope.eval("price.multiply(2)", "test.js"));
        assertEquals(new java.math.BigInteger("24691357802469135780"), eval("new dw.util.BigInteger('12345678901234567890').multiply(2)"));
        // 7 / 2 truncates to 3, and get() answers it as a long.
        assertEquals(3L, eval("new dw.util.BigInteger(7).divide(2).get()"));
    }

    @Test
    public void bytesFromAndBackToStrings()
    {
        // In UTF-8, "hä" takes 3 bytes, and ä's two bytes read as -61 and -92. After reverse the
        // first byte is -92. bytesAt(1, 2) starts at -61, and ISO-8859-1 needs only 2 bytes.
        assertEquals("3 -61 h\u00e4 -92 2 -61 2", eval("var b = new dw.util.Bytes('h\u00e4', 'UTF-8');"
                        + " [b.getLength(), b.byteAt(1), b.toString('UTF-8'), b.reverse().byteAt(0), b.bytesAt(1, 2).getLength(),"
                        + " b.bytesAt(1, 2).byteAt(0), new dw.util.Bytes('h\u00e4', 'ISO-8859-1').getLength()].join(' ')"));
        // The first source joins 10242 empty slots into 10241 characters. The second makes only
        // 6000 characters of ä, so it can exceed the 10240 limit only if the limit is counted in
        // encoded bytes.
        String[] tooLong = { "new Array(10242).join('x')", "new Array(6001).join('\u00e4')" };
        for (String source : tooLong)
        {
            try
            {
                eval("new dw.util.Bytes(" + source + ")");
                fail(source);
            }
            catch (RuntimeException exc)
            {
                assertTrue(exc.getMessage(), exc.getMessage().contains("10240"));
            }
        }
    }

    @Test
    public void assertNamesScriptFileAndLine()
    {
        EvalScope scope = scope();
        scope.eval("dw.util.Assert.areEqual(2, 1 + 1); dw.util.Assert.isTrue(true);", "passing.js");
        try
        {
            scope.eval("var n = 'b';\ndw.util.Assert.areEqual('a', n, 'n');", "checks.js");
            fail();
        }
        catch (AssertionError err)
        {
            assertEquals("n - Expected to be <a>, but was <b>. [checks.js/#2]", err.getMessage());
        }
    }
}
