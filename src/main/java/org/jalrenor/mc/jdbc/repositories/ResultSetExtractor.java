package org.jalrenor.mc.jdbc.repositories;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface to perform data extraction based on all rows of a given ResultSet.
 */
public interface ResultSetExtractor<T> {

    /**
     * Extract data from the given ResultSet.
     *
     * @param rs the ResultSet to extract data from
     * @return the extracted data
     * @throws SQLException when an SQL error occurs
     */
    T extractData(ResultSet rs) throws SQLException;
}
