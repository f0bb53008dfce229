/*
 * Exercises the attachment handler and HttpClientConnector against an in-process com.sun
 * HttpServer on a free port of 127.0.0.1. The server records each request's method and URI, its
 * exchange and its body into three lists kept in step. It answers from the pages map, or else with
 * the status field and "[]". Each test sets pages or status, calls the handler with the server's
 * url, then asserts on what was recorded and on the returned AttachmentResponse. JUnit builds a
 * fresh instance per test, so the lists, pages, status and handler start anew each time.
 */
package org.sonatype.jira.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sonatype.jira.Attachment;
import org.sonatype.jira.AttachmentResponse;
import org.sonatype.jira.connector.internal.HttpClientConnector;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the handler, as a caller creates it, against a recording HTTP server on 127.0.0.1.
 */
public class JIRARestAttachmentHandlerTest
{
    /**
     * The exact Authorization header value the tests expect whenever the handler or connector is
     * given user admin and password secret; it is compared verbatim.
     */
    private static final String BASIC_ADMIN_SECRET = "Basic YWRtaW46c2VjcmV0";

    private HttpServer server;

    private String url;

    /** Per request, in order: method with path and query, the exchange (for its headers), and the body. */
    private final List<String> requests = new ArrayList<String>();

    /**
     * Kept so a test can read the request headers afterwards; index i matches requests and bodies
     * at index i.
     */
    private final List<HttpExchange> exchanges = new ArrayList<HttpExchange>();

    private final List<String> bodies = new ArrayList<String>();

    /** Page bodies by path and query; any other request gets status and "[]". */
    private final Map<String, String> pages = new HashMap<String, String>();

    /**
     * Status for requests that hit no page; a page hit always gets 200, so a test can fail the
     * POST while the lookup pages still succeed.
     */
    private int status = 200;

    /**
     * Built with the no-argument constructor, as a caller would build it.
     */
    private final JIRARestAttachmentHandler handler = new JIRARestAttachmentHandler();

