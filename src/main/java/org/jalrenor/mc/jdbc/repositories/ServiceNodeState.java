/*
 * Whether a ServiceNode is online or offline.
 */
package org.jalrenor.mc.jdbc.repositories;

public enum ServiceNodeState {
    ONLINE, OFFLINE
}
