/*
 * Immutable topology record whose id, topologyId, created and modified stay settable. The tests
 * expect create to fill them, with id equal to topologyId's text.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.time.Instant;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@Builder
public class GridTopology implements Entity {
    @NonFinal @Setter EntityId id;
    @NonFinal @Setter Long topologyId;
    String topologyKey;
    String name;
    String description;
    String customData;
    @NonFinal @Setter Instant created;
    @NonFinal @Setter Instant modified;
}
