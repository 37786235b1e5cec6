/*
 * Registers bean definitions for classes carrying DWSeataSaga by running a classpath scan while
 * Spring is still collecting definitions. postProcessBeanDefinitionRegistry builds the scanner
 * from the registry and the stored application context, limits it to that annotation, and scans
 * the packages that getBasePackageName resolves. The context arrives through setApplicationContext
 * and basePackage through its setter. Both fields are read in the registry callback, so values set
 * after it are not seen. postProcessBeanFactory does nothing.
 */
package com.drarenor.app.sql.transaction.seata.saga.processor;

import com.drarenor.app.sql.transaction.seata.saga.annotation.DWSeataSaga;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.StringUtils;

/**
 * <pre>
 *  Saga事务BeanDefinitionRegistryPostProcessor接口实现
 * </pre>
 */
public class DWSeataSagaBeanDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor, ApplicationContextAware {

    /**
     * 基础包名
     */
    private String basePackage;
    /**
     * 应用上线文引用
     */
    private ApplicationContext applicationContext;

    /**
     * The resolved string may list several packages: tokenizing on commas, semicolons and
     * whitespace turns "com.a, com.b" into com.a and com.b, with tokens trimmed and empty ones
     * dropped.
     */
    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry beanDefinitionRegistry) throws BeansException {
        // 创建指定类型的类路径扫描器对象
        DWSeataSagaClassPathScanner scanner = new DWSeataSagaClassPathScanner(beanDefinitionRegistry, this.applicationContext);

        // 设置类路径扫描器,只处理含有指定类型注解的类
        scanner.addIncludeFilter(new AnnotationTypeFilter(DWSeataSaga.class));
        // 执行扫描
        scanner.scan(StringUtils.tokenizeToStringArray(this.getBasePackageName(beanDefinitionRegistry), ",; \t\n"));
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * 设置基础包名
     * @param basePackage
     */
    public void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }

    /**
     * Resolution order: a non-blank basePackage property wins, then the "basePackage" attribute of
     * a registered ClassPathBeanDefinitionScanner definition, then the default "com.drarenor".
     */
    private String getBasePackageName(BeanDefinitionRegistry registry) {


        String basePackage = "com.drarenor";
        //1、	若超级配置指定包名，则取超级配置上的包名
        if (StringUtils.hasText(this.basePackage)){
            basePackage = this.basePackage;

        }else{
            //2、	若超级配置无指定包名，则取用户设置的配置中包名
            String[] beanDefinitionNames = registry.getBeanDefinitionNames();
            // Every definition is checked and the loop never breaks, so when several
            // ClassPathBeanDefinitionScanner definitions carry a non-blank basePackage attribute,
            // the last one in the registry's name order wins.
            for (String beanDefinitionName : beanDefinitionNames) {
                // 获取当前迭代的 Bean 定义
                BeanDefinition beanDefinition = registry.getBeanDefinition(beanDefinitionName);
                // 判断是否是ClassPathBeanDefinitionScanner类型且已赋值包名的bean
                if (beanDefinition.getBeanClassName() != null && beanDefinition.getBeanClassName().equals(ClassPathBeanDefinitionScanner.class.getName()) ) {
                    // The attribute is cast straight to String. A definition without it yields
                    // null, which hasText rejects, so the earlier value stays in place.
                    String packageName = (String)beanDefinition.getAttribute("basePackage");
                    if (StringUtils.hasText(packageName)){
                        basePackage = packageName;
                    }
                }
            }
        }
        return basePackage;
    }
}
