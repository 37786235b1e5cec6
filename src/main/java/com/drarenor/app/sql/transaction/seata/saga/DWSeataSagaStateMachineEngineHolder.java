package com.drarenor.app.sql.transaction.seata.saga;

import io.seata.saga.rm.StateMachineEngineHolder;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Takes the engine from the application context and stores it in the holder.
 */
public class DWSeataSagaStateMachineEngineHolder extends StateMachineEngineHolder implements ApplicationContextAware, InitializingBean {

    private ApplicationContext applicationContext;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Throws unless exactly one DWSeataSagaProcessCtrlStateMachineEngine bean exists.
        DWSeataSagaProcessCtrlStateMachineEngine stateMachineEngine = applicationContext.getBean(DWSeataSagaProcessCtrlStateMachineEngine.class);
        this.setStateMachineEngine(stateMachineEngine);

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
