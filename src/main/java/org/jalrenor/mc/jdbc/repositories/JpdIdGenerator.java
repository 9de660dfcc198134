/*
 * Adapts a range-based id generator, backed by the mc_unique_ids table under the JPD_ID key type,
 * to this package's IdGenerator. It is created and initialized in the constructor, so setup
 * failures surface there and nextId only delegates.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.id.RangeBasedIdGenerator;

@Slf4j
public class JpdIdGenerator implements IdGenerator {

    private static final String TABLE_NAME = "mc_unique_ids";
    private static final String INDEX_TYPE = "JPD_ID";

    private org.jalrenor.storage.id.IdGenerator idGenerator;

    JpdIdGenerator(DataSource dataSource) {
        // Defaults to a step of 1 and at most 20 retries.
        this(dataSource, 1L, 20);
    }

    public JpdIdGenerator(DataSource dataSource, long step, int maxRetries) {
        try {
            idGenerator = new RangeBasedIdGenerator(new McDataSource(dataSource),
                    step, TABLE_NAME, INDEX_TYPE, maxRetries);
            idGenerator.initialize();
            log.debug("Jpd id generator initialized.");
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException("Failed to create and initialize"
                    + " ID generator for '" + INDEX_TYPE + "'", e);
        }
    }

    @Override
    public long nextId() {
        return idGenerator.nextId();
    }

}
