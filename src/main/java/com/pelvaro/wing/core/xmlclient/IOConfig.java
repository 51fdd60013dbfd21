/*
 * Sends one XML document per call to a service's URL and parses the reply into a DOM. A fair
 * semaphore caps concurrent requests at the configured limit, and the one timeout bounds the wait
 * for a slot, the connect and each read. Failures leave as an unchecked WireException carrying a
 * code and the URL, except a missing parser, which raises IllegalStateException.
 */
package com.pelvaro.wing.core.xmlclient;

import com.pelvaro.wing.StaticEnvironmentAdaptor;
import com.pelvaro.wing.config.MPSConnectionConfig;
import com.pelvaro.wing.core.xmlclient.types.WireException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Posts XML requests to the farm's XML services over HTTP, with the configured timeout and at
 * most the configured number of requests at once.
 */
public class IOConfig
{
    private final int timeoutMillis;
    private final boolean socketPooling;
    private final Semaphore slots;
    private volatile boolean disposed;

    /** The environment is not needed by the transport; failures are logged by the callers. */
    public IOConfig(int networkTimeoutMillis, int requestLimitCount, boolean socketPooling,
                    int numberOfPooledSockets, StaticEnvironmentAdaptor env)
    {
        // A limit of zero would make every post time out, and a zero timeout means no timeout to
        // HttpURLConnection, so both values must be positive.
        if (networkTimeoutMillis <= 0 || requestLimitCount <= 0)
        {
            throw new IllegalArgumentException("Timeout and request limit must be positive");
        }
        this.timeoutMillis = networkTimeoutMillis;
        this.socketPooling = socketPooling;
        // Fairness hands out slots in arrival order, so a later request does not overtake one that
        // is already waiting.
        this.slots = new Semaphore(requestLimitCount, true);
    }

    /** Sends the request to the connection's URL and returns the parsed reply. */
    public Document post(MPSConnectionConfig connection, Document request)
    {
        String path = connection.getIntegratedAuthentication()
            ? connection.getIntegratedPNPath() : connection.getPNPath();
        String url = "http://" + connection.getFormattedAddress() + (path == null ? "" : path);
        if (disposed)
        {
            throw new WireException("Disposed", url);
        }
        try
        {
            // The slot is taken outside the try whose finally releases it, so a timed-out or
            // interrupted wait never releases a permit it did not get.
            if (!slots.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS))
            {
                throw new WireException("Timeout", "no free request slot for " + url);
            }
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // caller's thread still sees the interrupt.
            Thread.currentThread().interrupt();
            throw new WireException("Timeout", "interrupted waiting for " + url);
        }
        HttpURLConnection http = null;
        try
        {
            http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(timeoutMillis);
            http.setReadTimeout(timeoutMillis);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            if (!socketPooling)
            {
                http.setRequestProperty("Connection", "close");
            }
            OutputStream out = http.getOutputStream();
            try
            {
                TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(request), new StreamResult(out));
            }
            finally
            {
                out.close();
            }
            int status = http.getResponseCode();
            if (status != 200)
            {
                // For example, a 500 reply gives code HttpErrorPacket500; being unchecked, this
                // WireException passes through the catch clauses below untouched.
                throw new WireException("HttpErrorPacket" + status, url);
            }
            InputStream in = http.getInputStream();
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Secure processing and refusing any DOCTYPE keep a reply from pulling in external
                // entities or expanding entity definitions; a parser that lacks either feature
                // throws ParserConfigurationException.
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                builder.setErrorHandler(new DefaultHandler()); // throws, without printing
                return builder.parse(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (SocketTimeoutException e)
        {
            // This catch must come before the IOException catch, because SocketTimeoutException
            // extends IOException, so that connect and read timeouts get the Timeout code.
            throw new WireException("Timeout", url + ": " + e.getMessage());
        }
        catch (SAXException e)
        {
            throw new WireException("MalformedReply", url + ": " + e.getMessage());
        }
        catch (IOException e)
        {
            throw new WireException("ConnectionFailed", url + ": " + e);
        }
        catch (TransformerException e)
        {
            // Writing the request to the connection failed.
            throw new WireException("ConnectionFailed", url + ": " + e);
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException("No usable XML parser: " + e);
        }
        finally
        {
            // Without pooling, the connection is dropped after each request; with pooling it is
            // left for reuse, which the closed streams allow. The slot is released on every path
            // once it has been taken, including errors.
            if (http != null && !socketPooling)
            {
                http.disconnect();
            }
            slots.release();
        }
    }

    /** Stops the transport; later posts fail with a "Disposed" WireException. */
    public void dispose()
    {
        // Only the flag changes: posts already holding a slot run to completion, and volatile
        // makes the change visible to other threads at once.
        disposed = true;
    }
}
