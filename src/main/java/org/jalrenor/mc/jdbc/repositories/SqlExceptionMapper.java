package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * Matching tables per database product, built once when the class loads. A SQLException from a
 * product with no table, or with a code that is not listed, becomes a plain RepositoryException.
 */
@Mapper
@Slf4j
public abstract class SqlExceptionMapper {
    /**
     * MapStruct's getMapper loads the class named SqlExceptionMapperImpl, so that subclass must
     * keep this exact name and package.
     */
    static final SqlExceptionMapper SQL_EXCEPTION_MAPPER = Mappers.getMapper(SqlExceptionMapper.class);
    /**
     * Keyed by the exact, case-sensitive product name passed to map(). It is only written during
     * static initialization, so reads afterwards need no locking.
     */
    private static final Map<String, ErrorCodesMapping> productErrorCodesMappings = new HashMap<>();

    /*
    PostgreSQL and Apache Derby are matched on the SQLSTATE value.

    Other JDBC Drivers use the vendor error code returned by the getErrorCode function of the SQLException instance.
     */
    static {
        //
        // PostgreSQL
        //
        addProductErrorCodesMapping(
            "PostgreSQL",
            true,
            Map.of(
                DuplicateKeyException.class, List.of("23505"), // UNIQUE VIOLATION
                IntegrityViolationException.class, List.of("23000", "23502", "23503", "23514"), // INTEGRITY CONSTRAINT VIOLATION, NOT NULL VIOLATION, FOREIGN KEY VIOLATION, CHECK VIOLATION
                TransactionDeadlockException.class, List.of("40P01") // DEADLOCK DETECTED
            )
        );

        //
        // Apache Derby
        //
        addProductErrorCodesMapping(
            "Apache Derby",
            true,
            Map.of(
                DuplicateKeyException.class, List.of("23505"), // UNIQUE VIOLATION
                IntegrityViolationException.class, List.of("22001", "22005", "23502", "23503", "23513", "X0Y32"), // INTEGRITY CONSTRAINT VIOLATION, NOT NULL VIOLATION, FOREIGN KEY VIOLATION, CHECK VIOLATION
                TransactionDeadlockException.class, List.of("40001") // DEADLOCK DETECTED
            )
        );

        //
        // MySQL
        //
        addProductErrorCodesMapping(
            "MySQL",
            false,
            Map.of(
                DuplicateKeyException.class, List.of("1062"), // UNIQUE VIOLATION
                IntegrityViolationException.class, List.of("630", "839", "840", "893", "1169", "1215", "1216", "1217", "1364", "1451", "1452", "1557"), // INTEGRITY CONSTRAINT VIOLATION, NOT NULL VIOLATION, FOREIGN KEY VIOLATION, CHECK VIOLATION
                TransactionDeadlockException.class, List.of("1213", "1205", "3572") // DEADLOCK DETECTED
            )
        );

        //
        // ORACLE
        //
        addProductErrorCodesMapping(
            "Oracle",
            false,
            Map.of(
                DuplicateKeyException.class, List.of("1"), // UNIQUE VIOLATION
                IntegrityViolationException.class, List.of("1400", "1722", "2291", "2292"), // INTEGRITY CONSTRAINT VIOLATION, NOT NULL VIOLATION, FOREIGN KEY VIOLATION, CHECK VIOLATION
                TransactionDeadlockException.class, List.of("60", "54", "30006") // DEADLOCK DETECTED
            )
        );

        //
        // Microsoft SQL Server
        //
        addProductErrorCodesMapping(
            "Microsoft SQL Server",
            false,
            Map.of(
                DuplicateKeyException.class, List.of("2627", "1505", "2601"), // UNIQUE VIOLATION
                IntegrityViolationException.class, List.of("547", "548", "10055", "10065", "11011", "11040"), // INTEGRITY CONSTRAINT VIOLATION, NOT NULL VIOLATION, FOREIGN KEY VIOLATION, CHECK VIOLATION
                TransactionDeadlockException.class, List.of("1205", "5231") // DEADLOCK DETECTED
            )
        );

        //
        // TODO: Define mapping for other relational databases
        //
    }

    /**
     * Within one product, a code must appear under only one class. Otherwise the last put wins,
     * and Map.of gives no fixed iteration order.
     */
    private static void addProductErrorCodesMapping(String productName, boolean useSqlState, Map<Class<? extends RepositoryException>, Collection<String>> errorCodesByClass) {
        ErrorCodesMapping mapping = new ErrorCodesMapping(useSqlState);

        errorCodesByClass.forEach(
            (clazz, codes) -> {
                codes.forEach(
                    code -> mapping.add(code, clazz)
                );
            }
        );

        productErrorCodesMappings.put(productName, mapping);
    }

    @Data
    private static final class ErrorCodesMapping {
        private final boolean useSqlState;
        private final Map<String, Class<? extends RepositoryException>> errorCodes = new HashMap<>();

        public void add(String code, Class<? extends RepositoryException> clazz) {
            errorCodes.put(code, clazz);
        }

        /**
         * Only one level of cause is unwrapped. A SQLException nested deeper is matched on the
         * outer exception's codes.
         */
        public Class<? extends RepositoryException> get(SQLException ex) {
            // Different datasources return errors differently: sometimes this is the SQLException cause

            if (ex.getCause() != null && ex.getCause() instanceof SQLException) {
                ex = (SQLException) ex.getCause();
            }

            if (useSqlState) {
                // A null SQLSTATE finds no entry and falls back to the generic exception.
                return errorCodes.get(ex.getSQLState());
            }

            // The vendor code is compared as plain decimal text. For example, code 60 matches the
            // key "60" but never "060".
            return errorCodes.get(Integer.toString(ex.getErrorCode()));
        }
    }

    RepositoryException map(SQLException sqlException, String productName) {
        ErrorCodesMapping productErrorCodesMapping = productErrorCodesMappings.get(productName);

        if (productErrorCodesMapping != null) {
            Class<? extends RepositoryException> repositoryExceptionClass = productErrorCodesMapping.get(sqlException);

            if (repositoryExceptionClass != null) {
                try {
                    // Every mapped class needs a public constructor taking a single SQLException.
                    // If it is missing, map() throws IllegalStateException instead of returning.
                    return repositoryExceptionClass.getConstructor(SQLException.class).newInstance(sqlException);
                } catch (ReflectiveOperationException roe) {
                    throw new IllegalStateException(roe);
                }
            }

            // Logs the SQLSTATE even for products matched on vendor codes.
            log.warn("Unable to find a mapping for {}", sqlException.getSQLState());
        }

        return new RepositoryException(sqlException);
    }
}
