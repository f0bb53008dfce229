import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.sonatype.jira.Attachment;
import org.sonatype.jira.AttachmentHandler;
import org.sonatype.jira.AttachmentResponse;
import org.sonatype.jira.internal.JIRARestAttachmentHandler;

/**
 * Attaches files to a JIRA issue, as a caller of the library does.
 *
 * java -cp "target/classes:$(cat target/classpath.txt)" example/AttachFiles.java VERSION URL USER PASSWORD ISSUE FILE...
 *
 * VERSION is the server's version text, e.g. "JIRA 4.4.1"; ISSUE is a key (PRO-1) or an id (digits only).
 */
public class AttachFiles
{
    public static void main( String[] args )
        throws IOException
    {
        if ( args.length < 6 )
        {
            System.err.println( "usage: AttachFiles VERSION URL USER PASSWORD ISSUE FILE..." );
            System.exit( 1 );
        }
        AttachmentHandler handler = new JIRARestAttachmentHandler();
        if ( !handler.isSupporting( args[0] ) )
        {
            System.err.println( "Not supported: " + args[0] + " (JIRA 4.3 or later is needed)" );
            System.exit( 1 );
        }

        List<Attachment> attachments = new ArrayList<>();
        for ( int i = 5; i < args.length; i++ )
        {
            File file = new File( args[i] );
            String probed = Files.probeContentType( file.toPath() );
            String contentType = probed != null ? probed : "application/octet-stream";
            attachments.add( new Attachment()
            {
                public String getName()
                {
                    return file.getName();
                }

                public String getContentType()
                {
                    return contentType;
                }

                public long getLength()
                {
                    return file.length();
                }

                public InputStream getInputStream()
                    throws IOException
                {
                    return new FileInputStream( file );
                }
            } );
        }

        // An id is digits only: then no key is given, and the handler finds it.
        boolean isId = args[4].matches( "\\d+" );
        AttachmentResponse response = handler.attach( args[1], args[2], args[3], isId ? args[4] : null,
                                                      isId ? null : args[4], attachments );

        System.out.println( response.getStatusCode() + " " + response.getStatusText() );
        System.out.println( new String( response.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ) );
        if ( response.isErrorResponse() )
        {
            System.exit( 1 );
        }
    }
}
