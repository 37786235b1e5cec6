/*
 * Adds DWSeataHttpRequestPropagationInterceptor to the Spring MVC interceptor chain only when
 * DWSeataUtils.getSeataEnabled() is true at registration time. The configuration itself is
 * unconditional, so the check happens inside addInterceptors rather than through a property
 * condition.
 */
package com.drarenor.app.sql.transaction.seata.config;

import com.drarenor.app.sql.transaction.seata.DWSeataUtils;
import com.drarenor.app.sql.transaction.seata.aop.DWSeataHttpRequestPropagationInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class DWSeataProviderConfiguration implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {

        if(DWSeataUtils.getSeataEnabled()){
            registry.addInterceptor(new DWSeataHttpRequestPropagationInterceptor());
        }

    }

}
