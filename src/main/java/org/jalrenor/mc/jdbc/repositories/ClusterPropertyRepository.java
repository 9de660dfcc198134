/*
 * Stores cluster properties as key, value and visibility rows in one table, working over a single
 * JDBC connection wrapped in JdbcOperations. All queries are built once from COLUMN_NAMES, so the
 * insert placeholders, the order of getSqlParameters and the read order of ClusterPropertyMapper
 * all follow that list and must change together. Writes turn integrity violations into
 * IllegalStateException. Duplicate keys and deadlocks reach the caller, where a DatabaseJobRunner
 * failure handler can decide what happens next.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.environment.PropertyVisibility;

@Slf4j
class ClusterPropertyRepository implements Repository {

    /**
     * Order matters: the insert binds these columns and the mapper reads them in exactly this
     * sequence.
     */
    static final List<String> COLUMN_NAMES = List.of(
            "property_key",
            "property_value",
            "visibility"
    );

    private static final String TABLE_NAME = "mc_cluster_properties";
    private static final List<String> UPDATE_COLUMN_NAMES = List.of("property_value");

    private static final String CREATE_QUERY = String.format("INSERT INTO %s (%s) VALUES (%s)",
            TABLE_NAME, SqlHelper.toCsvString(COLUMN_NAMES), "?, ?, ?");

    private static final String FIND_ALL_QUERY = String.format("SELECT %s FROM %s",
            SqlHelper.toCsvString(COLUMN_NAMES), TABLE_NAME);

    /**
     * Only the value is rewritten; the key selects the row, and the stored visibility is left as
     * it was.
     */
    private static final String UPDATE_QUERY = String.format("UPDATE %s SET %s WHERE property_key=?",
            TABLE_NAME, SqlHelper.toUpdateCsvString(UPDATE_COLUMN_NAMES));

    private final JdbcOperations operations;

    ClusterPropertyRepository(Connection connection) {
        this.operations = new JdbcOperations(connection);
    }

    /**
     * A duplicate key or a deadlock propagates as declared. An integrity violation or a failed
     * single-row write is rethrown unchecked as IllegalStateException.
     */
    public void create(@NonNull ClusterProperty entity) throws DuplicateKeyException, TransactionDeadlockException {
        try {
            operations.insertOne(CREATE_QUERY, getSqlParameters(entity));
        } catch (IntegrityViolationException | WriteOneRepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Visibility is stored as its toString text, which the mapper reads back with valueOf. A null
     * visibility is stored as SQL NULL and read back as null.
     */
    SqlParameters getSqlParameters(ClusterProperty clusterProperty) {
        return SqlParameters.of(clusterProperty.getKey(), clusterProperty.getValue(),
                Objects.toString(clusterProperty.getVisibility(), null));
    }

    private SqlParameters getUpdateSqlParameters(ClusterProperty clusterProperty) {
        // The value comes first and the key second, matching SET property_value=? followed by
        // WHERE property_key=?.
        return SqlParameters.of(clusterProperty.getValue(), clusterProperty.getKey());
    }

    public List<ClusterProperty> findAll() {
        return operations.query(FIND_ALL_QUERY, SqlParameters.of(), new ClusterPropertyMapper());
    }

    public ClusterProperty findByKey(String clusterPropertyKey) {
        String query = FIND_ALL_QUERY + " WHERE property_key=?";
        return operations.queryForObject(query, SqlParameters.of(clusterPropertyKey), new ClusterPropertyMapper());
    }

    public boolean exists(String clusterPropertyKey) {
        String query = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE property_key = ?";
        // Counts matching rows rather than loading one, so a missing key yields 0 and therefore
        // false.
        Integer count = operations.queryForObject(query, SqlParameters.of(clusterPropertyKey),
                (rs, row, startColumn) -> rs.getInt(startColumn));
        return count != null && count > 0;
    }

    /**
     * Unlike create, this passes a WriteOneRepositoryException on to the caller; only an integrity
     * violation becomes IllegalStateException, with the key in the message.
     */
    public void update(ClusterProperty clusterProperty)
            throws DuplicateKeyException, WriteOneRepositoryException, TransactionDeadlockException {
        SqlParameters sqlParameters = getUpdateSqlParameters(clusterProperty);
        try {
            operations.updateOne(UPDATE_QUERY, sqlParameters);
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(
                    MessageFormat.format("Dangling foreign key on cluster property {0}", clusterProperty.getKey()), e);
        }
    }

    static final class ClusterPropertyMapper implements RowMapper<ClusterProperty> {

        @Override
        public ClusterProperty mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
            // Reads three consecutive columns starting at startColumn, so the mapper also works
            // when these columns follow others in a wider row. A NULL visibility column maps to
            // null.
            int col = startColumn;
            return ClusterProperty.builder()
                    .key(rs.getString(col++))
                    .value(rs.getString(col++))
                    .visibility(Optional.ofNullable(rs.getString(col)).map(PropertyVisibility::valueOf).orElse(null))
                    .build();
        }
    }

}
