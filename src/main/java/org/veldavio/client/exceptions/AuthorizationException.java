/*
 * Raised both before a request, when signIn gets no 200, and after one, from throwIfFailStatus.
 */
package org.veldavio.client.exceptions;

/**
 * The sign-in was refused, or the service answered 401.
 */
public class AuthorizationException extends GSClientException {

    public AuthorizationException(String message) {
        super(message);
    }
}
