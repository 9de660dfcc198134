/*
 * The two visibility levels, public and private, that a property can carry.
 */
package org.jalrenor.mc.environment;

public enum PropertyVisibility {
    PUBLIC, PRIVATE
}
