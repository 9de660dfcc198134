/*
 * Persists grid topologies over one connection through JdbcOperations. Numeric ids come from an
 * IdGenerator, and created and modified times are kept as epoch milliseconds. create and update
 * stamp times from a clock that ticks in whole milliseconds, and update requires the topology id
 * that create assigns. COLUMN_NAMES fixes the column order for the insert, the select and
 * GridTopologyRowMapper, while UPDATE_COLUMN_NAMES fixes the order of getUpdateSqlParameters.
 * Lookups by id, key or name share one select text with different WHERE clauses.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

@Slf4j
public class GridTopologyRepository implements EntityRepository<GridTopology> {

    /**
     * This order is shared by the insert placeholders, getSqlParameters and the mapper. Index 0 is
     * the id, which create overwrites.
     */
    static final List<String> COLUMN_NAMES = List.of(
            "id",
            "topology_key",
            "name",
            "description",
            "custom_data",
            "created",
            "modified"
    );

    private static final String TABLE_NAME = "mc_grid_topology";
    /**
     * created and topology_key are left out, so an update keeps the original creation time and
     * key.
     */
    private static final List<String> UPDATE_COLUMN_NAMES = List.of("name", "description", "custom_data", "modified");

    private static final String CREATE_QUERY = String.format("INSERT INTO %s (%s) VALUES (%s)",
            TABLE_NAME, SqlHelper.toCsvString(COLUMN_NAMES), "?, ?, ?, ?, ?, ?, ?");

    private static final String FIND_ALL_QUERY = String.format("SELECT %s FROM %s",
            SqlHelper.toCsvString(COLUMN_NAMES, TABLE_NAME + "."), TABLE_NAME);

    private static final String UPDATE_QUERY = String.format("UPDATE %s SET %s WHERE id=?",
            TABLE_NAME, SqlHelper.toUpdateCsvString(UPDATE_COLUMN_NAMES));

    /**
     * Applied only by findAll, which returns topologies sorted by name.
     */
    private static final String DEFAULT_ORDER_BY = " ORDER BY name ";

    private final JdbcOperations operations;
    private final Clock clock;
    private final IdGenerator idGenerator;

    public GridTopologyRepository(final Connection connection, final IdGenerator idGenerator) {
        operations = new JdbcOperations(connection);
        // Truncates times to whole milliseconds, so an Instant set on the entity equals the one
        // read back from the stored epoch millis. Without this, the in-memory value could carry
        // nanoseconds that the column drops.
        clock = Clock.tick(Clock.systemUTC(), Duration.ofMillis(1));
        this.idGenerator = idGenerator;
    }

    @NotNull
    static GridTopologyRowMapper getRowMapper() {
        return new GridTopologyRowMapper();
    }

    @Override
    public void create(GridTopology entity) throws DuplicateKeyException, TransactionDeadlockException {
        // Both timestamps share one instant, so a new topology starts with created equal to
        // modified.
        var now = Instant.now(clock);
        entity.setCreated(now);
        entity.setModified(now);

        // The parameters are built before the id exists, so position 0 is filled in below once the
        // generator has produced it.
        SqlParameters sqlParameters = getSqlParameters(entity);
        try {
            long generatedKey = idGenerator.nextId();
            entity.setTopologyId(generatedKey);
            sqlParameters.set(0, generatedKey);
            operations.insertOne(CREATE_QUERY, sqlParameters);
            // The entity id is set only after the insert succeeds, while topologyId was set before
            // the insert. A failed insert therefore leaves topologyId assigned but the id
            // unchanged.
            entity.setId(EntityId.of(String.valueOf(generatedKey)));
        } catch (IntegrityViolationException | WriteOneRepositoryException e) {
            throw new IllegalStateException(e);
        }
    }

    SqlParameters getSqlParameters(GridTopology topology) {
        return SqlParameters.of(topology.getTopologyId(),
                                topology.getTopologyKey(),
                                topology.getName(),
                                topology.getDescription(),
                                topology.getCustomData(),
                                Optional.ofNullable(topology.getCreated()).map(Instant::toEpochMilli).orElse(null),
                                Optional.ofNullable(topology.getModified()).map(Instant::toEpochMilli).orElse(null)
        );
    }

    private SqlParameters getUpdateSqlParameters(GridTopology topology) {
        return SqlParameters.of(topology.getName(),
                topology.getDescription(),
                topology.getCustomData(),
                Optional.ofNullable(topology.getModified()).map(Instant::toEpochMilli).orElse(Instant.now(clock).toEpochMilli()),
                topology.getTopologyId()
        );
    }

    @Override
    public List<GridTopology> findAll() {
        return operations.query(FIND_ALL_QUERY + DEFAULT_ORDER_BY, SqlParameters.of(), getRowMapper());
    }

    public GridTopology findById(long topologyId) {
        String query = FIND_ALL_QUERY + " WHERE id=?";
        return operations.queryForObject(query, SqlParameters.of(topologyId), getRowMapper());
    }

    public GridTopology findByKey(String topologyKey) {
        String query = FIND_ALL_QUERY + " WHERE topology_key = ?";
        return operations.queryForObject(query, SqlParameters.of(topologyKey), getRowMapper());
    }

    public GridTopology findByName(String name) {
        String query = FIND_ALL_QUERY + " WHERE name = ?";
        return operations.queryForObject(query, SqlParameters.of(name), getRowMapper());
    }

    public void deleteById(long topologyId) throws WriteOneRepositoryException, TransactionDeadlockException {
        String query = "DELETE FROM " + TABLE_NAME + " WHERE id = ?";

        try {
            // A failed single-row delete propagates as WriteOneRepositoryException; an integrity
            // violation becomes IllegalStateException.
            operations.deleteOne(query, SqlParameters.of(topologyId));
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(
                    MessageFormat.format("Dangling foreign key on topology {0}", topologyId), e);
        }
    }

    public boolean exists(long topologyId) {
        String query = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE id = ?";
        // A missing id yields a count of 0 and therefore false.
        Integer count = operations.queryForObject(query,
                SqlParameters.of(topologyId),
                (rs, row, startColumn) -> rs.getInt(startColumn));
        return count != null && count > 0;
    }

    public boolean existsByKey(String topologyKey) {
        String query = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE topology_key = ?";
        Integer count = operations.queryForObject(query,
                SqlParameters.of(topologyKey),
                (rs, row, startColumn) -> rs.getInt(startColumn));
        return count != null && count > 0;
    }

    public void update(GridTopology topology)
            throws DuplicateKeyException, WriteOneRepositoryException, TransactionDeadlockException {

        // Fails before touching the database, because the WHERE clause needs the id to select a
        // row.
        if (topology.getTopologyId() == null) {
            throw new IllegalArgumentException("TopologyId must not be null.");
        }
        // Stamping here means getUpdateSqlParameters always finds a modified time, so its clock
        // fallback is not reached from update.
        topology.setModified(Instant.now(clock));

        SqlParameters sqlParameters = getUpdateSqlParameters(topology);
        try {
            operations.updateOne(UPDATE_QUERY, sqlParameters);
        } catch (IntegrityViolationException e) {
            throw new IllegalStateException(
                    MessageFormat.format("Dangling foreign key on topology {0}", topology.getTopologyId()), e);
        }
    }


    static final class GridTopologyRowMapper implements RowMapper<GridTopology> {

        /**
         * Seven: the number of consecutive columns that mapRow consumes starting at startColumn.
         */
        static final int COLUMN_SPAN = GridTopologyRepository.COLUMN_NAMES.size();

        @Override
        public GridTopology mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
            // A NULL created or modified column reads as 0 through getLong and becomes the epoch
            // instant.
            int col = startColumn;
            // The numeric id feeds both the string EntityId and topologyId, keeping the two in
            // step.
            long id = rs.getLong(col++);
            return GridTopology.builder()
                    .id(EntityId.of(String.valueOf(id)))
                    .topologyId(id)
                    .topologyKey(rs.getString(col++))
                    .name(rs.getString(col++))
                    .description(rs.getString(col++))
                    .customData(rs.getString(col++))
                    .created(Instant.ofEpochMilli(rs.getLong(col++)))
                    .modified(Instant.ofEpochMilli(rs.getLong(col)))
                    .build();
        }
    }

}
