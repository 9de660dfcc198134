/*
 * Stand-in for the outside storage library's id generator type, written from its callers here only.
 */
package org.jalrenor.storage.id;

import java.sql.SQLException;

public interface IdGenerator {

    void initialize() throws SQLException;

    long nextId();
}
