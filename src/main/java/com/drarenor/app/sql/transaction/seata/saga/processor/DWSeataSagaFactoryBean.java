/*
 * Supplies Spring with a proxy for a saga interface: getObject builds a CGLIB class for
 * sagaInterfaceClazz whose calls are routed to DWSeataSagaHandlerProxy, and isSingleton returning
 * true lets the container keep that one instance. Both sagaInterfaceClazz and applicationContext
 * have to be set, by constructor or setters, before getObject runs, since they are handed to the
 * proxy when it is created.
 */
package com.drarenor.app.sql.transaction.seata.saga.processor;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.context.ApplicationContext;

/**
 * <pre>
 * Saga事务的FactoryBean实现
 * </pre>
 */
public class DWSeataSagaFactoryBean<T> implements FactoryBean<T> {
    /**
     * Saga事务的接口类
     */
    private Class<T> sagaInterfaceClazz;
    /**
     * 应用上下文引用
     */
    private ApplicationContext applicationContext;

    public DWSeataSagaFactoryBean() {

    }

    public DWSeataSagaFactoryBean(Class<T> sagaInterfaceClazz) {
        this.sagaInterfaceClazz = sagaInterfaceClazz;
    }

    /**
     * 返回工厂生产的对象，此处为事务接口的代理对象
     * @return
     * @throws Exception
     */
    @Override
    public T getObject() throws Exception {
        // When the given class is an interface, Enhancer treats it as an interface to implement
        // rather than a superclass, so the proxy is a fresh class implementing it.
        Enhancer enhancer = new Enhancer();
        //设置增强类的接口集
        enhancer.setSuperclass(this.sagaInterfaceClazz);
        //启用缓存
        enhancer.setUseCache(true);
        //设置拦截器处理回调方法
        enhancer.setCallback(new DWSeataSagaHandlerProxy(this.sagaInterfaceClazz, this.applicationContext));
        return (T)enhancer.create();
    }

    @Override
    public Class<?> getObjectType() {
        return this.sagaInterfaceClazz;
    }

    /**
     * 是否单例，此处默认为true，表示单例
     * @return
     */
    @Override
    public boolean isSingleton() {
        return true;
    }

    public Class<T> getSagaInterfaceClazz() {
        return sagaInterfaceClazz;
    }

    public void setSagaInterfaceClazz(Class<T> sagaInterfaceClazz) {
        this.sagaInterfaceClazz = sagaInterfaceClazz;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
