package com.drarenor.app.sql.transaction.seata.plugins.noticehandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the notices of failed rollbacks on a thread of its own, through the notice handler.
 */
public class DWSeataNoticeScheduler {

    private static DWSeataNoticeHandler noticeHandler;
    private static ExecutorService executor;

    public static synchronized void setNoticeHandler(DWSeataNoticeHandler handler) {
        noticeHandler = handler;
    }

    /**
     * Does nothing while no notice handler is set.
     */
    public static synchronized void notice(String xid, Throwable cause) {
        DWSeataNoticeHandler handler = noticeHandler;
        if (handler == null) {
            return;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "dw-seata-notice"));
        }
        executor.execute(() -> handler.notice(xid, cause));
    }

    /**
     * Stops the thread once the notices already handed in are sent, and forgets the handler.
     */
    public static synchronized void cleanUp() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        noticeHandler = null;
    }
}
