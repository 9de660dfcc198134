/*
 * Reads joined jpd, service and service node rows over one JDBC connection and turns each row into
 * a JpdServiceNode. The three query strings are built once at class load, each one extending the
 * previous with one more filter, so all finders share the same select list and join order. Each
 * public finder prepares its statement, binds its parameters in order and hands it to
 * getJpdServiceNodes, which runs it and maps the columns by position using the row mappers of the
 * three entity repositories. Any SQLException is rethrown as UnrecoverableRepositoryException.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import static org.jalrenor.mc.jdbc.repositories.SqlHelper.toCsvString;

@RequiredArgsConstructor
class JpdServiceNodeRepository implements Repository {
    private final Connection conn;

    private static final String FIND_ALL_QUERY;
    private static final String FIND_BY_JPD_QUERY;
    private static final String FIND_BY_JPD_AND_SERVICE_TYPE_QUERY;

    static {
        // The select list order must match the order in which getJpdServiceNodes walks the
        // columns: jpd first, then service, then service node. Reordering either side shifts every
        // later mapper onto the wrong columns. The inner joins leave out jpds without services and
        // services without nodes.
        FIND_ALL_QUERY = "SELECT " +
                toCsvString(JpdRepository.COLUMN_NAMES, "mc_jpd.") +
                ", " +
                toCsvString(ServiceRepository.COLUMN_NAMES, "mc_service.") +
                ", " +
                toCsvString(ServiceNodeRepository.COLUMN_NAMES, "mc_service_node.") +
                " FROM mc_jpd " +
                "INNER JOIN mc_service ON mc_service.jpd_id_ref = mc_jpd.jpd_id " +
                "INNER JOIN mc_service_node ON mc_service_node.service_id_ref = mc_service.service_id";
        FIND_BY_JPD_QUERY = FIND_ALL_QUERY +
                " WHERE mc_jpd.jpd_id = ?";
        // Appends with AND because FIND_BY_JPD_QUERY already carries the WHERE, so the jpd id is
        // parameter 1 and the service type is parameter 2.
        FIND_BY_JPD_AND_SERVICE_TYPE_QUERY = FIND_BY_JPD_QUERY + " AND mc_service.service_type = ?";
    }

    public List<JpdServiceNode> findAll() {
        try (PreparedStatement ps = conn.prepareStatement(FIND_ALL_QUERY)) {
            return getJpdServiceNodes(ps);
        } catch (SQLException sqle) {
            throw new UnrecoverableRepositoryException(sqle);
        }
    }

    public List<JpdServiceNode> findByJpdIdAndServiceType(Long jpdId, ServiceType serviceType) {
        try (PreparedStatement ps = conn.prepareStatement(FIND_BY_JPD_AND_SERVICE_TYPE_QUERY)) {
            int col = 0;
            ps.setObject(++col, jpdId);
            // The service type is bound as its toString text; a null serviceType throws
            // NullPointerException here, before the query runs.
            ps.setObject(++col, serviceType.toString());
            return getJpdServiceNodes(ps);
        } catch (SQLException sqle) {
            throw new UnrecoverableRepositoryException(sqle);
        }
    }

    private List<JpdServiceNode> getJpdServiceNodes(PreparedStatement ps) throws SQLException {
        // The row number is pre-incremented for the jpd mapper, so the first row is passed as 1,
        // and the same number is reused for the service and node mappers of that row.
        int row = 0;
        List<JpdServiceNode> result = new ArrayList<>();
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // each row holds the jpd, service and service node columns one after another
                int col = 1;
                Jpd jpd = JpdRepository.getRowMapper().mapRow(rs, ++row, col);
                col += JpdRepository.JpdRowMapper.COLUMN_SPAN;
                Service service = ServiceRepository.getRowMapper().mapRow(rs, row, col);
                col += ServiceRepository.ServiceRowMapper.COLUMN_SPAN;
                ServiceNode serviceNode = ServiceNodeRepository.getRowMapper().mapRow(rs, row, col);
                result.add(JpdServiceNode.builder().jpd(jpd).service(service).serviceNode(serviceNode).build());
            }
        }
        // A query that matches no rows returns an empty list.
        return result;
    }

    public List<JpdServiceNode> findByJpdId(Long jpdId) {
        try (PreparedStatement ps = conn.prepareStatement(FIND_BY_JPD_QUERY)) {
            int col = 0;
            ps.setObject(++col, jpdId);
            return getJpdServiceNodes(ps);
        } catch (SQLException sqle) {
            throw new UnrecoverableRepositoryException(sqle);
        }
    }
}
