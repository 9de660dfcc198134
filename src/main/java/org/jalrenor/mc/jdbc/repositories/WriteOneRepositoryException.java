/*
 * Repository exception that always carries the same fixed message and no cause.
 */
package org.jalrenor.mc.jdbc.repositories;

class WriteOneRepositoryException extends RepositoryException {
    private static final String MESSAGE = "Retrieval failure";
    public WriteOneRepositoryException() {
        super(MESSAGE);
    }
}
