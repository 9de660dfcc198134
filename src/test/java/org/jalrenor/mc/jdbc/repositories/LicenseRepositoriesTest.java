/*
 * Tests the license bucket and managed license repositories. Buckets are written with optional
 * split and JFMC parts, with some fields stored encrypted. They are read back by identifier or id
 * and listed in name order. Managed licenses refer to a bucket by its id, and while any exist,
 * deleting the buckets fails.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.jalrenor.primitives.ServiceId;
import org.junit.jupiter.api.Test;

/**
 * License buckets and the managed licenses that point at them.
 */
class LicenseRepositoriesTest extends DatabaseTest {

    /**
     * Returns the builder with every required field filled, so each test can add the optional
     * parts it varies before calling build().
     */
    private static LicenseBucket.LicenseBucketBuilder bucket(String name, String identifier) {
        return LicenseBucket.builder().name(name).identifier(identifier).subject("ACME").productName("platform").productId(7)
                .licenseType("ENTERPRISE").issuedDate("2026-01-01").validDate("2027-01-01").quantity(10).signature("sig")
                .maxOfUsage(8).identifierIndex(2);
    }

    @Test
    void storesBucketsWithEncryptedFields() {
        // The parent is stored first, and its id is then placed in the split bucket's parentId.
        LicenseBucket parent = bucket("zeta", "id-1").build();
        createAll(LicenseBucketRepository::new, List.of(parent));
        LicenseBucket split = bucket("alpha", "id-2").pipelineExecutionNodes("10").projectQuantity("5")
                .splitBucket(LicenseBucket.SplitBucket.builder().parentId(parent.getId()).bucketKey("key-1").build())
                .jfmcInfo(LicenseBucket.JfmcInfo.builder().serviceId(ServiceId.of("jfmc-1")).url("https://mc.example.com").build())
                .build();
        createAll(LicenseBucketRepository::new, List.of(split));

        // The list is ordered by name, so alpha comes before zeta even though it was stored
        // second.
        assertEquals(List.of(split, parent), read(c -> new LicenseBucketRepository(c).findAll()));
        assertTrue(this.<Boolean>read(c -> new LicenseBucketRepository(c).exists("id-2")));
        assertFalse(this.<Boolean>read(c -> new LicenseBucketRepository(c).exists("id-3")));
        assertEquals(Optional.of(split), read(c -> new LicenseBucketRepository(c).findByIdentifier("id-2")));
        assertEquals(Optional.of(parent), read(c -> new LicenseBucketRepository(c).findById(parent.getId().toString())));
        // The raw column is read with SQL to show that this value is stored encrypted, while the
        // repository returns it decrypted, as the equality checks above prove.
        assertTrue(SqlTypeConverter.isEncrypted((String) firstValue("SELECT pipeline_execution_nodes FROM mc_bucket WHERE identifier = 'id-2'")));
        assertTrue(SqlTypeConverter.isEncrypted((String) firstValue("SELECT project_quantity FROM mc_bucket WHERE identifier = 'id-2'")));

        // deleteAll succeeds here because no managed license refers to these buckets.
        write(c -> new LicenseBucketRepository(c).deleteAll());
        assertEquals(List.of(), read(c -> new LicenseBucketRepository(c).findAll()));
    }

    @Test
    void readsSplitBucketOnlyWhenWholeAndJfmcInfoWhenAnyPartIsSet() {
        // The split part has a key but no parent id, and the JFMC part has a URL but no service
        // id.
        createAll(LicenseBucketRepository::new, List.of(bucket("half-split", "id-1").splitBucket(LicenseBucket.SplitBucket.builder().bucketKey("key-1").build())
                .jfmcInfo(LicenseBucket.JfmcInfo.builder().url("https://mc.example.com").build()).build()));

        LicenseBucket read = read(c -> new LicenseBucketRepository(c).findByIdentifier("id-1")).orElseThrow();
        // An incomplete split part reads back as null, while JFMC info is returned as soon as any
        // of its fields is set.
        assertNull(read.getSplitBucket());
        assertEquals("https://mc.example.com", read.getJfmcInfo().getUrl());
    }

    @Test
    void storesManagedLicensesOfBuckets() {
        LicenseBucket bucket = bucket("main", "id-1").build();
        createAll(LicenseBucketRepository::new, List.of(bucket));
        // The second license is stored before the first, so the list order checked below must come
        // from the query: hash-a before hash-b. The non-ASCII key also has to round-trip.
        ManagedLicense second = ManagedLicense.builder().bucketId(bucket.getId()).licenseHash("hash-b").licenseKey("key-ü")
                .instanceName("tokyo").state(ManagedLicense.ManagedLicenseState.DETACHED).build();
        ManagedLicense first = ManagedLicense.builder().bucketId(bucket.getId()).licenseHash("hash-a").licenseKey("key-a")
                .instanceName("paris").state(ManagedLicense.ManagedLicenseState.ATTACHED).build();
        write(c -> {
            new ManagedLicenseRepository(c).create(second);
            new ManagedLicenseRepository(c).create(first);
        });

        assertEquals(List.of(first, second), read(c -> new ManagedLicenseRepository(c).findAll()));
        assertTrue(this.<Boolean>read(c -> new ManagedLicenseRepository(c).exists("hash-a")));
        assertFalse(this.<Boolean>read(c -> new ManagedLicenseRepository(c).exists("hash-c")));

        // A managed license still refers to the bucket, so deleteAll fails with
        // IntegrityViolationException.
        assertInstanceOf(IntegrityViolationException.class, failure(c -> new LicenseBucketRepository(c).deleteAll()));
    }
}
