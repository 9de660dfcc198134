/*
 * Static helpers that join column names with ", " into SQL fragments.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.List;
import java.util.stream.Collectors;

public class SqlHelper {
    private SqlHelper() {
        // private constructor
    }

    static String toCsvString(List<String> items) {
        return toCsvString(items, "");
    }

    /**
     * The prefix is prepended to each item, e.g. prefix "t." with ["a", "b"] gives "t.a, t.b".
     */
    static String toCsvString(List<String> items, String prefix) {
        return items.stream()
            .map(s -> prefix + s)
            .collect(Collectors.joining(", "));
    }

    /**
     * Builds a SET list, e.g. ["a", "b"] gives "a=?, b=?"; an empty list gives an empty string.
     */
    static String toUpdateCsvString(List<String> items) {
        return items.stream()
            .map(s -> s + "=?")
            .collect(Collectors.joining(", "));
    }

    static String toCsvPlaceholders(List<String> items) {
        return items.stream()
            .map(s -> "?")
            .collect(Collectors.joining(", "));
    }
}
