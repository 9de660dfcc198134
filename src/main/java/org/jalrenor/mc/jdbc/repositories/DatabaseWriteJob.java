/*
 * Bundles a named write action with the handler that DatabaseJobRunner consults when the action
 * throws a RepositoryException.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
public class DatabaseWriteJob {

    @NonNull String name;
    @NonNull Main main;
    @NonNull FailureHandler failureHandler;

    @FunctionalInterface
    interface Main {

        void run(Connection connection) throws RepositoryException;

    }

    @FunctionalInterface
    interface FailureHandler {

        FailureHandler RETHROW = repositoryException -> false;
        FailureHandler RETHROW_DEADLOCK = repositoryException -> !(repositoryException instanceof TransactionDeadlockException);
        FailureHandler IGNORE_SAFELY = repositoryException -> true;

        /**
         * True means the error is absorbed and the job is treated as done; false makes the runner
         * rethrow it wrapped.
         */
        boolean handleError(RepositoryException e);

    }

}
