package org.sonatype.jira.connector;

import java.io.IOException;
import java.util.Collection;

import org.sonatype.jira.Attachment;
import org.sonatype.jira.AttachmentResponse;

/**
 * Low level HTTP connector, used to access JIRA REST backend.
 */
public interface Connector
{

  /**
   * Returns the <code>AttachmentResponse</code> for the specified <code>url</code>. 
   */
  AttachmentResponse get(String url)
      throws IOException;

  /**
   * Post a group of attachments to the specified url.
   */
  AttachmentResponse post(String url, Collection<Attachment> attachments)
      throws IOException;

  /**
   * Credentials apply to any host and remain in effect for later get and post calls.
   */
  void setCredentials(String username, String password);

}
