/*
 * Sends GET and multipart POST requests through one lazily created Apache HttpClient, and returns
 * each reply as an AttachmentResponse whose body is fully buffered in memory. Credentials passed
 * to setCredentials go into a provider that the client shares, so they apply to every later
 * request. Each request also gets a fresh context that registers Basic authentication for the
 * target host ahead of time. Both request kinds carry the X-Atlassian-Token: nocheck header.
 * dispose shuts the connection manager down and drops the client, so the next request builds a new
 * client with the same provider.
 */
package org.sonatype.jira.connector.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import javax.inject.Named;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.sonatype.jira.Attachment;
import org.sonatype.jira.AttachmentResponse;
import org.sonatype.jira.connector.Connector;
import org.sonatype.jira.internal.AttachmentPartSource;

@Named( "pr.default" )
public class HttpClientConnector
    implements Connector
{
    /**
     * Shared with every client that client() builds, so credentials set before or after the client
     * exists both take effect.
     */
    private CredentialsProvider provider = new BasicCredentialsProvider();

    /**
     * Null until the first request, and null again after dispose.
     */
    private DefaultHttpClient client;

    @Override
    public AttachmentResponse get( String url )
        throws IOException
    {
        
        HttpGet get = new HttpGet( url );
        get.setHeader( "X-Atlassian-Token", "nocheck" );
        
        HttpResponse response = client().execute( get, preemptiveAuth( url ) );

        return createResponse( response );
    }

    protected HttpClient client()
    {
        // Created on first use and reused for every later request until dispose clears it.
        if ( client == null )
        {
            client = new DefaultHttpClient();
            client.setCredentialsProvider( provider );
        }
        return client;
    }

    protected HttpParams requestParams()
    {
        return new BasicHttpParams();
    }

    @Override
    public void setCredentials( String username, String password )
    {
        // AuthScope.ANY makes these credentials match any host, port and realm; a second call
        // replaces the earlier pair.
        provider.setCredentials( AuthScope.ANY, new UsernamePasswordCredentials( username, password ) );
    }

    private MultipartEntity createMultiPart( Collection<Attachment> items )
        throws IOException
    {
        // STRICT mode writes every part header, including content type and transfer encoding,
        // rather than the browser-compatible subset.
        MultipartEntity multipartEntity = new MultipartEntity( HttpMultipartMode.STRICT );

        for ( Attachment item : items )
        {
            // Each attachment becomes a form part named file; an empty collection gives a
            // multipart body with no parts.
            multipartEntity.addPart( new AttachmentPartSource( item ) );
        }

        return multipartEntity;
    }

    @Override
    public AttachmentResponse post( String url, Collection<Attachment> parts )
        throws IOException
    {
        HttpPost post = new HttpPost( url );
        post.setHeader( "X-Atlassian-Token", "nocheck" );
        // The entity only wraps the attachments; their streams are opened and read when the client
        // writes the request body.
        post.setEntity( createMultiPart( parts ) );

        HttpResponse response = client().execute( post, preemptiveAuth( url ) );

        return createResponse( response );
    }

    private AttachmentResponse createResponse( HttpResponse response )
        throws IOException
    {
        StatusLine statusLine = response.getStatusLine();
        
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        HttpEntity entity = response.getEntity();
        // A reply with no body leaves the buffer empty, so callers still get a non-null, empty
        // stream.
        if ( entity != null )
        {
            entity.writeTo( outstream );
        }
        
        // The whole body is copied into memory so callers can read it after the request has
        // finished.
        ByteArrayInputStream input = new ByteArrayInputStream(outstream.toByteArray());
        return new AttachmentResponse( statusLine.getStatusCode(), statusLine.getReasonPhrase(), input );
    }

    /**
     * Builds a new context per request; the cached BasicScheme makes the client send Basic
     * credentials for this host without waiting for a 401 challenge.
     */
    private BasicHttpContext preemptiveAuth( String url )
    {
        // Create AuthCache instance
        AuthCache authCache = new BasicAuthCache();
        // Generate BASIC scheme object and add it to the local auth cache
        BasicScheme basicAuth = new BasicScheme();
        // Keyed by the scheme, host and port parsed from the URL; a malformed URL makes URI.create
        // throw IllegalArgumentException here.
        authCache.put( URIUtils.extractHost( URI.create( url ) ), basicAuth );

        // Add AuthCache to the execution context
        BasicHttpContext ctx = new BasicHttpContext();
        ctx.setAttribute( ClientContext.AUTH_CACHE, authCache );
        return ctx;
    }
  
    public void dispose() {
        // A second call, or a call before any request, does nothing; a later request creates a
        // fresh client.
        if(client != null) {
            client.getConnectionManager().shutdown();
            client = null;
        }
    }

}
