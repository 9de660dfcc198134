package org.jalrenor.mc.jdbc.repositories;

/**
 * A row that an EntityRepository stores; JdbcOperations sets its id once the insert succeeds.
 */
public interface Entity {

    EntityId getId();

    void setId(EntityId id);
}
