/*
 * Marks a method whose call should start a saga state machine instead of running its body.
 * stateMachineName and value are aliases, so either one names the machine when read through
 * Spring's annotation utilities, and enableAsync picks the asynchronous start.
 */
package com.drarenor.app.sql.transaction.seata.saga.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * <pre>
 *  Saga事务Annotionsource注解, 标识事务处理接口
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Inherited
public @interface DWSeataSagaHandler {
    /**
     * 要执行的状态机唯一标识
     * @return
     */
    @AliasFor(
            "value"
    )
    String stateMachineName() default "";

    @AliasFor(
            "stateMachineName"
    )
    String value() default "";

    /**
     * 是否异步执行
     * @return
     */
    boolean enableAsync() default false;
}
