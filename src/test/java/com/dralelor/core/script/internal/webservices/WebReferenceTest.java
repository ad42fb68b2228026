/*
 * Runs scripts against a local SOAP calculator service through the client generated from
 * webreferences.Calc. startService writes cart/webreferences/Calc.wsdl once for the class, with
 * the running service's endpoint put in. Each test then evaluates in a fresh scope over that
 * folder with cartridge "cart". The tests cover default and named service lookup, namespace
 * mapping, decimal values, faults, SOAP headers, timeouts, cached import downloads and
 * WS-Security. The service records the headers and user it receives, and the tests read them back.
 * One service instance is shared by all tests and closed after the last one.
 */
package com.dralelor.core.script.internal.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralelor.core.script.EngineTestCase;
import com.dralelor.core.script.capi.EvalScope;
import com.dralelor.platform.CalcSoapService;
import com.dralelor.platform.FolderEnvironmentCallBack;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scripts calling the SOAP service stand-in through webreferences.Calc; the WSDL is written once per class, so the
 * client is generated once.
 */
public class WebReferenceTest extends EngineTestCase
{
    @ClassRule
    public static TemporaryFolder cartridges = new TemporaryFolder();

    /**
     * This single instance keeps state such as the required token across tests. A test that
     * changes it must reset it.
     */
    private static CalcSoapService service;

    @BeforeClass
    public static void startService() throws IOException
    {
        service = new CalcSoapService(0);
        // The endpoint the service reports goes into the WSDL, so the generated client calls this
        // instance.
        writeWsdl(new File(cartridges.getRoot(), "cart/webreferences/Calc.wsdl"), service.getEndpoint());
    }

    @AfterClass
    public static void stopService()
    {
        service.close();
    }

    /**
     * Writes the WSDL of the service stand-in with the endpoint.
     */
    private static void writeWsdl(File file, String endpoint) throws IOException
    {
        try (InputStream in = WebReferenceTest.class.getResourceAsStream("/WebReferenceTest/Calc.wsdl"))
        {
            // The fixed endpoint in the resource file is replaced by the running service's
            // endpoint.
            String wsdl = new String(in.readAllBytes(), "UTF-8").replace("http://127.0.0.1:8080/calc", endpoint);
            // Creates cart/webreferences below the temporary folder on first use.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), wsdl.getBytes("UTF-8"));
        }
    }

    private EvalScope calcScope()
    {
        // Cartridge files are read from the class's temporary folder, where startService wrote the
        // WSDL.
        EvalScope scope = new EvalScope(null, new FolderEnvironmentCallBack(cartridges.getRoot()));
        scope.setCartridge("cart");
        return scope;
    }

    private Object run(String script)
    {
        return calcScope().eval(script, "test.js");
    }

    @Test
    public void addThroughDefaultAndNamedService()
    {
        // 3 + 4 = 7 comes from the default service, read through getSum(). 20 + 22 = 42 comes from
        // the named service, read as the property sum. The join gives "7,42", covering both getter
        // and property access.
        assertEquals("7,42", run("var req = new webreferences.Calc.AddRequest(); req.setA(3); req.setB(4);"
                        + "var sum = webreferences.Calc.getDefaultService().add(req).getSum();"
                        + "req.setA(20); req.setB(22);"
                        + "[sum, webreferences.Calc.getService('CalcService', 'CalcPort').add(req).sum].join()"));
    }

    @Test
    public void namespacePropertyMapsNamespacesBelowTheReferencePackage() throws IOException
    {
        writeWsdl(new File(cartridges.getRoot(), "cart/webreferences/CalcNs.wsdl"), service.getEndpoint());
        // namespace=true in the reference's properties places the generated types below the
        // package of their namespace. That is why AddRequest is reached through the longer path,
        // and 2 + 3 gives 5.
        Files.write(new File(cartridges.getRoot(), "cart/webreferences/CalcNs.properties").toPath(), "namespace=true\n".getBytes("UTF-8"));
        assertEquals(5, ((Number) run("var req = new webreferences.CalcNs.com.dralelor.calc.AddRequest(); req.setA(2); req.setB(3);"
                        + "webreferences.CalcNs.getService('CalcService', 'CalcPort').add(req).sum")).intValue());
    }

