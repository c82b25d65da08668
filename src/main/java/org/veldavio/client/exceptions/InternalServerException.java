/*
 * throwIfFailStatus raises it for 500 only; a 502 or 503 gives the base GSClientException.
 */
package org.veldavio.client.exceptions;

/**
 * The service answered 500, or its answer could not be read.
 */
public class InternalServerException extends GSClientException {

    public InternalServerException(String message) {
        super(message);
    }

    public InternalServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
