/*
 * JPD record whose id, jpdId and registrationTime stay settable. The tests read getJpdId after
 * JpdRepository.create, which draws it from a JpdIdGenerator.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.time.Instant;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@Builder
public class Jpd implements Entity {
    @NonFinal @Setter EntityId id;
    @NonFinal @Setter Long jpdId;
    String name;
    String url;
    String hash;
    @NonFinal @Setter Instant registrationTime;
    JpdLocation jpdLocation;
    Boolean saas;
    boolean legacy;
}
