/*
 * Does the database and HTTP work of the example's AT and TCC transactions. placeOrder runs under
 * one global transaction: it inserts a row tagged with the current xid, then calls /branch once
 * with each HTTP client bean and collects the response bodies. Throwing at the end makes the
 * global transaction roll back all three rows. reserve runs the TCC prepare under its own global
 * transaction and can fail in the same way after it. insertOrder is shared by placeOrder and by
 * the /branch endpoint.
 */
package com.drarenor.example;

import com.drarenor.app.sql.transaction.seata.tcc.DWSeataTccParam;

import io.seata.core.context.RootContext;
import io.seata.spring.annotation.GlobalTransactional;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class ExampleOrderService {

    private final JdbcTemplate jdbcTemplate;
    private final CloseableHttpClient httpClient4;
    private final org.apache.hc.client5.http.impl.classic.CloseableHttpClient httpClient5;
    private final ExampleTccAction tccAction;

    public ExampleOrderService(@Qualifier("dw-dataSource") DataSource dataSource, CloseableHttpClient httpClient4,
                               org.apache.hc.client5.http.impl.classic.CloseableHttpClient httpClient5, ExampleTccAction tccAction) {
        // Built on dw-dataSource, the same source the example's schema scripts run against.
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.httpClient4 = httpClient4;
        this.httpClient5 = httpClient5;
        this.tccAction = tccAction;
    }

    public void insertOrder(String name) {
        // The xid column stores RootContext's xid, which is null when the thread is not inside a
        // global transaction.
        jdbcTemplate.update("INSERT INTO example_order (xid, name) VALUES (?, ?)", RootContext.getXID(), name);
    }

    /**
     * Inserts a row, then has /branch insert two more, once over HttpClient 4 and once over
     * HttpClient 5; what /branch saw comes back per client.
     */
    @GlobalTransactional(name = "example-order")
    public Map<String, Object> placeOrder(String name, boolean fail, String baseUrl) throws IOException {
        insertOrder(name);
        Map<String, Object> seen = new LinkedHashMap<>();
        // The -4 and -5 suffixes tell the rows apart: name "a" gives rows a, a-4 and a-5;
        // try-with-resources closes the HttpClient 4 response.
        try (CloseableHttpResponse response = httpClient4.execute(new HttpGet(baseUrl + "/branch?name=" + name + "-4"))) {
            seen.put("httpClient4", org.apache.http.util.EntityUtils.toString(response.getEntity()));
        }
        // With a response handler, HttpClient 5 reads the body inside execute and releases the
        // response itself.
        seen.put("httpClient5", httpClient5.execute(new org.apache.hc.client5.http.classic.methods.HttpGet(baseUrl + "/branch?name=" + name + "-5"),
                response -> EntityUtils.toString(response.getEntity())));
        if (fail) {
            // Throwing out of the @GlobalTransactional method is what makes Seata roll the global
            // transaction back; the message carries the xid so the rows can be found.
            throw new IllegalStateException("failure requested after the calls of xid " + RootContext.getXID());
        }
        return seen;
    }

    @GlobalTransactional(name = "example-tcc")
    public void reserve(String data, boolean fail) {
        DWSeataTccParam<String> param = new DWSeataTccParam<>();
        param.setData(data);
        // prepare registers the TCC branch in the current global transaction; Seata later calls
        // commit or rollback according to how the transaction ends.
        tccAction.prepare(param);
        if (fail) {
            throw new IllegalStateException("failure requested after the prepare of " + data);
        }
    }
}
