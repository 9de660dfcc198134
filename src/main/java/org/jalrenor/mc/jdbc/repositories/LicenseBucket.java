/*
 * Immutable license bucket record with license fields and two nested values. SplitBucket points at
 * a parent bucket's EntityId under a bucketKey, and JfmcInfo pairs a ServiceId with a URL. Only id
 * can be set after building.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.jalrenor.primitives.ServiceId;

@Value
@Builder
public class LicenseBucket implements Entity {
    @NonFinal @Setter EntityId id;
    String subject;
    String productName;
    int productId;
    String licenseType;
    String issuedDate;
    String validDate;
    long quantity;
    String identifier;
    String signature;
    long maxOfUsage;
    String name;
    int identifierIndex;
    String pipelineExecutionNodes;
    String projectQuantity;
    SplitBucket splitBucket;
    JfmcInfo jfmcInfo;

    @Value
    @Builder
    public static class SplitBucket {
        EntityId parentId;
        String bucketKey;
    }

    @Value
    @Builder
    public static class JfmcInfo {
        ServiceId serviceId;
        String url;
    }
}
