/*
 * Signals a duplicate key, carrying a fixed message and the originating SQLException.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;

class DuplicateKeyException extends RepositoryException {

    private static final String MESSAGE = "Duplicate key";

    public DuplicateKeyException(SQLException cause) {
        super(MESSAGE, cause);
    }
}
