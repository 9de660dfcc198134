package org.jalrenor.mc.jdbc.repositories;

/**
 * Checked, so that a DatabaseWriteJob's FailureHandler decides what a failed write means.
 */
public class RepositoryException extends Exception {
    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public RepositoryException(Throwable cause) {
        super(cause);
    }
}
