/*
 * License record for a jpdIdRef, holding type, validThrough date, holder, hash and nodeId; only id
 * stays settable.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.time.LocalDate;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@Builder
public class JpdLicense implements Entity {
    @NonFinal @Setter EntityId id;
    Long jpdIdRef;
    LicenseType type;
    LocalDate validThrough;
    String licensedTo;
    String licenseHash;
    String nodeId;
}
