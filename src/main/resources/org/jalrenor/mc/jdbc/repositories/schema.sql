-- The repositories' tables in Apache Derby's SQL. Times are epoch millis, booleans 0 or 1.
CREATE TABLE mc_jpd (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    jpd_id BIGINT NOT NULL UNIQUE,
    jpd_name VARCHAR(255) NOT NULL UNIQUE,
    url VARCHAR(1024) NOT NULL UNIQUE,
    jpd_hash VARCHAR(255),
    registration_time BIGINT,
    location_city_name VARCHAR(255),
    location_country_code VARCHAR(16),
    location_latitude DOUBLE PRECISION,
    location_longitude DOUBLE PRECISION,
    saas INTEGER,
    legacy INTEGER
);

CREATE TABLE mc_tag (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    tag_value VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE mc_jpd_tag (
    jpd_ref BIGINT NOT NULL REFERENCES mc_jpd (jpd_id),
    tag_ref VARCHAR(64) NOT NULL REFERENCES mc_tag (id),
    PRIMARY KEY (jpd_ref, tag_ref)
);

CREATE TABLE mc_service (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    jpd_id_ref BIGINT NOT NULL REFERENCES mc_jpd (jpd_id),
    service_id VARCHAR(255) NOT NULL UNIQUE,
    service_type VARCHAR(32) NOT NULL,
    version VARCHAR(64),
    revision VARCHAR(64)
);

CREATE TABLE mc_service_node (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    service_id_ref VARCHAR(255) NOT NULL REFERENCES mc_service (service_id),
    node_id VARCHAR(255) NOT NULL,
    node_state VARCHAR(32) NOT NULL
);

CREATE TABLE mc_jpd_license (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    jpd_ref BIGINT NOT NULL REFERENCES mc_jpd (jpd_id),
    license_type VARCHAR(32) NOT NULL,
    license_valid_through BIGINT,
    license_to VARCHAR(255),
    license_hash VARCHAR(255),
    node_id VARCHAR(255)
);

CREATE TABLE mc_jpd_version (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    jpd_id_ref BIGINT NOT NULL REFERENCES mc_jpd (jpd_id),
    jpd_version VARCHAR(64)
);

CREATE TABLE mc_jpd_issue (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    jpd_id_ref BIGINT NOT NULL REFERENCES mc_jpd (jpd_id),
    issue_type VARCHAR(32) NOT NULL,
    issue_message VARCHAR(4096)
);

CREATE TABLE mc_jpd_entitlement (
    jpd_id_ref BIGINT NOT NULL REFERENCES mc_jpd (jpd_id),
    entitlement VARCHAR(255) NOT NULL
);

CREATE TABLE mc_custom_jpd_url (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    jpd_id_ref BIGINT NOT NULL REFERENCES mc_jpd (jpd_id),
    url VARCHAR(1024) NOT NULL
);

CREATE TABLE mc_token (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    jpd_base_url VARCHAR(1024) NOT NULL,
    service_type VARCHAR(32) NOT NULL,
    token_value VARCHAR(8192) FOR BIT DATA,
    UNIQUE (jpd_base_url, service_type)
);

CREATE TABLE mc_proxy (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    proxy_key VARCHAR(255),
    proxy_host VARCHAR(255),
    proxy_port INTEGER,
    proxy_username VARCHAR(1024),
    proxy_password VARCHAR(1024),
    nt_host VARCHAR(255),
    nt_domain VARCHAR(255)
);

CREATE TABLE mc_cluster_properties (
    property_key VARCHAR(255) NOT NULL PRIMARY KEY,
    property_value VARCHAR(4096),
    visibility VARCHAR(16)
);

CREATE TABLE mc_grid_topology (
    id BIGINT NOT NULL PRIMARY KEY,
    topology_key VARCHAR(255) NOT NULL UNIQUE,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(1024),
    custom_data VARCHAR(4096),
    created BIGINT,
    modified BIGINT
);

CREATE TABLE mc_grid_topology_site (
    id BIGINT NOT NULL PRIMARY KEY,
    jpd_id BIGINT NOT NULL REFERENCES mc_jpd (jpd_id),
    topology_id BIGINT NOT NULL REFERENCES mc_grid_topology (id),
    custom_data VARCHAR(4096),
    created BIGINT,
    modified BIGINT
);

CREATE TABLE mc_replication (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    source_jpd BIGINT NOT NULL,
    target_jpd BIGINT,
    url VARCHAR(1024),
    repo_key VARCHAR(255),
    replication_type VARCHAR(16) NOT NULL,
    enabled INTEGER
);

CREATE TABLE mc_replication_job (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    replication_ref VARCHAR(64) NOT NULL REFERENCES mc_replication (id),
    started BIGINT NOT NULL,
    last_completed BIGINT,
    status VARCHAR(16) NOT NULL,
    duration BIGINT,
    replication_size BIGINT,
    success_count INTEGER,
    failed_count INTEGER,
    transfer_rate INTEGER,
    strategy VARCHAR(16)
);

CREATE TABLE mc_bucket (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    subject VARCHAR(255),
    product_name VARCHAR(255),
    product_id INTEGER,
    license_type VARCHAR(64),
    issued_date VARCHAR(64),
    valid_date VARCHAR(64),
    quantity BIGINT,
    identifier VARCHAR(255) NOT NULL UNIQUE,
    signature VARCHAR(4096),
    max_of_usage BIGINT,
    bucket_name VARCHAR(255),
    identifier_index INTEGER,
    jfmc_info_service_id VARCHAR(255),
    jfmc_info_url VARCHAR(1024),
    split_parent_id VARCHAR(64),
    split_bucket_key VARCHAR(1024),
    pipeline_execution_nodes VARCHAR(1024),
    project_quantity VARCHAR(1024)
);

CREATE TABLE mc_managed_license (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    bucket_id VARCHAR(64) NOT NULL REFERENCES mc_bucket (id),
    license_hash VARCHAR(255) NOT NULL UNIQUE,
    license_key VARCHAR(8192) FOR BIT DATA,
    instance_name VARCHAR(255),
    license_state VARCHAR(16) NOT NULL
);

CREATE TABLE mc_unique_ids (
    index_type VARCHAR(64) NOT NULL PRIMARY KEY,
    current_id BIGINT NOT NULL
)
