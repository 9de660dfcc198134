/*
 * Issue record holding a jpdId, a JpdIssueType and a message; only id is settable.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@Builder
public class JpdIssue implements Entity {
    @NonFinal @Setter EntityId id;
    Long jpdId;
    JpdIssueType type;
    String message;
}
