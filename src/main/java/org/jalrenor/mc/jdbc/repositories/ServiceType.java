/*
 * The kinds of service, with parse mapping text to a constant regardless of case.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.Arrays;

public enum ServiceType {
    REGISTRY, SCANNER, DISTRIBUTION, PIPELINES;

    /**
     * The constant whose name matches the value, ignoring case.
     */
    public static ServiceType parse(String value) {
        // Scans the four constants in order, so "scanner" gives SCANNER. An unknown or null value
        // matches nothing and throws IllegalArgumentException.
        return Arrays.stream(values())
                .filter(serviceType -> serviceType.name().equalsIgnoreCase(value))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown service type: " + value));
    }
}
