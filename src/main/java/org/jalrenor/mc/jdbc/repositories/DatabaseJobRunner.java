/*
 * Runs database jobs on a connection taken from a DataSource; try-with-resources closes the
 * connection when the job ends. Read jobs return a value. Write jobs run either under the
 * connection's current auto-commit setting or inside one transaction, which is committed on
 * success and rolled back on any error. Failures leave as UnrecoverableRepositoryException. The
 * exception is a RepositoryException that the job's FailureHandler chooses to absorb; in that case
 * the call returns normally.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class DatabaseJobRunner {

    /** Runs the job by getting a connection to run a read only job and then closing it. */
    public <T> T runJob(DataSource dataSource, DatabaseReadJob<T> job) {
        try (Connection connection = dataSource.getConnection()) {
            return job.run(connection);
        } catch (UnrecoverableRepositoryException e) {
            throw e;
        } catch (SQLException | RuntimeException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    /** Runs the job by getting a connection to run a write job and then closing it. */
    public void runJob(DataSource dataSource, DatabaseWriteJob job) {
        try (Connection connection = dataSource.getConnection()) {
            // Passing false skips the auto-commit change, the commit and the rollback, leaving
            // transaction control to the connection's own auto-commit setting.
            tryRunJobInTransaction(job, connection, false);
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    /** Runs the job by getting a connection to run the transactional job and then closing it. */
    public void runJobInTransaction(DataSource dataSource, DatabaseWriteJob job) {
        try (Connection connection = dataSource.getConnection()) {
            tryRunJobInTransaction(job, connection, true);
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    private void tryRunJobInTransaction(DatabaseWriteJob job, Connection connection, boolean inTransaction)
            throws SQLException {
        try {
            if (inTransaction) {
                connection.setAutoCommit(false);
            }

            job.getMain().run(connection);

            if (inTransaction) {
                // A failed commit comes back as a RepositoryException. The catch below handles it
                // like one from the job: rollback first, then the failure handler.
                tryCommitInTransaction(job, connection);
            }
        } catch (RepositoryException e) {
            handleRepositoryException(job, connection, inTransaction, e);
        } catch (UnrecoverableRepositoryException e) {
            handleUnrecoverableRepositoryException(job, connection, inTransaction, e);
        } catch (RuntimeException e) {
            handleRuntimeException(job, connection, inTransaction, e);
        }
    }

    private void handleRuntimeException(DatabaseWriteJob job, Connection connection, boolean inTransaction,
            RuntimeException exception) throws SQLException {
        log.debug("Unexpected error while executing transaction: {}", job.getName(), exception);
        if (inTransaction) {
            connection.rollback();
        }
        throw new UnrecoverableRepositoryException(exception);
    }

    private void handleUnrecoverableRepositoryException(DatabaseWriteJob job, Connection connection,
            boolean inTransaction, UnrecoverableRepositoryException exception) throws SQLException {
        log.debug("Unexpected error while executing transaction: {}", job.getName(), exception);
        if (inTransaction) {
            connection.rollback();
        }
        throw exception;
    }

    private void handleRepositoryException(DatabaseWriteJob job, Connection connection, boolean inTransaction,
            RepositoryException exception) throws SQLException {
        log.debug("Conflict while executing transaction: {}", job.getName(), exception);
        if (inTransaction) {
            connection.rollback();
        }

        // A handler that answers true absorbs the error, and the job counts as finished; false
        // wraps the error as unrecoverable. For example, RETHROW_DEADLOCK absorbs a
        // DuplicateKeyException but rethrows a TransactionDeadlockException.
        boolean mustRethrow = !job.getFailureHandler().handleError(exception);
        if (mustRethrow) {
            throw new UnrecoverableRepositoryException(exception);
        }
    }

    private void tryCommitInTransaction(DatabaseWriteJob job, Connection connection)
            throws RepositoryException, SQLException {
        try {
            connection.commit();
            log.debug("Successful transaction: {}", job.getName());
        } catch (SQLException e) {
            log.debug("SQL error while committing transaction: {}", job.getName(), e);
            // The driver's product name is passed with the error to SQL_EXCEPTION_MAPPER, which
            // turns it into a RepositoryException.
            throw SqlExceptionMapper.SQL_EXCEPTION_MAPPER.map(e, connection.getMetaData().getDatabaseProductName());
        }
    }
}