    @Test
    public void decimalArgumentReachesTheServiceAndFaultIsCaught()
    {
        EvalScope scope = calcScope();
        // The text holds XML special characters and must come back unescaped. The 22-digit decimal
        // must come back exact as a BigDecimal. 2147483647 + 1 overflows an int, so the service
        // answers with a fault, which the script catches and turns into a string.
        scope.eval("var req = new webreferences.Calc.EchoRequest(); req.setText('a & <b>');"
                        + "req.setAmount(new dw.util.Decimal('1234567890.123456789012'));"
                        + "var svc = webreferences.Calc.getDefaultService(); var res = svc.echo(req);"
                        + "var text = res.text, amount = res.amount;"
                        + "var big = new webreferences.Calc.AddRequest(); big.setA(2147483647); big.setB(1);"
                        + "var fault; try { svc.add(big); } catch (e) { fault = String(e); }", "test.js");
        assertEquals("a & <b>", scope.get("text"));
        assertEquals(new BigDecimal("1234567890.123456789012"), scope.get("amount"));
        assertTrue(String.valueOf(scope.get("fault")), String.valueOf(scope.get("fault")).contains("integer overflow"));
    }

    @Test
    public void headersReachTheService()
    {
        // Four forms of setHeader are used: a whole element string with the must-understand flag
        // set, string content under a named element, an E4X element, and an E4X element with
        // CDATA. The service receives them in this order.
        run("var svc = webreferences.Calc.getDefaultService(); var SOAPUtil = dw.rpc.SOAPUtil;"
                        + "SOAPUtil.setHeader(svc, '<userinfo xmlns=\"http://ns.example\">Sample User</userinfo>', true);"
                        + "SOAPUtil.setHeader(svc, 'http://ns.example', 'userHeader', '<user xmlns=\"http://ns.example\">Text User</user>');"
                        + "SOAPUtil.setHeader(svc, 'http://ns.example', 'xmlHeader', <user xmlns=\"http://ns.example\">E4X User</user>);"
                        + "SOAPUtil.setHeader(svc, 'http://ns.example', 'cdataHeader', <user xmlns=\"http://ns.example\"><![CDATA[a<b]]></user>);"
                        + "var req = new webreferences.Calc.AddRequest(); req.setA(1); req.setB(2); svc.add(req).sum");
        List<String> headers = service.getHeaders();
        assertEquals(4, headers.size());
        assertTrue(headers.get(0), headers.get(0).matches("<userinfo .*mustUnderstand=\"1\">Sample User</userinfo>"));
        // The back-reference \1 requires the same namespace prefix on the opening and closing tag
        // of the wrapper element.
        assertTrue(headers.get(1), headers.get(1).matches("<(\\w+):userHeader .*><user xmlns=\"http://ns.example\">Text User</user></\\1:userHeader>"));
        assertTrue(headers.get(2), headers.get(2).matches("<(\\w+):xmlHeader .*><user xmlns=\"http://ns.example\">E4X User</user></\\1:xmlHeader>"));
        // The CDATA content arrives as escaped text, not as a CDATA section.
        assertTrue(headers.get(3), headers.get(3).contains("<user xmlns=\"http://ns.example\">a&lt;b</user>"));
    }

    @Test
    public void readTimeoutZeroIsLimitedByTheScriptTimeout()
    {
        EvalScope scope = calcScope();
        // The script timeout is 60000 ms. A read timeout of 0 set on the service must be reported
        // as a positive value no greater than that.
        scope.setTimeOut(60000);
        int timeout = ((Number) scope.eval("var svc = webreferences.Calc.getDefaultService(); svc.setTimeout(0); svc.getTimeout()", "test.js")).intValue();
        assertTrue(String.valueOf(timeout), timeout > 0 && timeout <= 60000);
    }

