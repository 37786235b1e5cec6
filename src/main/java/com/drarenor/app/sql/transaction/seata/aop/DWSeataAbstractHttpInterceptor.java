package com.drarenor.app.sql.transaction.seata.aop;

import java.util.Objects;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intercepts HTTP client calls and hands the first Apache HttpClient 4 or 5 request argument to beforeInvoke.
 */
public abstract class DWSeataAbstractHttpInterceptor implements MethodInterceptor {
    static final Logger log = LoggerFactory.getLogger(DWSeataAbstractHttpInterceptor.class);

    /**
     * Called only when some argument is an Apache HttpClient 4 or 5 request.
     */
    protected abstract void beforeInvoke(Object targetArgument);

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Object arguments[] = invocation.getArguments();

        Object targetArgument = getTargetArgument(arguments);
        if(Objects.nonNull(targetArgument)) {
            beforeInvoke(targetArgument);
        }

        try {
            // The call goes on through the rest of the advice chain to the target. afterInvoke runs
            // only on success, and any exception is passed to onException and rethrown as it is.
            Object result = invocation.proceed();
            afterInvoke(result);
            return result;
        }catch (Throwable e){
            onException(e);
            throw e;
        }
    }

    /**
     * Returns the first non-null argument that is an HttpClient 4 HttpUriRequest or an HttpClient
     * 5 ClassicHttpRequest, or null if there is none.
     */
    protected Object getTargetArgument(Object[] arguments) {
        Object targetArgument = null;
        for(Object argument : arguments){
            if(argument != null && (HttpUriRequest.class.isAssignableFrom(argument.getClass()) ||
                    ClassicHttpRequest.class.isAssignableFrom(argument.getClass()))) {
                targetArgument = argument;
                break;
            }
        }
        return targetArgument;
    }

    private void onException(Throwable e) {
    }

    protected abstract void afterInvoke(Object result);
}