    @Before
    public void startServer()
        throws IOException
    {
        // Port 0 lets the system pick a free port; the real port is read back into url once the
        // server has started.
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            // The body is read fully before answering, so the handler's upload is complete when it
            // is recorded.
            byte[] body = ByteStreams.toByteArray( exchange.getRequestBody() );
            // The server thread writes these lists while the test thread reads them; the one lock
            // keeps the three lists the same length and in the same order.
            synchronized ( requests )
            {
                requests.add( request );
                exchanges.add( exchange );
                bodies.add( new String( body, StandardCharsets.ISO_8859_1 ) );
            }
            // The key is the raw path plus query, so a page for
            // "/secure/AddComment!default.jspa?id=10042" matches only that exact request.
            String page = pages.get( exchange.getRequestURI().toString() );
            byte[] answer = ( page != null ? page : "[]" ).getBytes( StandardCharsets.UTF_8 );
            exchange.sendResponseHeaders( page != null ? 200 : status, answer.length );
            exchange.getResponseBody().write( answer );
            exchange.close();
        } );
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        server.stop( 0 );
    }

    @Test
    public void attachByKeyPostsAllFilesInOneAuthenticatedRequest()
        throws IOException
    {
        AttachmentResponse response =
            handler.attach( url, "admin", "secret", null, "PRO-7",
                            Arrays.asList( attachment( "a.txt", "text/plain", "alpha" ),
                                           attachment( "b.png", "image/png", "\u0089PNG bytes" ) ) );

        // With a key given, no page is fetched first: exactly one POST is sent.
        assertEquals( Arrays.asList( "POST /rest/api/latest/issue/PRO-7/attachments" ), requests );
        HttpExchange exchange = exchanges.get( 0 );
        assertEquals( "nocheck", exchange.getRequestHeaders().getFirst( "X-Atlassian-Token" ) );
        assertEquals( BASIC_ADMIN_SECRET, exchange.getRequestHeaders().getFirst( "Authorization" ) );

        String contentType = exchange.getRequestHeaders().getFirst( "Content-Type" );
        assertTrue( contentType, contentType.startsWith( "multipart/form-data; boundary=" ) );
        // The boundary is everything after the first '=' in the header.
        String boundary = contentType.substring( contentType.indexOf( '=' ) + 1 );
        // For two files the body splits into four pieces: an empty preamble, one piece per file,
        // and "--\r\n" left by the closing delimiter "--boundary--".
        String[] parts = bodies.get( 0 ).split( "--" + boundary );
        assertEquals( 4, parts.length );
        assertPart( parts[1], "a.txt", "text/plain", "alpha" );
        assertPart( parts[2], "b.png", "image/png", "\u0089PNG bytes" );
        assertEquals( "--\r\n", parts[3] );

        assertEquals( 200, response.getStatusCode() );
        assertEquals( "OK", response.getStatusText() );
        // No page exists for the POST path, so the body is the server's default "[]".
        assertEquals( "[]", new String( ByteStreams.toByteArray( response.getInputStream() ), StandardCharsets.UTF_8 ) );
        assertFalse( response.isErrorResponse() );
    }

    @Test
    public void attachByIdReadsTheKeyFromTheCommentPage()
        throws IOException
    {
        String commentPage = "/secure/AddComment!default.jspa?id=10042";
        // The key can come from the bracketed page title or from a /browse/ link; each variant
        // must give PRO-336.
        String[] pagesWithKey =
            { "<html>\n<head>\n  <title>[PRO-336] Add Comment</title>\n",
                "<html>\n<body>\n  <a href=\"/browse/PRO-336\">PRO-336</a>\n" };
        for ( String page : pagesWithKey )
        {
            // Cleared so each loop pass checks only its own GET and POST.
            requests.clear();
            pages.put( commentPage, page );
            handler.attach( url, "admin", "secret", "10042", null,
                            Arrays.asList( attachment( "a.txt", "text/plain", "alpha" ) ) );
            assertEquals( Arrays.asList( "GET " + commentPage, "POST /rest/api/latest/issue/PRO-336/attachments" ),
                          requests );
        }

        // A page with neither a bracketed key nor a browse link makes attach fail.
        pages.put( commentPage, "<html>\n<title>Add Comment</title>\n<body>no key here</body>\n" );
        try
        {
            handler.attach( url, "admin", "secret", "10042", null,
                            Arrays.asList( attachment( "a.txt", "text/plain", "alpha" ) ) );
            fail( "expected an IOException" );
        }
        catch ( IOException e )
        {
            // The lookup failure arrives as an IOException wrapped in another IOException, with a
            // message ending in "no match.".
            assertTrue( e.getCause() instanceof IOException );
            assertTrue( e.getCause().getMessage(), e.getCause().getMessage().endsWith( "no match." ) );
        }
    }

    @Test
    public void isSupportingAcceptsJira43AndLater()
    {
        assertTrue( handler.isSupporting( "JIRA 4.3.1-123" ) );
        assertTrue( handler.isSupporting( "JIRA 5.0" ) );
        assertFalse( handler.isSupporting( "JIRA 4.2" ) );
        // The product name matters as well as the version: Confluence 5.0 is refused.
        assertFalse( handler.isSupporting( "Confluence 5.0" ) );
    }

    @Test
    public void resolveIssueIdReadsTheIdFromTheBrowsePage()
        throws IOException
    {
        pages.put( "/browse/PRO-336", "<html>\n<a href=\"/secure/AddComment!default.jspa?id=10042\">Comment</a>\n"
            + "<a href=\"/secure/AttachFile!default.jspa?id=99\">Attach</a>\n" );
        // The id comes from the AddComment link; the AttachFile link's id 99 is not used.
        assertEquals( "10042", handler.resolveIssueId( url, "admin", "secret", "1", "PRO-336" ) );
        assertEquals( "GET /browse/PRO-336", requests.get( 0 ) );

        pages.put( "/browse/PRO-337", "<html>\n<body>no link</body>\n" );
        // Without an AddComment link, the fourth argument ("1") comes back as the id.
        assertEquals( "1", handler.resolveIssueId( url, "admin", "secret", "1", "PRO-337" ) );

        // An href without quotes makes the lookup throw StringIndexOutOfBoundsException, which
        // reaches the caller wrapped in an IOException.
        pages.put( "/browse/PRO-338", "<a href=/secure/AddComment!default.jspa?id=10042>\n" );
        try
        {
            handler.resolveIssueId( url, "admin", "secret", "1", "PRO-338" );
            fail( "expected an IOException" );
        }
        catch ( IOException e )
        {
            assertTrue( e.getCause() instanceof StringIndexOutOfBoundsException );
        }
    }

    @Test
    public void errorStatusesAreErrorResponsesButRedirectsAreNot()
        throws IOException
    {
        // The default "[]" body is now sent with 404, so only the upload request fails.
        status = 404;
        AttachmentResponse response = handler.attach( url, "admin", "secret", null, "PRO-9",
                                                      Arrays.asList( attachment( "a.txt", "text/plain", "alpha" ) ) );
        assertEquals( 404, response.getStatusCode() );
        assertEquals( "Not Found", response.getStatusText() );
        assertTrue( response.isErrorResponse() );

        // The server sends 302 with no Location header; the response comes back as the 302 itself
        // and is not an error.
        status = 302;
        response = handler.attach( url, "admin", "secret", null, "PRO-9",
                                   Arrays.asList( attachment( "a.txt", "text/plain", "alpha" ) ) );
        assertEquals( 302, response.getStatusCode() );
        assertFalse( response.isErrorResponse() );
    }

    @Test
    public void connectorKeepsCredentialsAcrossDispose()
        throws IOException
    {
        HttpClientConnector connector = new HttpClientConnector();
        connector.setCredentials( "admin", "secret" );
        connector.get( url + "/first" );
        // After dispose, the same connector must still send the stored credentials, checked on the
        // second request.
        connector.dispose();
        connector.get( url + "/second" );

        assertEquals( Arrays.asList( "GET /first", "GET /second" ), requests );
        assertEquals( BASIC_ADMIN_SECRET, exchanges.get( 1 ).getRequestHeaders().getFirst( "Authorization" ) );
    }

    @Test
    public void malformedUrlIsAnIOExceptionAndSendsNothing()
    {
        try
        {
            // The space in the host makes the URL unparseable; the IllegalArgumentException comes
            // back wrapped in an IOException before anything is sent.
            handler.attach( "http://127.0.0 .1", "admin", "secret", null, "PRO-7",
                            Arrays.asList( attachment( "a.txt", "text/plain", "alpha" ) ) );
            fail( "expected an IOException" );
        }
        catch ( IOException e )
        {
            assertTrue( e.getCause() instanceof IllegalArgumentException );
        }
        assertTrue( requests.isEmpty() );
    }

    private static void assertPart( String part, String filename, String contentType, String content )
    {
        assertTrue( part, part.contains( "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename
            + "\"\r\n" ) );
        assertTrue( part, part.contains( "Content-Type: " + contentType + "\r\n" ) );
        // The content sits between the blank line that ends the part headers and the CRLF that
        // comes before the next boundary.
        assertTrue( part, part.endsWith( "\r\n\r\n" + content + "\r\n" ) );
    }

    private static Attachment attachment( final String name, final String contentType, String content )
    {
        final byte[] bytes = content.getBytes( StandardCharsets.ISO_8859_1 );
        return new Attachment()
        {
            public String getName()
            {
                return name;
            }

            public String getContentType()
            {
                return contentType;
            }

            public long getLength()
            {
                return bytes.length;
            }

            public InputStream getInputStream()
            {
                // A new stream on each call, so the content can be read more than once.
                return new ByteArrayInputStream( bytes );
            }
        };
    }
}
