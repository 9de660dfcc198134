/*
 * Stand-in for the outside primitives library's Version, written from its callers here only.
 */
package org.jalrenor.primitives;

import lombok.Value;

@Value
public class Version {
    String value;

    @Override
    public String toString() {
        return value;
    }
}
