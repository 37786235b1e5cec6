/*
 * Extends Seata's default handling of a failed global rollback. After the default handling it
 * stops unless the clean flag in DWSeataCache is on. With the flag on, it deletes the xid's
 * undo_log rows through the data source registered as seataUndoLogDataSource, when there is one.
 * It then queues a notice for the xid with DWSeataNoticeScheduler. A SQL failure is logged, and
 * the notice is queued anyway.
 */
package com.drarenor.app.sql.transaction.seata.plugins.failurehandler;

import com.drarenor.app.sql.transaction.seata.plugins.DWSeataCache;
import com.drarenor.app.sql.transaction.seata.plugins.noticehandler.DWSeataNoticeScheduler;

import io.seata.tm.api.DefaultFailureHandlerImpl;
import io.seata.tm.api.GlobalTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Seata's default handler; on a rollback failure, while cleaning is enabled, it also deletes the
 * transaction's undo_log rows and hands the xid to the notice scheduler.
 */
public class DWSeataFailureHandlerImpl extends DefaultFailureHandlerImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(DWSeataFailureHandlerImpl.class);

    @Override
    public void onRollbackFailure(GlobalTransaction tx, Throwable cause) {
        super.onRollbackFailure(tx, cause);
        if (!DWSeataCache.isGlobalCleanEnabled()) {
            return;
        }
        // Without a registered data source, the delete is skipped but the notice still goes out.
        DataSource dataSource = DWSeataCache.getGlobalDataSource("seataUndoLogDataSource");
        if (dataSource != null) {
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = connection.prepareStatement("DELETE FROM undo_log WHERE xid = ?")) {
                statement.setString(1, tx.getXid());
                // executeUpdate returns the deleted row count, 0 when the xid had no rows.
                LOGGER.info("[DWSeataFailureHandlerImpl] deleted {} undo_log rows of xid {}", statement.executeUpdate(), tx.getXid());
            } catch (SQLException e) {
                LOGGER.error("[DWSeataFailureHandlerImpl] cannot delete the undo_log rows of xid " + tx.getXid(), e);
            }
        }
        // The notice runs after the delete on the scheduler's thread; if its handler counts rows
        // in the same database, the count shows what the delete left, 0 when it succeeded.
        DWSeataNoticeScheduler.notice(tx.getXid(), cause);
    }
}
