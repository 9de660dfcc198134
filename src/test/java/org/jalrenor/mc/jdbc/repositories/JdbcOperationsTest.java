/*
 * Covers JdbcOperations both directly and through repositories: row limits, mappers that return
 * null, single-row writes that hit nothing, the id rules of create, and the exceptions that Derby
 * constraint failures become. Tags serve as the test rows and are read back in value order through
 * VALUES_QUERY.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class JdbcOperationsTest extends DatabaseTest {
    private static final String VALUES_QUERY = "SELECT tag_value FROM mc_tag ORDER BY tag_value";
    /**
     * Maps each row to the string in the mapper's start column.
     */
    private static final RowMapper<String> VALUE = (rs, rowNum, startColumn) -> rs.getString(startColumn);

    private void createTags(String... values) {
        createAll(TagRepository::new, Stream.of(values).map(value -> Tag.builder().value(value).build()).collect(Collectors.toList()));
    }

    @Test
    void queriesWithLimitsAndSkipsRowsMappedToNull() {
        createTags("a", "b", "c");

        // A limit of 2 gives the first two rows, "a" and "b". A limit of 0 gives all three, so
        // zero means no limit.
        assertEquals(List.of("a", "b"), read(c -> new JdbcOperations(c).queryWithLimit(VALUES_QUERY, SqlParameters.of(), 2, VALUE)));
        assertEquals(List.of("a", "b", "c"), read(c -> new JdbcOperations(c).queryWithLimit(VALUES_QUERY, SqlParameters.of(), 0, VALUE)));
        // A null from the mapper drops that row. rowNum 1 is "b", so the result is "a" and "c",
        // which shows that row numbers start at 0.
        assertEquals(List.of("a", "c"), read(c -> new JdbcOperations(c).query(VALUES_QUERY, SqlParameters.of(),
                (rs, rowNum, startColumn) -> rowNum == 1 ? null : rs.getString(startColumn))));
        // queryForObject gives null when no row matches instead of throwing.
        assertNull(read(c -> new JdbcOperations(c).queryForObject("SELECT tag_value FROM mc_tag WHERE tag_value = ?",
                SqlParameters.of("missing"), VALUE)));
    }

    @Test
    void writesOfOneRowFailOnZeroRows() {
        // updateOne and deleteOne treat zero affected rows as a failure.
        assertInstanceOf(WriteOneRepositoryException.class, failure(c -> new JdbcOperations(c)
                .updateOne("UPDATE mc_tag SET tag_value = ? WHERE tag_value = ?", SqlParameters.of("new", "missing"))));
        assertInstanceOf(WriteOneRepositoryException.class, failure(c -> new JdbcOperations(c)
                .deleteOne("DELETE FROM mc_tag WHERE tag_value = ?", SqlParameters.of("missing"))));
    }

    @Test
    void createsOnlyEntitiesWithoutIdAndSetsTheIdOnlyOnSuccess() {
        Tag withId = Tag.builder().id(EntityId.of("given")).value("a").build();
        // create refuses an entity that already has an id.
        assertInstanceOf(IllegalArgumentException.class, failure(c -> new TagRepository(c).create(withId)));

        createTags("a");
        Tag duplicate = Tag.builder().value("a").build();
        assertInstanceOf(DuplicateKeyException.class, failure(c -> new TagRepository(c).create(duplicate)));
        // The failed insert leaves id null, so an entity's id is set only after a successful
        // insert.
        assertNull(duplicate.getId());
    }

    @Test
    void mapsDerbyConstraintFailuresOfInsertsAndBatches() {
        // A Service without a serviceId, and one whose jpdIdRef -1 matches no JPD, both map to
        // IntegrityViolationException rather than DuplicateKeyException.
        Service unnamed = Service.builder().jpdIdRef(register("paris").getJpdId()).type(ServiceType.REGISTRY).build();
        assertInstanceOf(IntegrityViolationException.class, failure(c -> new ServiceRepository(c).create(unnamed)));
        Service orphan = Service.builder().jpdIdRef(-1L).serviceId("svc").type(ServiceType.REGISTRY).build();
        assertInstanceOf(IntegrityViolationException.class, failure(c -> new ServiceRepository(c).create(orphan)));

        createTags("eu");
        long jpdId = register("tokyo").getJpdId();
        // Attaching the same tag twice in one batch maps to DuplicateKeyException.
        assertInstanceOf(DuplicateKeyException.class, failure(c -> {
            Tag eu = new TagRepository(c).findByValue("eu");
            new JpdTagRepository(c).attach(jpdId, List.of(eu, eu));
        }));
        // A batch attach to jpd id -1, which no JPD has, maps to IntegrityViolationException.
        assertInstanceOf(IntegrityViolationException.class,
                failure(c -> new JpdTagRepository(c).attach(-1L, List.of(new TagRepository(c).findByValue("eu")))));
    }
}
