/*
 * Stores a version string per jpd in mc_jpd_version. The insert and select-all queries are built
 * at class load from COLUMN_NAMES, and getSqlParameters and JpdVersionMapper follow the same
 * order: id, jpd_id_ref, jpd_version. create and deleteByJpdId rethrow IntegrityViolationException
 * as an unchecked IllegalStateException, so callers only declare the duplicate-key and deadlock
 * failures. findByJpdId selects only the version text and wraps it as a Version.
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

import org.jalrenor.primitives.Version;

import static org.jalrenor.mc.jdbc.repositories.SqlHelper.toCsvString;
import static org.jalrenor.mc.jdbc.repositories.SqlParameters.of;

@Slf4j
class JpdVersionRepository implements EntityRepository<JpdVersion> {
    static final List<String> COLUMN_NAMES = List.of(
            "id",
            "jpd_id_ref",
            "jpd_version"
    );
    private static final String CREATE_QUERY;
    private static final String FIND_ALL_QUERY;

    static {
        String table = "mc_jpd_version";
        // The three placeholders are written out by hand. Adding a name to COLUMN_NAMES also needs
        // another placeholder here and another value in getSqlParameters.
        CREATE_QUERY = String.format("INSERT INTO %s (%s) VALUES (%s)",
                table,
                toCsvString(COLUMN_NAMES),
                "?, ?, ?"
        );
        FIND_ALL_QUERY = String.format("SELECT %s FROM %s",
                toCsvString(COLUMN_NAMES),
                table
        );
    }

    private JdbcOperations operations;

    JpdVersionRepository(Connection connection) {
        this.operations = new JdbcOperations(connection);
    }

    private static JpdVersionMapper getRowMapper() {
        return new JpdVersionMapper();
    }

    static final class JpdVersionMapper implements RowMapper<JpdVersion> {
        @Override
        public JpdVersion mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
            // Reads three consecutive columns by position: id at startColumn, jpd id at the next
            // column and version at the one after. A mapper started at 1 reads columns 1 to 3.
            int col = startColumn;
            return JpdVersion.builder()
                    .id(EntityId.of(rs.getString(col++)))
                    .jpdId(rs.getLong(col++))
                    .version(rs.getString(col))
                    .build();
        }
    }

    @Override
    public void create(@NonNull JpdVersion entity) throws DuplicateKeyException, TransactionDeadlockException {
        try {
            operations.create(entity, CREATE_QUERY, getSqlParameters(entity));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(e);
        }
    }

    SqlParameters getSqlParameters(JpdVersion entity) {
        // A null id is bound as SQL NULL rather than the text "null"; otherwise the id's toString
        // is stored.
        return of(Objects.toString(entity.getId(), null),
                entity.getJpdId(),
                entity.getVersion()
        );
    }

    @Override
    public List<JpdVersion> findAll() {
        return operations.query(FIND_ALL_QUERY, of(), getRowMapper());
    }

    public void deleteByJpdId(Long jpdId) throws TransactionDeadlockException {
        String query = "DELETE FROM mc_jpd_version WHERE jpd_id_ref=?";
        try {
            operations.deleteMany(query, of(jpdId));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Optional<Version> findByJpdId(Long jpdId) {
        String query = "SELECT jpd_version FROM mc_jpd_version WHERE jpd_id_ref = ?";
        return Optional.ofNullable(
                operations.queryForObject(query, of(jpdId), (rs, rowNum, startColumn) -> {
                    // The query selects only jpd_version, so it sits at startColumn. A NULL value
                    // makes the mapper return null, which ofNullable turns into an empty Optional,
                    // just as a null result from queryForObject does.
                    String version = rs.getString(startColumn);
                    if (rs.wasNull()) {
                        return null;
                    }
                    return new Version(version);
                })
        );
    }
}
