/*
 * throwIfFailStatus raises it for 403 only; it is unchecked like its base.
 */
package org.veldavio.client.exceptions;

/**
 * The service answered 403: the caller may not do this.
 */
public class ForbiddenException extends GSClientException {

    public ForbiddenException(String message) {
        super(message);
    }
}
