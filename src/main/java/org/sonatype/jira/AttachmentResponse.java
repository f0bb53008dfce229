package org.sonatype.jira;

import java.io.InputStream;

/**
 * Response from a JIRA attach operation.
 */
public class AttachmentResponse
{
    private final int statusCode;

    private final String statusText;

    /**
     * When built by HttpClientConnector, this holds the fully buffered body, readable after the
     * request finished.
     */
    private final InputStream inputStream;

    public AttachmentResponse( int statusCode, String statusText, InputStream inputStream )
    {
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.inputStream = inputStream;
    }

    /**
     * Checks if this attachment response represents an error.
     * 
     * @return True if server returned an error code, false otherwise.
     */
    public boolean isErrorResponse()
    {
        // Any 4xx or 5xx status counts as an error. Redirects and other 3xx codes do not.
        return statusCode >= 400;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getStatusText()
    {
        return statusText;
    }

    public InputStream getInputStream()
    {
        return inputStream;
    }

}
