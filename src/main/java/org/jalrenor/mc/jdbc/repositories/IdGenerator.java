package org.jalrenor.mc.jdbc.repositories;

/**
 * Generates long ids.
 */
@FunctionalInterface
public interface IdGenerator {

    /**
     * Returns a key for a new row. Callers store it as the primary key.
     */
    long nextId();
}
