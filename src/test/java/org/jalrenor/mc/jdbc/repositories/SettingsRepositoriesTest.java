/*
 * Tests the repositories for access tokens, the single proxy entry and cluster properties. A token
 * is keyed by a base URL and service type, is stored encrypted and is returned in plain text. The
 * proxy table is expected to hold at most one row. Cluster properties are keyed by name, and an
 * update keeps any visibility it does not set. Missing rows on update and repeated keys on create
 * must fail with dedicated exceptions.
 */
package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.mc.environment.PropertyVisibility;
import org.junit.jupiter.api.Test;

/**
 * Access tokens, the proxy and cluster properties.
 */
class SettingsRepositoriesTest extends DatabaseTest {
    /**
     * Two base URLs, so that tokens can share a service type across URLs and a URL across types.
     */
    private static final String A = "https://a.example.com";
    private static final String B = "https://b.example.com";

    private static Token token(String baseUrl, ServiceType type, String value) {
        return Token.builder().jpdBaseUrl(baseUrl).serviceType(type).value(value).build();
    }

    /**
     * Looks a token up by the base URL and type pair, which the tests treat as its unique key.
     */
    private Optional<Token> findToken(String baseUrl, ServiceType type) {
        return read(c -> new TokenRepository(c).findByJpdBaseUrlAndServiceType(baseUrl, type));
    }

    @Test
    void storesTokensEncryptedAndReadsThemPlain() {
        Token b = token(B, ServiceType.REGISTRY, "secret-b");
        Token aScanner = token(A, ServiceType.SCANNER, "secret-a1");
        Token aRegistry = token(A, ServiceType.REGISTRY, "secret-a2");
        createAll(TokenRepository::new, List.of(b, aScanner, aRegistry));

        // The list is ordered by base URL, then type, giving A's REGISTRY, A's SCANNER, then B,
        // which differs from the insert order.
        assertEquals(List.of(aRegistry, aScanner, b), read(c -> new TokenRepository(c).findAll()));
        assertEquals(Optional.of(aScanner), findToken(A, ServiceType.SCANNER));
        assertEquals(Optional.empty(), findToken(B, ServiceType.SCANNER));
        // The raw stored bytes must not contain the plaintext, even though the repository returns
        // it plain above.
        byte[] stored = (byte[]) firstValue("SELECT token_value FROM mc_token WHERE id = '" + aScanner.getId() + "'");
        assertFalse(new String(stored, StandardCharsets.UTF_8).contains("secret-a1"));
    }

    @Test
    void updatesAndDeletesTokensByBaseUrlAndType() {
        createAll(TokenRepository::new, List.of(token(A, ServiceType.SCANNER, "s1"), token(A, ServiceType.REGISTRY, "r1"),
                token(B, ServiceType.REGISTRY, "r2")));

        // The row is matched by base URL and type, not by id, so a new token object replaces A's
        // SCANNER value and leaves A's REGISTRY unchanged.
        write(c -> new TokenRepository(c).update(token(A, ServiceType.SCANNER, "rotated")));
        assertEquals("rotated", findToken(A, ServiceType.SCANNER).orElseThrow().getValue());
        assertEquals("r1", findToken(A, ServiceType.REGISTRY).orElseThrow().getValue());
        // Updating a pair with no row fails with WriteOneRepositoryException, and creating a
        // second A SCANNER token fails with DuplicateKeyException.
        assertInstanceOf(WriteOneRepositoryException.class,
                failure(c -> new TokenRepository(c).update(token(B, ServiceType.SCANNER, "x"))));
        assertInstanceOf(DuplicateKeyException.class,
                failure(c -> new TokenRepository(c).create(token(A, ServiceType.SCANNER, "x"))));

        String moved = "https://c.example.com";
        // Every token under A moves to the new URL and keeps its value.
        write(c -> new TokenRepository(c).updateTokensUrl(A, moved));
        assertEquals("rotated", findToken(moved, ServiceType.SCANNER).orElseThrow().getValue());
        // An empty type list deletes nothing. The next call removes SCANNER and passes over
        // PIPELINES, which has no row.
        write(c -> new TokenRepository(c).deleteByJpdBaseUrlAndServiceType(moved, List.of()));
        write(c -> new TokenRepository(c).deleteByJpdBaseUrlAndServiceType(moved, List.of(ServiceType.SCANNER, ServiceType.PIPELINES)));
        // After B's tokens go, only the moved REGISTRY token remains.
        write(c -> new TokenRepository(c).deleteByJpdBaseUrl(B));
        assertEquals(List.of(moved + " REGISTRY"), read(c -> new TokenRepository(c).findAll()).stream()
                .map(token -> token.getJpdBaseUrl() + " " + token.getServiceType()).collect(Collectors.toList()));
    }

