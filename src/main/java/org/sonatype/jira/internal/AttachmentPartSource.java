/*
 * Adapts an Attachment into a multipart form part named file whose body streams the attachment's
 * bytes only when it is written. The part reports the attachment's name as filename, along with
 * its content type, binary transfer encoding, no charset and the attachment's own length. Each
 * write opens a fresh stream and closes it afterwards, even when copying fails, so the attachment
 * must be able to supply its stream again if the body is written more than once.
 */
package org.sonatype.jira.internal;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.sonatype.jira.Attachment;

public class AttachmentPartSource
    extends FormBodyPart
{
    public AttachmentPartSource( final Attachment attachment )
        throws IOException
    {
        
        super( "file", new AbstractContentBody(attachment.getContentType()) {
            
            @Override
            public String getFilename()
            {
                return attachment.getName();
            }
            
            @Override
            public void writeTo( OutputStream out )
                throws IOException
            {
                InputStream in = attachment.getInputStream();
                try
                {
                    ByteStreams.copy( in, out );
                }
                finally
                {
                    Closeables.closeQuietly( in );
                }
            }
            
            @Override
            public String getCharset()
            {
                return null;
            }
            
            @Override
            public String getTransferEncoding()
            {
                return "binary";
            }
            
            @Override
            public long getContentLength()
            {

                return attachment.getLength();
            }

        } );
    }

}
