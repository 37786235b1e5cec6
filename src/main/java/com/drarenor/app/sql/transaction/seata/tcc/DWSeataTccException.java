package com.drarenor.app.sql.transaction.seata.tcc;

/**
 * <pre>
 * TccException异常类
 * </pre>
 */
public class DWSeataTccException extends RuntimeException {

    /**
     * 构造方法
     *
     * @param msg 异常信息
     */
    public DWSeataTccException(String msg) {
        // Unchecked, so the TCC phase methods can throw it without declaring it in their
        // signatures.
        super(msg);
    }

    /**
     * 构造方法
     *
     * @param msg   异常信息
     * @param cause 异常原因外层
     */
    public DWSeataTccException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
