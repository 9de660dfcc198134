/*
 * Persists service records in mc_service through a JdbcOperations bound to the given connection.
 * create and findAll follow the shared pattern of COLUMN_NAMES-ordered parameters and
 * ServiceRowMapper. findByUrlAndServiceType joins mc_jpd to find the service of a given type
 * belonging to the JPD with a given URL. deleteByJpdId removes every service that references a
 * JPD.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

class ServiceRepository implements EntityRepository<Service> {

    static final List<String> COLUMN_NAMES = List.of(
            "id", "jpd_id_ref", "service_id", "service_type", "version", "revision"
    );
    private static final String TABLE_NAME = "mc_service";
    private static final String CREATE_QUERY = String.format(
            "INSERT INTO %s (%s) VALUES (%s)",
            TABLE_NAME, SqlHelper.toCsvString(COLUMN_NAMES), SqlHelper.toCsvPlaceholders(COLUMN_NAMES));
    private static final String FIND_ALL_QUERY = String.format("SELECT %s FROM %s", SqlHelper.toCsvString(COLUMN_NAMES), TABLE_NAME);
    private JdbcOperations jdbcOperations;

    ServiceRepository(final Connection conn) {
        this.jdbcOperations = new JdbcOperations(conn);
    }

    static ServiceRowMapper getRowMapper() {
        return new ServiceRowMapper();
    }

    /**
     * Type is written with toString, while findByUrlAndServiceType binds type.name() and the
     * mapper uses valueOf, so stored and queried values agree only when toString returns the
     * constant name.
     */
    protected SqlParameters getSqlParameters(final Service service) {
        return SqlParameters.of(
                Objects.toString(service.getId(), null), service.getJpdIdRef(),
                service.getServiceId(), service.getType().toString(), service.getVersion(), service.getRevision()
        );
    }

    @Override
    public void create(Service entity) throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
        jdbcOperations.create(entity, CREATE_QUERY, getSqlParameters(entity));
    }

    @Override
    public List<Service> findAll() {
        return jdbcOperations.query(FIND_ALL_QUERY, SqlParameters.of(), getRowMapper());
    }

    public Service findByUrlAndServiceType(final String jpdUrl, final ServiceType type) {
        // The select list keeps the mapper's column order starting at 1; the join links
        // mc_service.jpd_id_ref to mc_jpd.jpd_id, and the two placeholders take the URL and then
        // the type name.
        final String query = "SELECT mc_service.id, mc_service.jpd_id_ref, mc_service.service_id, mc_service.service_type, mc_service.version, mc_service.revision" +
                " FROM mc_jpd INNER JOIN mc_service ON mc_service.jpd_id_ref = mc_jpd.jpd_id " +
                " WHERE mc_jpd.url=? AND service_type=?";
        return jdbcOperations.queryForObject(query, SqlParameters.of(jpdUrl, type.name()), new ServiceRowMapper());
    }

    /**
     * Deletes every service row whose jpd_id_ref equals jpdId, possibly none; an integrity
     * violation is rethrown unchecked as IllegalStateException.
     */
    public void deleteByJpdId(final Long jpdId) throws TransactionDeadlockException {
        final String query = "DELETE FROM " + TABLE_NAME +
                " WHERE jpd_id_ref=?";
        try {
            jdbcOperations.deleteMany(query, SqlParameters.of(jpdId));
        } catch (IntegrityViolationException e) {
            // should never happen
            throw new IllegalStateException(e);
        }
    }

    final static class ServiceRowMapper implements RowMapper<Service> {
        /**
         * Equals 6, the number of columns mapRow consumes, so startColumn + COLUMN_SPAN is the
         * first column after one service's block.
         */
        static final int COLUMN_SPAN = COLUMN_NAMES.size();

        @Override
        public Service mapRow(final ResultSet rs, final int rowNum, final int startColumn) throws SQLException {
            // Columns are read in COLUMN_NAMES order; jpdIdRef comes from getLong, so a NULL would
            // become 0, and an unknown type name makes valueOf throw.
            int col = startColumn;
            return Service.builder()
                    .id(EntityId.of(rs.getString(col++)))
                    .jpdIdRef(rs.getLong(col++))
                    .serviceId(rs.getString(col++))
                    .type(ServiceType.valueOf(rs.getString(col++)))
                    .version(rs.getString(col++))
                    .revision(rs.getString(col))
                    .build();
        }
    }
}
