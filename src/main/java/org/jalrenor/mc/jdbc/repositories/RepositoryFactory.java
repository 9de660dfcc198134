package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

/**
 * A functional type for creating repositories.
 */
@FunctionalInterface
public interface RepositoryFactory<T extends Repository> {

    /**
     * Creates a repository for a given JDBC connection.
     *
     * @param connection the JDBC connection to use
     * @return a new repository instance
     */
    T create(Connection connection);
}
