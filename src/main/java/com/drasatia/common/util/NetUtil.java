package com.drasatia.common.util;

import java.net.URI;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * Static helpers only; the package-private constructor still permits instantiation from within the
 * package.
 */
public class NetUtil {

    public static final String CLASS_VERSION = "$Change$ $DateTime$ $Author$";


    /**
     * No instantiation
     */
    NetUtil() {}


    /**
     * Ads credentials for the supplied user name and password to the supplied client.
     * 
     * @param pClient the client to add the credentials to.
     * @param pEndPoint the host to set the credentials for.
     * @param pUserName the user name to set the credential for.
     * @param pPassword the password to set the credential for.
     * @return the httpclient with the credentials, used for chaining.
     */
    public static HttpClient addCredentials(HttpClient pClient, URI pEndPoint, String pUserName, String pPassword) {
        // The scope is limited to the endpoint's host and port but accepts any realm and scheme. A
        // URI without an explicit port gives -1, which AuthScope treats as any port.
        AuthScope authscope = new AuthScope(pEndPoint.getHost(), pEndPoint.getPort(), AuthScope.ANY_REALM, AuthScope.ANY_SCHEME);
        Credentials credentials = new UsernamePasswordCredentials(pUserName, pPassword);

        // This replaces any credentials already stored for an equal scope.
        pClient.getState().setCredentials(authscope, credentials);

        /* send the credentials preemptively with every request */
        pClient.getParams().setAuthenticationPreemptive(true);

        return pClient;
    }

}
