/*
 * Tests storing replications and their jobs. A replication may lack a target JPD. A job refers to
 * its replication by id, so each job is written after that replication. The shared push
 * replication is used by both tests.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.Set;

import org.jalrenor.primitives.JpdId;
import org.junit.jupiter.api.Test;

class ReplicationRepositoriesTest extends DatabaseTest {

    /**
     * JUnit builds a fresh test instance per method, so each test gets this replication unsaved.
     */
    private final Replication push = Replication.builder().sourceJpd(JpdId.of(1)).targetJpd(JpdId.of(2)).url("https://b.example.com")
            .repoKey("libs").replicationType(Replication.ReplicationType.PUSH).enabled(true).build();

    @Test
    void storesReplicationsWithOrWithoutTarget() {
        // The pull replication has no target JPD; comparing after the read shows the missing
        // target survives storage.
        Replication pull = Replication.builder().sourceJpd(JpdId.of(3)).url("https://c.example.com").repoKey("docker")
                .replicationType(Replication.ReplicationType.PULL).enabled(false).build();
        write(c -> {
            new ReplicationRepository(c).create(push);
            new ReplicationRepository(c).create(pull);
        });

        assertEquals(Set.of(push, pull), Set.copyOf(read(c -> new ReplicationRepository(c).findAll())));
    }

    @Test
    void storesReplicationJobsKeepingNullApartFromZero() {
        write(c -> new ReplicationRepository(c).create(push));
        ReplicationJob running = ReplicationJob.builder().replicationRef(push.getId()).started(1_000L)
                .status(ReplicationJob.Status.RUNNING).build();
        // The finished job sets every numeric field to zero, while the running job leaves them
        // unset. Equality after reading therefore shows that null and 0 are stored apart.
        ReplicationJob finished = ReplicationJob.builder().replicationRef(push.getId()).started(2_000L).lastCompleted(0L)
                .status(ReplicationJob.Status.SUCCEEDED).duration(0L).size(0L).successCount(0).failedCount(0).transferRate(0)
                .strategy(ReplicationJob.Strategy.INCREMENTAL).build();
        write(c -> {
            new ReplicationJobRepository(c).create(running);
            new ReplicationJobRepository(c).create(finished);
        });

        assertEquals(Set.of(running, finished), Set.copyOf(read(c -> new ReplicationJobRepository(c).findAll())));
        // A job whose replication ref matches no stored replication is rejected with
        // IntegrityViolationException.
        ReplicationJob orphan = ReplicationJob.builder().replicationRef(EntityId.of("missing")).started(3_000L)
                .status(ReplicationJob.Status.FAILED).build();
        assertInstanceOf(IntegrityViolationException.class, failure(c -> new ReplicationJobRepository(c).create(orphan)));
    }
}
