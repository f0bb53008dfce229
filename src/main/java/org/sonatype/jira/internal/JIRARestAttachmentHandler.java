/*
 * Uploads attachments by posting them through the connector to the base URL plus
 * /rest/api/latest/issue/{key}/attachments. When no issue key is given, it first scrapes one from
 * the issue id, and non-IO failures are rewrapped as IOException. isSupporting accepts strings of
 * the form JIRA, a space, then a version whose major.minor is 4.3 or later. The no-argument
 * constructor builds its own HttpClientConnector, while the injected constructor uses whatever
 * Connector it is given.
 */
package org.sonatype.jira.internal;

import java.io.IOException;
import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.jira.Attachment;
import org.sonatype.jira.AttachmentResponse;
import org.sonatype.jira.connector.Connector;
import org.sonatype.jira.connector.internal.HttpClientConnector;

@Named( "jira43" )
@Singleton
public class JIRARestAttachmentHandler
    extends AbstractAttachmentHandler
{

    private static final String REST_PATH = "/rest/api/latest/issue/%s/attachments";

    private static final Logger logger = LoggerFactory.getLogger( JIRARestAttachmentHandler.class );

    public JIRARestAttachmentHandler()
    {
        super( new HttpClientConnector() );
    }

    @Inject
    public JIRARestAttachmentHandler( Connector connector )
    {
        super( connector );
    }

    @Override
    public AttachmentResponse attach( String url, String username, String password, String issueId, String issueKey,
                                      Collection<Attachment> items )
        throws IOException
    {
        // Set before resolveIssueKey, whose scrape request relies on the credentials already held
        // by the connector.
        connector().setCredentials( username, password );
        try
        {
            if ( issueKey == null )
            {
                logger.trace( "Resolving issue key from id {}...", issueId );

                issueKey = resolveIssueKey( url, issueId );
            }

            logger.trace( "using issue key {}", issueKey );

            // The path is built from the key, not the id, so PRO-336 gives
            // /rest/api/latest/issue/PRO-336/attachments.
            return connector().post( url + String.format( REST_PATH, issueKey ), items );
        }
        catch ( IOException e )
        {
            throw e;
        }
        catch ( Exception e )
        {
            throw (IOException) new IOException( e.getMessage() ).initCause( e );
        }
    }

    @Override
    public boolean isSupporting( String version )
    {
        if ( !version.startsWith( "JIRA" ) )
        {
            return false;
        }

        // Takes the second space-separated token, so JIRA 4.3.2 gives 4.3.2; a string with no
        // space throws ArrayIndexOutOfBoundsException.
        String realVersion = version.split( " " )[1];

        // 4.3 and above are supported.

        int major = Integer.valueOf( realVersion.split( "[\\.-]" )[0] );
        // Splitting on dots and hyphens, 4.3.2 gives major 4 and minor 3, and 5.0-rc1 gives 5 and
        // 0; a bare 4 throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
        // NumberFormatException.
        int minor = Integer.valueOf( realVersion.split( "[\\.-]" )[1] );

        // So 4.3 and 5.0 return true, while 4.2 and 3.9 return false.
        return major > 4 || ( major == 4 && minor >= 3 );
    }

}
