/*
 * Stand-in for the outside storage library's range-based id generator, written from its callers
 * here only. It keeps the next free id of each index type in a table with the columns index_type
 * and current_id, and reserves ranges of step ids with a compare-and-set UPDATE.
 */
package org.jalrenor.storage.id;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jalrenor.storage.JFrogDataSource;

public class RangeBasedIdGenerator implements IdGenerator {

    private static final long FIRST_ID = 1L;

    private final JFrogDataSource dataSource;
    private final long step;
    private final String tableName;
    private final String indexType;
    private final int maxRetries;

    private long nextId;
    private long rangeEnd;

    public RangeBasedIdGenerator(JFrogDataSource dataSource, long step, String tableName, String indexType,
            int maxRetries) {
        this.dataSource = dataSource;
        this.step = step;
        this.tableName = tableName;
        this.indexType = indexType;
        this.maxRetries = maxRetries;
    }

    @Override
    public void initialize() throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            if (readCurrentId(connection) == null) {
                try (PreparedStatement ps = connection.prepareStatement(
                        "INSERT INTO " + tableName + " (index_type, current_id) VALUES (?, ?)")) {
                    ps.setString(1, indexType);
                    ps.setLong(2, FIRST_ID);
                    ps.executeUpdate();
                }
            }
        }
    }

    @Override
    public synchronized long nextId() {
        if (nextId >= rangeEnd) {
            reserveRange();
        }
        return nextId++;
    }

    private void reserveRange() {
        try (Connection connection = dataSource.getConnection()) {
            for (int attempt = 0; attempt <= maxRetries; attempt++) {
                Long current = readCurrentId(connection);
                if (current == null) {
                    throw new IllegalStateException("No id row for '" + indexType + "' in " + tableName);
                }
                if (compareAndSet(connection, current, current + step)) {
                    nextId = current;
                    rangeEnd = current + step;
                    return;
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to reserve ids for '" + indexType + "'", e);
        }
        throw new IllegalStateException(
                "Failed to reserve ids for '" + indexType + "' after " + maxRetries + " retries");
    }

    private Long readCurrentId(Connection connection) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT current_id FROM " + tableName + " WHERE index_type = ?")) {
            ps.setString(1, indexType);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    private boolean compareAndSet(Connection connection, long expected, long updated) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE " + tableName + " SET current_id = ? WHERE index_type = ? AND current_id = ?")) {
            ps.setLong(1, updated);
            ps.setString(2, indexType);
            ps.setLong(3, expected);
            return ps.executeUpdate() == 1;
        }
    }
}
