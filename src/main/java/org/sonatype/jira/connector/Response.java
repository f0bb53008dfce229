/*
 * An empty interface that declares no methods or constants.
 */
package org.sonatype.jira.connector;

public interface Response
{

}
