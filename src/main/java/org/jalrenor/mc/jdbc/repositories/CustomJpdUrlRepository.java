/*
 * Persists URL rows linked to a jpd record through jpd_id_ref, using JdbcOperations over one
 * connection. The insert binding, the select column order and CustomJpdUrlMapper all follow
 * COLUMN_NAMES. The per-jpd methods read or remove rows by that reference.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

@Slf4j
class CustomJpdUrlRepository implements EntityRepository<CustomJpdUrl> {

    static final List<String> COLUMN_NAMES = List.of(
            "id",
            "jpd_id_ref",
            "url"
    );

    private static final String TABLE_NAME = "mc_custom_jpd_url";

    private static final String CREATE_QUERY = String.format("INSERT INTO %s (%s) VALUES (%s)",
            TABLE_NAME, SqlHelper.toCsvString(COLUMN_NAMES), "?, ?, ?");

    private static final String FIND_ALL_QUERY = String.format("SELECT %s FROM %s",
            SqlHelper.toCsvString(COLUMN_NAMES), TABLE_NAME);

    private JdbcOperations operations;

    CustomJpdUrlRepository(Connection connection) {
        this.operations = new JdbcOperations(connection);
    }

    private static CustomJpdUrlRepository.CustomJpdUrlMapper getRowMapper() {
        return new CustomJpdUrlRepository.CustomJpdUrlMapper();
    }

    @Override
    public void create(@NonNull CustomJpdUrl entity) throws DuplicateKeyException, TransactionDeadlockException {
        try {
            // Duplicate keys and deadlocks reach the caller; an integrity violation becomes
            // IllegalStateException.
            operations.create(entity, CREATE_QUERY, getSqlParameters(entity));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(e);
        }
    }

    SqlParameters getSqlParameters(CustomJpdUrl customJpdUrl) {
        // The id is bound as its toString text, or as null when the entity has no id.
        return SqlParameters.of(Objects.toString(customJpdUrl.getId(), null),
                                customJpdUrl.getJpdId(),
                                customJpdUrl.getUrl()
        );
    }

    @Override
    public List<CustomJpdUrl> findAll() {
        return operations.query(FIND_ALL_QUERY, SqlParameters.of(), getRowMapper());
    }

    public void deleteByJpdId(Long jpdId) throws TransactionDeadlockException {
        String query = "DELETE FROM " + TABLE_NAME + " WHERE jpd_id_ref=?";

        try {
            // Targets every row whose jpd_id_ref matches, through deleteMany rather than a
            // single-row delete.
            operations.deleteMany(query, SqlParameters.of(jpdId));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Optional<String> findByJpdId(Long jpdId) {
        String query = "SELECT url FROM " + TABLE_NAME + " WHERE jpd_id_ref = ?";
        // The lambda maps a NULL url to null, which Optional.ofNullable turns into an empty
        // result; it does the same with any null returned by queryForObject.
        return Optional.ofNullable(
                operations.queryForObject(query,
                        SqlParameters.of(jpdId),
                        (rs, rowNum, startColumn) -> {
                            String url = rs.getString(startColumn);
                            return rs.wasNull() ? null : url;
                        }));
    }

    static final class CustomJpdUrlMapper implements RowMapper<CustomJpdUrl> {

        @Override
        public CustomJpdUrl mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
            // Reads three columns from startColumn in COLUMN_NAMES order. A NULL jpd_id_ref reads
            // as 0 through getLong.
            int col = startColumn;
            return CustomJpdUrl.builder()
                    .id(EntityId.of(rs.getString(col++)))
                    .jpdId(rs.getLong(col++))
                    .url(rs.getString(col))
                    .build();
        }
    }
}
