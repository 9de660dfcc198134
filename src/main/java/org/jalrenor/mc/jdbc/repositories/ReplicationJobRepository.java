/*
 * Persists and lists replication job records in mc_replication_job through a JdbcOperations bound
 * to the given connection. create binds getSqlParameters values to an INSERT built from
 * COLUMN_NAMES, and findAll selects the same columns in the same order and maps each row with
 * ReplicationJobRowMapper. Status and strategy are stored as enum names and restored with valueOf.
 * Nullable numeric columns are read with wasNull checks, so SQL NULL becomes null or an unset
 * field rather than 0.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;

/**
 * A repository for {@link ReplicationJob} entities.
 */
public class ReplicationJobRepository implements EntityRepository<ReplicationJob> {

    /**
     * List of column names in this repository.
     */
    static final List<String> COLUMN_NAMES = List.of(
            "id", "replication_ref", "started", "last_completed",
            "status", "duration", "replication_size", "success_count", "failed_count",
            "transfer_rate", "strategy");

    static final String TABLE_NAME = "mc_replication_job";

    private static final String CREATE_QUERY = String.format(
            "INSERT INTO %s (%s) VALUES (%s)",
            TABLE_NAME, SqlHelper.toCsvString(COLUMN_NAMES), SqlHelper.toCsvPlaceholders(COLUMN_NAMES));

    private static final String FIND_ALL_QUERY = String.format("SELECT %s FROM %s", SqlHelper.toCsvString(COLUMN_NAMES), TABLE_NAME);

    private final JdbcOperations jdbcOperations;

    ReplicationJobRepository(Connection connection) {
        this.jdbcOperations = new JdbcOperations(connection);
    }

    @Override
    public void create(@NonNull ReplicationJob entity) throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
        jdbcOperations.create(entity, CREATE_QUERY, getSqlParameters(entity));
    }

    @Override
    public List<ReplicationJob> findAll() {
        // SqlParameters.of() with no arguments matches a query that has no placeholders.
        return jdbcOperations.query(FIND_ALL_QUERY, SqlParameters.of(), new ReplicationJobRowMapper());
    }

    SqlParameters getSqlParameters(ReplicationJob job) {
        // Values follow COLUMN_NAMES order. The reference and status are dereferenced
        // unconditionally, so a null there throws NullPointerException, while a null strategy is
        // stored as NULL.
        return SqlParameters.of(
                Objects.toString(job.getId(), null),
                job.getReplicationRef().toString(), job.getStarted(), job.getLastCompleted(),
                job.getStatus().name(), job.getDuration(), job.getSize(), job.getSuccessCount(), job.getFailedCount(),
                job.getTransferRate(), job.getStrategy() != null ? job.getStrategy().name() : null);
    }

    /**
     * A row mapper for mapping rows to {@link ReplicationJob} entities.
     */
    private static class ReplicationJobRowMapper implements RowMapper<ReplicationJob> {

        @Override
        public ReplicationJob mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
            // startColumn lets the mapper read a job whose columns begin at any offset; the
            // RowMapper default passes 1.
            int col = startColumn;

            // started is read with getLong, so a NULL there would become 0.
            ReplicationJob.ReplicationJobBuilder replicationJobBuilder = ReplicationJob.builder()
                    .id(EntityId.of(rs.getString(col++)))
                    .replicationRef(EntityId.of(rs.getString(col++)))
                    .started(rs.getLong(col++));

            // getLong returns 0 for SQL NULL, so wasNull is what tells a real 0 apart; on NULL the
            // builder's lastCompleted is left unset.
            long lastCompleted = rs.getLong(col++);
            if (!rs.wasNull()) {
                replicationJobBuilder.lastCompleted(lastCompleted);
            }

            // valueOf throws IllegalArgumentException for a stored name with no matching constant,
            // and NullPointerException for a NULL status.
            replicationJobBuilder.status(ReplicationJob.Status.valueOf(rs.getString(col++)))
                    .duration(getLongOrNull(rs, col++))
                    .size(getLongOrNull(rs, col++))
                    .successCount(getIntOrNull(rs, col++))
                    .failedCount(getIntOrNull(rs, col++))
                    .transferRate(getIntOrNull(rs, col++));

            // Strategy is the last column, so col is not incremented; NULL maps to a null strategy
            // instead of going through valueOf.
            String strategyName = rs.getString(col);
            replicationJobBuilder.strategy(strategyName != null ? ReplicationJob.Strategy.valueOf(strategyName) : null);

            return replicationJobBuilder.build();
        }

        /**
         * Example: a NULL success_count makes getInt return 0 with wasNull true, so this returns
         * null instead of 0.
         */
        private Integer getIntOrNull(ResultSet resultSet, int columnIndex) throws SQLException {
            int intResult = resultSet.getInt(columnIndex);
            if (resultSet.wasNull()) {
                return null;
            }

            return intResult;
        }

        /**
         * Same pattern for long columns such as duration and replication_size: NULL gives null,
         * not 0L.
         */
        private Long getLongOrNull(ResultSet resultSet, int columnIndex) throws SQLException {
            long longResult = resultSet.getLong(columnIndex);
            if (resultSet.wasNull()) {
                return null;
            }

            return longResult;
        }
    }
}
