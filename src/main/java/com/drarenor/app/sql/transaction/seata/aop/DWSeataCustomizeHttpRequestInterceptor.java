/*
 * Fills in the hook the base interceptor calls before an HTTP client call proceeds. If the current
 * thread is bound to a global transaction, the id is deduplicated, written to the request under
 * both "TX_XID" and "tx-xid", and stored back into the service context. HttpClient 4 and 5
 * requests take separate but identical paths, since the two libraries' request types are
 * unrelated. Nothing happens after the call.
 */
package com.drarenor.app.sql.transaction.seata.aop;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.sql.transaction.seata.DWSeataConstants;
import com.drarenor.app.sql.transaction.seata.DWSeataUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.core.annotation.Order;

/**
 * Adds the current global transaction id as headers to outgoing Apache HttpClient 4 and 5 requests.
 */
@Order(100011)
public class DWSeataCustomizeHttpRequestInterceptor extends DWSeataAbstractHttpInterceptor {
    @Override
    protected void beforeInvoke(Object targetArgument) {
        String xid = DWSeataUtils.getDtxId();
        // A blank or absent id skips both branches, so requests outside a global transaction are
        // sent untouched; each helper reads the id again.
        if (StringUtils.isNotBlank(xid)) {
            if (HttpUriRequest.class.isAssignableFrom(targetArgument.getClass())) {
                setDistributedTransactionInfoFor4((HttpUriRequest) targetArgument);
            } else if (ClassicHttpRequest.class.isAssignableFrom(targetArgument.getClass())) {
                setDistributedTransactionInfoFor5((ClassicHttpRequest) targetArgument);
            }
        }
    }

    protected void setDistributedTransactionInfoFor4(HttpUriRequest targetArgument) {
        String xid = DWSeataUtils.getDtxId();
        if (StringUtils.isNotBlank(xid)){
            xid = DWSeataUtils.deduplicateXid(xid);

            // addHeader appends rather than replaces, so a request that already carries these
            // headers ends up with two values per name.
            targetArgument.addHeader(DWSeataConstants.KEY_HEADER_GTXID, xid);
            // Overwrites the context entry with the deduplicated id; for example, "a;a" becomes
            // "a".
            DWServiceContext.getContext().set(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, xid);
            targetArgument.addHeader(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, xid);
            log.info("[DWSeataCustomizeHttpRequestInterceptor] http client[4] add header key->'xid', value->'{}'", xid);
        }
    }

    private void setDistributedTransactionInfoFor5(ClassicHttpRequest targetArgument) {
        String xid = DWSeataUtils.getDtxId();
        if (StringUtils.isNotBlank(xid)){
            xid = DWSeataUtils.deduplicateXid(xid);

            targetArgument.addHeader(DWSeataConstants.KEY_HEADER_GTXID, xid);
            DWServiceContext.getContext().set(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, xid);
            targetArgument.addHeader(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, xid);
            log.info("[DWSeataCustomizeHttpRequestInterceptor] http client[5] add header key->'xid', value->'{}'", xid);
        }
    }

    @Override
    protected void afterInvoke(Object result) {

    }
}
