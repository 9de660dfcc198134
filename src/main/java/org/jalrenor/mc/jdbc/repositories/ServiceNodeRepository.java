/*
 * Persists service node records in mc_service_node and answers whether a service has any online
 * node, through a JdbcOperations bound to the given connection. create binds getSqlParameters
 * values to an INSERT built from COLUMN_NAMES, and findAll maps rows with the ServiceNodeRowMapper
 * returned by getRowMapper. The mapper takes a start column, so it can read a node's four columns
 * at any offset within a row.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.intellij.lang.annotations.Language;

class ServiceNodeRepository implements EntityRepository<ServiceNode> {
    static final List<String> COLUMN_NAMES = List.of(
            "id", "service_id_ref", "node_id", "node_state"
    );
    private static final String TABLE_NAME = "mc_service_node";

    @Language("SQL")
    private static final String CREATE_QUERY = String.format(
            "INSERT INTO %s (%s) VALUES (%s)", TABLE_NAME, SqlHelper.toCsvString(COLUMN_NAMES), SqlHelper.toCsvPlaceholders(COLUMN_NAMES)
    );

    @Language("SQL")
    private static final String FIND_ALL_QUERY = String.format("SELECT %s FROM %s", SqlHelper.toCsvString(COLUMN_NAMES), TABLE_NAME);

    /**
     * The service id is bound as a parameter, while the state is the literal 'ONLINE', which must
     * equal the text getSqlParameters writes for that state.
     */
    @Language("SQL")
    private static final String IS_ONLINE_QUERY = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE service_id_ref = ? AND node_state = 'ONLINE'";
    private JdbcOperations jdbcOperations;


    public ServiceNodeRepository(final Connection conn) {
        this.jdbcOperations = new JdbcOperations(conn);
    }

    static RowMapper<ServiceNode> getRowMapper() {
        return new ServiceNodeRowMapper();
    }

    /**
     * The state is written with toString and read back with ServiceNodeState.valueOf, so a round
     * trip relies on toString returning the constant name.
     */
    protected SqlParameters getSqlParameters(final ServiceNode serviceNode) {
        return SqlParameters.of(
                Objects.toString(serviceNode.getId(), null), serviceNode.getServiceIdRef(),
                serviceNode.getNodeId(), serviceNode.getState().toString()
        );
    }

    @Override
    public void create(ServiceNode entity) throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
        jdbcOperations.create(entity, CREATE_QUERY, getSqlParameters(entity));
    }

    @Override
    public List<ServiceNode> findAll() {
        return jdbcOperations.query(FIND_ALL_QUERY, SqlParameters.of(), getRowMapper());
    }

    /**
     * Counts the service's ONLINE nodes; for example, two online nodes give a count of 2 and true,
     * and a null or zero count gives false.
     */
    public boolean isOnline(final String serviceId) {
        Integer count = jdbcOperations.queryForObject(IS_ONLINE_QUERY, SqlParameters.of(serviceId), new CountRowMapper());
        return count != null && count > 0;
    }

    final static class ServiceNodeRowMapper implements RowMapper<ServiceNode> {

        @Override
        public ServiceNode mapRow(final ResultSet rs, final int rowNum, final int startColumn) throws SQLException {
            // Reads id, service reference, node id, then state, from startColumn through
            // startColumn + 3; an unknown state name makes valueOf throw.
            int col = startColumn;
            return ServiceNode.builder()
                    .id(EntityId.of(rs.getString(col++)))
                    .serviceIdRef(rs.getString(col++))
                    .nodeId(rs.getString(col++))
                    .state(ServiceNodeState.valueOf(rs.getString(col)))
                    .build();
        }
    }
}
