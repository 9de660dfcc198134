/*
 * Persists grid topology sites in the mc_grid_topology_site table through JdbcOperations: single
 * and batch inserts, lookups of all sites, by topology or by id, updates of custom data, deletes
 * and an existence check. Each new row takes a numeric key from the injected IdGenerator, which
 * serves both as siteId and, in string form, as the EntityId. Timestamps come from a UTC clock
 * that ticks in milliseconds and are stored as epoch millis, which the nested row mapper reads
 * back in COLUMN_NAMES order. Every write method rethrows integrity violations as
 * IllegalStateException, while deadlock exceptions, and duplicate key exceptions where declared,
 * reach the caller.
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
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

@Slf4j
public class GridTopologySiteRepository implements EntityRepository<GridTopologySite> {

    /**
     * Column order here is the contract for the insert placeholders, getSqlParameters and
     * GridTopologySiteRowMapper, which reads columns by position; COLUMN_SPAN is derived from its
     * size, so a new column must be added in all of these places together.
     */
    static final List<String> COLUMN_NAMES = List.of("id",
            "jpd_id", "topology_id", "custom_data",
            "created", "modified");

    private static final String TABLE_NAME = "mc_grid_topology_site";

    /**
     * Columns written on update.
     */
    private static final List<String> UPDATE_COLUMN_NAMES = List.of(
            "custom_data",
            "modified");

    /**
     * The six placeholders line up one-to-one with COLUMN_NAMES, so the id fills parameter slot 0
     * and modified fills slot 5 of the values from getSqlParameters.
     */
    private static final String CREATE_QUERY = String.format(
            "INSERT INTO %s (%s) VALUES (%s)",
            TABLE_NAME,
            SqlHelper.toCsvString(COLUMN_NAMES),
            "?, ?, ?, ?, ?, ?");

    private static final String FIND_ALL_QUERY = String.format(
            "SELECT %s FROM %s",
            SqlHelper.toCsvString(COLUMN_NAMES, TABLE_NAME + '.'),
            TABLE_NAME);

    private static final String UPDATE_QUERY = String.format(
            "UPDATE %s SET %s WHERE id=?",
            TABLE_NAME,
            SqlHelper.toUpdateCsvString(UPDATE_COLUMN_NAMES));

    /**
     * The leading and trailing spaces let this be appended directly after either the bare select
     * or a WHERE clause.
     */
    private static final String DEFAULT_ORDER_BY = " ORDER BY id ";

    private final JdbcOperations operations;
    private final Clock clock;
    private final IdGenerator idGenerator;

    public GridTopologySiteRepository(Connection connection, IdGenerator idGenerator) {
        operations = new JdbcOperations(connection);
        // Ticking at one millisecond truncates instants to whole milliseconds, the same precision
        // they are stored in, so a timestamp set on an entity here equals the one the row mapper
        // reads back.
        clock = Clock.tick(Clock.systemUTC(), Duration.ofMillis(1));
        this.idGenerator = idGenerator;
    }

    @NotNull
    static GridTopologySiteRowMapper getRowMapper() {
        return new GridTopologySiteRowMapper();
    }

    @Override
    public void create(GridTopologySite entity)
            throws DuplicateKeyException, TransactionDeadlockException {

        // Both timestamps get the same tick, so a freshly created site has created equal to
        // modified.
        Instant now = Instant.now(clock);
        entity.setCreated(now);
        entity.setModified(now);

        // Parameters are built before the key exists, so slot 0 holds whatever siteId the entity
        // already had and is overwritten below with the generated key.
        SqlParameters sqlParameters = getSqlParameters(entity);
        try {
            long generatedKey = idGenerator.nextId();
            entity.setSiteId(generatedKey);
            sqlParameters.set(0, generatedKey);
            // insertOne needs exactly one affected row; any other count, like a mapped integrity
            // violation, is rethrown below as IllegalStateException.
            operations.insertOne(CREATE_QUERY, sqlParameters);
            // The EntityId is set only after the insert succeeds, from the same key, e.g. key 42
            // gives siteId 42 and id "42".
            entity.setId(EntityId.of(String.valueOf(generatedKey)));
        } catch (IntegrityViolationException | WriteOneRepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    public void createAll(List<GridTopologySite> sites)
            throws DuplicateKeyException, TransactionDeadlockException {
        // An empty list returns before the clock or the id generator is used, so no ids are
        // consumed.
        if (sites.isEmpty()) {
            return;
        }

        // One timestamp is shared by every site in the batch.
        Instant now = Instant.now(clock);
        List<SqlParameters> batchParameters = new ArrayList<>(sites.size());
        for (GridTopologySite site : sites) {
            site.setCreated(now);
            site.setModified(now);
            // Here the key is assigned before the parameters are built, so getSqlParameters
            // already puts it in slot 0; siteId and EntityId are set on each entity before the
            // batch executes.
            long generatedKey = idGenerator.nextId();
            site.setSiteId(generatedKey);
            site.setId(EntityId.of(String.valueOf(generatedKey)));
            batchParameters.add(getSqlParameters(site));
        }

        try {
            // All rows are sent as one JDBC batch.
            operations.insertMany(CREATE_QUERY, batchParameters);
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException("Failed to insert sites in batch", e);
        }
    }

    /**
     * Values come out in COLUMN_NAMES order; a null timestamp is bound as SQL null rather than
     * epoch millis.
     */
    SqlParameters getSqlParameters(GridTopologySite site) {
        return SqlParameters.of(site.getSiteId(),
                site.getJpdId(),
                site.getTopologyId(),
                site.getCustomData(),
                Optional.ofNullable(site.getCreated())
                        .map(Instant::toEpochMilli)
                        .orElse(null),
                Optional.ofNullable(site.getModified())
                        .map(Instant::toEpochMilli)
                        .orElse(null));
    }

    /**
     * Order matches the SET columns of UPDATE_QUERY followed by the id for its WHERE clause; a
     * null modified falls back to the current clock tick.
     */
    private SqlParameters getUpdateSqlParameters(GridTopologySite site) {
        return SqlParameters.of(
                site.getCustomData(),
                Optional.ofNullable(site.getModified())
                        .map(Instant::toEpochMilli)
                        .orElse(Instant.now(clock).toEpochMilli()),
                site.getSiteId());
    }

    @Override
    public List<GridTopologySite> findAll() {
        // No parameters are bound; rows come back sorted by id.
        return operations.query(FIND_ALL_QUERY + DEFAULT_ORDER_BY,
                SqlParameters.of(),
                getRowMapper());
    }

    public List<GridTopologySite> findByTopologyId(long topologyId) {
        // The topology filter goes before DEFAULT_ORDER_BY so the ORDER BY clause stays last.
        String query = FIND_ALL_QUERY + " WHERE topology_id = ?" + DEFAULT_ORDER_BY;
        return operations.query(query, SqlParameters.of(topologyId),
                getRowMapper());
    }

    public GridTopologySite findById(long siteId) {
        // queryForObject maps only the first row and returns null when no site has this id.
        String query = FIND_ALL_QUERY + " WHERE id=?";

        return operations.queryForObject(
                query,
                SqlParameters.of(siteId),
                getRowMapper());
    }

    public void deleteById(long siteId)
            throws WriteOneRepositoryException, TransactionDeadlockException {
        String query = "DELETE FROM " + TABLE_NAME + " WHERE id = ?";
        try {
            // deleteOne needs exactly one deleted row, so an unknown id raises
            // WriteOneRepositoryException to the caller; an integrity violation is reported as a
            // dangling foreign key.
            operations.deleteOne(query, SqlParameters.of(siteId));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(MessageFormat.format("Dangling foreign"
                    + " key on site {0}", siteId), e);
        }
    }

    public void deleteByTopologyId(long topologyId) throws TransactionDeadlockException {
        String query = "DELETE FROM " + TABLE_NAME + " WHERE topology_id = ?";
        try {
            // deleteMany accepts any row count, including zero for a topology without sites.
            operations.deleteMany(query, SqlParameters.of(topologyId));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(MessageFormat.format("Dangling foreign"
                    + " key on topology {0}", topologyId), e);
        }
    }

    public boolean exists(long siteId) {
        String query = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE id = ?";
        // The lambda reads the single COUNT(*) column at the mapper's start column; a null result
        // is treated below as not existing.
        Integer count = operations.queryForObject(
                query,
                SqlParameters.of(siteId),
                (rs, row, startColumn) -> rs.getInt(startColumn));
        return count != null && count > 0;
    }

    public void update(GridTopologySite site)
            throws DuplicateKeyException, WriteOneRepositoryException, TransactionDeadlockException {
        // The check runs before the timestamp is touched, so a rejected site is left unchanged.
        if (site.getSiteId() == null) {
            throw new IllegalArgumentException("SiteId must not be null.");
        }

        // Only custom_data and modified are written; jpd_id, topology_id and created keep their
        // stored values.
        site.setModified(Instant.now(clock));

        SqlParameters sqlParameters = getUpdateSqlParameters(site);
        try {
            // updateOne raises WriteOneRepositoryException when the id matches no row.
            operations.updateOne(UPDATE_QUERY, sqlParameters);
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(MessageFormat.format("Dangling foreign"
                    + " key on site {0}", site.getSiteId()), e);
        }
    }

    /**
     * Reads one row by position from startColumn onward, e.g. with startColumn 1 it reads id from
     * column 1 through modified at column 6.
     */
    static final class GridTopologySiteRowMapper implements RowMapper<GridTopologySite> {
        static final int COLUMN_SPAN = COLUMN_NAMES.size();

        @Override
        public GridTopologySite mapRow(ResultSet rs, int rowNum, int startColumn)
                throws SQLException {
            int col = startColumn;
            // The single id column feeds both the EntityId string and the numeric siteId.
            long id = rs.getLong(col++);
            // Per JDBC, getLong returns 0 for SQL NULL, so a null jpd_id, topology_id or timestamp
            // maps to 0 or the epoch instant.
            return GridTopologySite.builder()
                    .id(EntityId.of(String.valueOf(id)))
                    .siteId(id)
                    .jpdId(rs.getLong(col++))
                    .topologyId(rs.getLong(col++))
                    .customData(rs.getString(col++))
                    .created(Instant.ofEpochMilli(rs.getLong(col++)))
                    .modified(Instant.ofEpochMilli(rs.getLong(col)))
                    .build();
        }
    }

}
