package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

/**
 * A factory for repositories that use an id generator.
 */
@FunctionalInterface
public interface IdGeneratingRepositoryFactory<T extends Repository> {
    
    /**
     * Builds a repository on this connection that draws new keys from idGenerator.
     */
    T create(Connection connection, IdGenerator idGenerator);
    
}
