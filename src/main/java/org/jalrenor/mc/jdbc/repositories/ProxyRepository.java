/*
 * Stores and reads the single proxy configuration kept in the mc_proxy table, through a
 * JdbcOperations bound to the connection given at construction. create inserts one row whose
 * values getSqlParameters lists in COLUMN_NAMES order, passing username and password through
 * SqlTypeConverter.toEncrypted; reads pass them back through parseEncrypted. find selects every
 * row and hands the result set to ProxySingleResultSetExtractor, which delegates row mapping to
 * ProxyResultSetExtractor and refuses more than one proxy. findAll wraps that single result in a
 * list, and delete clears the whole table.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.intellij.lang.annotations.Language;

/**
 * A repository for {@link Proxy} entities.
 */
public class ProxyRepository implements EntityRepository<Proxy> {

    private static final String TABLE_NAME = "mc_proxy";

    /**
     * List of column names in this repository.
     */
    static final List<String> COLUMN_NAMES = List.of(
            "id", "proxy_key", "proxy_host", "proxy_port",
            "proxy_username", "proxy_password", "nt_host", "nt_domain");

    /**
     * The column list and the placeholder list both come from COLUMN_NAMES, so getSqlParameters
     * must supply its values in exactly that order, eight in all.
     */
    @Language("SQL")
    private static final String CREATE_QUERY = String.format(
            "INSERT INTO %s (%s) VALUES (%s)",
            TABLE_NAME, SqlHelper.toCsvString(COLUMN_NAMES), SqlHelper.toCsvPlaceholders(COLUMN_NAMES));

    @Language("SQL")
    private static final String FIND_ALL_QUERY = String.format("SELECT %s FROM %s", SqlHelper.toCsvString(COLUMN_NAMES), TABLE_NAME);

    private final JdbcOperations jdbcOperations;

    ProxyRepository(Connection connection) {
        this.jdbcOperations = new JdbcOperations(connection);
    }

    /**
     * A null id becomes a null parameter through the Objects.toString default, so the id column is
     * bound as SQL NULL rather than the text "null".
     */
    SqlParameters getSqlParameters(Proxy proxy) {
        return SqlParameters.of(
                Objects.toString(proxy.getId(), null), proxy.getKey(), proxy.getHost(), proxy.getPort(),
                SqlTypeConverter.toEncrypted(proxy.getUsername()), SqlTypeConverter.toEncrypted(proxy.getPassword()),
                proxy.getNtHost(), proxy.getNtDomain()
        );
    }

    @Override
    public void create(Proxy proxy) throws DuplicateKeyException, TransactionDeadlockException {
        // JdbcOperations.create can report an IntegrityViolationException; it is rethrown
        // unchecked, so callers only have to handle the duplicate-key and deadlock exceptions this
        // method declares.
        try {
            jdbcOperations.create(proxy, CREATE_QUERY, getSqlParameters(proxy));
        } catch (IntegrityViolationException e) {
            // should never happen
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<Proxy> findAll() {
        // find throws IllegalStateException when the table holds more than one row, so this
        // returns either an empty list or a list with exactly one proxy.
        Proxy found = find();
        return found != null ? List.of(found) : Collections.emptyList();
    }

    /**
     * There is no WHERE clause, so every row in mc_proxy is removed, whatever its id; an integrity
     * violation is rethrown unchecked as in create.
     */
    public void delete() throws TransactionDeadlockException {
        // single proxy, entire table can be deleted
        @Language("SQL") String deleteQuery = "DELETE FROM mc_proxy";
        try {
            jdbcOperations.deleteMany(deleteQuery, SqlParameters.emptySqlParameters());
        } catch (IntegrityViolationException e) {
            // should never happen
            throw new IllegalStateException(e);
        }
    }

    public Proxy find() {
        // The select order matters: the extractor reads id from column 1 and the remaining fields
        // from column 2 onward in this sequence.
        @Language("SQL") String query = "SELECT " +
                "id, proxy_key, proxy_host, proxy_port, proxy_username, proxy_password, nt_host, nt_domain " +
                "FROM mc_proxy";
        return jdbcOperations.query(query, SqlParameters.emptySqlParameters(), new ProxySingleResultSetExtractor());
    }

    /**
     * A result set extractor for finding a single {@link Proxy} entity, if exists.
     */
    private static class ProxySingleResultSetExtractor implements ResultSetExtractor<Proxy> {

        @Override
        public Proxy extractData(ResultSet rs) throws SQLException {
            // A new ProxyResultSetExtractor is created on each call because its map accumulates
            // proxies and would otherwise keep rows from earlier queries.
            List<Proxy> proxies = new ProxyResultSetExtractor().extractData(rs);
            if (proxies.size() > 1) {
                // currently only one proxy is supported
                throw new IllegalStateException("More than one proxy found, this is not supported");
            }

            // With no rows this returns null, which findAll turns into an empty list.
            return proxies.stream().findFirst().orElse(null);
        }
    }

    /**
     * A result set extractor for extracting {@link Proxy} entities from a table.
     */
    private static class ProxyResultSetExtractor implements ResultSetExtractor<List<Proxy>> {

        /**
         * Column 1 holds the id and is read separately in extractData, so field mapping begins at
         * column 2.
         */
        private static final int PROXY_START_COLUMN = 2;
        /**
         * Keyed by the id string, so rows repeating an id map to one proxy; the returned list
         * follows HashMap order, not row order.
         */
        private final Map<String, Proxy> proxies = new HashMap<>();

        @Override
        public List<Proxy> extractData(ResultSet rs) throws SQLException {
            int proxyIdCol = 1;

            while (rs.next()) {
                String proxyId = rs.getString(proxyIdCol);
                // Only the first row for a given id is mapped; later rows with the same id are
                // skipped.
                if (!proxies.containsKey(proxyId)) {
                    Proxy proxy = mapProxy(proxyId, rs);
                    proxies.put(proxyId, proxy);
                }
            }

            return new ArrayList<>(proxies.values());
        }

        /**
         * col runs from 2 to 8: key, host, port, username, password, ntHost, then ntDomain, which
         * reads col without incrementing. A NULL port comes back from getInt as 0.
         */
        private Proxy mapProxy(String proxyId, ResultSet rs) throws SQLException {
            int col = PROXY_START_COLUMN;
            return Proxy.builder()
                    .id(EntityId.of(proxyId))
                    .key(rs.getString(col++))
                    .host(rs.getString(col++))
                    .port(rs.getInt(col++))
                    .username(SqlTypeConverter.parseEncrypted(rs.getString(col++)))
                    .password(SqlTypeConverter.parseEncrypted(rs.getString(col++)))
                    .ntHost(rs.getString(col++))
                    .ntDomain(rs.getString(col))
                    .build();
        }
    }
}
