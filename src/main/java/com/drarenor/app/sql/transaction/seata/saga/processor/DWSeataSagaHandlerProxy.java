/*
 * Turns calls on a saga interface proxy into runs of a Seata saga state machine. intercept checks
 * the called method for DWSeataSagaHandler; unannotated methods run normally. Annotated ones take
 * the first DWSeataSagaParam argument, fill in a business key if it is blank, and pass it to
 * startEngine, which fetches the engine bean from the application context and starts the machine
 * synchronously or asynchronously. After a synchronous run the parameter's callback is told the
 * result. Equality of interceptors depends only on the interface class.
 */
package com.drarenor.app.sql.transaction.seata.saga.processor;

import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaCallback;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaException;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaParam;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaProcessCtrlStateMachineEngine;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaResponse;
import com.drarenor.app.sql.transaction.seata.saga.annotation.DWSeataSagaHandler;

import io.seata.saga.statelang.domain.StateMachineInstance;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StringUtils;

/**
 * <pre>
 * Saga事务处理函数的代理类
 * </pre>
 */
public class DWSeataSagaHandlerProxy implements MethodInterceptor {
    /**
     * 事务处理接口类
     */
    private Class<?> targetClazz;
    /**
     * 应用上下文引用
     */
    private ApplicationContext applicationContext;
    public DWSeataSagaHandlerProxy(Class<?> targetClazz, ApplicationContext applicationContext) {
        this.targetClazz = targetClazz;
        this.applicationContext = applicationContext;
    }

    /**
     * 拦截器实现方法，sagaParam为代理方法参数中第一个DWSeataSagaParam类型的参数
     * <olg>接口执行流程如下</olg>
     * <li/>获取方法的DWSeataSagaHandler注解信息，若不存在注解信息，无功能增强（按默认执行方法）；若存在，进入增强功能
     * <li/>若未识别到注解中的状态机id，抛出异常（否则业务方还需再多调用一个方法来获取状态机id，增加成本，因此直接要求注解中必须要提供状态机id）
     * <li/>根据住解中配置，若enableAsync未true，使用异步调用saga事务处理接口；若enableAsync为false，使用同步调用saga事务处理接口
     * <olg/>
     *
     * @param obj           执行方法的对象（此处为targetClazz对象，即type为事务处理接口的Bean的代理对象）
     * @param method        方法
     * @param args          方法参数
     * @param methodProxy   对方法的代理
     * @return              方法返回值
     * @throws Throwable    异常，若不在@DWSeataSagaHandler注解中提供状态机id，会抛出该异常
     */
    @Override
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
        // Spring's getAnnotation synthesizes the annotation, so a method written as
        // @DWSeataSagaHandler("order") still reports "order" from stateMachineName through the
        // alias.
        DWSeataSagaHandler dwSeataSagaHandler = AnnotationUtils.getAnnotation(method, DWSeataSagaHandler.class);


        DWSeataSagaParam sagaParam = null;
        String stateMachineName;
        if (Objects.nonNull(dwSeataSagaHandler)) {
            stateMachineName = dwSeataSagaHandler.stateMachineName();
            // 必须提供状态机的标识
            if (!StringUtils.hasText(stateMachineName)) {
                throw new DWSeataSagaException("'stateMachineName' is empty when invoking '" + obj.getClass().getName() + "." + method.getName() + "()'");
            }
            // Only the first DWSeataSagaParam argument is used and later ones are ignored. With
            // none, the engine starts without params or a business key.
            for (Object arg : args) {
                if (arg instanceof DWSeataSagaParam) {
                    sagaParam = (DWSeataSagaParam)arg;

                    break;
                }
            }

            // 如果没有指定业务key, 那么随机生成一个唯一业务主键
            if (!Objects.isNull(sagaParam) && !StringUtils.hasText(sagaParam.getBusinessKey())) {
                // The generated key is a random UUID with its four dashes removed, giving 32
                // hexadecimal characters.
                sagaParam.setBusinessKey(this.generateUniqueId());
            }

            StateMachineInstance stateMachineInstance = startEngine(stateMachineName, sagaParam, dwSeataSagaHandler.enableAsync());
            // 当流程实例不为空, 且配置中回调函数不为空时才执行回调函数的onFinished方法
            if (!Objects.isNull(stateMachineInstance)) {
                // Only the synchronous path returns an instance; the asynchronous start leaves it
                // null, so in that case the callback goes to the engine inside startEngine and is
                // not invoked here.
                DWSeataSagaCallback callback = null;
                if (!Objects.isNull(sagaParam) && !Objects.isNull(callback = sagaParam.getCallback())) {
                    callback.onFinished(null, stateMachineInstance);
                }
            }
            // Annotated methods return null whatever their declared type; the state machine
            // instance reaches the caller through the callback.
            return null;
        } else {
            // Unannotated methods run the proxied type's own implementation through the method
            // proxy, bypassing this interceptor's saga logic.
            return methodProxy.invokeSuper(obj, args);
        }

    }

    /**
     * 使用运行状态机引擎，默认用同步处理
     * @param stateMachineName      状态机标识
     * @param sagaParam             任务参数
     * @param enableAsync           是否使用异步调用
     * @return                      返回状态机实例
     */
    private StateMachineInstance startEngine(String stateMachineName, DWSeataSagaParam sagaParam, boolean enableAsync) {
        // 获取状态机引擎
        DWSeataSagaProcessCtrlStateMachineEngine stateMachineEngine = applicationContext.getBean(DWSeataSagaProcessCtrlStateMachineEngine.class);
        StateMachineInstance stateMachineInstance = null;
        // Without a parameter there is no business key or params, so nulls are passed, and the
        // asynchronous start gets no callback.
        if (Objects.isNull(sagaParam)) {
            if (enableAsync) {
                stateMachineEngine.startAsync(stateMachineName, null, null, null);
            } else {
                stateMachineInstance = stateMachineEngine.start(stateMachineName, null, null);
            }
        } else {
            // 获取任务参数
            String businessKey = sagaParam.getBusinessKey();
            // getParams() returns a copy, so businessKey goes into the engine's params and the
            // caller's param is left as it was.
            Map<String, Object> params = sagaParam.getParams();
            // 将业务key注入到params
            params.put("businessKey", businessKey);
            // 启动引擎, 如果是异步则采用异步方式调用, 同步调用直接返回流程实例
            if (enableAsync) {
                // The asynchronous start hands the parameter's callback to the engine and returns
                // nothing, so stateMachineInstance stays null on this path.
                stateMachineEngine.startWithBusinessKeyAsync(stateMachineName, null, businessKey, params, sagaParam.getCallback());
            } else {
                // 启动状态机引擎, 需要采用同步阻塞的方式调用, 否则核心业务无法获取到处理结果
                stateMachineInstance = stateMachineEngine.startWithBusinessKey(stateMachineName, null,  businessKey, params);
            }
        }

        return stateMachineInstance;
    }

    private boolean matchResponseClazz(Class<?> clazz) {
        if (void.class.equals(clazz)) {
            return false;
        }
        return clazz.equals(DWSeataSagaResponse.class) || clazz.isAssignableFrom(DWSeataSagaResponse.class);
    }

    private String generateUniqueId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DWSeataSagaHandlerProxy that = (DWSeataSagaHandlerProxy) o;
        // Two interceptors are equal whenever they target the same interface, regardless of their
        // application context. hashCode uses the same field so the two stay consistent.
        return Objects.equals(targetClazz, that.targetClazz);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(targetClazz);
    }
}
