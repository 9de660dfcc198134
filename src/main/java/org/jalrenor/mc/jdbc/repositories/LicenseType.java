/*
 * The tiers that a JpdLicense's type field can take.
 */
package org.jalrenor.mc.jdbc.repositories;

public enum LicenseType {
    TRIAL, PRO, ENTERPRISE
}
