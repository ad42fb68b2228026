/*
 * Tests the hooks that the engine's Rhino and Rhino XML singletons expose to the rest of the
 * engine. They map Java exceptions to script error names and copy their details onto a script
 * Error as properties a script cannot change. They compare API adapters, send deprecation reports
 * to the kernel's deprecation log, hide or rename members by the current API version, and read
 * non-null flags off parameters. Each DOM mutation made through the XML hook is checked against
 * the api.jsXMLSize quota. Tests that change shared state (the current version, the quota setting,
 * the quota test mode) put it back in a finally block.
 */
package com.dralelor.core.script.internal.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralelor.core.script.EngineTestCase;
import com.dralelor.core.script.annotations.APIVersion;
import com.dralelor.core.script.annotations.ScriptNotNull;
import com.dralelor.core.script.capi.EvalScope;
import com.dralelor.core.script.capi.adapter.API;
import com.dralelor.core.script.capi.adapter.AdapterFactory;
import com.dralelor.kernel.logging.KernelLogger;
import com.dralelor.kernel.quota.QuotaExceededException;
import com.dralelor.kernel.quota.config.QuotaConfig;
import com.dralelor.kernel.quota.config.QuotaSetting;
import com.dralelor.kernel.version.Version;
import com.dralelor.kernel.version.VersionProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;

