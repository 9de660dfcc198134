/*
 * Stores and reads tags in the mc_tag table through a JdbcOperations built on the given
 * connection, binding each value as a statement parameter. Writes pass duplicate-key and deadlock
 * exceptions on to callers, while any other integrity violation is rethrown as
 * IllegalStateException. Lookups by value use the tag_value column; the multi-value queries build
 * one placeholder per value and skip the database when the list is empty. Each row is turned into
 * a Tag by TagRowMapper.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.intellij.lang.annotations.Language;

class TagRepository implements EntityRepository<Tag> {
    protected static final String TABLE_NAME = "mc_tag";
    @Language("SQL")
    private static final String CREATE_QUERY = "INSERT INTO " + TABLE_NAME + " (id, tag_value) VALUES (?, ?)";
    @Language("SQL")
    private static final String FIND_QUERY = "SELECT id, tag_value FROM " + TABLE_NAME;
    private JdbcOperations jdbcOperations;

    TagRepository(final Connection conn) {
        this.jdbcOperations = new JdbcOperations(conn);
    }

    /**
     * The id is bound as its string form, or as null when the tag has no id, followed by the
     * value, matching the column order of the insert.
     */
    protected SqlParameters getSqlParameters(Tag tag) {
        return SqlParameters.of(Objects.toString(tag.getId(), null), tag.getValue());
    }

    @Override
    public void create(@NonNull final Tag entity) throws DuplicateKeyException, TransactionDeadlockException {
        try {
            jdbcOperations.create(entity, CREATE_QUERY, getSqlParameters(entity));
        } catch (IntegrityViolationException e) {
            // An integrity violation other than a duplicate key is not expected on insert
            throw new IllegalStateException(e);
        }
    }

    @Override
    public List<Tag> findAll() {
        return jdbcOperations.query(FIND_QUERY, SqlParameters.of(), new TagRowMapper());
    }

    public Tag findByValue(String value) {
        String query = FIND_QUERY + " WHERE tag_value = ?";

        return jdbcOperations.queryForObject(query, SqlParameters.of(value), new TagRowMapper());
    }

    public void delete(String value) throws WriteOneRepositoryException, TransactionDeadlockException {
        String query = "DELETE FROM " + TABLE_NAME + " WHERE tag_value = ?";

        try {
            jdbcOperations.deleteOne(query, SqlParameters.of(value));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(MessageFormat.format("Dangling foreign key on tag {0}", value), e);
        }
    }

    /**
     * Parameters are bound new value first, then old value, to match SET before WHERE.
     */
    public void update(String oldValue, String newValue) throws WriteOneRepositoryException, DuplicateKeyException, TransactionDeadlockException {
        String query = "UPDATE " + TABLE_NAME + " SET tag_value = ? WHERE tag_value = ?";

        try {
            jdbcOperations.updateOne(query, SqlParameters.of(newValue, oldValue));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(MessageFormat.format("Dangling foreign key on tag {0}", oldValue), e);
        }
    }

    @SuppressWarnings("PMD.PreserveStackTrace")
    public List<Tag> findByValues(List<String> values) {
        // An empty IN () list is not valid SQL, so the query is skipped.
        if (values.isEmpty()) {
            return Collections.emptyList();
        }

        // One placeholder per value, e.g. three values give IN (?,?,?).
        String parameterPlaceholders = values.stream().map(value -> "?").collect(Collectors.joining(","));
        String query = FIND_QUERY + " WHERE tag_value IN (" + parameterPlaceholders + ")";
        SqlParameters params = new SqlParameters();
        params.addAll(values);

        return jdbcOperations.query(query, params, new TagRowMapper());
    }

    public boolean allTagsExist(List<String> values) {
        if (values.isEmpty()) {
            return true;
        }

        String parameterPlaceholders = values.stream().map(value -> "?").collect(Collectors.joining(","));
        String query = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE tag_value IN (" + parameterPlaceholders + ")";
        SqlParameters params = new SqlParameters();
        params.addAll(values);

        Integer count = jdbcOperations.queryForObject(query, params, (rs, rowNum, startColumn) -> rs.getInt(startColumn));

        // The count is compared with the list size, so duplicate values make the result false:
        // ["a", "a"] with one stored "a" counts 1 against 2. A null count also gives false.
        return count != null && count == values.size();
    }

    static final class TagRowMapper implements RowMapper<Tag> {
        @Override
        public Tag mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
            // Columns are read by name, so startColumn is not used here, unlike the count query in
            // allTagsExist.
            return Tag.builder().id(EntityId.of(rs.getString("id"))).value(rs.getString("tag_value")).build();
        }
    }
}
