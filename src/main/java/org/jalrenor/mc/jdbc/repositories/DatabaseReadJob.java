/*
 * Reads from the database on a caller-supplied connection and returns a result.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

@FunctionalInterface
interface DatabaseReadJob<T> {

    T run(Connection connection);

}
