/*
 * Reads one integer column, returning null instead of getInt's 0 when the SQL value is NULL.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.ResultSet;
import java.sql.SQLException;

public class CountRowMapper implements RowMapper<Integer> {

    @Override
    public Integer mapRow(ResultSet rs, int rowNum, int startColumn) throws SQLException {
        int count = rs.getInt(startColumn);
        return rs.wasNull() ? null : count;
    }
}
