/*
 * License held in a bucket through bucketId, with key, hash, instance name and an attached or
 * detached state; only id is settable.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@Builder
public class ManagedLicense implements Entity {
    @NonFinal @Setter EntityId id;
    EntityId bucketId;
    String licenseHash;
    String licenseKey;
    String instanceName;
    ManagedLicenseState state;

    public enum ManagedLicenseState {
        ATTACHED, DETACHED
    }
}
