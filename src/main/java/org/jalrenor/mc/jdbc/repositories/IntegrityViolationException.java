/*
 * Repository exception that wraps an SQLException cause under the fixed message "Integrity
 * violation".
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;

class IntegrityViolationException extends RepositoryException {
    private static final String MESSAGE = "Integrity violation";

    public IntegrityViolationException(SQLException cause) {
        super(MESSAGE, cause);
    }

}
