/*
 * Exercises GridTopologyRepository and GridTopologySiteRepository on the per-test database, with
 * each repository built inside its job around the shared idGenerator. The helpers build unsaved
 * topologies and sites and create a topology in its own write job. The tests cover lookups by id,
 * key and name, existence checks, updates that keep created but advance modified, refusal to
 * delete a topology that sites still reference, and batch creation and deletion of sites.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Grid topologies and their sites, with ids drawn from a JpdIdGenerator.
 */
class GridTopologyRepositoriesTest extends DatabaseTest {

    private static GridTopology topology(String key, String name) {
        // Built without topologyId, id or timestamps, which create must fill in.
        return GridTopology.builder().topologyKey(key).name(name).description(name + " sites").customData("{}").build();
    }

    private GridTopology createTopology(String key, String name) {
        GridTopology topology = topology(key, name);
        // The repository sets ids on this same instance, so returning topology hands back the
        // stored values.
        write(c -> new GridTopologyRepository(c, idGenerator).create(topology));
        return topology;
    }

    private static GridTopologySite site(Jpd jpd, GridTopology topology) {
        // Copies ids from objects that were already created, so both must be stored first.
        return GridTopologySite.builder().jpdId(jpd.getJpdId()).topologyId(topology.getTopologyId()).customData("{}").build();
    }

    @Test
    void createsAndFindsTopologies() {
        GridTopology west = createTopology("west", "West");
        GridTopology east = createTopology("east", "East");

        // The entity id is topologyId's decimal text: topologyId 7 gives id "7".
        assertEquals(String.valueOf(west.getTopologyId()), west.getId().toString());
        assertNotEquals(west.getTopologyId(), east.getTopologyId());
        // A new row gets the same time in both timestamps.
        assertEquals(west.getCreated(), west.getModified());
        // findAll gives east before west even though west was created first, so the order does not
        // follow creation.
        assertEquals(List.of(east, west), read(c -> new GridTopologyRepository(c, idGenerator).findAll()));
        assertEquals(west, read(c -> new GridTopologyRepository(c, idGenerator).findById(west.getTopologyId())));
        assertEquals(east, read(c -> new GridTopologyRepository(c, idGenerator).findByKey("east")));
        assertEquals(west, read(c -> new GridTopologyRepository(c, idGenerator).findByName("West")));
        assertTrue(this.<Boolean>read(c -> new GridTopologyRepository(c, idGenerator).exists(east.getTopologyId())));
        // An id that no topology has makes exists return false rather than throw.
        assertFalse(this.<Boolean>read(c -> new GridTopologyRepository(c, idGenerator).exists(-1)));
        assertTrue(this.<Boolean>read(c -> new GridTopologyRepository(c, idGenerator).existsByKey("west")));
        assertFalse(this.<Boolean>read(c -> new GridTopologyRepository(c, idGenerator).existsByKey("north")));
    }

    @Test
    void updatesTopologiesAndDeletesThemOnceTheirSitesAreGone() throws InterruptedException {
        GridTopology west = createTopology("west", "West");
        // The pause makes the update's modified time strictly later than the create's.
        Thread.sleep(5);
        // topologyKey is left unset here, yet the row read back still shows "west", so update
        // keeps the key.
        GridTopology changed = GridTopology.builder().topologyId(west.getTopologyId()).name("Western").description("new").customData("{\"a\":1}").build();
        write(c -> new GridTopologyRepository(c, idGenerator).update(changed));

        GridTopology updated = read(c -> new GridTopologyRepository(c, idGenerator).findById(west.getTopologyId()));
        assertEquals(List.of("Western", "new", "{\"a\":1}", "west"),
                List.of(updated.getName(), updated.getDescription(), updated.getCustomData(), updated.getTopologyKey()));
        assertEquals(west.getCreated(), updated.getCreated());
        assertTrue(updated.getModified().isAfter(west.getModified()));
        // An update without topologyId fails with IllegalArgumentException.
        assertInstanceOf(IllegalArgumentException.class,
                failure(c -> new GridTopologyRepository(c, idGenerator).update(topology("west", "No id"))));
        // An id that matches no row fails with WriteOneRepositoryException, since a single-row
        // write that changes nothing is an error.
        assertInstanceOf(WriteOneRepositoryException.class, failure(c -> new GridTopologyRepository(c, idGenerator)
                .update(GridTopology.builder().topologyId(-1L).name("Unknown").build())));

        GridTopologySite site = site(register("paris"), west);
        write(c -> new GridTopologySiteRepository(c, idGenerator).create(site));
        // While a site still points at west, deleteById throws IllegalStateException naming the
        // topology, for example "Dangling foreign key on topology 7".
        Throwable dangling = failure(c -> new GridTopologyRepository(c, idGenerator).deleteById(west.getTopologyId()));
        assertInstanceOf(IllegalStateException.class, dangling);
        assertEquals("Dangling foreign key on topology " + west.getTopologyId(), dangling.getMessage());

        // Deleting the sites first, in the same transaction, lets the topology delete succeed.
        write(c -> {
            new GridTopologySiteRepository(c, idGenerator).deleteByTopologyId(west.getTopologyId());
            new GridTopologyRepository(c, idGenerator).deleteById(west.getTopologyId());
        });
        assertFalse(this.<Boolean>read(c -> new GridTopologyRepository(c, idGenerator).exists(west.getTopologyId())));
    }