    @Test
    public void importTimingOutIsReadFromTheLastDownload() throws IOException
    {
        // Counts the downloads. The first sends all 9 bytes of the body and closes the exchange.
        // The second sends only 4 bytes and leaves the exchange open, so that download stalls.
        int[] calls = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.xsd", exchange -> {
            // A length of 0 in HttpServer means a body of unknown length, sent chunked, so the
            // short second body does not end the response.
            exchange.sendResponseHeaders(200, 0);
            // the second download stalls after a part of the body
            exchange.getResponseBody().write("<schema/>".getBytes("UTF-8"), 0, calls[0]++ == 0 ? 9 : 4);
            exchange.getResponseBody().flush();
            if (calls[0] == 1) exchange.close();
        });
        server.start();
        try
        {
            // Both locators share one cache folder. The second one, facing the stalled download,
            // is expected to return the full body kept from the first download.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.xsd", cache = folder.newFolder().getPath();
            for (int i = 0; i < 2; i++)
            {
                WebReferenceWSDLLocator locator = new WebReferenceWSDLLocator(null, cache, "Imp");
                assertEquals("<schema/>", new String(locator.getImportInputSource(null, url).getByteStream().readAllBytes(), "UTF-8"));
                locator.close();
            }
        }
        finally
        {
            // Stops the server at once, even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void usernameTokenIsCheckedAndMissingResponseSecurityFails()
    {
        // From here the service requires a username token with these credentials. The finally
        // block clears the requirement again so the other tests are not affected.
        service.requireUsernameToken("alice", "secret");
        try
        {
            EvalScope scope = calcScope();
            // The first service sends a username token with a digest password and a timestamp,
            // with an empty response config, so 1 + 2 = 3 succeeds. The second service requires a
            // timestamp in the response. The response carries no security header, so its call
            // fails and the error text is captured.
            scope.eval("var SOAPUtil = dw.rpc.SOAPUtil; var req = new webreferences.Calc.AddRequest(); req.setA(1); req.setB(2);"
                            + "var request = new dw.util.HashMap(); var secrets = new dw.util.HashMap(); secrets.put('alice', 'secret');"
                            + "request.put(SOAPUtil.WS_ACTION, SOAPUtil.WS_USERNAME_TOKEN + ' ' + SOAPUtil.WS_TIMESTAMP);"
                            + "request.put(SOAPUtil.WS_USER, 'alice'); request.put(SOAPUtil.WS_PASSWORD_TYPE, SOAPUtil.WS_PW_DIGEST);"
                            + "request.put(SOAPUtil.WS_SECRETS_MAP, secrets);"
                            + "var svc = webreferences.Calc.getDefaultService();"
                            + "SOAPUtil.setWSSecurityConfig(svc, request, new dw.util.HashMap()); var sum = svc.add(req).sum;"
                            + "var response = new dw.util.HashMap(); response.put(SOAPUtil.WS_ACTION, SOAPUtil.WS_TIMESTAMP);"
                            + "var strict = webreferences.Calc.getDefaultService(); SOAPUtil.setWSSecurityConfig(strict, request, response);"
                            + "var failure; try { strict.add(req); } catch (e) { failure = String(e); }", "test.js");
            assertEquals(3, ((Number) scope.get("sum")).intValue());
            assertEquals("alice", service.getUser());
            // The first recorded header is the request's security header, which carries the
            // timestamp.
            assertTrue(service.getHeaders().get(0), service.getHeaders().get(0).contains("<wsu:Timestamp"));
            String failure = String.valueOf(scope.get("failure"));
            assertTrue(failure, failure.contains("does not contain required Security header"));
        }
        finally
        {
            service.requireUsernameToken(null, null);
        }
    }
}
