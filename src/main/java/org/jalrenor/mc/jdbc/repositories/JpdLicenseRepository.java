/*
 * Persists license rows for a jpd in mc_jpd_license and reads them back. The INSERT and SELECT
 * statements are built from COLUMN_NAMES; getSqlParameters binds values in that order, and
 * JpdLicenseRowMapper reads them in that order, leaving builder fields unset for NULL optional
 * columns. create lets IntegrityViolationException reach the caller, while deleteByJpdId wraps it
 * in IllegalStateException.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.intellij.lang.annotations.Language;

class JpdLicenseRepository implements EntityRepository<JpdLicense> {

  /**
   * The order here fixes the INSERT columns, the generated placeholders, the bind order in
   * getSqlParameters and the positional reads in the row mapper.
   */
  static final List<String> COLUMN_NAMES =
      List.of(
          "id",
          "jpd_ref",
          "license_type",
          "license_valid_through",
          "license_to",
          "license_hash",
          "node_id");

  private static final String TABLE_NAME = "mc_jpd_license";

  /**
   * The placeholders are generated from COLUMN_NAMES, so their count follows the list
   * automatically.
   */
  @Language("SQL")
  private static final String CREATE_QUERY =
      String.format(
          "INSERT INTO %s (%s) VALUES (%s)",
          TABLE_NAME,
          SqlHelper.toCsvString(COLUMN_NAMES),
          SqlHelper.toCsvPlaceholders(COLUMN_NAMES));

  @Language("SQL")
  private static final String FIND_ALL_QUERY =
      String.format("SELECT %s FROM %s", SqlHelper.toCsvString(COLUMN_NAMES), TABLE_NAME);

  /**
   * The filter is appended to the explicit column list rather than using SELECT *, so the mapper's
   * positions stay aligned with COLUMN_NAMES.
   */
  @Language("SQL")
  private static final String FIND_BY_JPD_QUERY = FIND_ALL_QUERY + " WHERE jpd_ref = ?";

  private JdbcOperations jdbcOperations;

  public void deleteByJpdId(Long jpdId) throws TransactionDeadlockException {
    @Language("SQL")
    String query = "DELETE FROM mc_jpd_license WHERE jpd_ref=?";
    try {
      this.jdbcOperations.deleteMany(query, SqlParameters.of(jpdId));
    } catch (IntegrityViolationException e) {
      throw new IllegalStateException(e);
    }
  }

  public Collection<JpdLicense> findByJpdId(Long jpdId) {
    return this.jdbcOperations.query(FIND_BY_JPD_QUERY, SqlParameters.of(jpdId), getRowMapper());
  }

  static final class JpdLicenseRowMapper implements RowMapper<JpdLicense> {

    @Override
    public JpdLicense mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
      int col = startColumn;
      JpdLicense.JpdLicenseBuilder jpdLicenseBuilder =
          JpdLicense.builder()
              .id(EntityId.of(rs.getString(col++)))
              .jpdIdRef(rs.getLong(col++))
              .type(LicenseType.valueOf(rs.getString(col++)));

      // getLong returns 0 for SQL NULL, so wasNull must be checked right after this read; when the
      // column is NULL, validThrough is left unset on the builder instead of becoming a date from
      // 0.
      Long ts = rs.getLong(col++);
      if (!rs.wasNull()) {
        jpdLicenseBuilder.validThrough(SqlTypeConverter.parseDate(ts));
      }

      String licensedTo = rs.getString(col++);
      if (!rs.wasNull()) {
        jpdLicenseBuilder.licensedTo(licensedTo);
      }

      String licenseHash = rs.getString(col++);
      if (!rs.wasNull()) {
        jpdLicenseBuilder.licenseHash(licenseHash);
      }

      // The last column is read without advancing col, since nothing follows it.
      String nodeId = rs.getString(col);
      if (!rs.wasNull()) {
        jpdLicenseBuilder.nodeId(nodeId);
      }

      return jpdLicenseBuilder.build();
    }
  }

  public JpdLicenseRepository(Connection conn) {
    this.jdbcOperations = new JdbcOperations(conn);
  }

  private static RowMapper<JpdLicense> getRowMapper() {
    return new JpdLicenseRowMapper();
  }

  protected SqlParameters getSqlParameters(JpdLicense jpdLicense) {
    // validThrough is stored as a long through SqlTypeConverter.toLong, and the mapper reverses it
    // with parseDate; a null id binds SQL NULL rather than the text "null".
    return SqlParameters.of(
        Objects.toString(jpdLicense.getId(), null),
        jpdLicense.getJpdIdRef(),
        jpdLicense.getType().toString(),
        SqlTypeConverter.toLong(jpdLicense.getValidThrough()),
        jpdLicense.getLicensedTo(),
        jpdLicense.getLicenseHash(),
        jpdLicense.getNodeId());
  }

  @Override
  public void create(JpdLicense entity)
      throws DuplicateKeyException, IntegrityViolationException, TransactionDeadlockException {
    jdbcOperations.create(entity, CREATE_QUERY, getSqlParameters(entity));
  }

  @Override
  public List<JpdLicense> findAll() {
    return jdbcOperations.query(
        FIND_ALL_QUERY, SqlParameters.emptySqlParameters(), getRowMapper());
  }
}
