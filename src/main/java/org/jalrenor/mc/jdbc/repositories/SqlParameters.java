/*
 * Wraps a list of positional statement values and forwards every List call to it through Lombok's
 * delegation; the factories hand back one shared empty instance whenever no values are given.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.experimental.Delegate;

/**
 * Simple list of parameters to be passed to a RDBMS for the execution of an SQL statement.
 */
final class SqlParameters implements List<Object> {
    private static final SqlParameters EMPTY = new SqlParameters();

    @Delegate
    private final List<Object> delegate;

    public SqlParameters() {
        this(new ArrayList<>());
    }

    /**
     * The given list is kept as is, not copied, so later changes to it show through this object.
     */
    public SqlParameters(List<Object> delegate) {
        this.delegate = delegate;
    }

    public static SqlParameters of(Object ...parameters) {
        if (parameters.length == 0) {
            return EMPTY;
        } else {
            SqlParameters sqlParameters = new SqlParameters();
            sqlParameters.delegate.addAll(Arrays.asList(parameters));
            return sqlParameters;
        }
    }

    public static SqlParameters emptySqlParameters() {
        return EMPTY;
    }

    /**
     * Prints only the values, e.g. [1, x].
     */
    @Override
    public String toString() {
        return delegate.toString();
    }
}
