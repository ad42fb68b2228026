/*
 * Stand-in for a remote SOAP web service that scripts reach through a web reference (webreferences.X): a calculator
 * served by the JDK's HTTP server on 127.0.0.1, document/literal in the namespace http://dralelor.com/calc (its WSDL is
 * src/test/resources/WebReferenceTest/Calc.wsdl). It records the SOAP headers of the last request and, when asked,
 * checks a WS-Security UsernameToken with WSS4J.
 */
package com.dralelor.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Operations: <code>AddRequest(a, b)</code> answers <code>AddResponse(sum)</code>, a SOAP fault when the sum overflows
 * an int; <code>EchoRequest(text, amount)</code> answers <code>EchoResponse</code> with the same text and decimal.
 */
public class CalcSoapService implements HttpHandler, AutoCloseable
{
    public static final String NAMESPACE = "http://dralelor.com/calc";

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    private final HttpServer server;

    private volatile List<String> headers = Collections.emptyList();

    private volatile String user;

    private volatile String requiredUser;

    private volatile String requiredPassword;

    /**
     * Serves on 127.0.0.1 at the port (0: any free one).
     */
    public CalcSoapService(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/calc", this);
        server.start();
    }

    /**
     * Serves at the port of the argument, else at 8080 (that of Calc.wsdl), until stopped.
     */
    public static void main(String[] args) throws IOException
    {
        System.out.println(new CalcSoapService(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getEndpoint());
    }

    public String getEndpoint()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/calc";
    }

    /**
     * From now on each request must carry a WS-Security UsernameToken of this user and password (null: none).
     */
    public void requireUsernameToken(String user, String password)
    {
        requiredUser = user;
        requiredPassword = password;
    }

    /**
     * @return the header elements of the last request, as XML
     */
    public List<String> getHeaders()
    {
        return headers;
    }

    /**
     * @return the user of the UsernameToken that WSS4J verified in the last request, or null
     */
    public String getUser()
    {
        return user;
    }

    public void close()
    {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        Document response;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            List<String> received = new ArrayList<String>();
            Element header = child(request.getDocumentElement(), SOAP, "Header");
            for (Node node = header == null ? null : header.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node instanceof Element)
                {
                    received.add(toXml(node));
                }
            }
            headers = received;
            user = requiredUser == null ? null : checkUsernameToken(request);
            response = answer(child(child(request.getDocumentElement(), SOAP, "Body"), NAMESPACE, null));
        }
        catch (Exception exc)
        {
            status = 500;
            response = envelope();
            Element fault = append(response.getDocumentElement().getFirstChild(), SOAP, "soapenv:Fault", null);
            append(fault, null, "faultcode", "soapenv:Server");
            append(fault, null, "faultstring", String.valueOf(exc.getMessage()));
        }
        byte[] bytes = toXml(response).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private Document answer(Element request) throws Exception
    {
        Document response = envelope();
        Node body = response.getDocumentElement().getFirstChild();
        if (request != null && "AddRequest".equals(request.getLocalName()))
        {
            int sum = Math.addExact(Integer.parseInt(text(request, "a")), Integer.parseInt(text(request, "b")));
            append(append(body, NAMESPACE, "AddResponse", null), NAMESPACE, "sum", String.valueOf(sum));
        }
        else if (request != null && "EchoRequest".equals(request.getLocalName()))
        {
            Element echo = append(body, NAMESPACE, "EchoResponse", null);
            append(echo, NAMESPACE, "text", text(request, "text"));
            append(echo, NAMESPACE, "amount", new BigDecimal(text(request, "amount")).toPlainString());
        }
        else
        {
            throw new IllegalArgumentException("Unknown request " + (request == null ? null : request.getLocalName()));
        }
        return response;
    }

    private String checkUsernameToken(Document request) throws Exception
    {
        CallbackHandler passwords = (Callback[] callbacks) ->
        {
            for (Callback callback : callbacks)
            {
                WSPasswordCallback pc = (WSPasswordCallback) callback;
                if (!pc.getIdentifier().equals(requiredUser))
                {
                    throw new IOException("Unknown user " + pc.getIdentifier());
                }
                if (pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN_UNKNOWN && !requiredPassword.equals(pc.getPassword()))
                {
                    throw new IOException("Wrong password of " + pc.getIdentifier());
                }
                pc.setPassword(requiredPassword);
            }
        };
        List<?> results = WSSecurityEngine.getInstance().processSecurityHeader(request, null, passwords, null);
        for (Object result : results == null ? Collections.emptyList() : results)
        {
            Object principal = ((WSSecurityEngineResult) result).get(WSSecurityEngineResult.TAG_PRINCIPAL);
            if (principal != null)
            {
                return ((Principal) principal).getName();
            }
        }
        throw new IllegalStateException("No WS-Security UsernameToken");
    }

    private static Document envelope() throws IOException
    {
        Document doc;
        try
        {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException exc)
        {
            throw new IOException(exc);
        }
        Element envelope = doc.createElementNS(SOAP, "soapenv:Envelope");
        doc.appendChild(envelope);
        append(envelope, SOAP, "soapenv:Body", null);
        return doc;
    }

    private static Element append(Node parent, String ns, String name, String text)
    {
        Element element = parent.getOwnerDocument().createElementNS(ns, name);
        element.setTextContent(text);
        parent.appendChild(element);
        return element;
    }

    /**
     * @return the first child element in the namespace with the local name (any name when null)
     */
    private static Element child(Node parent, String ns, String name)
    {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element && ns.equals(node.getNamespaceURI()) && (name == null || name.equals(node.getLocalName())))
            {
                return (Element) node;
            }
        }
        return null;
    }

    private static String text(Element parent, String name)
    {
        Element child = child(parent, NAMESPACE, name);
        if (child == null)
        {
            throw new IllegalArgumentException("Missing " + name);
        }
        return child.getTextContent();
    }

    private static String toXml(Node node) throws IOException
    {
        StringWriter out = new StringWriter();
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(node), new StreamResult(out));
        }
        catch (TransformerException exc)
        {
            throw new IOException(exc);
        }
        return out.toString();
    }
}
