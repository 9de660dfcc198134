/*
 * Persists and lists replication definitions in mc_replication through a JdbcOperations bound to
 * the given connection. create binds getSqlParameters values to an INSERT built from COLUMN_NAMES,
 * and findAll reads the same columns back with ReplicationRowMapper. Source and target JPDs are
 * stored by their numeric key; the target is optional, written as NULL and left unset when read
 * back. enabled is stored as an integer via SqlTypeConverter.toInteger and restored with
 * parseBoolean.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;

import org.jalrenor.primitives.JpdId;

/**
 * A repository for {@link Replication} entities.
 */
public class ReplicationRepository implements EntityRepository<Replication> {

    /**
     * List of column names in this repository.
     */
    static final List<String> COLUMN_NAMES = List.of(
            "id", "source_jpd", "target_jpd",
            "url", "repo_key", "replication_type", "enabled"
    );

    static final String TABLE_NAME = "mc_replication";

    private static final String CREATE_QUERY = String.format(
            "INSERT INTO %s (%s) VALUES (%s)",
            ReplicationRepository.TABLE_NAME, SqlHelper.toCsvString(COLUMN_NAMES), SqlHelper.toCsvPlaceholders(COLUMN_NAMES)
    );

    private static final String FIND_ALL_QUERY = String.format("SELECT %s FROM %s", SqlHelper.toCsvString(COLUMN_NAMES), ReplicationRepository.TABLE_NAME);

    private final JdbcOperations jdbcOperations;

    ReplicationRepository(Connection connection) {
        this.jdbcOperations = new JdbcOperations(connection);
    }

    @Override
    public void create(@NonNull Replication entity) throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
        jdbcOperations.create(entity, CREATE_QUERY, getSqlParameters(entity));
    }

    SqlParameters getSqlParameters(Replication replication) {
        // Values follow COLUMN_NAMES order. Source JPD and replication type are dereferenced
        // unconditionally, so they must be non-null; a null target becomes NULL.
        return SqlParameters.of(
                Objects.toString(replication.getId(), null), replication.getSourceJpd().getKey(),
                replication.getTargetJpd() == null ? null : replication.getTargetJpd().getKey(),
                replication.getUrl(), replication.getRepoKey(), replication.getReplicationType().name(),
                SqlTypeConverter.toInteger(replication.isEnabled())
        );
    }

    @Override
    public List<Replication> findAll() {
        // Returns one Replication per row in mc_replication, using no query parameters.
        return jdbcOperations.query(FIND_ALL_QUERY, SqlParameters.of(), new ReplicationRowMapper());
    }

    /**
     * A row mapper for mapping rows to {@link Replication} entities.
     */
    private static class ReplicationRowMapper implements RowMapper<Replication> {

        @Override
        public Replication mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
            int col = startColumn;

            Replication.ReplicationBuilder replicationBuilder = Replication.builder()
                    .id(EntityId.of(rs.getString(col++)))
                    .sourceJpd(JpdId.of(rs.getLong(col++)));

            // Since getLong gives 0 for NULL, wasNull decides whether a target is set; otherwise
            // the builder's targetJpd stays unset.
            long targetJpd = rs.getLong(col++);
            if (!rs.wasNull()) {
                replicationBuilder.targetJpd(JpdId.of(targetJpd));
            }

            // enabled is the last column, so col is read without incrementing; its integer is
            // converted back by parseBoolean.
            replicationBuilder.url(rs.getString(col++))
                    .repoKey(rs.getString(col++))
                    .replicationType(Replication.ReplicationType.valueOf(rs.getString(col++)))
                    .enabled(SqlTypeConverter.parseBoolean(rs.getInt(col)));

            return replicationBuilder.build();
        }
    }
}
