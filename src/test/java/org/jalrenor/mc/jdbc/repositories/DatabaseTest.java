package org.jalrenor.mc.jdbc.repositories;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Gives each test a fresh in-memory Derby database with the shipped schema, and runs jobs on it
 * the way a caller does: through DatabaseJobRunner.
 */
abstract class DatabaseTest {
    private static final AtomicInteger DATABASES = new AtomicInteger();

    final DatabaseJobRunner runner = new DatabaseJobRunner();
    McDataSource dataSource;
    JpdIdGenerator idGenerator;

    static HikariDataSource newPool(String databaseName) {
        HikariDataSource pool = new HikariDataSource();
        pool.setJdbcUrl("jdbc:derby:memory:" + databaseName + ";create=true");
        pool.setMaximumPoolSize(3);
        return pool;
    }

    static void runSchema(DataSource dataSource) throws IOException, SQLException {
        String schema;
        try (InputStream in = DatabaseTest.class.getResourceAsStream("schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : schema.split(";")) {
                statement.execute(sql);
            }
        }
    }

    @BeforeEach
    void openDatabase() throws IOException, SQLException {
        dataSource = new McDataSource(newPool("test" + DATABASES.incrementAndGet()));
        runSchema(dataSource);
        idGenerator = new JpdIdGenerator(dataSource);
    }

    @AfterEach
    void closeDatabase() throws IOException {
        dataSource.close();
    }

    void write(DatabaseWriteJob.Main main) {
        runner.runJobInTransaction(dataSource, DatabaseWriteJob.builder().name("test").main(main)
                .failureHandler(DatabaseWriteJob.FailureHandler.RETHROW).build());
    }

    /** Runs a write job that must fail and gives what the job threw. */
    Throwable failure(DatabaseWriteJob.Main main) {
        return assertThrows(UnrecoverableRepositoryException.class, () -> write(main)).getCause();
    }

    /** Creates the entities in one transaction, each through a repository that the factory builds. */
    <T extends Entity> void createAll(RepositoryFactory<? extends EntityRepository<T>> factory, List<T> entities) {
        write(c -> {
            for (T entity : entities) {
                factory.create(c).create(entity);
            }
        });
    }

    <T> T read(DatabaseReadJob<T> job) {
        return runner.runJob(dataSource, job);
    }

    /** The first column of the first row that a plain SQL query gives, as the driver reads it. */
    Object firstValue(String sql) {
        return read(c -> {
            try (Statement statement = c.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
                return rs.next() ? rs.getObject(1) : null;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static Jpd jpd(String name) {
        return Jpd.builder().name(name).url("https://" + name + ".example.com").hash(name + "-hash")
                .jpdLocation(JpdLocation.builder().cityName("Paris").countryCode("FR").latitude(48.85).longitude(2.35).build())
                .saas(true).build();
    }

    /** Registers a JPD through JpdRepository and gives it back with its generated jpd id. */
    Jpd register(String name) {
        Jpd jpd = jpd(name);
        write(connection -> new JpdRepository(connection, idGenerator).create(jpd));
        return jpd;
    }
}
