/*
 * The kinds of problem a JpdIssue can record.
 */
package org.jalrenor.mc.jdbc.repositories;

public enum JpdIssueType {
    UNREACHABLE, LICENSE_EXPIRED, VERSION_MISMATCH
}
