package com.drarenor.app.sql.transaction.seata.saga;

import io.seata.saga.engine.impl.ProcessCtrlStateMachineEngine;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Takes its configuration from the application context rather than having it injected.
 */
public class DWSeataSagaProcessCtrlStateMachineEngine extends ProcessCtrlStateMachineEngine implements ApplicationContextAware, InitializingBean {

    private ApplicationContext applicationContext;


    /**
     * Spring calls setApplicationContext before this, so the context is available here.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Throws unless exactly one DWSeataSagaDBStateMachineConfig bean exists.
        DWSeataSagaDBStateMachineConfig dbStateMachineConfig = applicationContext.getBean(DWSeataSagaDBStateMachineConfig.class);
        this.setStateMachineConfig(dbStateMachineConfig);
    }

    /**
     * Set the ApplicationContext that this object runs in.
     *
     * @param applicationContext the ApplicationContext object to be used by this object
     * @throws BeansException              if thrown by application context methods
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
