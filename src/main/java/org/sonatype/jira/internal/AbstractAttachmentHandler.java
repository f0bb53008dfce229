/*
 * Holds the Connector that handler subclasses share and adds two page-scraping helpers that
 * translate between a numeric issue id and an issue key. resolveIssueId sets credentials, fetches
 * the issue's browse page and takes the id from the first line containing .jspa?id=. If no line
 * matches, it falls back to the id it was given. resolveIssueKey fetches the add-comment page for
 * an id, using whatever credentials are already set on the connector, and reads the key from a
 * bracketed title or a /browse/ link. Both wrap any failure in an IOException that names the key
 * or id.
 */
package org.sonatype.jira.internal;

import com.google.common.io.LimitInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.sonatype.jira.AttachmentHandler;
import org.sonatype.jira.AttachmentResponse;
import org.sonatype.jira.connector.Connector;

public abstract class AbstractAttachmentHandler
    implements AttachmentHandler
{

    private final Connector connector;

    protected AbstractAttachmentHandler( Connector connector )
    {
        this.connector = connector;
    }

    protected Connector connector()
    {
        return connector;
    }

    protected String resolveIssueId( String forwardUrl, String username, String password, String issueId,
                                     String issueKey )
        throws IOException
    {
        try
        {
            connector().setCredentials( username, password );
            // The status code is not examined; whatever body comes back is scanned.
            AttachmentResponse response = connector().get( forwardUrl + String.format( "/browse/%s", issueKey ) );

            BufferedReader reader = new BufferedReader( new InputStreamReader( response.getInputStream() ) );

            String line;
            String idParam = ".jspa?id=";
            while ( ( line = reader.readLine() ) != null )
            {
                int idx = line.indexOf( idParam );
                if ( idx != -1 )
                {
                    line = line.substring( idx + idParam.length() );
                    // Keeps the text up to the next double quote, so a line holding
                    // EditIssue.jspa?id=10042" yields 10042; with no closing quote, indexOf gives
                    // -1, substring throws, and the catch below turns that into an IOException.
                    line = line.substring( 0, line.indexOf( '"' ) );
                    issueId = line;
                    break;
                }
            }

            // When no line matched, this is the issueId argument unchanged, which may be null.
            return issueId;
        }
        catch ( Exception e )
        {
            throw new IOException( "Could not scrap issue id from issue key " + issueKey, e );
        }

    }

    private static final String SCRAPE_KEY_PATH = "/secure/AddComment!default.jspa?id=";

    /**
     * Scrape issue key from a comment entry page.
     * 
     * @return a JIRA issue key, ie JIRA-42.
     */
    protected String resolveIssueKey( String url, String issueId )
        throws IOException
    {
        // The id is appended straight after id= with no URL encoding, so issueId 10042 ends the
        // URL with ?id=10042.
        String scrapeUrl = url + SCRAPE_KEY_PATH + issueId;

        try
        {
            AttachmentResponse attachmentResponse = connector.get( scrapeUrl );

            // Only the first 500 bytes of the body are read, so the title or /browse/ link has to
            // appear that early; anything later counts as no match.
            BufferedReader reader =
                new BufferedReader( new InputStreamReader( new LimitInputStream( attachmentResponse.getInputStream(),
                    500L ) ) );

            String line;

            while ( ( line = reader.readLine() ) != null )
            {
                line = line.trim();
                // first scenario, <title>[PRO-336] [JIRA]</title>
                if ( line.startsWith( "<title>" ) )
                {
                    try
                    {
                        int start = line.indexOf( '[' );
                        int end = line.indexOf( ']' );
                        // From <title>[PRO-336] [JIRA]</title> this takes the text between the
                        // first [ and the first ], giving PRO-336; a title without brackets makes
                        // substring throw, and the loop moves on to the next line.
                        return line.substring( start + 1, end );
                    }
                    catch ( Exception e )
                    {
                        continue;
                    }
                }
                else if ( line.contains( "/browse/" ) )
                {
                    // Keeps the text after /browse/ up to the next double quote, so
                    // href="/browse/PRO-336" yields PRO-336; if no quote follows, the pattern
                    // fails and the whole trimmed line is returned.
                    return line.replaceFirst( ".*/browse/([^\"]*)\".*", "$1" );
                }
            }

            throw new IOException( "Could not scrape issue key from comment page for id " + issueId + ", no match." );
        }
        catch ( Exception e )
        {
            // This also catches the no-match IOException thrown just above, which becomes the
            // cause of this one.
            throw (IOException) new IOException( "Could not scrape issue key from comment page for id " + issueId ).initCause( e );
        }
    }

}
