/*
 * Wraps a DataSource. Lombok's @Delegate forwards the DataSource methods to the wrapped instance,
 * while close and getPoolName act on it only when it is a HikariDataSource.
 */
package org.jalrenor.mc.jdbc.repositories;

import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;

import javax.sql.DataSource;

import lombok.experimental.Delegate;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.JFrogDataSource;

@Slf4j
public class McDataSource implements JFrogDataSource {

    @Delegate
    private final DataSource dataSource;

    public McDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void close() throws IOException {
        // For any other DataSource implementation, close does nothing.
        if (dataSource instanceof HikariDataSource) {
            ((HikariDataSource) dataSource).close();
        }
    }

    public String getPoolName() {
        if (dataSource instanceof HikariDataSource) {
            return ((HikariDataSource) dataSource).getPoolName();
        }
        // When the pool name cannot be read, a debug line is logged and an empty string is
        // returned instead of null.
        log.debug("unable to determine pool name");
        return "";
    }
}
