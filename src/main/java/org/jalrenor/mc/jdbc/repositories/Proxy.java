/*
 * Proxy settings under a key: host, port, credentials, and NT host and domain. Only id is
 * settable.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@Builder
public class Proxy implements Entity {
    @NonFinal @Setter EntityId id;
    String key;
    String host;
    int port;
    String username;
    String password;
    String ntHost;
    String ntDomain;
}
