package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JpdRepositoryTest extends DatabaseTest {

    @Test
    void registersJpdsAndReadsThemBack() {
        Jpd paris = register("paris");
        Jpd tokyo = register("tokyo");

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
        assertNull(read(c -> new JpdRepository(c, idGenerator).findByJpdId(jpdId)));
    }
}
