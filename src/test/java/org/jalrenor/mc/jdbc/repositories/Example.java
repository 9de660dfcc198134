/*
 * Runs the repositories end to end on an in-memory Derby database. One transaction creates two
 * JPDs and a tag and attaches the tag to the first JPD; a read job then searches by a tag pattern
 * and prints each match with its tags. The data source, schema and generator must exist before any
 * job runs, because JpdRepository draws jpd ids from the generator.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.List;

/**
 * The library's start: registers two JPDs, tags one of them, and finds it by a tag pattern.
 * Run it with: mvn -B -q test-compile exec:java
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // try-with-resources closes the pool when main ends.
        try (McDataSource dataSource = new McDataSource(DatabaseTest.newPool("example"))) {
            DatabaseTest.runSchema(dataSource);
            JpdIdGenerator idGenerator = new JpdIdGenerator(dataSource);
            DatabaseJobRunner runner = new DatabaseJobRunner();

            runner.runJobInTransaction(dataSource, DatabaseWriteJob.builder()
                    .name("register JPDs")
                    .failureHandler(DatabaseWriteJob.FailureHandler.RETHROW)
                    .main(connection -> {
                        JpdRepository jpds = new JpdRepository(connection, idGenerator);
                        Jpd paris = DatabaseTest.jpd("paris");
                        jpds.create(paris);
                        jpds.create(DatabaseTest.jpd("tokyo"));
                        Tag production = Tag.builder().value("production").build();
                        new TagRepository(connection).create(production);
                        // paris.getJpdId() has a value only because jpds.create filled it in
                        // earlier in this job.
                        new JpdTagRepository(connection).attach(paris.getJpdId(), List.of(production));
                    })
                    .build());

            runner.runJob(dataSource, connection -> {
                // The pattern "prod*" matches the "production" tag, so only paris is printed.
                JpdRepository.Filters filters = JpdRepository.Filters.builder().tagPattern("prod*").build();
                for (Jpd jpd : new JpdRepository(connection, idGenerator).search(filters)) {
                    List<String> tags = new JpdTagRepository(connection).find(jpd.getJpdId());
                    System.out.println("Found JPD " + jpd.getJpdId() + " " + jpd.getName() + " " + jpd.getUrl()
                            + " tags " + tags);
                }
                // A read job must return a value, and nothing is needed from this one.
                return null;
            });
        }
    }
}
