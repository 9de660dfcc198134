/*
 * Immutable key-value property with a visibility, built through Lombok's builder.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.mc.environment.PropertyVisibility;

@Value
@Builder
public class ClusterProperty {
    String key;
    String value;
    PropertyVisibility visibility;
}
