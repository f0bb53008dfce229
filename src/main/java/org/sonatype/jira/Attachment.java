/*
 * Describes one uploadable file by its name, content type, byte length and a stream of its bytes.
 */
package org.sonatype.jira;

import java.io.IOException;
import java.io.InputStream;

/**
 * A single attachment.
 */
public interface Attachment
{

    String getName();

    String getContentType();

    long getLength();

    InputStream getInputStream()
        throws IOException;
}
