/*
 * Runs SQL against a single JDBC connection for the repositories: each method prepares a statement
 * in try-with-resources, binds SqlParameters by position and executes a query, update, insert,
 * delete or batch. Reads turn rows into objects through a RowMapper or ResultSetExtractor and wrap
 * every SQLException as UnrecoverableRepositoryException. Writes convert an SQLException into a
 * RepositoryException subtype using SqlExceptionMapper and the database product name. They then
 * rethrow only the checked types each method declares and wrap the rest as unrecoverable.
 * Single-row writes also require exactly one affected row.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.mapstruct.factory.Mappers;

/**
 * Operations on jdbc connection.
 *
 * SQL exceptions are converted to repository exceptions in a consistent manner.
 */
@Slf4j
public class JdbcOperations {

    /**
     * MapStruct supplies one generated mapper instance, shared by every JdbcOperations, that turns
     * an SQLException plus the database product name into a RepositoryException subtype.
     */
    private static final SqlExceptionMapper SQL_EXCEPTION_MAPPER =
            Mappers.getMapper(SqlExceptionMapper.class);

    /**
     * Each method closes the statements and result sets it opens on this connection; the
     * connection itself is never closed here.
     */
    private final Connection connection;

    JdbcOperations(Connection connection) {
        this.connection = connection;
    }

    /**
     * Puts the string id in parameter slot 0, generating one if it is absent, then inserts, and
     * sets the entity id only afterwards, so a failed insert leaves the entity without an id.
     */
    void create(Entity entity, String sql, SqlParameters parameters) throws DuplicateKeyException,
            IntegrityViolationException, TransactionDeadlockException {
        String id = generateId(entity, parameters);
        createOne(sql, parameters);
        entity.setId(EntityId.of(id));
    }

    /**
     * Extracts the key column from parameters or, if it is null, generates and sets it.
     */
    long createWithGeneratedKeyColumn(Entity entity, String sql, SqlParameters parameters,
            int generatedKeyIndex, IdGenerator idGenerator)
            throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
        // The cast requires the key slot to hold a Long or null; when it is null, a key is drawn
        // from idGenerator and written into the slot before the statement is bound.
        Long generatedKey = (Long) parameters.get(generatedKeyIndex);
        if (generatedKey == null) {
            generatedKey = generateKey(parameters, generatedKeyIndex, idGenerator);
        }
        // Slot 0 is then read as the String id, so generatedKeyIndex must point at a different
        // slot.
        String id = generateId(entity, parameters);
        createOne(sql, parameters);

        entity.setId(EntityId.of(id));

