/*
 * A node referenced by serviceIdRef, with its nodeId and an online or offline state.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@Builder
public class ServiceNode implements Entity {
    @NonFinal @Setter EntityId id;
    String serviceIdRef;
    String nodeId;
    ServiceNodeState state;
}
