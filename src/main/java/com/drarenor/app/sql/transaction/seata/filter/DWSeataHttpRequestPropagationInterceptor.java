/*
 * A Spring MVC handler interceptor that takes the drarenor transaction id header from an incoming
 * request and copies it to the service context and the response. It binds the id to Seata's
 * RootContext only when the thread has no XID yet. After completion it writes both id headers to
 * the response and unbinds only an XID that it bound itself, using a request attribute as the
 * marker.
 */
package com.drarenor.app.sql.transaction.seata.filter;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.sql.transaction.seata.DWSeataConstants;

import io.seata.core.context.RootContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;

public class DWSeataHttpRequestPropagationInterceptor implements HandlerInterceptor{

	  private static final Logger log = LoggerFactory.getLogger(DWSeataHttpRequestPropagationInterceptor.class);

	  /**
	   * The class name is used as a prefix so the attribute name stays unique.
	   */
	  private static final String BOUND_XID_ATTRIBUTE = DWSeataHttpRequestPropagationInterceptor.class.getName() + ".boundXid";

	    @Override
	    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
	        String xid  = RootContext.getXID();
	        String drarenorXid = request.getHeader(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID);
	        if(log.isDebugEnabled()) {
	            log.debug("xid in RootContext ({}) xid, drarenor xid ({})", xid, drarenorXid);
	        }
	        // When the header is absent, null is stored and added here as well.
	        DWServiceContext.getContext().set(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, drarenorXid);
	        response.addHeader(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, drarenorXid);
	        // An XID already on the thread takes precedence, and the header value is ignored for
	        // binding.
	        if (xid == null && drarenorXid!=null) {
	            RootContext.bind(drarenorXid);
	            request.setAttribute(BOUND_XID_ATTRIBUTE, drarenorXid);
	            if(log.isDebugEnabled()) {
	                log.debug("bind {} to RootContext", drarenorXid);
	            }
	        }
	        // The handler chain always continues, whatever the headers hold.
	        return true;
	    }

	    @Override
	    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
	        response.addHeader(DWSeataConstants.KEY_HEADER_GTXID, RootContext.getXID());
	        // Falls back to an empty string when the context holds no id.
	        response.addHeader(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, (String)DWServiceContext.getContext().get(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, ""));
	        // An XID bound from the header is unbound, so it does not stay on the pooled thread.
	        if (request.getAttribute(BOUND_XID_ATTRIBUTE) != null) {
	            RootContext.unbind();
	        }
	    }
}
