/*
 * Maintains the link table between jpds and tags. find reads a jpd's tag values through joins to
 * mc_tag and mc_jpd. delete removes all links for one jpd, and attach inserts one link row per tag
 * in a single insertMany call. All SQL goes through the JdbcOperations built from the
 * constructor's connection.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.intellij.lang.annotations.Language;

import static org.jalrenor.mc.jdbc.repositories.SqlParameters.of;

public class JpdTagRepository implements Repository {
    private static final String TABLE_NAME = "mc_jpd_tag";

    private JdbcOperations jdbcOperations;

    @Language("SQL")
    private static final String CREATE_QUERY =
            String.format("INSERT INTO %s (jpd_ref, tag_ref) VALUES (?, ?)", TABLE_NAME);

    @Language("SQL")
    private static final String FIND_QUERY = String.format(
            "SELECT jpd_ref, tag_ref, tag_value " +
            "FROM %s " +
            "INNER JOIN mc_tag ON mc_tag.id = mc_jpd_tag.tag_ref " +
            "INNER JOIN mc_jpd ON mc_jpd.jpd_id = mc_jpd_tag.jpd_ref",
            TABLE_NAME);

    JpdTagRepository(Connection conn) {
        this.jdbcOperations = new JdbcOperations(conn);
    }

    public List<String> find(long jpdId) {
        // Ordering by tag_value returns the tag names sorted by the database. Because of the inner
        // joins, only links whose tag and jpd rows both exist are returned.
        String query = FIND_QUERY + " WHERE " + TABLE_NAME + ".jpd_ref = ? ORDER BY tag_value";
        return jdbcOperations.query(query, of(jpdId), new JpdTagRowMapper());
    }

    public void delete(long jpdId) throws IntegrityViolationException, TransactionDeadlockException {
        String query = String.format("DELETE FROM %s WHERE jpd_ref = ?", TABLE_NAME);
        jdbcOperations.deleteMany(query, of(jpdId));
    }

    public void attach(long jpdId, List<Tag> tags) throws IntegrityViolationException,
            DuplicateKeyException, TransactionDeadlockException {
        // Each tag becomes one parameter set of jpd id and tag id, with the id bound as its string
        // form. An empty tag list gives insertMany an empty list.
        List<SqlParameters> sqlParameters = tags.stream()
                .map(tag -> of(jpdId, String.valueOf(tag.getId())))
                .collect(Collectors.toList());
        jdbcOperations.insertMany(CREATE_QUERY, sqlParameters);
    }

    private static class JpdTagRowMapper implements RowMapper<String> {
        @Override
        public String mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
            // Reads by column label, so startColumn and rowNum are not used.
            return rs.getString("tag_value");
        }
    }
}
