/*
 * Exercises the repositories for records attached to a registered JPD. Each test registers one or
 * two JPDs and writes child rows inside write blocks. It then reads them back through fresh
 * repository instances in read blocks and compares them with the built objects. The join
 * repository is checked to assemble a JPD, its service and that service's node from rows linked
 * only by jpdIdRef and serviceIdRef. A child row pointing at an unregistered JPD must fail as an
 * integrity violation, while a lookup for an absent id yields an empty result instead of an error.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.Version;
import org.junit.jupiter.api.Test;

/**
 * What a JPD owns: services and their nodes, licenses, versions, issues, custom URLs, entitlements.
 */
class JpdChildrenTest extends DatabaseTest {

    @Test
    void joinsJpdsWithTheirServicesAndNodes() {
        Jpd paris = register("paris");
        Jpd tokyo = register("tokyo");
        Service registry = Service.builder().jpdIdRef(paris.getJpdId()).serviceId("svc-1").type(ServiceType.REGISTRY).version("7.1").revision("r1").build();
        Service scanner = Service.builder().jpdIdRef(paris.getJpdId()).serviceId("svc-2").type(ServiceType.SCANNER).build();
        Service tokyoRegistry = Service.builder().jpdIdRef(tokyo.getJpdId()).serviceId("svc-3").type(ServiceType.REGISTRY).build();
        ServiceNode online = ServiceNode.builder().serviceIdRef("svc-1").nodeId("node-1").state(ServiceNodeState.ONLINE).build();
        ServiceNode offline = ServiceNode.builder().serviceIdRef("svc-2").nodeId("node-2").state(ServiceNodeState.OFFLINE).build();
        ServiceNode tokyoNode = ServiceNode.builder().serviceIdRef("svc-3").nodeId("node-3").state(ServiceNodeState.ONLINE).build();
        // Services are stored before nodes because each node names its service through
        // serviceIdRef. The Tokyo service and node give the join queries rows from a second JPD
        // that they must filter out.
        createAll(ServiceRepository::new, List.of(registry, scanner, tokyoRegistry));
        createAll(ServiceNodeRepository::new, List.of(online, offline, tokyoNode));

        assertEquals(Set.of(registry, scanner, tokyoRegistry), Set.copyOf(read(c -> new ServiceRepository(c).findAll())));
        // The JPD is resolved by its URL, so the Paris URL with SCANNER picks svc-2 out of the two
        // Paris services.
        assertEquals(scanner, read(c -> new ServiceRepository(c).findByUrlAndServiceType(paris.getUrl(), ServiceType.SCANNER)));
        assertEquals(Set.of(online, offline, tokyoNode), Set.copyOf(read(c -> new ServiceNodeRepository(c).findAll())));
        // The explicit Boolean type argument pins read's generic result so it can be passed to
        // assertTrue. An ONLINE node gives true, an OFFLINE node false, and a service id with no
        // node also gives false instead of failing.
        assertTrue(this.<Boolean>read(c -> new ServiceNodeRepository(c).isOnline("svc-1")));
        assertFalse(this.<Boolean>read(c -> new ServiceNodeRepository(c).isOnline("svc-2")));
        assertFalse(this.<Boolean>read(c -> new ServiceNodeRepository(c).isOnline("svc-none")));

        // The join yields one row per service node, so three nodes across two JPDs give three
        // rows.
        assertEquals(3, read(c -> new JpdServiceNodeRepository(c).findAll()).size());
        // Filtering by the Paris id drops the Tokyo row and leaves the two Paris service–node
        // pairs. Set.copyOf makes the check ignore row order.
        assertEquals(Set.of(JpdServiceNode.builder().jpd(paris).service(registry).serviceNode(online).build(),
                        JpdServiceNode.builder().jpd(paris).service(scanner).serviceNode(offline).build()),
                Set.copyOf(read(c -> new JpdServiceNodeRepository(c).findByJpdId(paris.getJpdId()))));
        // Filtering by both id and service type leaves exactly one row, so here a List is compared
        // directly.
        assertEquals(List.of(JpdServiceNode.builder().jpd(tokyo).service(tokyoRegistry).serviceNode(tokyoNode).build()),
                read(c -> new JpdServiceNodeRepository(c).findByJpdIdAndServiceType(tokyo.getJpdId(), ServiceType.REGISTRY)));
    }