    @Test
    void storesOneProxyWithEncryptedCredentials() {
        // With no row stored, find gives null and findAll an empty list.
        assertNull(read(c -> new ProxyRepository(c).find()));
        assertEquals(List.of(), read(c -> new ProxyRepository(c).findAll()));

        Proxy proxy = Proxy.builder().key("corp").host("proxy.test").port(3128).username("alice").password("s3cret")
                .ntHost("workstation").ntDomain("CORP").build();
        write(c -> new ProxyRepository(c).create(proxy));
        assertEquals(proxy, read(c -> new ProxyRepository(c).find()));
        assertEquals(List.of(proxy), read(c -> new ProxyRepository(c).findAll()));
        // The username and password columns hold encrypted text, while the object read back above
        // compares equal to the plain proxy.
        assertTrue(SqlTypeConverter.isEncrypted((String) firstValue("SELECT proxy_username FROM mc_proxy")));
        assertTrue(SqlTypeConverter.isEncrypted((String) firstValue("SELECT proxy_password FROM mc_proxy")));

        // Create accepts a second proxy row. find then fails with UnrecoverableRepositoryException
        // caused by IllegalStateException, because it expects at most one row.
        write(c -> new ProxyRepository(c).create(Proxy.builder().key("second").host("other.test").port(8080).build()));
        assertInstanceOf(IllegalStateException.class,
                assertThrows(UnrecoverableRepositoryException.class, () -> read(c -> new ProxyRepository(c).find())).getCause());
        // delete takes no key and leaves no row for find, even with two rows stored.
        write(c -> new ProxyRepository(c).delete());
        assertNull(read(c -> new ProxyRepository(c).find()));
    }

    @Test
    void storesClusterPropertiesByKey() {
        ClusterProperty mode = ClusterProperty.builder().key("mode").value("active").visibility(PropertyVisibility.PUBLIC).build();
        ClusterProperty secret = ClusterProperty.builder().key("secret").value("x").visibility(PropertyVisibility.PRIVATE).build();
        // This property sets no visibility, and the round trip must keep it unset.
        ClusterProperty plain = ClusterProperty.builder().key("plain").value("v").build();
        write(c -> {
            new ClusterPropertyRepository(c).create(mode);
            new ClusterPropertyRepository(c).create(secret);
            new ClusterPropertyRepository(c).create(plain);
        });

        assertEquals(Set.of(mode, secret, plain), Set.copyOf(read(c -> new ClusterPropertyRepository(c).findAll())));
        assertTrue(this.<Boolean>read(c -> new ClusterPropertyRepository(c).exists("mode")));
        assertFalse(this.<Boolean>read(c -> new ClusterPropertyRepository(c).exists("missing")));
        // The update sets no visibility, yet the result below still shows PUBLIC, so an unset
        // visibility keeps the stored one while the value changes to passive.
        write(c -> new ClusterPropertyRepository(c).update(ClusterProperty.builder().key("mode").value("passive").build()));
        assertEquals(ClusterProperty.builder().key("mode").value("passive").visibility(PropertyVisibility.PUBLIC).build(),
                read(c -> new ClusterPropertyRepository(c).findByKey("mode")));

        // Updating a missing key fails with WriteOneRepositoryException, and creating an existing
        // key fails with DuplicateKeyException.
        assertInstanceOf(WriteOneRepositoryException.class,
                failure(c -> new ClusterPropertyRepository(c).update(ClusterProperty.builder().key("missing").value("v").build())));
        assertInstanceOf(DuplicateKeyException.class, failure(c -> new ClusterPropertyRepository(c).create(mode)));
    }
}
