package org.jalrenor.mc.jdbc.repositories;

import java.util.UUID;

import lombok.Value;

/**
 * The id of an entity. toString gives the raw id, which the repositories bind as a column value.
 */
@Value(staticConstructor = "of")
public class EntityId {
    String impl;

    public static EntityId generate() {
        return of(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return impl;
    }
}
