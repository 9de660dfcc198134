/*
 * Tests McDataSource and JpdIdGenerator against in-memory Derby databases set up by DatabaseTest.
 * One test checks that two generators on the same data source hand out distinct, rising ids. One
 * checks that a generator's constructor fails without its id table. One compares how McDataSource
 * wraps a Hikari pool and a plain DriverDataSource.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.util.DriverDataSource;

import java.sql.Connection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The pooled data source and the JPD id generator that draws its ids through it.
 */
class DataSourceTest extends DatabaseTest {

    @Test
    void generatesDistinctRisingIdsAcrossGenerators() {
        long first = idGenerator.nextId();
        long second = idGenerator.nextId();
        JpdIdGenerator other = new JpdIdGenerator(dataSource, 10, 3);
        long otherFirst = other.nextId();
        long otherSecond = other.nextId();
        long third = idGenerator.nextId();

        // Ids from both generators rise in call order. third is only required to differ from the
        // others, not to be larger.
        assertTrue(first < second && second < otherFirst && otherFirst < otherSecond);
        assertEquals(5, Set.copyOf(List.of(first, second, otherFirst, otherSecond, third)).size());
    }

    @Test
    void failsToStartOnADatabaseWithoutTheIdTable() throws Exception {
        try (McDataSource empty = new McDataSource(newPool("without-schema"))) {
            // newPool gives a database with no schema run, so constructing a generator on it must
            // throw UnrecoverableRepositoryException.
            assertThrows(UnrecoverableRepositoryException.class, () -> new JpdIdGenerator(empty));
        }
    }

    @Test
    void wrapsPoolsAndPlainDataSources() throws Exception {
        HikariDataSource pool = newPool("pooled");
        pool.setPoolName("mc-pool");
        McDataSource pooled = new McDataSource(pool);
        try (Connection connection = pooled.getConnection()) {
            assertTrue(connection.getMetaData().getURL().startsWith("jdbc:derby:memory:pooled"));
        }
        assertEquals("mc-pool", pooled.getPoolName());
        pooled.close();
        // Closing the wrapper also closes the wrapped Hikari pool.
        assertTrue(pool.isClosed());

        McDataSource plain = new McDataSource(
                new DriverDataSource("jdbc:derby:memory:plain;create=true", null, new Properties(), null, null));
        // For the plain source, getPoolName gives the empty string, and close leaves it usable,
        // since a connection still opens afterwards.
        assertEquals("", plain.getPoolName());
        plain.close();
        try (Connection connection = plain.getConnection()) {
            assertFalse(connection.isClosed());
        }
    }
}
