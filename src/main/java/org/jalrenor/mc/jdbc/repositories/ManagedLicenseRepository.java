/*
 * Persists managed licenses in mc_managed_license. COLUMN_NAMES fixes the order used by
 * CREATE_QUERY, by getSqlParameters and by the positional reads in EntityRowMapper. The license
 * key is written as bytes through toBytes and read back through parseByteArray. The state is
 * stored as its enum constant name and restored with valueOf. findAll orders rows by license_hash,
 * and exists counts rows with a given hash.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.intellij.lang.annotations.Language;

import static org.jalrenor.mc.jdbc.repositories.SqlHelper.toCsvPlaceholders;
import static org.jalrenor.mc.jdbc.repositories.SqlHelper.toCsvString;
import static org.jalrenor.mc.jdbc.repositories.SqlParameters.of;
import static org.jalrenor.mc.jdbc.repositories.SqlTypeConverter.parseByteArray;
import static org.jalrenor.mc.jdbc.repositories.SqlTypeConverter.toBytes;

class ManagedLicenseRepository implements EntityRepository<ManagedLicense> {
    private static final String TABLE_NAME = "mc_managed_license";
    private static final List<String> COLUMN_NAMES = List.of(
            "id",
            "bucket_id",
            "license_hash",
            "license_key",
            "instance_name",
            "license_state"
    );

    @Language("SQL")
    private static final String CREATE_QUERY = String.format("INSERT INTO %s (%s) VALUES (%s)",
            TABLE_NAME,
            toCsvString(COLUMN_NAMES),
            toCsvPlaceholders(COLUMN_NAMES)
    );

    @Language("SQL")
    private static final String FIND_ALL_QUERY = String.format("SELECT %s FROM %s",
            toCsvString(COLUMN_NAMES),
            TABLE_NAME
    );

    private static final String DEFAULT_ORDER_BY = " ORDER BY license_hash ";

    private JdbcOperations jdbcOperations;

    ManagedLicenseRepository(Connection conn) {
        this.jdbcOperations = new JdbcOperations(conn);
    }

    private static RowMapper<ManagedLicense> getRowMapper() {
        return new EntityRowMapper();
    }

    protected SqlParameters getSqlParameters(ManagedLicense managedLicense) {
        // A null id is bound as SQL NULL. getBucketId() and getState() are dereferenced, so either
        // being null throws NullPointerException before any SQL runs.
        return of(Objects.toString(managedLicense.getId(), null),
                managedLicense.getBucketId().getImpl(),
                managedLicense.getLicenseHash(),
                toBytes(managedLicense.getLicenseKey()),
                managedLicense.getInstanceName(),
                managedLicense.getState().name()
        );
    }

    @Override
    public void create(ManagedLicense managedLicense)
            throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
        jdbcOperations.create(managedLicense, CREATE_QUERY, getSqlParameters(managedLicense));
    }

    @Override
    public List<ManagedLicense> findAll() {
        // No filter applies, so every managed license is returned, sorted by license_hash.
        return jdbcOperations.query(FIND_ALL_QUERY + DEFAULT_ORDER_BY, SqlParameters.emptySqlParameters(), getRowMapper());
    }

    public boolean exists(String hash) {
        String query = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE license_hash = ?";
        // A null count is treated as no match, and any count of 1 or more returns true.
        Integer count = jdbcOperations.queryForObject(query, SqlParameters.of(hash), new CountRowMapper());
        return count != null && count > 0;
    }

    static final class EntityRowMapper implements RowMapper<ManagedLicense> {

        @Override
        public ManagedLicense mapRow(ResultSet rs, int rowNum, int columnOffset) throws SQLException {
            // Reads six consecutive columns starting at columnOffset. Starting at 1, the id is
            // read from column 1 and the state from column 6.
            int col = columnOffset;

            return ManagedLicense.builder()
                    .id(EntityId.of(rs.getString(col++)))
                    .bucketId(EntityId.of(rs.getString(col++)))
                    .licenseHash(rs.getString(col++))
                    .licenseKey(parseByteArray(rs.getBytes(col++)))
                    .instanceName(rs.getString(col++))
                    .state(ManagedLicense.ManagedLicenseState.valueOf(rs.getString(col)))
                    .build();
        }
    }
}
