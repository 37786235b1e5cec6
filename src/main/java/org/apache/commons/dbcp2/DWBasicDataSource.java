package org.apache.commons.dbcp2;

/**
 * The application's connection pool.
 */
public class DWBasicDataSource extends BasicDataSource {
}
