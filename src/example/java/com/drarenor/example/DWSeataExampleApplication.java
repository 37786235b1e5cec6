package com.drarenor.example;

import javax.sql.DataSource;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * An application of the library: AT mode with calls over HTTP, a TCC action and a saga.
 */
@SpringBootApplication
public class DWSeataExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(DWSeataExampleApplication.class, args);
    }

    @Bean
    public CloseableHttpClient httpClient4() {
        return HttpClients.createDefault();
    }

    @Bean
    public org.apache.hc.client5.http.impl.classic.CloseableHttpClient httpClient5() {
        return org.apache.hc.client5.http.impl.classic.HttpClients.createDefault();
    }

    /**
     * Creates the undo log, the saga store and the example's table, if missing, once dw-dataSource exists.
     */
    @Bean
    public static BeanPostProcessor exampleSchema() {
        return new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) {
                if ("dw-dataSource".equals(beanName)) {
                    new ResourceDatabasePopulator(new ClassPathResource("sql/undo_log.sql"),
                            new ClassPathResource("sql/saga.sql"), new ClassPathResource("example.sql")).execute((DataSource) bean);
                }
                return bean;
            }
        };
    }
}
