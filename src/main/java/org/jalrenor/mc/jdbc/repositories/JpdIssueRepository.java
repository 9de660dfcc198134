/*
 * Stores issue rows for a jpd in the mc_jpd_issue table and reads them back, through a
 * JdbcOperations built on the given connection. Writes bind values in COLUMN_NAMES order via
 * getSqlParameters, and JpdIssueMapper reads each row back by position in that same order.
 * Integrity violations from create and the delete methods are rethrown as IllegalStateException,
 * so the only checked exceptions callers see are duplicate-key and deadlock ones.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.intellij.lang.annotations.Language;

@Slf4j
class JpdIssueRepository implements EntityRepository<JpdIssue> {

  /**
   * This order is shared by the INSERT column list, the SELECT list, getSqlParameters and the
   * positional reads in JpdIssueMapper, so all four must change together.
   */
  static final List<String> COLUMN_NAMES =
      List.of("id", "jpd_id_ref", "issue_type", "issue_message");

  private static final String TABLE_NAME = "mc_jpd_issue";

  /**
   * The four placeholders are written out by hand, so adding a column to COLUMN_NAMES also means
   * extending this literal.
   */
  private static final String CREATE_QUERY =
      String.format(
          "INSERT INTO %s (%s) VALUES (%s)",
          TABLE_NAME, SqlHelper.toCsvString(COLUMN_NAMES), "?, ?, ?, ?");

  private static final String FIND_ALL_QUERY =
      String.format("SELECT %s FROM %s", SqlHelper.toCsvString(COLUMN_NAMES), TABLE_NAME);

  private JdbcOperations operations;

  JpdIssueRepository(Connection connection) {
    this.operations = new JdbcOperations(connection);
  }

  private static JpdIssueMapper getRowMapper() {
    return new JpdIssueMapper();
  }

  @Override
  public void create(@NonNull JpdIssue entity)
      throws DuplicateKeyException, TransactionDeadlockException {
    try {
      operations.create(entity, CREATE_QUERY, getSqlParameters(entity));
    } catch (IntegrityViolationException e) {
      throw new IllegalStateException(e);
    }
  }

  SqlParameters getSqlParameters(JpdIssue jpdIssue) {
    // Objects.toString with a null default binds SQL NULL for a missing id rather than the text
    // "null"; the type is stored as its string form and read back with valueOf, so that text has
    // to match a JpdIssueType constant name.
    return SqlParameters.of(
        Objects.toString(jpdIssue.getId(), null),
        jpdIssue.getJpdId(),
        jpdIssue.getType().toString(),
        jpdIssue.getMessage());
  }

  @Override
  public List<JpdIssue> findAll() {
    return operations.query(FIND_ALL_QUERY, SqlParameters.of(), getRowMapper());
  }

  public void deleteByJpdId(Long jpdId) throws TransactionDeadlockException {
    @Language("SQL")
    String query = "DELETE FROM mc_jpd_issue WHERE jpd_id_ref=?";
    try {
      operations.deleteMany(query, SqlParameters.of(jpdId));
    } catch (IntegrityViolationException e) {
      throw new IllegalStateException(e);
    }
  }

  public List<JpdIssue> findByJpdId(Long jpdId) {
    @Language("SQL")
    String query = "SELECT * FROM mc_jpd_issue WHERE jpd_id_ref = ?";
    return operations.query(query, SqlParameters.of(jpdId), getRowMapper());
  }

  public void deleteByJpdIdAndType(Long jpdId, JpdIssueType issueType)
      throws TransactionDeadlockException {
    @Language("SQL")
    String query = "DELETE FROM mc_jpd_issue WHERE jpd_id_ref=? AND issue_type=?";
    try {
      // The issue type is bound as its string form, the same form create stores, so the comparison
      // matches rows written by this repository.
      operations.deleteMany(query, SqlParameters.of(jpdId, issueType.toString()));
    } catch (IntegrityViolationException e) {
      throw new IllegalStateException(e);
    }
  }

  static final class JpdIssueMapper implements RowMapper<JpdIssue> {

    @Override
    public JpdIssue mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
      int col = startColumn;
      return JpdIssue.builder()
          .id(EntityId.of(rs.getString(col++)))
          .jpdId(rs.getLong(col++))
          .type(JpdIssueType.valueOf(rs.getString(col++)))
          .message(rs.getString(col))
          .build();
    }
  }
}
