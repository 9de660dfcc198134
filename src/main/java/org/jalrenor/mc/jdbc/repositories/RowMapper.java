package org.jalrenor.mc.jdbc.repositories;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * startColumn lets a mapper read an entity out of part of a wider row, such as a join.
 */
interface RowMapper<T> {

    /**
     * Map the current row of the given ResultSet to an object.
     */
    default T mapRow(ResultSet rs, int rowNum) throws SQLException {
        // JDBC columns are 1-based, so column 1 is the first column.
        return mapRow(rs, rowNum, 1);
    }

    /**
     * Map the current row of the given ResultSet to an object.
     *
     * @param rs the ResultSet to map
     * @param rowNum the current row number
     * @param startColumn the column to start mapping from
     * @return the mapped object
     */
    T mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException;
}
