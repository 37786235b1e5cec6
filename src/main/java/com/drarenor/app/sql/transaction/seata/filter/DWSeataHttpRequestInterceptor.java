/*
 * Intercepts calls that take an HttpUriRequest, and when the current thread has a non-blank
 * distributed transaction id it adds that id to the outgoing request. The id is also recorded in
 * the service context.
 */
package com.drarenor.app.sql.transaction.seata.filter;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.sql.transaction.seata.DWSeataConstants;
import com.drarenor.app.sql.transaction.seata.DWSeataUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DWSeataHttpRequestInterceptor extends DWSeataHttpBaseInterceptor<HttpUriRequest>{
	
	private final static Logger log = LoggerFactory.getLogger(DWSeataHttpRequestInterceptor.class);

    @Override
    protected void beforeInvoke(HttpUriRequest targetArgument) {
        
        String xid = DWSeataUtils.getDtxId();
        
        if (StringUtils.isNotBlank(xid)) {
           setDistributedTransactionInfo(targetArgument);
        }
    }

	protected void setDistributedTransactionInfo(HttpUriRequest request) {
		String xid = DWSeataUtils.getDtxId();
		if (StringUtils.isNotBlank(xid)) {
			// Stored under the same key that the propagation interceptor later reads back into its
			// response header.
			DWServiceContext.getContext().set(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, xid);
			// The id is sent under two header names, the plain transaction header and the
			// drarenor-specific one.
			request.addHeader(DWSeataConstants.KEY_HEADER_GTXID, xid);
			
			request.addHeader(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, xid);
		}

	}

}
