/*
 * A stand-in for a JIRA server, for running the example: not JIRA. It serves just the pages and the
 * REST call that the library uses, for the issue keys given at start.
 *
 * java stubs/JiraStandIn.java PORT USER PASSWORD KEY...
 */

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class JiraStandIn
{
    private static final Map<String, String> idsByKey = new LinkedHashMap<>();

    private static final Map<String, String> keysById = new LinkedHashMap<>();

    private static Path folder;

    private static String expectedAuthorization;

    public static void main( String[] args )
        throws IOException
    {
        expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString(
            ( args[1] + ":" + args[2] ).getBytes( StandardCharsets.UTF_8 ) );
        for ( int i = 3; i < args.length; i++ )
        {
            String id = String.valueOf( 10001 + i - 3 );
            idsByKey.put( args[i], id );
            keysById.put( id, args[i] );
            System.out.println( args[i] + " has id " + id );
        }
        folder = Files.createTempDirectory( "jira-stand-in" );
        System.out.println( "attachments are saved under " + folder );

        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", Integer.parseInt( args[0] ) ), 0 );
        server.createContext( "/", exchange -> {
            try
            {
                handle( exchange );
            }
            finally
            {
                exchange.close();
            }
        } );
        server.start();
        System.out.println( "listening on http://127.0.0.1:" + args[0] );
    }

    private static void handle( HttpExchange exchange )
        throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        System.out.println( exchange.getRequestMethod() + " " + exchange.getRequestURI() );

        if ( !expectedAuthorization.equals( exchange.getRequestHeaders().getFirst( "Authorization" ) ) )
        {
            exchange.getResponseHeaders().set( "WWW-Authenticate", "Basic realm=\"JIRA\"" );
            answer( exchange, 401, "text/plain", "Unauthorized" );
        }
        else if ( path.equals( "/secure/AddComment!default.jspa" ) && query != null && query.startsWith( "id=" ) )
        {
            String key = keysById.get( query.substring( 3 ) );
            if ( key == null )
            {
                answer( exchange, 404, "text/html", "<html><body>No such issue</body></html>" );
                return;
            }
            answer( exchange, 200, "text/html", "<html>\n<head>\n<title>[" + key + "] Add Comment</title>\n</head>\n"
                + "<body><a href=\"/browse/" + key + "\">" + key + "</a></body>\n</html>\n" );
        }
        else if ( path.startsWith( "/browse/" ) )
        {
            String id = idsByKey.get( path.substring( "/browse/".length() ) );
            if ( id == null )
            {
                answer( exchange, 404, "text/html", "<html><body>No such issue</body></html>" );
                return;
            }
            answer( exchange, 200, "text/html", "<html>\n<body>\n<a href=\"/secure/AddComment!default.jspa?id=" + id
                + "\">Comment</a>\n</body>\n</html>\n" );
        }
        else if ( exchange.getRequestMethod().equals( "POST" ) && path.startsWith( "/rest/api/latest/issue/" )
            && path.endsWith( "/attachments" ) )
        {
            // Only issue keys are looked up here, while JIRA's REST attachments resource accepts
            // either an issue id or a key in this path.
            String key = path.substring( "/rest/api/latest/issue/".length(), path.length() - "/attachments".length() );
            if ( !"nocheck".equals( exchange.getRequestHeaders().getFirst( "X-Atlassian-Token" ) ) )
            {
                answer( exchange, 403, "text/plain", "XSRF check failed" );
            }
            else if ( !idsByKey.containsKey( key ) )
            {
                answer( exchange, 404, "application/json", "{\"errorMessages\":[\"Issue does not exist\"]}" );
            }
            else
            {
                answer( exchange, 200, "application/json", saveParts( exchange, key ) );
            }
        }
        else
        {
            answer( exchange, 404, "text/plain", "Not found" );
        }
    }

    /**
     * Saves each multipart/form-data part named file as KEY/filename, and lists them as JSON.
     */
    private static String saveParts( HttpExchange exchange, String key )
        throws IOException
    {
        String contentType = exchange.getRequestHeaders().getFirst( "Content-Type" );
        String boundary = contentType.substring( contentType.indexOf( "boundary=" ) + "boundary=".length() ).split( ";" )[0];
        // ISO-8859-1 maps each byte to one char and back, so the parts' bytes stay as sent.
        String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1 );
        Pattern name = Pattern.compile( "name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?" );
        Pattern type = Pattern.compile( "(?im)^Content-Type: *(.*)$" );
        List<String> saved = new ArrayList<>();

        String[] parts = body.split( "--" + Pattern.quote( boundary ) );
        // The first piece is the preamble, the last the closing "--".
        for ( int i = 1; i < parts.length - 1; i++ )
        {
            int split = parts[i].indexOf( "\r\n\r\n" );
            String headers = parts[i].substring( 0, split );
            byte[] content = parts[i].substring( split + 4, parts[i].length() - 2 ).getBytes( StandardCharsets.ISO_8859_1 );
            Matcher nameMatch = name.matcher( headers );
            if ( !nameMatch.find() || !nameMatch.group( 1 ).equals( "file" ) || nameMatch.group( 3 ) == null )
            {
                continue;
            }
            String filename = Paths.get( nameMatch.group( 3 ) ).getFileName().toString();
            Matcher typeMatch = type.matcher( headers );
            String mimeType = typeMatch.find() ? typeMatch.group( 1 ).trim() : "application/octet-stream";

            Files.createDirectories( folder.resolve( key ) );
            Files.write( folder.resolve( key ).resolve( filename ), content );
            // Each saved file is listed with only filename, size and mimeType; JIRA's attachment
            // JSON also carries fields such as id, self, author, created and content.
            saved.add( "{\"filename\":\"" + filename + "\",\"size\":" + content.length + ",\"mimeType\":\"" + mimeType
                + "\"}" );
        }
        return "[" + String.join( ",", saved ) + "]";
    }

    private static void answer( HttpExchange exchange, int status, String contentType, String body )
        throws IOException
    {
        byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
        exchange.getResponseHeaders().set( "Content-Type", contentType + "; charset=UTF-8" );
        exchange.sendResponseHeaders( status, bytes.length );
        exchange.getResponseBody().write( bytes );
    }
}
