/*
 * Replication of one repoKey between a source and a target JpdId, either push or pull, with an
 * enabled flag. The id alone stays settable.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.jalrenor.primitives.JpdId;

@Value
@Builder
public class Replication implements Entity {
    @NonFinal @Setter EntityId id;
    JpdId sourceJpd;
    JpdId targetJpd;
    String url;
    String repoKey;
    ReplicationType replicationType;
    boolean enabled;

    public enum ReplicationType {
        PUSH, PULL
    }
}
