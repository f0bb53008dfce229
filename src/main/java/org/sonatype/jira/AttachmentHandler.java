package org.sonatype.jira;

import java.io.IOException;
import java.util.Collection;

/**
 * Attaches files to JIRA issues.
 */
public interface AttachmentHandler {

  /**
   * Attach a group of files to an existing issue in JIRA.
   * 
   * @param issueId the JIRA issue id.
   * @param issueKey the JIRA issue key, which is used to identify the JIRA upload URL.
   */
  AttachmentResponse attach(String forwardUrl, String username, String password, String issueId, String issueKey,
      Collection<Attachment> items)
      throws IOException;

  /**
   * Check out if the specified version is supported.
   */
  boolean isSupporting(String detectedJiraVersion);

}
