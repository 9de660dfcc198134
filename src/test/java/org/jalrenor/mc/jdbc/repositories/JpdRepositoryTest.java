package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class JpdRepositoryTest extends DatabaseTest {

    @Test
    void registersJpdsAndReadsThemBack() {
        Jpd paris = register("paris");
        Jpd tokyo = register("tokyo");

        // Each registration gets its own id and a registration time.
        assertNotEquals(paris.getJpdId(), tokyo.getJpdId());
        assertNotNull(paris.getRegistrationTime());
        assertEquals(paris, read(c -> new JpdRepository(c, idGenerator).findByJpdId(paris.getJpdId())));
        assertEquals(paris, read(c -> new JpdRepository(c, idGenerator).findByName("paris")));
        assertEquals(paris, read(c -> new JpdRepository(c, idGenerator).findByUrl("https://paris.example.com")));
        assertEquals(tokyo, read(c -> new JpdRepository(c, idGenerator).findByHash("tokyo-hash")));
    }

    @Test
    void updatesAndDeletesByJpdId() {
        long jpdId = register("paris").getJpdId();
        // The changed JPD carries no hash, yet the check below expects paris-hash. So update
        // replaces the name, URL and location but leaves the stored hash as it was.
        Jpd changed = Jpd.builder().jpdId(jpdId).name("lyon").url("https://lyon.example.com")
                .jpdLocation(JpdLocation.builder().cityName("Lyon").countryCode("FR").latitude(45.76).longitude(4.83).build())
                .build();

        write(c -> new JpdRepository(c, idGenerator).update(changed));
        Jpd updated = read(c -> new JpdRepository(c, idGenerator).findByJpdId(jpdId));
        assertEquals("lyon", updated.getName());
        assertEquals("https://lyon.example.com", updated.getUrl());
        assertEquals(changed.getJpdLocation(), updated.getJpdLocation());
        assertEquals("paris-hash", updated.getHash());

        assertTrue(this.<Boolean>read(c -> new JpdRepository(c, idGenerator).exists(jpdId)));
        write(c -> new JpdRepository(c, idGenerator).deleteByJpdId(jpdId));
        assertFalse(this.<Boolean>read(c -> new JpdRepository(c, idGenerator).exists(jpdId)));
        // After deletion, exists turns false and findByJpdId returns null rather than throwing.
        assertNull(read(c -> new JpdRepository(c, idGenerator).findByJpdId(jpdId)));
    }

    @Test
    void searchesByTagNameAndUrlPatterns() {
        Jpd paris = register("paris");
        Jpd tokyo = register("tokyo");
        // The literal underscore in par_is lets the name search show whether _ is matched as
        // itself or as a single-character wildcard.
        Jpd parUnderscore = register("par_is");
        write(c -> {
            Tag production = Tag.builder().value("prod-eu").build();
            new TagRepository(c).create(production);
            new JpdTagRepository(c).attach(paris.getJpdId(), List.of(production));
            new JpdTagRepository(c).attach(parUnderscore.getJpdId(), List.of(production));
            new CustomJpdUrlRepository(c).create(CustomJpdUrl.builder().jpdId(tokyo.getJpdId()).url("https://edge.example.org").build());
            new CustomJpdUrlRepository(c).create(CustomJpdUrl.builder().jpdId(tokyo.getJpdId()).url("https://edge2.example.org").build());
        });

        // Patterns use * as the wildcard, and results are expected in name order, with par_is
        // ahead of paris. Only the two tagged JPDs match prod*.
        assertEquals(List.of("par_is", "paris"), search(JpdRepository.Filters.builder().tagPattern("prod*").build()));
        // par_* matches only par_is, so the underscore is taken literally; as a wildcard it would
        // also match paris.
        assertEquals(List.of("par_is"), search(JpdRepository.Filters.builder().namePattern("par_*").build()));
        // URL patterns also cover custom URLs. Tokyo's own URL contains no "edge", yet it is found
        // through its two custom URLs and still appears only once.
        assertEquals(List.of("tokyo"), search(JpdRepository.Filters.builder().urlPattern("*edge*").build()));
        assertEquals(List.of("tokyo"), search(JpdRepository.Filters.builder().urlPattern("https://tok*").build()));
        // Filters combine with AND: both par_is and paris carry the tag, but only paris also
        // matches pari*.
        assertEquals(List.of("paris"), search(JpdRepository.Filters.builder().tagPattern("prod-eu").namePattern("pari*").build()));
        // An empty filter returns every JPD, in name order.
        assertEquals(List.of("par_is", "paris", "tokyo"), search(JpdRepository.Filters.builder().build()));
        // A % inside a pattern is rejected when the filter is built, before any query runs.
        assertThrows(IllegalArgumentException.class, () -> JpdRepository.Filters.builder().urlPattern("100%").build());
    }

    /**
     * Keeps the returned order while mapping to names, so the assertions check order as well as
     * membership.
     */
    private List<String> search(JpdRepository.Filters filters) {
        return read(c -> new JpdRepository(c, idGenerator).search(filters)).stream().map(Jpd::getName).collect(Collectors.toList());
    }

    @Test
    void deletesJpdOnlyOnceItsChildrenAreDeleted() {
        long jpdId = register("paris").getJpdId();
        write(c -> {
            Tag tag = Tag.builder().value("eu").build();
            new TagRepository(c).create(tag);
            new JpdTagRepository(c).attach(jpdId, List.of(tag));
            new ServiceRepository(c).create(Service.builder().jpdIdRef(jpdId).serviceId("svc").type(ServiceType.REGISTRY).build());
            new JpdLicenseRepository(c).create(JpdLicense.builder().jpdIdRef(jpdId).type(LicenseType.PRO).build());
            new JpdVersionRepository(c).create(JpdVersion.builder().jpdId(jpdId).version("7.0").build());
            new JpdIssueRepository(c).create(JpdIssue.builder().jpdId(jpdId).type(JpdIssueType.UNREACHABLE).build());
            new CustomJpdUrlRepository(c).create(CustomJpdUrl.builder().jpdId(jpdId).url("https://eu.example.org").build());
        });

        // While tag, service, license, version, issue and custom URL rows still point at the JPD,
        // the delete fails with an IllegalStateException whose message carries the JPD id.
        Throwable dangling = failure(c -> new JpdRepository(c, idGenerator).deleteByJpdId(jpdId));
        assertInstanceOf(IllegalStateException.class, dangling);
        assertEquals("Dangling foreign key on jpd " + jpdId, dangling.getMessage());

        // Deleting each kind of child first, within the same write, lets the final JPD delete
        // succeed.
        write(c -> {
            new JpdTagRepository(c).delete(jpdId);
            new ServiceRepository(c).deleteByJpdId(jpdId);
            new JpdLicenseRepository(c).deleteByJpdId(jpdId);
            new JpdVersionRepository(c).deleteByJpdId(jpdId);
            new JpdIssueRepository(c).deleteByJpdId(jpdId);
            new CustomJpdUrlRepository(c).deleteByJpdId(jpdId);
            new JpdRepository(c, idGenerator).deleteByJpdId(jpdId);
        });
        assertFalse(this.<Boolean>read(c -> new JpdRepository(c, idGenerator).exists(jpdId)));
    }
}
