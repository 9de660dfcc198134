/*
 * Checks how SqlExceptionMapper picks a RepositoryException subclass from the database product
 * name plus the SQL state, and for some products the vendor error code. The original SQLException
 * is always kept as the cause.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class SqlExceptionMapperTest {

    /**
     * getClass is compared exactly, so a subclass does not pass where plain RepositoryException is
     * expected. SQLException does not override equals, so the cause check is by identity.
     */
    private static void assertMaps(Class<?> expected, String productName, SQLException exception) {
        RepositoryException mapped = SqlExceptionMapper.SQL_EXCEPTION_MAPPER.map(exception, productName);
        assertEquals(expected, mapped.getClass());
        assertEquals(exception, mapped.getCause());
    }

    @Test
    void mapsEachProductsCodesToTheirClass() {
        assertMaps(DuplicateKeyException.class, "PostgreSQL", new SQLException("unique", "23505"));
        assertMaps(TransactionDeadlockException.class, "PostgreSQL", new SQLException("deadlock", "40P01"));
        assertMaps(IntegrityViolationException.class, "Apache Derby", new SQLException("foreign key", "23503"));
        assertMaps(TransactionDeadlockException.class, "Apache Derby", new SQLException("deadlock", "40001"));
        // State 23000 serves both the duplicate and the foreign-key cases here, so the vendor
        // code, 1062 versus 1452, picks the class.
        assertMaps(DuplicateKeyException.class, "MySQL", new SQLException("unique", "23000", 1062));
        assertMaps(IntegrityViolationException.class, "MySQL", new SQLException("foreign key", "23000", 1452));
        assertMaps(IntegrityViolationException.class, "Oracle", new SQLException("foreign key", "23000", 2291));
        assertMaps(TransactionDeadlockException.class, "Oracle", new SQLException("deadlock", "61000", 60));
        assertMaps(DuplicateKeyException.class, "Microsoft SQL Server", new SQLException("unique", "23000", 2627));
        assertMaps(TransactionDeadlockException.class, "Microsoft SQL Server", new SQLException("deadlock", "40001", 1205));
    }

    @Test
    void readsOneLevelOfCauseAndFallsBackToAPlainRepositoryException() {
        // One level of cause is inspected. A wrapper with an unmapped state maps by its direct
        // cause, but a mappable exception two levels down is not found.
        assertMaps(DuplicateKeyException.class, "PostgreSQL", new SQLException("batch", "XX000", new SQLException("unique", "23505")));
        assertMaps(RepositoryException.class, "PostgreSQL",
                new SQLException("batch", "XX000", new SQLException("outer", "XX001", new SQLException("unique", "23505"))));
        // An unmapped state gives plain RepositoryException. A state that maps for one product
        // gives nothing for a product matched by vendor code, or for an unlisted product.
        assertMaps(RepositoryException.class, "PostgreSQL", new SQLException("syntax", "42601"));
        assertMaps(RepositoryException.class, "MySQL", new SQLException("by state only", "23505"));
        assertMaps(RepositoryException.class, "SQLite", new SQLException("unique", "23505"));
    }
}