        // Returns the existing or newly generated key, e.g. a null slot and a generator yielding 7
        // returns 7 and binds 7.
        return generatedKey;
    }

    private long generateKey(SqlParameters parameters, int generatedKeyIndex,
            IdGenerator idGenerator) {
        long key = idGenerator.nextId();
        parameters.set(generatedKeyIndex, key);
        return key;
    }

    /**
     * SQL errors are mapped with the insert rules; an insert that reports a row count other than
     * one becomes an IllegalStateException instead of a checked exception.
     */
    private void createOne(String query, SqlParameters parameters)
            throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            executeUpdateOne(parameters, ps);
        } catch (WriteOneRepositoryException e) {
            throw new IllegalStateException(e);
        } catch (SQLException sqle) {
            throwInsertException(sqle);
        }
    }

    /**
     * Precondition: the entity has no id yet and slot 0 holds a String or null.
     */
    private String generateId(Entity entity, SqlParameters parameters) {
        if (entity.getId() != null) {
            throw new IllegalArgumentException(
                    "Entity object should not have an id on creation");
        }
        String id = (String) parameters.get(0);
        if (id == null) {
            // the user hasn't supplied an id - generate one but keep using the
            // same sql
            id = EntityId.generate().toString();
            // Removing and then inserting at index 0 replaces the value while every other
            // parameter keeps its position, so the same SQL still lines up.
            parameters.remove(0);
            parameters.add(0, id);
        }
        return id;
    }

    /**
     * Return nullable result based on the first row in the result set.
     */
    @Nullable
    <T> T queryForObject(String sql, SqlParameters parameters, RowMapper<T> rowMapper) {
        // Any SQLException, including one from binding or from the row mapper, becomes the
        // unchecked UnrecoverableRepositoryException.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            setParametersInStatement(parameters, ps);
            try (ResultSet rs = ps.executeQuery()) {
                // An empty result gives null; rows after the first are ignored.
                if (!rs.next()) {
                    return null;
                }
                // rowNum is 0 here, as doQuery counts its first row.
                return rowMapper.mapRow(rs, 0);
            }
        } catch (SQLException sqle) {
            throw new UnrecoverableRepositoryException(sqle);
        }
    }

    /**
     * Query with a limit on the number of rows returned. If the limit is 0, no limit is imposed.
     */
    <T> List<T> queryWithLimit(String sql, SqlParameters parameters, int limit,
            RowMapper<T> rowMapper) {
        List<T> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Per JDBC, setMaxRows rejects a negative limit with an SQLException, which surfaces
            // as UnrecoverableRepositoryException.
            ps.setMaxRows(limit);
            return doQuery(parameters, rowMapper, result, ps);
        } catch (SQLException sqle) {
            throw new UnrecoverableRepositoryException(sqle);
        }
    }

    <T> List<T> query(String sql, SqlParameters parameters, RowMapper<T> rowMapper) {
        List<T> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            return doQuery(parameters, rowMapper, result, ps);
        } catch (SQLException sqle) {
            throw new UnrecoverableRepositoryException(sqle);
        }
    }

    <T> T query(String sql, SqlParameters parameters, ResultSetExtractor<T> resultSetExtractor) {
        // The extractor receives the open result set and must finish with it before it is closed
        // on return.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            setParametersInStatement(parameters, ps);
            try (ResultSet rs = ps.executeQuery()) {
                return resultSetExtractor.extractData(rs);
            }
        } catch (SQLException sqle) {
            throw new UnrecoverableRepositoryException(sqle);
        }
    }

    /**
     * Binds parameters, walks every row and adds each non-null mapped value to result, which is
     * returned; rowNum counts result set rows, not list entries, e.g. rows mapped to a, null, b
     * give [a, b], with b seen as rowNum 2.
     */
    private <T> List<T> doQuery(SqlParameters parameters, RowMapper<T> rowMapper, List<T> result,
            PreparedStatement ps) throws SQLException {
        int rowNum = 0;
        setParametersInStatement(parameters, ps);
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                T row = rowMapper.mapRow(rs, rowNum++);
                if (row != null) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    /**
     * Exactly one row must change; zero or several matched rows raise WriteOneRepositoryException
     * after the statement has already run.
     */
    void updateOne(String query, SqlParameters parameters)
            throws WriteOneRepositoryException, DuplicateKeyException,
            IntegrityViolationException, TransactionDeadlockException {
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            executeUpdateOne(parameters, ps);
        } catch (SQLException sqle) {
            throwUpdateException(sqle);
        }
    }

    void deleteOne(String query, SqlParameters parameters)
            throws WriteOneRepositoryException, IntegrityViolationException,
            TransactionDeadlockException {
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            executeUpdateOne(parameters, ps);
        } catch (SQLException sqle) {
            throwDeleteOneException(sqle);
        }
    }

    /**
     * Accepts any affected row count, including zero.
     */
    void deleteMany(String query, SqlParameters parameters) throws IntegrityViolationException,
            TransactionDeadlockException {
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            executeUpdateMany(parameters, ps);
        } catch (SQLException sqle) {
            throwDeleteManyException(sqle);
        }
    }

    void updateMany(String query, SqlParameters parameters)
            throws IntegrityViolationException, WriteOneRepositoryException,
            DuplicateKeyException, TransactionDeadlockException {
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            executeUpdateMany(parameters, ps);
        } catch (SQLException sqle) {
            throwUpdateException(sqle);
        }
    }

    /**
     * Binds and executes every parameter set as one JDBC batch; the per-entry row counts are not
     * checked.
     */
    void batchUpdate(String query, List<SqlParameters> parametersList)
            throws IntegrityViolationException, WriteOneRepositoryException,
            DuplicateKeyException, TransactionDeadlockException {
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            executeBatch(parametersList, ps);
        } catch (SQLException sqle) {
            throwUpdateException(sqle);
        }
    }

    /**
     * Like batchUpdate, but errors are mapped with the insert rules, so
     * WriteOneRepositoryException is not among the rethrown types.
     */
    void insertMany(String query, List<SqlParameters> parametersList)
            throws IntegrityViolationException, DuplicateKeyException,
            TransactionDeadlockException {
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            executeBatch(parametersList, ps);
        } catch (SQLException sqle) {
            throwInsertException(sqle);
        }
    }

    /**
     * Errors go through the update rules, so a mapped WriteOneRepositoryException is passed
     * through together with the insert-related types.
     */
    void insertOne(String query, SqlParameters parameters)
            throws IntegrityViolationException, DuplicateKeyException,
            WriteOneRepositoryException, TransactionDeadlockException {
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            executeUpdateOne(parameters, ps);
        } catch (SQLException sqle) {
            throwUpdateException(sqle);
        }
    }

    private void executeBatch(List<SqlParameters> parametersList, PreparedStatement ps)
            throws SQLException {
        // The same statement is rebound for each entry, with indexes 1 to n overwritten each time
        // before addBatch.
        for (SqlParameters parameters : parametersList) {
            setParametersInStatement(parameters, ps);
            ps.addBatch();
        }
        try {
            ps.executeBatch();
        } catch (UndeclaredThrowableException e) {
            // unwrap the exception thrown through a proxied statement
            if (e.getCause() instanceof InvocationTargetException) {
                // Rewrapping as SQLException routes the failure into the callers' SQLException
                // handling and mapping; any other cause is rethrown unchanged and unmapped.
                throw new SQLException(((InvocationTargetException) e.getCause()).getTargetException());
            }
            throw e;
        }
    }

    private void executeUpdateOne(SqlParameters parameters, PreparedStatement ps)
            throws SQLException, WriteOneRepositoryException {
        int count = executeUpdateMany(parameters, ps);
        if (count != 1) {
            throw new WriteOneRepositoryException();
        }
    }

    private int executeUpdateMany(SqlParameters parameters, PreparedStatement ps) throws SQLException {
        setParametersInStatement(parameters, ps);
        int updatedRowCount = ps.executeUpdate();
        log.debug("Updated {} row(s)", updatedRowCount);
        return updatedRowCount;
    }

    /**
     * Binds parameter i at JDBC index i + 1 because JDBC parameters are 1-based, e.g.
     * SqlParameters.of(a, b) sets index 1 to a and index 2 to b.
     */
    private void setParametersInStatement(SqlParameters parameters, PreparedStatement ps) throws SQLException {
        for (int i = 0; i < parameters.size(); i++) {
            ps.setObject(i + 1, parameters.get(i));
        }
    }

    private RepositoryException asRepositoryException(SQLException sqle) {
        return SQL_EXCEPTION_MAPPER.map(sqle, getProductName());
    }

    /**
     * Throws the mapped exception inside its own try so the multi-catch can sort it: declared
     * checked types are rethrown as they are, and any other RepositoryException is wrapped in
     * UnrecoverableRepositoryException. The three helpers below follow the same pattern with their
     * own declared types.
     */
    private void throwInsertException(SQLException sqle) throws
            DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
        try {
            throw asRepositoryException(sqle);
        } catch (IntegrityViolationException | DuplicateKeyException | TransactionDeadlockException e) {
            throw e;
        } catch (RepositoryException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    private void throwUpdateException(SQLException sqle) throws DuplicateKeyException,
            IntegrityViolationException, WriteOneRepositoryException, TransactionDeadlockException {
        try {
            throw asRepositoryException(sqle);
        } catch (IntegrityViolationException | DuplicateKeyException |
                WriteOneRepositoryException | TransactionDeadlockException e) {
            throw e;
        } catch (RepositoryException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    private void throwDeleteOneException(SQLException sqle) throws IntegrityViolationException,
            WriteOneRepositoryException, TransactionDeadlockException {
        try {
            throw asRepositoryException(sqle);
        } catch (IntegrityViolationException | WriteOneRepositoryException |
                TransactionDeadlockException e) {
            throw e;
        } catch (RepositoryException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    private void throwDeleteManyException(SQLException sqle) throws IntegrityViolationException,
            TransactionDeadlockException {
        try {
            throw asRepositoryException(sqle);
        } catch (IntegrityViolationException | TransactionDeadlockException e) {
            throw e;
        } catch (RepositoryException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

    /**
     * Looked up on each failure; if the metadata cannot be read, an UnsupportedOperationException
     * carrying that new SQLException is thrown instead of the original error.
     */
    private String getProductName() {
        try {
            return connection.getMetaData().getDatabaseProductName();
        } catch (SQLException sqle) {
            throw new UnsupportedOperationException(sqle);
        }
    }
}
