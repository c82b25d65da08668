/*
 * Thrown itself for failure statuses without a subclass, such as 409, and by signIn around an
 * IOException, which it keeps as its cause.
 */
package org.veldavio.client.exceptions;

/**
 * Base of the client's exceptions: a failed request or an unexpected answer from the service.
 * Unchecked, so that any client call may throw it without a throws clause.
 */
public class GSClientException extends RuntimeException {

    public GSClientException(String message) {
        super(message);
    }

    public GSClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
