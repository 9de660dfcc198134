/*
 * Stores and reads tokens in the mc_token table through a JdbcOperations wrapper built on one
 * Connection, with base URL and service type acting as the lookup key for reads, updates and
 * deletes. Writes encrypt the token value and turn it into bytes, and TokenRowMapper reverses that
 * when rows are read back. Integrity violations from the wrapper are rethrown as
 * IllegalStateException, while deadlocks and, where declared, duplicate keys reach the caller.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;

class TokenRepository implements EntityRepository<Token> {
    /**
     * This order fixes the INSERT column and placeholder lists and the SELECT column order, which
     * TokenRowMapper reads by position, so getSqlParameters must give its values in the same
     * order.
     */
    static final List<String> COLUMN_NAMES = List.of("id", "jpd_base_url", "service_type", "token_value");
    private static final String TABLE_NAME = "mc_token";
    private static final String CREATE_QUERY = String.format("INSERT INTO %s (%s) VALUES (%s)", TABLE_NAME, SqlHelper.toCsvString(COLUMN_NAMES), SqlHelper.toCsvPlaceholders(COLUMN_NAMES));
    private static final String FIND_ALL_QUERY = String.format("SELECT %s FROM %s", SqlHelper.toCsvString(COLUMN_NAMES), TABLE_NAME);
    private static final String FIND_BY_JPD_BASE_URL_AND_SERVICE_TYPE_QUERY = String.format("SELECT %s FROM %s WHERE jpd_base_url = ? AND service_type = ?", SqlHelper.toCsvString(COLUMN_NAMES), TABLE_NAME);
    private static final String UPDATE_QUERY = String.format("UPDATE %s SET token_value = ? WHERE jpd_base_url = ? AND service_type = ?", TABLE_NAME);
    /**
     * The leading and trailing spaces let this clause be appended straight onto FIND_ALL_QUERY.
     */
    private static final String DEFAULT_ORDER_BY = " ORDER BY jpd_base_url, service_type ";

    private final JdbcOperations jdbcOperations;

    static final class TokenRowMapper implements RowMapper<Token> {
        @Override
        public Token mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
            // Columns are read in COLUMN_NAMES order from startColumn: id, base URL, service type,
            // then the encrypted value as bytes, so the last read uses col without incrementing.
            int col = startColumn;
            return Token.builder()
                    .id(EntityId.of(rs.getString(col++)))
                    .jpdBaseUrl(rs.getString(col++))
                    .serviceType(ServiceType.parse(rs.getString(col++)))
                    .value(SqlTypeConverter.parseEncrypted(SqlTypeConverter.parseByteArray(rs.getBytes(col))))
                    .build();
        }
    }

    TokenRepository(Connection conn) {
        this.jdbcOperations = new JdbcOperations(conn);
    }

    private static TokenRowMapper getRowMapper() {
        return new TokenRowMapper();
    }

    protected SqlParameters getSqlParameters(Token token) {
        // Objects.toString with a null default sends SQL NULL when the token has no id, instead of
        // the string "null".
        return SqlParameters.of(Objects.toString(token.getId(), null), token.getJpdBaseUrl(), token.getServiceType().toString(),
                SqlTypeConverter.toBytes(SqlTypeConverter.toEncrypted(token.getValue())));
    }

    /**
     * Builds the parameters of the update query, which do not contain the id.
     *
     * @param token - token to be updated
     * @return - sql parameters without id
     */
    private SqlParameters getUpdateSqlParameters(@NonNull Token token) {
        // The order follows the UPDATE_QUERY placeholders: the new value first, then the base URL
        // and service type of the WHERE clause.
        return SqlParameters.of(SqlTypeConverter.toBytes(SqlTypeConverter.toEncrypted(token.getValue())), token.getJpdBaseUrl(),
                token.getServiceType().toString());
    }

    @Override
    public void create(Token entity) throws DuplicateKeyException, TransactionDeadlockException {
        try {
            this.jdbcOperations.create(entity, CREATE_QUERY, getSqlParameters(entity));
        } catch (IntegrityViolationException e) {
            // Only integrity violations become unchecked; DuplicateKeyException and
            // TransactionDeadlockException pass through as declared.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<Token> findAll() {
        return jdbcOperations.query(FIND_ALL_QUERY + DEFAULT_ORDER_BY, SqlParameters.of(), getRowMapper());
    }

    public Optional<Token> findByJpdBaseUrlAndServiceType(String jpdBaseUrl, ServiceType serviceType) {
        // A null result from queryForObject becomes an empty Optional.
        Token token = jdbcOperations.queryForObject(FIND_BY_JPD_BASE_URL_AND_SERVICE_TYPE_QUERY, SqlParameters.of(jpdBaseUrl, serviceType.toString()), getRowMapper());
        return Optional.ofNullable(token);
    }

    public void update(Token token) throws WriteOneRepositoryException, TransactionDeadlockException {
        try {
            SqlParameters sqlParameters = getUpdateSqlParameters(token);
            // WriteOneRepositoryException from updateOne is not caught here and reaches the
            // caller, while integrity and duplicate-key failures become IllegalStateException.
            jdbcOperations.updateOne(UPDATE_QUERY, sqlParameters);
        } catch (IntegrityViolationException | DuplicateKeyException e) {
            throw new IllegalStateException(e);
        }
    }

    public void updateTokensUrl(String currentBaseUrl, String updatedBaseUrl) throws DuplicateKeyException, TransactionDeadlockException  {
        String query = "UPDATE " + TABLE_NAME + " SET jpd_base_url = ? WHERE jpd_base_url = ? ";
        try {
            SqlParameters sqlParameters = SqlParameters.of(updatedBaseUrl, currentBaseUrl);
            // Moves every token under currentBaseUrl to updatedBaseUrl at once; here
            // WriteOneRepositoryException becomes IllegalStateException, while
            // DuplicateKeyException is left to the caller.
            jdbcOperations.updateMany(query, sqlParameters);
        } catch (IntegrityViolationException | WriteOneRepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    public void deleteByJpdBaseUrl(String jpdBaseUrl) throws TransactionDeadlockException {
        String query = "DELETE FROM " + TABLE_NAME + " WHERE jpd_base_url=?";
        try {
            jdbcOperations.deleteMany(query, SqlParameters.of(jpdBaseUrl));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void deleteByJpdBaseUrlAndServiceType(String jpdBaseUrl, List<ServiceType> serviceTypes) throws TransactionDeadlockException {
        // An empty list would leave an empty "IN ()" list, which standard SQL rejects, so the
        // method returns without touching the table.
        if (serviceTypes.isEmpty()) {
            return;
        }
        // Each constant name is quoted and joined, so constants named X and Y give 'X','Y'.
        String serviceTypesCsv = serviceTypes.stream()
                .map(serviceType -> "'" + serviceType.name() + "'")
                .collect(Collectors.joining(","));

        String query = "DELETE FROM " + TABLE_NAME + " WHERE jpd_base_url = ? AND service_type IN (" + serviceTypesCsv + ")";
        try {
            // Only the base URL is a bound parameter; the service types are already in the query
            // text.
            jdbcOperations.deleteMany(query, SqlParameters.of(jpdBaseUrl));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(e);
        }
    }

}
