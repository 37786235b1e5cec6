/*
 * An AOP method interceptor base that finds the first call argument of the generic type T and
 * hands it to a subclass hook before the intercepted call proceeds. T's class is read in the
 * constructor from the subclass's generic superclass, so the concrete subclass must name T
 * directly in its extends clause. Any failure from the call is rethrown after a no-op handler, and
 * the result is returned unchanged.
 */
package com.drarenor.app.sql.transaction.seata.filter;

import java.lang.reflect.ParameterizedType;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DWSeataHttpBaseInterceptor<T> implements MethodInterceptor {
	
	private final static Logger log = LoggerFactory.getLogger(DWSeataHttpRequestInterceptor.class);
	
	private Class<T> targetArgumentType;
	/**
	 * For a subclass declared as extending this class with HttpUriRequest, targetArgumentType
	 * becomes HttpUriRequest.
	 */
	@SuppressWarnings("unchecked")
    public DWSeataHttpBaseInterceptor() {
	    //取得的targetArgumentType是參數T的實體類型
	    this.targetArgumentType =  ((Class<T>)((ParameterizedType)getClass().getGenericSuperclass())
                .getActualTypeArguments()[0]);
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
	    
	    Object args[] = invocation.getArguments();
	    
	    T targetArgument = getTargetArgument(args);
	    // A missing argument is only logged, and the intercepted call still goes ahead without the
	    // hook.
	    if(targetArgument == null) {
	        log.error(String.format("service chain target argument(type=%s) is null, can not deliver session info to next API!", this.targetArgumentType.getName()));
	    }else {
	        beforeInvoke(targetArgument);
	    }
	    
	    Object result = null;
	    try {
	    	result = invocation.proceed();
	    } catch(Throwable e) {
	        onException(e);
	    	throw e;
	    }
	    
	    afterInvoke(result);
	    
	    return result;
	}
    
    @SuppressWarnings("unchecked")
    protected T getTargetArgument(Object[] args) {
        
        T targetArgument = null;
        
        for(Object arg : args) {
            // Null arguments are skipped, subtypes match (a HttpGet matches HttpUriRequest), and
            // the first match wins.
            if(arg != null && this.targetArgumentType.isAssignableFrom(arg.getClass())) {
                targetArgument = (T)arg;
                break;
            }
        }
        
        return targetArgument;
    }
    
    protected abstract void beforeInvoke(T targetArgument);
    
    private void afterInvoke(Object result) {
    }
    
    private void onException(Throwable e) {
    }
}
