/*
 * Checks how DatabaseJobRunner runs read and write jobs on the per-test database. The helpers
 * build a named DatabaseWriteJob, a job body that inserts the same tag twice so the second insert
 * fails as a duplicate, and a sorted read of all tag values that shows what survived. The tests
 * cover closing the connection after reads, commit and rollback, each FailureHandler outcome,
 * runtime exceptions, and runJob running a write job without a transaction.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DatabaseJobRunnerTest extends DatabaseTest {

    private static DatabaseWriteJob job(DatabaseWriteJob.FailureHandler failureHandler, DatabaseWriteJob.Main main) {
        return DatabaseWriteJob.builder().name("job").failureHandler(failureHandler).main(main).build();
    }

    private static DatabaseWriteJob.Main createTwice(String value) {
        return c -> {
            new TagRepository(c).create(Tag.builder().value(value).build());
            new TagRepository(c).create(Tag.builder().value(value).build());
        };
    }

    private List<String> tagValues() {
        return read(c -> new TagRepository(c).findAll()).stream().map(Tag::getValue).sorted().collect(Collectors.toList());
    }

    @Test
    void readJobGivesItsValueAndClosesTheConnection() throws SQLException {
        // A one-element array lets the lambda pass the connection out, since a captured local must
        // be effectively final.
        Connection[] used = new Connection[1];
        assertEquals(List.of(), read(c -> {
            used[0] = c;
            return new TagRepository(c).findAll();
        }));
        // The runner closes the connection once the job returns.
        assertTrue(used[0].isClosed());
    }

    @Test
    void transactionCommitsOnSuccessAndRollsBackOnFailure() {
        write(c -> new TagRepository(c).create(Tag.builder().value("kept").build()));
        // The duplicate rolls back the whole transaction, so not even the first "lost" insert
        // remains.
        assertInstanceOf(DuplicateKeyException.class, failure(createTwice("lost")));
        assertEquals(List.of("kept"), tagValues());
    }

    @Test
    void failureHandlerDecidesWhatARepositoryFailureEndsIn() {
        // IGNORE_SAFELY and RETHROW_DEADLOCK both absorb the DuplicateKeyException without
        // throwing, yet the transaction still rolls back and leaves no tags.
        runner.runJobInTransaction(dataSource, job(DatabaseWriteJob.FailureHandler.IGNORE_SAFELY, createTwice("ignored")));
        runner.runJobInTransaction(dataSource, job(DatabaseWriteJob.FailureHandler.RETHROW_DEADLOCK, createTwice("absorbed")));
        assertEquals(List.of(), tagValues());

        // RETHROW_DEADLOCK lets a TransactionDeadlockException through as the cause of
        // UnrecoverableRepositoryException, and the tag inserted before it is rolled back.
        TransactionDeadlockException deadlock = new TransactionDeadlockException(new SQLException("deadlock", "40001"));
        UnrecoverableRepositoryException rethrown = assertThrows(UnrecoverableRepositoryException.class,
                () -> runner.runJobInTransaction(dataSource, job(DatabaseWriteJob.FailureHandler.RETHROW_DEADLOCK, c -> {
                    new TagRepository(c).create(Tag.builder().value("deadlocked").build());
                    throw deadlock;
                })));
        assertSame(deadlock, rethrown.getCause());
        assertEquals(List.of(), tagValues());
    }

    @Test
    void runtimeFailureIsRolledBackAndUnrecoverable() {
        // Even under IGNORE_SAFELY, an unchecked exception from the job is not absorbed. It
        // becomes the cause of UnrecoverableRepositoryException, and the insert is undone.
        IllegalStateException bug = new IllegalStateException("bug");
        UnrecoverableRepositoryException thrown = assertThrows(UnrecoverableRepositoryException.class,
                () -> runner.runJobInTransaction(dataSource, job(DatabaseWriteJob.FailureHandler.IGNORE_SAFELY, c -> {
                    new TagRepository(c).create(Tag.builder().value("half").build());
                    throw bug;
                })));
        assertSame(bug, thrown.getCause());
        assertEquals(List.of(), tagValues());
    }

    @Test
    void writeJobOutsideATransactionKeepsTheConnectionsCommitMode() {
        // Without a transaction each insert commits by itself. The first tag therefore stays,
        // although the second insert fails and IGNORE_SAFELY swallows that failure.
        runner.runJob(dataSource, job(DatabaseWriteJob.FailureHandler.IGNORE_SAFELY, createTwice("autocommitted")));
        assertEquals(List.of("autocommitted"), tagValues());
    }
}
