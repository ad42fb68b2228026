/*
 * Tests how Java objects placed in a script scope are adapted. Each listed collection, number,
 * stream, writer and logger type must pass instanceof for its dw.* script type. Each must also
 * come back to Java as the very same instance. Dates and DOM nodes must arrive as script Date and
 * XML objects, whether they come from a values map, a put or the return value of a namespace
 * method. An object of no mapped type is shown as dw.system.InternalObject in a restricted scope,
 * but in an unrestricted scope its Java methods can be called directly.
 */
package com.dralelor.core.script.capi.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dralelor.core.script.EngineTestCase;
import com.dralelor.core.script.capi.EvalScope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Java objects handed to scripts arrive as their dw.* type and come back to Java unwrapped.
 */
public class AdapterFactoryTest extends EngineTestCase
{
    /** A namespace whose methods hand Java objects to scripts. */
    public static class Namespace extends API
    {
        /**
         * Returns a parsed element, so the scope has to convert the return values of namespace
         * methods and not only stored values.
         */
        public Object node() throws Exception
        {
            return parse("<a><b>t</b></a>");
        }

        public Object amount()
        {
            // The scale of 2 is kept, and the test expects a.toString() to give "2.50".
            return new BigDecimal("2.50");
        }
    }

    static Node parse(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true); // E4X names elements by their local name
        // Returns the root element <a>, so a script reading node.b gets the text "t".
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    @Test
    public void javaObjectsArriveAsTheirDwTypesAndGoBackUnwrapped()
    {
        // Pairs of a Java object and its expected script type, read two entries at a time. The
        // pairs show that the most specific mapped type wins: a LinkedList is only a List while an
        // ArrayList is an ArrayList, and a TreeSet maps to SortedSet while an unmodifiable set
        // maps to plain Set.
        Object[] objectsAndTypes = { new LinkedList<Object>(), "dw.util.List", new ArrayList<Object>(), "dw.util.ArrayList",
            Collections.unmodifiableSet(new HashSet<Object>()), "dw.util.Set", new HashSet<Object>(), "dw.util.HashSet",
            new LinkedHashSet<Object>(), "dw.util.LinkedHashSet", new TreeSet<Object>(), "dw.util.SortedSet",
            Collections.emptyMap(), "dw.util.Map", new HashMap<Object, Object>(), "dw.util.HashMap",
            new LinkedHashMap<Object, Object>(), "dw.util.LinkedHashMap", new TreeMap<Object, Object>(), "dw.util.SortedMap",
            Arrays.asList(1).iterator(), "dw.util.Iterator", new BigDecimal("1.5"), "dw.util.Decimal",
            new BigInteger("12345678901234567890"), "dw.util.BigInteger", new StringReader(""), "dw.io.Reader",
            new StringWriter(), "dw.io.Writer", new PrintWriter(new StringWriter()), "dw.io.PrintWriter",
            new ByteArrayInputStream(new byte[0]), "dw.io.InputStream", new ByteArrayOutputStream(), "dw.io.OutputStream",
            Logger.getLogger("x"), "dw.system.Log" };
        for (int i = 0; i < objectsAndTypes.length; i += 2)
        {
            String type = (String) objectsAndTypes[i + 1];
            // A fresh scope for each pair, so the o bound for one pair cannot affect the next.
            EvalScope scope = scope();
            scope.put("o", objectsAndTypes[i]);
            assertEquals(type, Boolean.TRUE, scope.eval("o instanceof " + type, "test.js"));
            // This is an identity check, not an equality check: unwrapping must hand back the
            // original object.
            assertSame(type, objectsAndTypes[i], scope.eval("o", "test.js"));
        }
    }

    @Test
    public void datesNodesAndNamespaceValuesArriveAsScriptObjects() throws Exception
    {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("node", parse("<a><b>t</b></a>"));
        values.put("date", new Date(5));
        values.put("price", new BigDecimal("1.25"));
        // The map supplies the namespace values, and "when" is added later through put, so both
        // ways of adding a value are covered.
        EvalScope scope = new EvalScope(values, env);
        scope.put("when", new Date(7));
        // Expected values: node.b gives "t", Date(5) gives getTime() 5, and the price prints as
        // 1.25.
        assertEquals("true t true 5 true 1.25 true 7", scope.eval("[node instanceof XML, node.b, date instanceof Date, date.getTime(),"
                        + " price instanceof dw.util.Decimal, price, when instanceof Date, when.getTime()].join(' ')", "test.js"));

        scope = new EvalScope(new Namespace(), env);
        assertEquals("true t true 2.50", scope.eval("var n = node(), a = amount();"
                        + " [n instanceof XML, n.b, a instanceof dw.util.Decimal, a.toString()].join(' ')", "test.js"));
    }

    @Test
    public void objectOfNoApiTypeIsInternalObjectInRestrictedScope()
    {
        Thread thread = new Thread("worker");
        EvalScope scope = scope();
        scope.put("t", thread);
        // The string form of the object names its wrapped Java class.
        assertEquals("true [InternalObject <java.lang.Thread>]", scope.eval("(t instanceof dw.system.InternalObject) + ' ' + t", "test.js"));
        // A restricted scope still unwraps to the same Thread instance.
        assertSame(thread, scope.eval("t", "test.js"));

        scope = scope();
        // With the scope unrestricted, getName can be called and returns "worker", the name given
        // to the thread at construction.
        scope.setUnrestricted(true);
        scope.put("t", thread);
        assertEquals("worker", scope.eval("t.getName()", "test.js"));
    }
}
