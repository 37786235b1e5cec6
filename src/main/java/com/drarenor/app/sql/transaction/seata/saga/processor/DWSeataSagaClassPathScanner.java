/*
 * A Spring classpath scanner with the default filters turned off, so it registers only what
 * include filters added by its caller accept, and only independent interfaces. doScan lets the
 * base class register the definitions, then rewrites each one. The interface's class name becomes
 * a constructor argument, the application context becomes a property, and DWSeataSagaFactoryBean
 * becomes the bean class. The bean name then resolves to what that factory bean produces.
 */
package com.drarenor.app.sql.transaction.seata.saga.processor;

import java.util.Set;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;

/**
 * Registers each interface that the include filters accept as a DWSeataSagaFactoryBean of that
 * interface, so the interface is injectable as a saga proxy.
 */
public class DWSeataSagaClassPathScanner extends ClassPathBeanDefinitionScanner {

    private final ApplicationContext applicationContext;

    public DWSeataSagaClassPathScanner(BeanDefinitionRegistry registry, ApplicationContext applicationContext) {
        // false disables the default filters for component annotations, which would otherwise pick
        // up ordinary classes.
        super(registry, false);
        this.applicationContext = applicationContext;
    }

    @Override
    protected Set<BeanDefinitionHolder> doScan(String... basePackages) {
        Set<BeanDefinitionHolder> holders = super.doScan(basePackages);
        for (BeanDefinitionHolder holder : holders) {
            AbstractBeanDefinition definition = (AbstractBeanDefinition) holder.getBeanDefinition();
            // The class name must be read before setBeanClass replaces it; afterwards the
            // definition names only the factory bean.
            String sagaInterfaceClassName = definition.getBeanClassName();
            definition.getConstructorArgumentValues().addGenericArgumentValue(sagaInterfaceClassName);
            definition.getPropertyValues().add("applicationContext", applicationContext);
            definition.setBeanClass(DWSeataSagaFactoryBean.class);
        }
        return holders;
    }

    @Override
    protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
        // The base class accepts only concrete classes, so without this override every interface
        // would be rejected; isIndependent admits top-level and static nested types.
        return beanDefinition.getMetadata().isInterface() && beanDefinition.getMetadata().isIndependent();
    }
}
