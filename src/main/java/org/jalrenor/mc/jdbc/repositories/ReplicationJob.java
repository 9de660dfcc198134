/*
 * One run of a replication, pointing back through replicationRef. started is a primitive long, so
 * it always holds a value, while the boxed measures may be null. Only id is settable.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@Builder
public class ReplicationJob implements Entity {
    @NonFinal @Setter EntityId id;
    EntityId replicationRef;
    long started;
    Long lastCompleted;
    Status status;
    Long duration;
    Long size;
    Integer successCount;
    Integer failedCount;
    Integer transferRate;
    Strategy strategy;

    public enum Status {
        RUNNING, SUCCEEDED, FAILED
    }

    public enum Strategy {
        FULL, INCREMENTAL
    }
}
