/*
 * Manages jpd rows in mc_jpd. create stamps a registration time and writes the generated key back
 * to the entity, and update rewrites only the editable columns, keyed by jpd_id. The single-row
 * lookups and search reuse FIND_ALL_QUERY's table-qualified column list, which JpdRowMapper reads
 * by position. Filters and Filter turn user wildcard patterns into escaped SQL LIKE patterns that
 * search combines with AND.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;

@Slf4j
class JpdRepository implements EntityRepository<Jpd> {

  /**
   * This order is shared by the twelve INSERT placeholders, getSqlParameters and the positional
   * reads in JpdRowMapper, and COLUMN_SPAN is taken from its size.
   */
  static final List<String> COLUMN_NAMES =
      List.of(
          "id",
          "jpd_id",
          "jpd_name",
          "url",
          "jpd_hash",
          "registration_time",
          "location_city_name",
          "location_country_code",
          "location_latitude",
          "location_longitude",
          "saas",
          "legacy");

  private static final String TABLE_NAME = "mc_jpd";

  /**
   * id, jpd_id, jpd_hash and registration_time are left out, so update never changes them; the
   * order must match getUpdateSqlParameters, whose final value fills the WHERE jpd_id placeholder.
   */
  private static final List<String> UPDATE_COLUMN_NAMES =
      List.of(
          "jpd_name",
          "url",
          "location_city_name",
          "location_country_code",
          "location_latitude",
          "location_longitude",
          "saas",
          "legacy");

  /**
   * The twelve placeholders are written by hand, one per entry in COLUMN_NAMES, and must be
   * extended if a column is added.
   */
  private static final String CREATE_QUERY =
      String.format(
          "INSERT INTO %s (%s) VALUES (%s)",
          TABLE_NAME,
          SqlHelper.toCsvString(COLUMN_NAMES),
          "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");

  /**
   * Each column is prefixed with "mc_jpd.", so url and the other names stay unambiguous when
   * search adds a LEFT JOIN on mc_custom_jpd_url, which has its own url column.
   */
  private static final String FIND_ALL_QUERY =
      String.format(
          "SELECT %s FROM %s", SqlHelper.toCsvString(COLUMN_NAMES, TABLE_NAME + "."), TABLE_NAME);

  private static final String UPDATE_QUERY =
      String.format(
          "UPDATE %s SET %s WHERE jpd_id=?",
          TABLE_NAME, SqlHelper.toUpdateCsvString(UPDATE_COLUMN_NAMES));

  /**
   * Leading and trailing spaces let this be appended directly after a WHERE clause or a bare
   * SELECT.
   */
  private static final String DEFAULT_ORDER_BY = " ORDER BY jpd_name ";

  private final JdbcOperations operations;
  private final Clock clock;
  private final IdGenerator idGenerator;

  JpdRepository(Connection connection, IdGenerator idGenerator) {
    this.operations = new JdbcOperations(connection);
    // The clock ticks in whole milliseconds, so registration times carry no finer precision than
    // the epoch-millis value stored and later read back.
    this.clock = Clock.tick(Clock.systemUTC(), Duration.ofMillis(1));
    this.idGenerator = idGenerator;
  }

  @NotNull
  static JpdRowMapper getRowMapper() {
    return new JpdRowMapper();
  }

  @Override
  public void create(@NonNull Jpd entity)
      throws DuplicateKeyException, TransactionDeadlockException {
    // The time is set on the entity before the parameters are built, so the insert carries it; the
    // entity keeps the new time even if the insert fails.
    entity.setRegistrationTime(Instant.now(clock));
    SqlParameters sqlParameters = getSqlParameters(entity);
    try {
      long generatedKey =
          operations.createWithGeneratedKeyColumn(entity, CREATE_QUERY, sqlParameters, 1, idGenerator);
      // The key returned by the insert is written back to the entity, so callers can use getJpdId
      // after create.
      entity.setJpdId(generatedKey);
    } catch (IntegrityViolationException e) {
      throw new IllegalStateException(e);
    }
  }

  SqlParameters getSqlParameters(Jpd jpd) {
    return SqlParameters.of(
        Objects.toString(jpd.getId(), null),
        jpd.getJpdId(),
        jpd.getName(),
        jpd.getUrl(),
        jpd.getHash(),
        Optional.ofNullable(jpd.getRegistrationTime()).map(Instant::toEpochMilli).orElse(null),
        jpd.getJpdLocation().getCityName(),
        jpd.getJpdLocation().getCountryCode(),
        jpd.getJpdLocation().getLatitude(),
        jpd.getJpdLocation().getLongitude(),
        SqlTypeConverter.toInteger(jpd.getSaas()),
        SqlTypeConverter.toInteger(jpd.isLegacy()));
  }

  private SqlParameters getUpdateSqlParameters(Jpd jpd) {
    return SqlParameters.of(
        jpd.getName(),
        jpd.getUrl(),
        jpd.getJpdLocation().getCityName(),
        jpd.getJpdLocation().getCountryCode(),
        jpd.getJpdLocation().getLatitude(),
        jpd.getJpdLocation().getLongitude(),
        SqlTypeConverter.toInteger(jpd.getSaas()),
        SqlTypeConverter.toInteger(jpd.isLegacy()),
        Optional.ofNullable(jpd.getJpdId()).orElseThrow());
  }

  @Override
  public List<Jpd> findAll() {
    return operations.query(FIND_ALL_QUERY + DEFAULT_ORDER_BY, SqlParameters.of(), getRowMapper());
  }

  /**
   * Each non-null filter adds one condition and its bound values in the same order as the
   * placeholders they fill, and the conditions are joined with AND. For example, a name pattern
   * "foo*" alone gives "WHERE mc_jpd.jpd_name LIKE ? ESCAPE '@'" bound to "foo%".
   */
  public List<Jpd> search(Filters filters) {
    String join = "";
    List<String> where = new ArrayList<>();
    List<Object> sqlParameters = new ArrayList<>();
    // A tag filter matches a jpd when any tag linked to it through mc_jpd_tag has a tag_value
    // matching the pattern.
    if (filters.getTagPattern() != null) {
      where.add(
          "mc_jpd.jpd_id IN ( "
              + "SELECT mc_jpd_tag.jpd_ref "
              + " FROM mc_jpd_tag "
              + " INNER JOIN mc_tag ON mc_jpd_tag.tag_ref = mc_tag.id "
              + " WHERE mc_tag.tag_value LIKE ? ESCAPE '"
              + Filter.ESCAPE_CHARACTER
              + "')");
      sqlParameters.add(filters.getTagPattern().getSqlLikePattern());
    }
    if (filters.getNamePattern() != null) {
      where.add("mc_jpd.jpd_name LIKE ? ESCAPE '" + Filter.ESCAPE_CHARACTER + "'");
      sqlParameters.add(filters.getNamePattern().getSqlLikePattern());
    }
    if (filters.getUrlPattern() != null) {
      // The LEFT JOIN keeps jpds that have no custom URL, so a match on mc_jpd.url alone still
      // counts.
      join += " LEFT JOIN mc_custom_jpd_url cju ON cju.jpd_id_ref = mc_jpd.jpd_id ";
      where.add(
          "(mc_jpd.url LIKE ? ESCAPE '"
              + Filter.ESCAPE_CHARACTER
              + "' OR cju.url LIKE ? ESCAPE '"
              + Filter.ESCAPE_CHARACTER
              + "')");
      sqlParameters.add(filters.getUrlPattern().getSqlLikePattern());
      // The URL pattern is bound twice because the condition has two placeholders, one for each
      // url column.
      sqlParameters.add(filters.getUrlPattern().getSqlLikePattern());
    }

    // DISTINCT keeps a jpd that several joined custom URL rows match to one result.
    String query = FIND_ALL_QUERY.replaceFirst("SELECT ", "SELECT DISTINCT ");
    // Every filter adds at least one parameter, so an empty list means no filter was given; the
    // join and WHERE are then skipped and all jpds are returned, ordered by name.
    if (!sqlParameters.isEmpty()) {
      query += join + " WHERE " + String.join(" AND ", where);
    }
    query += DEFAULT_ORDER_BY;

    return operations.query(query, new SqlParameters(sqlParameters), getRowMapper());
  }

  public Jpd findByJpdId(long jpdId) {
    String query = FIND_ALL_QUERY + " WHERE jpd_id=?";
    return operations.queryForObject(query, SqlParameters.of(jpdId), getRowMapper());
  }

  public Jpd findByUrl(String url) {
    String query = FIND_ALL_QUERY + " WHERE mc_jpd.url = ?";
    return operations.queryForObject(query, SqlParameters.of(url), getRowMapper());
  }

  public Jpd findByName(String name) {
    String query = FIND_ALL_QUERY + " WHERE mc_jpd.jpd_name = ?";
    return operations.queryForObject(query, SqlParameters.of(name), getRowMapper());
  }

  public Jpd findByHash(String hash) {
    String query = FIND_ALL_QUERY + " WHERE mc_jpd.jpd_hash = ?";
    return operations.queryForObject(query, SqlParameters.of(hash), getRowMapper());
  }

  public void deleteByJpdId(long jpdId)
      throws WriteOneRepositoryException, TransactionDeadlockException {
    @Language("SQL")
    String query = "DELETE FROM mc_jpd WHERE jpd_id = ?";
    try {
      // deleteOne is used because jpd_id identifies at most one row; an integrity violation is
      // reported as IllegalStateException naming the jpd id.
      operations.deleteOne(query, SqlParameters.of(jpdId));
    } catch (IntegrityViolationException e) {
      throw new IllegalStateException(
          MessageFormat.format("Dangling foreign key on jpd {0}", jpdId), e);
    }
  }

  public boolean exists(long jpdId) {
    @Language("SQL")
    String query = "SELECT COUNT(*) FROM mc_jpd WHERE jpd_id = ?";
    Integer count =
        operations.queryForObject(
            query, SqlParameters.of(jpdId), (rs, row, startColumn) -> rs.getInt(startColumn));
    // COUNT yields a single row; the null check covers queryForObject returning null, and any
    // count above zero means the jpd exists.
    return count != null && count > 0;
  }

  public void update(Jpd jpd)
      throws DuplicateKeyException, WriteOneRepositoryException, TransactionDeadlockException {
    // The explicit check gives a clearer message than the NoSuchElementException that
    // getUpdateSqlParameters would throw for a null id.
    if (jpd.getJpdId() == null) {
      throw new IllegalArgumentException("JpdId must not be null.");
    }
    SqlParameters sqlParameters = getUpdateSqlParameters(jpd);
    try {
      operations.updateOne(UPDATE_QUERY, sqlParameters);
    } catch (IntegrityViolationException e) {
      throw new IllegalStateException(
          MessageFormat.format("Dangling foreign key on jpd {0}", jpd.getJpdId()), e);
    }
  }

  static final class JpdRowMapper implements RowMapper<Jpd> {

    /**
     * This is the number of consecutive columns mapRow consumes, 12, taken from COLUMN_NAMES so it
     * tracks the list.
     */
    static final int COLUMN_SPAN = COLUMN_NAMES.size();

    @Override
    public Jpd mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
      int col = startColumn;
      return Jpd.builder()
          .id(EntityId.of(rs.getString(col++)))
          .jpdId(rs.getLong(col++))
          .name(rs.getString(col++))
          .url(rs.getString(col++))
          .hash(rs.getString(col++))
          .registrationTime(Instant.ofEpochMilli(rs.getLong(col++)))
          .jpdLocation(
              JpdLocation.builder()
                  .cityName(rs.getString(col++))
                  .countryCode(rs.getString(col++))
                  .latitude(rs.getDouble(col++))
                  .longitude(rs.getDouble(col++))
                  .build())
          .saas(SqlTypeConverter.parseBoolean(rs.getInt(col++)))
          .legacy(SqlTypeConverter.parseBoolean(rs.getInt(col)))
          .build();
    }
  }

  @Value
  static class Filters {
    @Nullable Filter tagPattern;
    @Nullable Filter namePattern;
    @Nullable Filter urlPattern;

    /**
     * Each non-null string becomes a Filter here, so pattern validation runs at build time, and a
     * pattern containing '%' makes the builder throw IllegalArgumentException.
     */
    @Builder
    public Filters(
        @Nullable String tagPattern, @Nullable String namePattern, @Nullable String urlPattern) {
      this.tagPattern = toFilter(tagPattern);
      this.namePattern = toFilter(namePattern);
      this.urlPattern = toFilter(urlPattern);
    }

    @Nullable
    private Filter toFilter(@Nullable String pattern) {
      return Optional.ofNullable(pattern).map(Filter::new).orElse(null);
    }
  }

  @Value
  static class Filter {
    /**
     * This character is placed in every ESCAPE clause in search and is itself doubled by
     * toLikePattern.
     */
    static final String ESCAPE_CHARACTER = "@";

    String sqlLikePattern;

    Filter(String userPattern) {
      sqlLikePattern = toLikePattern(userPattern);
    }

    // Escapes the escape character and '_', and turns '*' wildcards into SQL '%'.
    private String toLikePattern(String userPattern) {
      // A '%' is rejected rather than escaped, so '*' is the only wildcard a caller can express.
      if (userPattern.contains("%")) {
        throw new IllegalArgumentException(
            "Pattern '" + userPattern + "' should not contain the following character: %");
      }
      // Escape '@' and '_' before mapping '*', for example "a@_b*" becomes "a@@@_b%".
      return userPattern
          .replace(ESCAPE_CHARACTER, ESCAPE_CHARACTER + ESCAPE_CHARACTER)
          .replace("_", ESCAPE_CHARACTER + "_")
          .replace('*', '%');
    }
  }
}
