/*
 * Service row tied to a jpdIdRef, with its serviceId, ServiceType, version and revision; only id
 * is settable.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@Builder
public class Service implements Entity {
    @NonFinal @Setter EntityId id;
    Long jpdIdRef;
    String serviceId;
    ServiceType type;
    String version;
    String revision;
}
