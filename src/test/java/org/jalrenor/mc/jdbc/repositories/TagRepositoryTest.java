/*
 * Runs TagRepository and JpdTagRepository against DatabaseTest's database, writing through write,
 * reading back through read and catching thrown errors through failure. Each test first creates
 * the prod and eu tags, then checks lookups, renames, deletes, the errors for missing and
 * duplicate values, and tag links on a JPD.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TagRepositoryTest extends DatabaseTest {

    private final Tag eu = Tag.builder().value("eu").build();
    private final Tag prod = Tag.builder().value("prod").build();

    @Test
    void createsFindsUpdatesAndDeletesTags() {
        write(c -> {
            new TagRepository(c).create(prod);
            new TagRepository(c).create(eu);
        });

        assertEquals(Set.of(eu, prod), Set.copyOf(read(c -> new TagRepository(c).findAll())));
        assertEquals(eu, read(c -> new TagRepository(c).findByValue("eu")));
        // Values that match no tag are dropped rather than failing, so only prod comes back.
        assertEquals(List.of(prod), read(c -> new TagRepository(c).findByValues(List.of("prod", "missing"))));
        // The Boolean type witness fixes read's result type so that assertTrue takes its boolean
        // overload.
        assertTrue(this.<Boolean>read(c -> new TagRepository(c).allTagsExist(List.of("eu", "prod"))));
        assertFalse(this.<Boolean>read(c -> new TagRepository(c).allTagsExist(List.of("eu", "missing"))));

        write(c -> new TagRepository(c).update("eu", "europe"));
        // The renamed tag keeps the id of the tag created as eu.
        assertEquals(eu.getId(), read(c -> new TagRepository(c).findByValue("europe")).getId());
        write(c -> new TagRepository(c).delete("europe"));
        assertNull(read(c -> new TagRepository(c).findByValue("europe")));
    }

    @Test
    void refusesUnknownDuplicateAndRepeatedValues() {
        write(c -> {
            new TagRepository(c).create(prod);
            new TagRepository(c).create(eu);
        });

        // Updating or deleting a value with no tag gives WriteOneRepositoryException, while
        // renaming onto or creating a value already in use gives DuplicateKeyException.
        assertInstanceOf(WriteOneRepositoryException.class, failure(c -> new TagRepository(c).update("missing", "x")));
        assertInstanceOf(DuplicateKeyException.class, failure(c -> new TagRepository(c).update("eu", "prod")));
        assertInstanceOf(DuplicateKeyException.class, failure(c -> new TagRepository(c).create(Tag.builder().value("eu").build())));
        assertInstanceOf(WriteOneRepositoryException.class, failure(c -> new TagRepository(c).delete("missing")));
        // An empty list gives an empty result and counts as all tags existing, but listing eu
        // twice makes allTagsExist false.
        assertEquals(List.of(), read(c -> new TagRepository(c).findByValues(List.of())));
        assertTrue(this.<Boolean>read(c -> new TagRepository(c).allTagsExist(List.of())));
        assertFalse(this.<Boolean>read(c -> new TagRepository(c).allTagsExist(List.of("eu", "eu"))));
    }

    @Test
    void attachesTagsToJpds() {
        long jpdId = register("paris").getJpdId();
        write(c -> {
            new TagRepository(c).create(prod);
            new TagRepository(c).create(eu);
            new JpdTagRepository(c).attach(jpdId, List.of(prod, eu));
        });
        // Tags come back as eu then prod, not in the prod, eu order they were attached in.
        assertEquals(List.of("eu", "prod"), read(c -> new JpdTagRepository(c).find(jpdId)));

        // A tag still linked to a JPD cannot be deleted, and after the JPD's links are deleted its
        // tag list is empty.
        Throwable linked = failure(c -> new TagRepository(c).delete("eu"));
        assertInstanceOf(IllegalStateException.class, linked);
        assertEquals("Dangling foreign key on tag eu", linked.getMessage());

        write(c -> new JpdTagRepository(c).delete(jpdId));
        assertEquals(List.of(), read(c -> new JpdTagRepository(c).find(jpdId)));
    }
}
