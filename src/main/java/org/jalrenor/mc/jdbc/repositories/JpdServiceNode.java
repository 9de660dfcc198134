/*
 * Immutable triple of a Jpd, a Service and a ServiceNode, with no id.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class JpdServiceNode {
    Jpd jpd;
    Service service;
    ServiceNode serviceNode;
}