import org.apache.axis.AxisFault;
import org.apache.axis.utils.XMLUtils;
import org.junit.Test;
import org.mozilla.javascript.DralelorRhino;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.xmlimpl.DralelorRhinoXML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RhinoHooksTest extends EngineTestCase
{
    @Test
    public void errorNamesAndReadOnlyErrorProperties() throws Exception
    {
        DralelorRhino hooks = DralelorRhino.getInstance();
        // The detail holds one entry named "reason" with text "busy", which the faultDetail
        // property later reads back as "[reason: busy]".
        Detail detail = SOAPFactory.newInstance().createDetail();
        detail.addDetailEntry(SOAPFactory.newInstance().createName("reason")).addTextNode("busy");
        SOAPFaultException soapFault = new SOAPFaultException(new QName("urn:x", "Server"), "down", "actor", detail);
        // One detail element, code with text 42, so faultDetail of this fault reads "[code: 42]".
        AxisFault axisFault = new AxisFault(new QName("urn:x", "Client"), "bad", "me",
                        new Element[] { XMLUtils.StringToElement("urn:x", "code", "42") });
        // The proxy answers 3 for getLineNumber and 7 for every other method, so getColumnNumber
        // gives 7 and the expected string is "XMLStreamException|3|7".
        Location location = (Location) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[] { Location.class }, (proxy, method, args) -> method.getName().equals("getLineNumber") ? 3 : 7);

        // Both fault types map to "Fault", a SOAPException counts as an IOError like IOException,
        // and an unlisted exception such as IllegalStateException falls to "SystemError".
        assertEquals("Fault", hooks.getErrorName(soapFault));
        assertEquals("Fault", hooks.getErrorName(axisFault));
        assertEquals("IOError", hooks.getErrorName(new IOException()));
        assertEquals("IOError", hooks.getErrorName(new SOAPException()));
        assertEquals("XMLStreamError", hooks.getErrorName(new XMLStreamException()));
        assertEquals("SystemError", hooks.getErrorName(new IllegalStateException()));

        // The cause properties come from the exception's cause: simple name, full name and
        // message, just as for the exception itself.
        String props = "javaName,javaFullName,javaMessage,causeName,causeFullName,causeMessage";
        assertEquals("IllegalStateException|java.lang.IllegalStateException|bad|IOException|java.io.IOException|disk",
                        errorProperties(new IllegalStateException("bad", new IOException("disk")), props));
        assertEquals("XMLStreamException|3|7", errorProperties(new XMLStreamException("eof", location), "javaName,xmlLineNumber,xmlColumnNumber"));
        assertEquals("me|{urn:x}Client|bad|[code: 42]", errorProperties(axisFault, "faultActor,faultCode,faultString,faultDetail"));
        assertEquals("actor|{urn:x}Server|down|[reason: busy]", errorProperties(soapFault, "faultActor,faultCode,faultString,faultDetail"));
        // With a null actor and a null detail, faultDetail still reads as "[]", an empty list
        // rather than null.
        assertEquals("down|[]", errorProperties(new SOAPFaultException(new QName("urn:x", "Server"), "down", null, null), "faultString,faultDetail"));
    }

    /** A script error object given the properties of the exception, then changed by the script, and read back. */
    private String errorProperties(Throwable exception, String names)
    {
        // A fresh scope each call, so properties copied by one check cannot leak into the next.
        EvalScope scope = scope();
        scope.eval("var err = new Error('boom');", "test.js");
        // The Error is taken straight from the Rhino scope and cast to Scriptable so the hook
        // writes onto the native object. The script then assigns 'changed' to each property and
        // deletes it; reading back the original values shows the properties can be neither
        // overwritten nor deleted. The names are spliced into a script string literal, so they
        // must hold no quote characters.
        DralelorRhino.getInstance().setErrorProperties((Scriptable) scope.getRhinoScope().get("err", scope.getRhinoScope()), exception);
        return (String) scope.eval("var names = '" + names + "'.split(',');"
                        + "names.forEach(function(n) { err[n] = 'changed'; delete err[n]; });"
                        + "names.map(function(n) { return err[n]; }).join('|')", "test.js");
    }

    @Test
    public void adaptersAreEqualOverTheSameObject()
    {
        java.util.List<Object> list = new ArrayList<Object>();
        DralelorRhino hooks = DralelorRhino.getInstance();

        // eq compares adapters by the object they wrap: two separately made adapters over one list
        // are equal, adapters over different lists are not, and an adapter never equals the raw
        // list.
        assertTrue(hooks.eq(AdapterFactory.toAPI(list), AdapterFactory.toAPI(list)));
        assertFalse(hooks.eq(AdapterFactory.toAPI(list), AdapterFactory.toAPI(new ArrayList<Object>())));
        assertFalse(hooks.eq(AdapterFactory.toAPI(list), list));
    }

    /**
     * A deprecated API subclass used as the target of every deprecation hook below; putting an
     * instance into a scope is expected to produce a report of its own.
     */
    @Deprecated
    public static class Old extends API
    {
        public static final int OLD_FIELD = 1;

        public Old()
        {
        }

        public void oldMethod(String s)
        {
        }
    }

    @Test
    public void deprecationsReachTheDeprecationLog() throws Exception
    {
        // A snapshot of the log before the calls; removing it from the later list leaves only the
        // reports these calls added.
        java.util.List<String> before = KernelLogger.getDeprecationLog().getReports();
        DralelorRhino hooks = DralelorRhino.getInstance();
        hooks.reportUseOfDeprecatedMethod(Old.class.getMethod("oldMethod", String.class));
        hooks.reportUseOfDeprecatedConstructor(Old.class.getConstructor());
        hooks.reportUseOfDeprecatedField(Old.class, "OLD_FIELD");
        hooks.reportUseOfDeprecatedFunction("escape");
        hooks.reportGeneralDeprecation("with statement");
        // The sixth report: the five direct hook calls above make five, and the assertion expects
        // six in all.
        scope().put("old", new Old());

        java.util.List<String> reports = KernelLogger.getDeprecationLog().getReports();
        reports.removeAll(before);
        assertEquals(reports.toString(), 6, reports.size());
    }

    /**
     * Members covering each visibility rule: a double-underscore name, the kept __iterator__ name,
     * numbered variants of getName valid in different version ranges, an explicit name override,
     * and a versioned constructor.
     */
    public static class Versioned
    {
        @APIVersion(from = "1", until = "3")
        public Versioned(@ScriptNotNull String a)
        {
        }

        public void __hidden()
        {
        }

        public void __iterator__()
        {
        }

        @APIVersion(until = "2")
        public void getName_1(@ScriptNotNull String a, String b, @ScriptNotNull Object... rest)
        {
        }

        @APIVersion(from = "2")
        public void getName_2(String a)
        {
        }

        @APIVersion(name = "size", from = "1")
        public void size_impl()
        {
        }
    }

    @Test
    public void versionedNamesAndNonNullFlags() throws Exception
    {
        // The current version is global to the kernel, so it is saved here and restored in the
        // finally block.
        VersionProvider versions = kernel.getBean(VersionProvider.class);
        Version current = versions.getCurrentVersion();
        try
        {
            // Results follow the member order in visibleNames. At 3: getName_2 (from 2) shows as
            // getName, getName_1 (until 2) is hidden, and the constructor (until 3) is hidden too,
            // so an until bound excludes its own version.
            assertEquals(Arrays.asList(null, "__iterator__", "getName", null, "size", null), visibleNames("3"));
            // At 1.5, getName_1 shows as getName instead, size_impl shows under its declared name
            // size, and the constructor shows under the full class name.
            assertEquals(Arrays.asList(null, "__iterator__", null, "getName", "size", Versioned.class.getName()), visibleNames("1.5"));
            // At 0.9, members with from 1 (size_impl and the constructor) are hidden, while
            // getName_1 has no lower bound and stays visible.
            assertEquals(Arrays.asList(null, "__iterator__", null, "getName", null, null), visibleNames("0.9"));
        }
        finally
        {
            versions.setCurrentVersion(current);
        }

        DralelorRhino hooks = DralelorRhino.getInstance();
        // One flag per parameter: a is annotated, b is not, and the varargs array reads false even
        // though it carries the annotation.
        assertArrayEquals(new boolean[] { true, false, false },
                        hooks.getNonNullFlags(Versioned.class.getMethod("getName_1", String.class, String.class, Object[].class)));
        // Null rather than an all-false array when no parameter is annotated.
        assertNull(hooks.getNonNullFlags(Versioned.class.getMethod("getName_2", String.class)));
        assertArrayEquals(new boolean[] { true }, hooks.getNonNullFlags(Versioned.class.getConstructor(String.class)));
    }

    private java.util.List<String> visibleNames(String version) throws Exception
    {
        kernel.getBean(VersionProvider.class).setCurrentVersion(new Version(version));
        java.util.List<String> names = new ArrayList<String>();
        for (Member member : new Member[] { Versioned.class.getMethod("__hidden"), Versioned.class.getMethod("__iterator__"),
                        Versioned.class.getMethod("getName_2", String.class),
                        Versioned.class.getMethod("getName_1", String.class, String.class, Object[].class),
                        Versioned.class.getMethod("size_impl"), Versioned.class.getConstructor(String.class) })
        {
            // The hook takes the member and its Java name and returns the script-visible name, or
            // null when the member is hidden at the current version; __hidden is null in every
            // case.
            names.add(DralelorRhino.getInstance().getPublicNameAndVersionVisibility((AccessibleObject) member, member.getName()));
        }
        return names;
    }

    @Test
    public void xmlMutationsKeepTheDocumentSizeAndAreRefusedPastTheLimit() throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Namespace-aware parsing, because the mutations below use the NS variants with a null
        // namespace.
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream("<a x='1'><b>text</b></a>".getBytes("UTF-8")));
        Element a = doc.getDocumentElement();
        Node b = a.getFirstChild();
        Element c = doc.createElementNS(null, "c");
        c.appendChild(doc.createTextNode("hello"));
        DralelorRhinoXML xml = DralelorRhinoXML.getInstance();

        // Each mutation goes through the XML hook, which keeps a running size for the document.
        xml.appendChild(a, c);
        xml.insertBefore(a, doc.createElementNS(null, "d"), c);
        xml.replaceChild(a, doc.createElementNS(null, "ee"), c);
        xml.removeChild(a, b);
        xml.setAttributeNS(a, null, "x", "12345");
        xml.renameNode(doc, a, null, "aaa");

        // the size the mutations kept is the document's: past it, two more characters are allowed and three refused
        QuotaConfig config = (QuotaConfig) kernel.getBean(QuotaConfig.BEAN_NAME);
        QuotaSetting shipped = config.getQuotaSetting("api.jsXMLSize");
        // The size is computed afresh over the whole document; the quota is then set two above it.
        int size = DralelorRhinoXMLImpl.calcNodeSize(doc);
        config.putQuotaSetting(QuotaConfig.parse("api.jsXMLSize", "DEFAULT:" + (size + 2) + ";action=enforce"));
        DralelorRhinoQuotaImpl.__setTestMode(true);
        try
        {
            // Appending "abc" adds three characters, one more than the limit allows. Each mutation
            // in this block must throw instead of being applied.
            refused(() -> xml.appendChild(a, doc.createTextNode("abc")));
            refused(() -> xml.insertBefore(a, doc.createElementNS(null, "ff"), a.getFirstChild()));
            refused(() -> xml.replaceChild(a, doc.createElementNS(null, "ggg"), a.getFirstChild()));
            // Replacing "12345" with "12345678" adds three characters.
            refused(() -> xml.setAttributeNS(a, null, "x", "12345678"));
            // Renaming aaa to aaaaaa adds three characters.
            refused(() -> xml.renameNode(doc, a, null, "aaaaaa"));
            // Refused mutations leave the document as it was: its size is unchanged.
            assertEquals(size, DralelorRhinoXMLImpl.calcNodeSize(doc));
            // Two characters fit exactly within the limit and must not throw.
            xml.appendChild(a, doc.createTextNode("ab"));
        }
        finally
        {
            DralelorRhinoQuotaImpl.__setTestMode(false);
            config.putQuotaSetting(shipped);
        }
    }

    private static void refused(Runnable mutation)
    {
        // fail() throws an AssertionError, which this catch does not take, so a mutation that goes
        // through fails the test. Any other exception also escapes.
        try
        {
            mutation.run();
            fail();
        }
        catch (QuotaExceededException e)
        {
            assertEquals("api.jsXMLSize", e.getQuotaName());
        }
    }
}
