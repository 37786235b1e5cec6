/*
 * Builds a notice of appId, xid, cause text and, when a data source was given, the xid's undo_log
 * row count. It writes the notice as JSON with Seata's JsonUtil and posts it to the monitor URL
 * with the given HttpClient 4 client. Every exception is logged and swallowed, so a database or
 * network failure drops that one notice without reaching the caller. The client and the data
 * source come from whoever builds the handler, and this class never closes them.
 */
package com.drarenor.app.sql.transaction.seata.plugins.noticehandler;

import io.seata.common.util.JsonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts the notice of a failed rollback to the seata monitor as JSON.
 */
public class DWSeataNoticeHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DWSeataNoticeHandler.class);

    private final CloseableHttpClient httpClient;
    private final DataSource dataSource;
    private final String seataMonitorUrl;
    private final String appId;

    public DWSeataNoticeHandler(CloseableHttpClient httpClient, DataSource dataSource, String seataMonitorUrl, String appId) {
        this.httpClient = httpClient;
        this.dataSource = dataSource;
        this.seataMonitorUrl = seataMonitorUrl;
        this.appId = appId;
    }

    public void notice(String xid, Throwable cause) {
        // LinkedHashMap keeps the keys in insertion order in the JSON.
        Map<String, Object> notice = new LinkedHashMap<>();
        notice.put("appId", appId);
        notice.put("xid", xid);
        // String.valueOf gives the exception's class name and message; a null cause stays JSON
        // null.
        notice.put("cause", cause == null ? null : String.valueOf(cause));
        try {
            if (dataSource != null) {
                // The count runs inside the try, so a failing query also skips the post.
                notice.put("undoLogCount", countUndoLog(xid));
            }
            HttpPost post = new HttpPost(seataMonitorUrl);
            post.setEntity(new StringEntity(JsonUtil.getJson().writeValueAsString(notice), ContentType.APPLICATION_JSON));
            try (CloseableHttpResponse response = httpClient.execute(post)) {
                // The status code is only logged; a non-success answer is neither retried nor
                // reported to the caller.
                LOGGER.info("[DWSeataNoticeHandler] notice of xid {} sent, monitor answered {}", xid, response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            LOGGER.error("[DWSeataNoticeHandler] cannot send the notice of xid " + xid, e);
        }
    }

    private int countUndoLog(String xid) throws Exception {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM undo_log WHERE xid = ?")) {
            statement.setString(1, xid);
            try (ResultSet resultSet = statement.executeQuery()) {
                // COUNT(*) always returns exactly one row, so next() needs no check.
                resultSet.next();
                return resultSet.getInt(1);
            }
        }
    }
}
