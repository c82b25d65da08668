/*
 * throwIfFailStatus raises it for status 404 and no other.
 */
package org.veldavio.client.exceptions;

/**
 * The service answered 404: no such user, profile or token.
 */
public class NotFoundException extends GSClientException {

    public NotFoundException(String message) {
        super(message);
    }
}
