/*
 * Stand-in for the outside primitives library's ServiceId, written from its callers here only.
 */
package org.jalrenor.primitives;

import lombok.Value;

@Value(staticConstructor = "of")
public class ServiceId {
    String value;

    @Override
    public String toString() {
        return value;
    }
}
