/*
 * Stand-in for the outside primitives library's JpdId, written from its callers here only.
 */
package org.jalrenor.primitives;

import lombok.Value;

@Value(staticConstructor = "of")
public class JpdId {
    long key;
}