    @Test
    void storesLicensesWithOptionalFields() {
        long jpdId = register("paris").getJpdId();
        // The full license sets every optional field, while the bare one below sets only the JPD
        // ref and type. The round trip therefore covers both filled and empty columns.
        JpdLicense full = JpdLicense.builder().jpdIdRef(jpdId).type(LicenseType.ENTERPRISE).validThrough(LocalDate.of(2027, 3, 31))
                .licensedTo("ACME").licenseHash("hash-1").nodeId("node-1").build();
        JpdLicense bare = JpdLicense.builder().jpdIdRef(jpdId).type(LicenseType.TRIAL).build();
        write(c -> {
            new JpdLicenseRepository(c).create(full);
            new JpdLicenseRepository(c).create(bare);
        });

        assertEquals(Set.of(full, bare), Set.copyOf(read(c -> new JpdLicenseRepository(c).findByJpdId(jpdId))));
        assertEquals(2, read(c -> new JpdLicenseRepository(c).findAll()).size());
        // An id 100 past the only registered JPD has no parent row, so the insert must surface as
        // IntegrityViolationException through failure().
        JpdLicense orphan = JpdLicense.builder().jpdIdRef(jpdId + 100).type(LicenseType.PRO).build();
        assertInstanceOf(IntegrityViolationException.class, failure(c -> new JpdLicenseRepository(c).create(orphan)));
    }

    @Test
    void storesVersionsIssuesAndCustomUrls() {
        long jpdId = register("paris").getJpdId();
        JpdVersion version = JpdVersion.builder().jpdId(jpdId).version("7.1.2").build();
        JpdIssue unreachable = JpdIssue.builder().jpdId(jpdId).type(JpdIssueType.UNREACHABLE).message("timeout").build();
        JpdIssue expired = JpdIssue.builder().jpdId(jpdId).type(JpdIssueType.LICENSE_EXPIRED).message("expired").build();
        CustomJpdUrl url = CustomJpdUrl.builder().jpdId(jpdId).url("https://eu.example.org").build();
        write(c -> {
            new JpdVersionRepository(c).create(version);
            new JpdIssueRepository(c).create(unreachable);
            new JpdIssueRepository(c).create(expired);
            new CustomJpdUrlRepository(c).create(url);
        });

        assertEquals(List.of(version), read(c -> new JpdVersionRepository(c).findAll()));
        // The lookup returns the parsed Version value, not the JpdVersion row. A JPD with no
        // version gives Optional.empty().
        assertEquals(Optional.of(new Version("7.1.2")), read(c -> new JpdVersionRepository(c).findByJpdId(jpdId)));
        assertEquals(Optional.empty(), read(c -> new JpdVersionRepository(c).findByJpdId(jpdId + 100)));

        assertEquals(Set.of(unreachable, expired), Set.copyOf(read(c -> new JpdIssueRepository(c).findAll())));
        // Deleting by id and type removes only the UNREACHABLE issue, so the LICENSE_EXPIRED one
        // remains.
        write(c -> new JpdIssueRepository(c).deleteByJpdIdAndType(jpdId, JpdIssueType.UNREACHABLE));
        assertEquals(List.of(expired), read(c -> new JpdIssueRepository(c).findByJpdId(jpdId)));

        assertEquals(List.of(url), read(c -> new CustomJpdUrlRepository(c).findAll()));
        // The custom URL lookup returns the bare URL string wrapped in an Optional.
        assertEquals(Optional.of("https://eu.example.org"), read(c -> new CustomJpdUrlRepository(c).findByJpdId(jpdId)));
    }

    @Test
    void readsEntitlementsOfEveryRequestedJpd() {
        long paris = register("paris").getJpdId();
        long tokyo = register("tokyo").getJpdId();
        // Entitlement rows are inserted with plain SQL on the callback's connection. Each tuple
        // pairs the Paris id with an entitlement name, and Tokyo gets no rows.
        write(c -> {
            try (Statement statement = c.createStatement()) {
                statement.executeUpdate("INSERT INTO mc_jpd_entitlement VALUES (" + paris + ", 'replication'), (" + paris + ", 'grid')");
            } catch (SQLException e) {
                // The checked SQLException is rethrown wrapped in RepositoryException.
                throw new RepositoryException(e);
            }
        });

        // Every requested id gets a key in the result, even one with no rows: Tokyo maps to an
        // empty set instead of being left out.
        assertEquals(Map.of(JpdId.of(paris), Set.of("replication", "grid"), JpdId.of(tokyo), Set.of()),
                read(c -> new JpdEntitlementsRepository(c).getEntitlements(List.of(JpdId.of(paris), JpdId.of(tokyo)))));
        // An empty list of ids yields an empty map.
        assertEquals(Map.of(), read(c -> new JpdEntitlementsRepository(c).getEntitlements(List.of())));
    }
}
