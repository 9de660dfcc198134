/*
 * Stand-in for the outside storage library's data source type, written from its callers here only.
 */
package org.jalrenor.storage;

import java.io.Closeable;

import javax.sql.DataSource;

public interface JFrogDataSource extends DataSource, Closeable {
}