    @Test
    void createsFindsUpdatesAndDeletesSites() {
        Jpd paris = register("paris");
        GridTopology west = createTopology("west", "West");
        GridTopology east = createTopology("east", "East");
        GridTopologySite first = site(paris, west);
        GridTopologySite second = site(paris, west);
        GridTopologySite third = site(paris, east);
        write(c -> new GridTopologySiteRepository(c, idGenerator).create(first));
        write(c -> new GridTopologySiteRepository(c, idGenerator).createAll(List.of(second, third)));
        // An empty list is accepted and writes nothing.
        write(c -> new GridTopologySiteRepository(c, idGenerator).createAll(List.of()));

        // Sites created in one createAll call share one created timestamp.
        assertEquals(second.getCreated(), third.getCreated());
        // findAll gives the three sites in the order they were created.
        assertEquals(List.of(first, second, third), read(c -> new GridTopologySiteRepository(c, idGenerator).findAll()));
        assertEquals(List.of(first, second), read(c -> new GridTopologySiteRepository(c, idGenerator).findByTopologyId(west.getTopologyId())));
        assertEquals(third, read(c -> new GridTopologySiteRepository(c, idGenerator).findById(third.getSiteId())));
        assertTrue(this.<Boolean>read(c -> new GridTopologySiteRepository(c, idGenerator).exists(first.getSiteId())));
        assertFalse(this.<Boolean>read(c -> new GridTopologySiteRepository(c, idGenerator).exists(-1)));

        // Only siteId and customData are set, and the update replaces customData on that site.
        GridTopologySite changed = GridTopologySite.builder().siteId(second.getSiteId()).customData("{\"b\":2}").build();
        write(c -> new GridTopologySiteRepository(c, idGenerator).update(changed));
        assertEquals("{\"b\":2}", read(c -> new GridTopologySiteRepository(c, idGenerator).findById(second.getSiteId())).getCustomData());

        write(c -> new GridTopologySiteRepository(c, idGenerator).deleteById(first.getSiteId()));
        // Deleting the same site again finds no row and fails with WriteOneRepositoryException.
        assertInstanceOf(WriteOneRepositoryException.class,
                failure(c -> new GridTopologySiteRepository(c, idGenerator).deleteById(first.getSiteId())));
        // Unlike deleteById, deleteByTopologyId may delete zero rows, so the repeat call for east
        // succeeds.
        write(c -> new GridTopologySiteRepository(c, idGenerator).deleteByTopologyId(east.getTopologyId()));
        write(c -> new GridTopologySiteRepository(c, idGenerator).deleteByTopologyId(east.getTopologyId()));
        // Only second remains: first was deleted by id, and third went with east's sites.
        assertEquals(List.of(second.getSiteId()), read(c -> new GridTopologySiteRepository(c, idGenerator).findAll())
                .stream().map(GridTopologySite::getSiteId).collect(Collectors.toList()));
    }
}
