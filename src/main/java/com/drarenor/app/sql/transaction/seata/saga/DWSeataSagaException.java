/*
 * Unchecked exception for saga failures, carrying a message and optionally a cause.
 */
package com.drarenor.app.sql.transaction.seata.saga;

public class DWSeataSagaException extends RuntimeException {

    public DWSeataSagaException(String msg) {
        super(msg);
    }

    public DWSeataSagaException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
