/*
 * Contract for repositories that insert entities of one type and list all of them.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.List;

import lombok.NonNull;

public interface EntityRepository<T extends Entity> extends Repository {

    void create(@NonNull T entity)
            throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException;

    List<T> findAll();

}
