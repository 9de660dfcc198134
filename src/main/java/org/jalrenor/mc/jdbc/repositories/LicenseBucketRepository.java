/*
 * Persists license buckets in mc_bucket. The insert and select-all statements are built from
 * COLUMN_NAMES, and getSqlParameters and EntityRowMapper list values in that same order. The
 * nested split-bucket and jfmc info objects are flattened into their own nullable columns, and
 * some columns pass through toEncrypted on write and parseEncrypted on read. findAll returns
 * buckets ordered by bucket_name, single lookups return an Optional, and exists counts rows by
 * identifier. All calls go through a JdbcOperations created from the constructor's connection.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.intellij.lang.annotations.Language;
import org.jalrenor.primitives.ServiceId;

import static org.jalrenor.mc.jdbc.repositories.SqlHelper.toCsvPlaceholders;
import static org.jalrenor.mc.jdbc.repositories.SqlHelper.toCsvString;
import static org.jalrenor.mc.jdbc.repositories.SqlParameters.emptySqlParameters;
import static org.jalrenor.mc.jdbc.repositories.SqlParameters.of;
import static org.jalrenor.mc.jdbc.repositories.SqlTypeConverter.parseEncrypted;
import static org.jalrenor.mc.jdbc.repositories.SqlTypeConverter.toEncrypted;

class LicenseBucketRepository implements EntityRepository<LicenseBucket> {
    /**
     * This order is shared by three things: CREATE_QUERY's columns and placeholders, the values in
     * getSqlParameters, and the positional reads in EntityRowMapper. The last six names are read
     * back by label instead, so only their write order depends on this list.
     */
    static final List<String> COLUMN_NAMES = List.of(
            "id",
            "subject",
            "product_name",
            "product_id",
            "license_type",
            "issued_date",
            "valid_date",
            "quantity",
            "identifier",
            "signature",
            "max_of_usage",
            "bucket_name",
            "identifier_index",
            "jfmc_info_service_id",
            "jfmc_info_url",
            "split_parent_id",
            "split_bucket_key",
            "pipeline_execution_nodes",
            "project_quantity"
    );

    private static final String TABLE_NAME = "mc_bucket";
    private JdbcOperations jdbcOperations;

    @Language("SQL")
    private static final String CREATE_QUERY = String.format("INSERT INTO %s (%s) VALUES (%s)",
            TABLE_NAME,
            toCsvString(COLUMN_NAMES),
            toCsvPlaceholders(COLUMN_NAMES)
    );
    @Language("SQL")
    private static final String FIND_ALL_QUERY = String.format("SELECT %s FROM %s",
            toCsvString(COLUMN_NAMES),
            TABLE_NAME
    );
    /**
     * The leading and trailing spaces let it be appended directly after FIND_ALL_QUERY or another
     * clause.
     */
    private static final String DEFAULT_ORDER_BY = " ORDER BY bucket_name ";

    static final class EntityRowMapper implements RowMapper<LicenseBucket> {

        @Override
        public LicenseBucket mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
            // The first thirteen columns, id through identifier_index, are read by position
            // starting at startColumn. The remaining fields are read by column label, so they
            // ignore startColumn. Because getInt and getLong return 0 for SQL NULL, a missing
            // product id, quantity, max usage or index reads as 0.
            int col = startColumn;
            LicenseBucket.LicenseBucketBuilder bucketBuilder = LicenseBucket.builder()
                    .id(EntityId.of(rs.getString(col++)))
                    .subject(rs.getString(col++))
                    .productName(rs.getString(col++))
                    .productId(rs.getInt(col++))
                    .licenseType(rs.getString(col++))
                    .issuedDate(rs.getString(col++))
                    .validDate(rs.getString(col++))
                    .quantity(rs.getLong(col++))
                    .identifier(rs.getString(col++))
                    .signature(rs.getString(col++))
                    .maxOfUsage(rs.getLong(col++))
                    .name(rs.getString(col++))
                    .identifierIndex(rs.getInt(col))
                    .pipelineExecutionNodes(parseEncrypted(rs.getString("pipeline_execution_nodes")))
                    .projectQuantity(parseEncrypted(rs.getString("project_quantity")));
            // A split bucket is attached only when both the parent id and the decrypted key are
            // non-null. A row with just one of them is read as an unsplit bucket.
            EntityId splitParentId = Optional.ofNullable(rs.getString("split_parent_id"))
                    .map(EntityId::of)
                    .orElse(null);
            String splitBucketKey = parseEncrypted(rs.getString("split_bucket_key"));
            if (splitParentId != null && splitBucketKey != null) {
                LicenseBucket.SplitBucket splitBucket = LicenseBucket.SplitBucket.builder()
                        .parentId(splitParentId)
                        .bucketKey(splitBucketKey)
                        .build();
                bucketBuilder.splitBucket(splitBucket);
            }
            String jfmcInfoServiceId = rs.getString("jfmc_info_service_id");
            String jfmcInfoUrl = rs.getString("jfmc_info_url");
            // jfmc info is built when either column is non-null. The one that is missing is passed
            // into the builder as read, so a bucket with only a url still gets a JfmcInfo.
            if (atLeastOneIsNotNull(jfmcInfoServiceId, jfmcInfoUrl)) {
                LicenseBucket.JfmcInfo jfmcInfo = LicenseBucket.JfmcInfo.builder()
                        .serviceId(ServiceId.of(jfmcInfoServiceId))
                        .url(jfmcInfoUrl)
                        .build();
                bucketBuilder.jfmcInfo(jfmcInfo);
            }
            return bucketBuilder.build();
        }

        private boolean atLeastOneIsNotNull(Object... objects) {
            // Returns false when no arguments are given or all are null.
            return Stream.of(objects).anyMatch(Objects::nonNull);
        }
    }

    public LicenseBucketRepository(Connection conn) {
        this.jdbcOperations = new JdbcOperations(conn);
    }

    private static RowMapper<LicenseBucket> getRowMapper() {
        return new EntityRowMapper();
    }

    protected SqlParameters getSqlParameters(LicenseBucket licenseBucket) {
        // Wrapping the bucket and mapping to its nested objects turns an absent JfmcInfo or
        // SplitBucket into an empty Optional, so its columns are bound as NULL. Optional.of throws
        // NullPointerException if licenseBucket itself is null.
        Optional<LicenseBucket.JfmcInfo> optionalJfmcInfo = Optional.of(licenseBucket)
                .map(LicenseBucket::getJfmcInfo);

        Optional<LicenseBucket.SplitBucket> optionalSplitBucket = Optional.of(licenseBucket)
                .map(LicenseBucket::getSplitBucket);

        // The nineteen values line up one-to-one with the nineteen names in COLUMN_NAMES. For
        // example, getName goes to bucket_name and getIdentifierIndex to identifier_index, so an
        // insertion or swap here must be mirrored in the list.
        return of(Objects.toString(licenseBucket.getId(), null),
                licenseBucket.getSubject(),
                licenseBucket.getProductName(),
                licenseBucket.getProductId(),
                licenseBucket.getLicenseType(),
                licenseBucket.getIssuedDate(),
                licenseBucket.getValidDate(),
                licenseBucket.getQuantity(),
                licenseBucket.getIdentifier(),
                licenseBucket.getSignature(),
                licenseBucket.getMaxOfUsage(),
                licenseBucket.getName(),
                licenseBucket.getIdentifierIndex(),
                optionalJfmcInfo.map(LicenseBucket.JfmcInfo::getServiceId).map(ServiceId::toString).orElse(null),
                optionalJfmcInfo.map(LicenseBucket.JfmcInfo::getUrl).orElse(null),
                optionalSplitBucket.map(LicenseBucket.SplitBucket::getParentId).map(EntityId::toString).orElse(null),
                optionalSplitBucket.map(LicenseBucket.SplitBucket::getBucketKey).orElse(null),
                toEncrypted(licenseBucket.getPipelineExecutionNodes()),
                toEncrypted(licenseBucket.getProjectQuantity())
        );
    }


    @Override
    public void create(LicenseBucket entity) throws DuplicateKeyException, IntegrityViolationException,
            TransactionDeadlockException {
        jdbcOperations.create(entity, CREATE_QUERY, getSqlParameters(entity));
    }

    @Override
    public List<LicenseBucket> findAll() {
        return jdbcOperations.query(FIND_ALL_QUERY + DEFAULT_ORDER_BY, emptySqlParameters(), getRowMapper());
    }

    public boolean exists(String identifier) {
        String query = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE identifier = ?";
        // The count is read through CountRowMapper. A null count is treated as no match, and any
        // count of 1 or more returns true.
        Integer count = jdbcOperations.queryForObject(query,
                SqlParameters.of(identifier), new CountRowMapper());
        return count != null && count > 0;
    }

    public Optional<LicenseBucket> findByIdentifier(String identifier) {
        // No ORDER BY is added because a single row is expected. A null from queryForObject
        // becomes an empty Optional.
        String query = FIND_ALL_QUERY + " WHERE identifier = ?";
        LicenseBucket found = jdbcOperations.queryForObject(query, SqlParameters.of(identifier), getRowMapper());
        return Optional.ofNullable(found);
    }

    public Optional<LicenseBucket> findById(String id) {
        String query = FIND_ALL_QUERY + " WHERE id = ?";
        LicenseBucket found = jdbcOperations.queryForObject(query, SqlParameters.of(id), getRowMapper());
        return Optional.ofNullable(found);
    }

    public void deleteAll() throws IntegrityViolationException, TransactionDeadlockException {
        // Has no WHERE clause, so every bucket row is removed.
        String query = "DELETE FROM " + TABLE_NAME;
        jdbcOperations.deleteMany(query, emptySqlParameters());
    }
}
