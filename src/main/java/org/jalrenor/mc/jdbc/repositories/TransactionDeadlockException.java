/*
 * Repository exception carrying a fixed deadlock message and the SQLException behind it.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;

class TransactionDeadlockException extends RepositoryException {
    private static final String MESSAGE = "Transaction deadlock";
    public TransactionDeadlockException(SQLException cause) {
        super(MESSAGE, cause);
    }
}
