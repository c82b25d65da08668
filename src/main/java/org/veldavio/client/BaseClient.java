/*
 * Subclasses build requests from getWebClient, and the filter added in the constructor calls
 * getToken for each request before it is sent. getToken keeps the one token field under the
 * object's lock and fills it through signIn. signIn uses a plain HttpURLConnection rather than the
 * Jersey client, so the sign-in request does not pass through the token filter and call getToken
 * again. After each answer, subclasses pass the response to throwIfFailStatus, which turns a
 * failure status into an exception.
 */
package org.veldavio.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.api.client.filter.LoggingFilter;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.veldavio.client.exceptions.AuthorizationException;
import org.veldavio.client.exceptions.ForbiddenException;
import org.veldavio.client.exceptions.GSClientException;
import org.veldavio.client.exceptions.InternalServerException;
import org.veldavio.client.exceptions.NotFoundException;

/**
 * Base of the service clients. Every request goes through one Jersey client that signs it with a
 * token from the sign-in service. The username and password for the sign-in come from the
 * java.net.Authenticator that the caller sets, which the JDK asks when the sign-in service
 * answers 401 with a Basic challenge.
 */
public abstract class BaseClient {
    /**
     * Request header that carries the sign-in token on every service request.
     */
    protected static final String TOKEN_HEADER = "X-Auth-Token";

    protected final URL serviceUrl;

    private final URL authenticationUrl;

    /**
     * False makes getToken sign in again before every request, which costs one extra round trip
     * each time.
     */
    private final boolean retainCredentials;

    private final Client webClient;

    /**
     * Null until the first request; read and written only in getToken, under its lock.
     */
    private String token;

    /**
     * With retainCredentials the token of the first sign-in is reused for every request, else each
     * request signs in anew. enableHttpLogging logs every request and response.
     */
    public BaseClient(URL serviceUrl, URL authenticationUrl,
            boolean retainCredentials, boolean enableHttpLogging) {
        this.serviceUrl = serviceUrl;
        this.authenticationUrl = authenticationUrl;
        this.retainCredentials = retainCredentials;
        webClient = Client.create();
        if (enableHttpLogging) {
            webClient.addFilter(new LoggingFilter());
        }
        // Added last, so it runs first and the logging filter sees the header.
        webClient.addFilter(new ClientFilter() {
            @Override
            public ClientResponse handle(ClientRequest request) {
                // putSingle replaces any token header already set on the request. A failed sign-in
                // throws out of getToken here, so the request is never sent.
                request.getHeaders().putSingle(TOKEN_HEADER, getToken());
                return getNext().handle(request);
            }
        });
    }

    /**
     * The URL that the service paths of the subclass are relative to.
     */
    public abstract URL getBaseServiceUrl();

    /**
     * Subclasses must send through this client, since a client they create themselves would lack
     * the token filter.
     */
    protected Client getWebClient() {
        return webClient;
    }

    /**
     * Synchronized so that concurrent first requests on a retaining client sign in once and share
     * one token. Without retention, three requests make three sign-ins, each overwriting the
     * field.
     */
    private synchronized String getToken() {
        if (token == null || !retainCredentials) {
            token = signIn();
        }
        return token;
    }

    /**
     * GET on the sign-in service, whose plain-text answer is the token. The connection is given
     * the caller's current Authenticator, since the JDK would otherwise send the credentials that
     * it cached from an earlier sign-in to the same host, whoever they belong to.
     */
    private String signIn() {
        try {
            HttpURLConnection conn = (HttpURLConnection) authenticationUrl
                    .openConnection();
            Authenticator authenticator = Authenticator.getDefault();
            if (authenticator != null) {
                conn.setAuthenticator(authenticator);
            }
            // getResponseCode sends the request; a refused challenge ends here as status 401
            // rather than as an exception.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new AuthorizationException("Sign-in at "
                        + authenticationUrl + " refused with status " + status);
            }
            // The whole body is the token, decoded as UTF-8 and not trimmed.
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // I/O failures become the base exception, so callers can tell them apart from a
            // refusal by type.
            throw new GSClientException("Problem signing in at "
                    + authenticationUrl, e);
        }
    }

    /**
     * Throws the exception that stands for a failure status, with the given message. A status
     * below 400 returns.
     */
    protected void throwIfFailStatus(ClientResponse cr, String message) {
        // Example: 409 has no case and throws the base GSClientException, while 204 or 302 falls
        // through and returns normally.
        int status = cr.getStatus();
        switch (status) {
        case 401:
            throw new AuthorizationException(message);
        case 403:
            throw new ForbiddenException(message);
        case 404:
            throw new NotFoundException(message);
        case 500:
            throw new InternalServerException(message);
        default:
            if (status >= 400) {
                throw new GSClientException(message);
            }
        }
    }
}
