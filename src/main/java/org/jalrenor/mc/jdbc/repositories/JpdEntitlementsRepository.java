/*
 * Loads the entitlement strings of several JPD ids with one query and returns them grouped into
 * one set per requested id.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.intellij.lang.annotations.Language;
import org.jalrenor.primitives.JpdId;

@RequiredArgsConstructor
public class JpdEntitlementsRepository implements Repository {

    @Language("SQL")
    private static final String SELECT_QUERY = "SELECT jpd_id_ref, entitlement FROM mc_jpd_entitlement";

    private final Connection connection;

    public Map<JpdId, Set<String>> getEntitlements(List<JpdId> jpdIds) {
        // An empty list returns an empty map without touching the connection.
        if (jpdIds.isEmpty()) {
            return Map.of();
        }
        // Keys are written into the IN list, e.g. keys 3 and 7 give IN (3, 7).
        String findByJpdIdQuery = SELECT_QUERY
                + " WHERE jpd_id_ref IN ("
                + jpdIds.stream()
                .map(jpdId -> String.valueOf(jpdId.getKey()))
                .collect(Collectors.joining(", ")) + ")";
        try (PreparedStatement preparedStatement = connection.prepareStatement(findByJpdIdQuery);
             ResultSet resultSet = preparedStatement.executeQuery();) {
            Map<JpdId, Set<String>> all = new HashMap<>();
            for (JpdId jpdId : jpdIds) {
                // Pre-filling means an id with no rows still maps to an empty set.
                all.put(jpdId, new HashSet<>());
            }

            while (resultSet.next()) {
                int id = resultSet.getInt(1);
                // Duplicate entitlements for one id collapse into one entry in its set.
                all.get(JpdId.of(id)).add(resultSet.getString(2));
            }

            // Only the map is read-only; the sets inside are still the original HashSets.
            return Collections.unmodifiableMap(all);
        } catch (SQLException e) {
            throw new UnrecoverableRepositoryException(e);
        }
    }

}
