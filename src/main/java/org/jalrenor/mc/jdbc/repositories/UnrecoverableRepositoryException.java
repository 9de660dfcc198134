/*
 * Unchecked repository failure; unlike the other exceptions here it extends RuntimeException, so
 * callers need neither declare nor catch it.
 */
package org.jalrenor.mc.jdbc.repositories;

class UnrecoverableRepositoryException extends RuntimeException {
    public UnrecoverableRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnrecoverableRepositoryException(String message) {
        super(message);
    }

    public UnrecoverableRepositoryException(Throwable cause) {
        super(cause);
    }
}
