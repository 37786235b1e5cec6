/*
 * Wires Seata distributed transactions into a Spring Boot application, and is active only when
 * seata.enabled is "true". It builds pooled DBCP2 data sources from DWDaoDataSourceProperties and
 * passes property values into the Seata failure handler, GlobalTransactionScanner and data-source
 * proxy creator. The failureHandler bean also fills the static DWSeataCache with the clean flag,
 * alarm settings and the undo-log data source. The notice handler is handed to the static
 * DWSeataNoticeScheduler, which onDestroy cleans up when the context closes. @DependsOn makes the
 * property beans exist before the scanner, proxy creator and notice handler, and makes the scanner
 * wait for failureHandler.
 */
package com.drarenor.app.sql.transaction.seata.config;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.dao.properties.DWDaoDataSourceProperties;
import com.drarenor.app.dao.security.AESUtil;
import com.drarenor.app.sql.transaction.seata.DWSeataConstants;
import com.drarenor.app.sql.transaction.seata.DWSeataPropertyConfiguration;
import com.drarenor.app.sql.transaction.seata.aop.DWSeataCustomizeHttpRequestInterceptor;
import com.drarenor.app.sql.transaction.seata.filter.DWSeataContextFilter;
import com.drarenor.app.sql.transaction.seata.plugins.DWSeataCache;
import com.drarenor.app.sql.transaction.seata.plugins.failurehandler.DWSeataFailureHandlerImpl;
import com.drarenor.app.sql.transaction.seata.plugins.noticehandler.DWSeataNoticeHandler;
import com.drarenor.app.sql.transaction.seata.plugins.noticehandler.DWSeataNoticeScheduler;
import com.drarenor.http.client.DWHttpClientProperties;

import io.seata.spring.annotation.GlobalTransactionScanner;
import io.seata.spring.annotation.datasource.SeataAutoDataSourceProxyCreator;
import io.seata.tm.api.DefaultFailureHandlerImpl;
import io.seata.tm.api.FailureHandler;

import jakarta.annotation.PreDestroy;

import java.util.Objects;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.DWBasicDataSource;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.util.StringUtils;

/**
 * 分散式事務自動配置
 */
@Configuration
@ConditionalOnProperty(prefix = "seata.", name = "enabled",
        havingValue = "true", matchIfMissing = false)
public class DWDtxAutoConfiguration {

    private static final Log LOGGER = LogFactory.getLog(DWDtxAutoConfiguration.class);

    private static final String BEAN_DW_SEATAPROPERTY_CONFIGURATION = "dw-seata-property-configuration";
    private static final String BEAN_DW_GLOBALTRANSACTIONSCANNER = "dw-seata-globalTransactionScanner";
    private static final String BEAN_NAME_SEATA_AUTO_DATA_SOURCE_PROXY_CREATOR = "seataAutoDataSourceProxyCreator";
    public static final String BEAN_DW_HTTP_PROPERTIES = "dw-http-client-properties";
    public static final String BEAN_DW_HTTP_CLIENT = "dw-httpclient";
    public static final String BEAN_DW_BASIC_DATASOURCE = "dw-basicDataSource";
    public static final String BEAN_DW_DATASOURCE_PROPERTIES = "dw-datasource-properties";
    public static final String BEAN_DW_DATASOURCE = "dw-dataSource";
    public static final String BEAN_DW_SEATA_NOTICE_HANDLER = "dw-seata-noticeHandler";

    private static final int ALLOW_ANONYMOUS_FILTER_ORDER = 100000;
    /**
     * Evaluates to 100001; a FilterRegistrationBean with a lower order runs earlier, so a filter
     * registered at 100000 runs just before the Seata context filter.
     */
    public static final int SEATA_CONTEXT_FILTER_ORDER = ALLOW_ANONYMOUS_FILTER_ORDER + 1;

    /**
     * Both property beans back off when a bean of the same name already exists, which lets an
     * application supply its own instance under that name.
     */
    @Bean(BEAN_DW_DATASOURCE_PROPERTIES)
    @ConditionalOnMissingBean(name = BEAN_DW_DATASOURCE_PROPERTIES)
    public DWDaoDataSourceProperties dwDataSourceProperties() {
        return new DWDaoDataSourceProperties();
    }

    @Bean(BEAN_DW_HTTP_PROPERTIES)
    @ConditionalOnMissingBean(name = BEAN_DW_HTTP_PROPERTIES)
    public DWHttpClientProperties dwHttpClientProperties() {
        return new DWHttpClientProperties();
    }

    /**
     * The application's data source; Seata's proxy creator wraps it for AT mode.
     */
    @Bean(BEAN_DW_DATASOURCE)
    @ConditionalOnMissingBean(name = BEAN_DW_DATASOURCE)
    @ConditionalOnProperty(name = DWSeataConstants.DB_ENABLED, havingValue = "true")
    public DataSource dwDataSource(@Qualifier(BEAN_DW_DATASOURCE_PROPERTIES) DWDaoDataSourceProperties dataSourceProperties) {
        // The DB_ENABLED condition has already passed here, but the helper still returns null when
        // dbUrl has no text.
        return createDwBasicDataSource(dataSourceProperties);
    }

    /**
     * seata启用时，将dw的seataProperty加入到所管理的spring容器中
     */
    @Bean(BEAN_DW_SEATAPROPERTY_CONFIGURATION)
    @DependsOn(BEAN_DW_DATASOURCE_PROPERTIES)
    @ConditionalOnMissingBean(DWSeataPropertyConfiguration.class)
    public DWSeataPropertyConfiguration dwSeataPropertyConfiguration() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[DWDtxAutoConfiguration] Seata: Automatically configure properties");
        }
        // Any existing DWSeataPropertyConfiguration bean suppresses this one; the scanner and
        // proxy creator then take that bean instead.
        return new DWSeataPropertyConfiguration();
    }

    /**
     * 從配置檔初始化實現CommonsDBCP2的DataSource
     */
    @Bean(name = BEAN_DW_BASIC_DATASOURCE)
    @DependsOn(BEAN_DW_DATASOURCE_PROPERTIES)
    @ConditionalOnProperty(name = DWSeataConstants.KEY_UNDO_LOG_ENABLED, havingValue = "true", matchIfMissing = false)
    public DataSource dwBasicDataSource(@Qualifier(BEAN_DW_DATASOURCE_PROPERTIES)
                                        DWDaoDataSourceProperties dataSourceProperties) {
        // Builds a separate pool from dwDataSource, because each helper call constructs a new
        // DWBasicDataSource. It is still null unless DB_ENABLED is also true and a URL is set.
        return createDwBasicDataSource(dataSourceProperties);
    }
    /**
     * 自動創建failureHandler
     * 啟用clean時使用DWSeataFailureHandlerImpl，否則使用seata提供的DefaultFailureHandlerImpl
     */
    @Bean("failureHandler")
    @ConditionalOnMissingBean(FailureHandler.class)
    public FailureHandler failureHandler(
            // 事務回滾失敗的情況下清理seata全局資料庫中不需要關注的undolog
            @Qualifier(BEAN_DW_BASIC_DATASOURCE) @Autowired(required = false) DataSource basicDataSource,
            // 如果開發人員提供了額外的undolog關聯資料庫，使用指定DataSource
            @Qualifier("seataUndoLogDataSource") @Autowired(required = false) DataSource seataUndoLogDataSource) {
        // Boolean.parseBoolean ignores case and treats anything else as false, so "TRUE" enables
        // cleaning while "yes" or a missing key leaves it off.
        String enabledClean = DWApplicationConfigUtils.getProperty(DWSeataConstants.KEY_UNDO_LOG_ENABLED, "false");
        boolean cleanEnabled = Boolean.parseBoolean(enabledClean);
        DWSeataCache.setGlobalCleanEnabled(cleanEnabled);

        // Each value is cached only when it has non-blank text; a blank or missing property leaves
        // the cache entry untouched.
        if (StringUtils.hasText(DWApplicationConfigUtils.getProperty("appId"))) {
            DWSeataCache.putGlobalConfig("appId", DWApplicationConfigUtils.getProperty("appId"));
        }
        if (StringUtils.hasText(DWApplicationConfigUtils.getProperty("alarmUrl"))) {
            DWSeataCache.putGlobalConfig("alarmUrl", DWApplicationConfigUtils.getProperty("alarmUrl"));
        }
        if (StringUtils.hasText(DWApplicationConfigUtils.getProperty("iamUrl"))) {
            DWSeataCache.putGlobalConfig("iamUrl", DWApplicationConfigUtils.getProperty("iamUrl"));
        }

        // The application-supplied seataUndoLogDataSource takes precedence over the one built from
        // configuration files. When both are absent, nothing is put in the cache.
        DataSource globalDataSource = basicDataSource;
        //用戶自定義Undo Log DataSource覆蓋配置檔生成的DataSource
        if(!Objects.isNull(seataUndoLogDataSource)){
            globalDataSource = seataUndoLogDataSource;
        }
        if(!Objects.isNull(globalDataSource)) {
            DWSeataCache.putGlobalDataSource("seataUndoLogDataSource", globalDataSource);
        }

        //啟用clean時自定義failurehandler，未啟用是seata默認failureHandler
        if(cleanEnabled) {
            return new DWSeataFailureHandlerImpl();
        }
        return new DefaultFailureHandlerImpl();
    }
    /**
     * 自動創建GlobalTransactionScanner
     */
    @Bean(BEAN_DW_GLOBALTRANSACTIONSCANNER)
    @DependsOn({BEAN_DW_SEATAPROPERTY_CONFIGURATION, "failureHandler"})
    @ConditionalOnMissingBean(GlobalTransactionScanner.class)
    public GlobalTransactionScanner globalTransactionScanner(DWSeataPropertyConfiguration seataProperties, FailureHandler failureHandler) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("[DWDtxAutoConfiguration] Seata: Automatically configure bean GlobalTransactionScanner");
        }
        // Application id and transaction service group come from the property bean. The handler is
        // whichever FailureHandler bean exists, either the one above or one the application
        // defined.
        return new GlobalTransactionScanner(seataProperties.getApplicationId()
                , seataProperties.getTxServiceGroup()
                , failureHandler);
    }

    /***
     * 自動創建SeataAutoDataSourceProxyCreator，
     * 未配置排除清單時使用預設排除的DataSource類
     */
    @Bean(BEAN_NAME_SEATA_AUTO_DATA_SOURCE_PROXY_CREATOR)
    @DependsOn({BEAN_DW_SEATAPROPERTY_CONFIGURATION})
    @ConditionalOnMissingBean(SeataAutoDataSourceProxyCreator.class)
    @ConditionalOnExpression("!${seata.dynamicDatasource.enabled:false}")
    public SeataAutoDataSourceProxyCreator seataAutoDataSourceProxyCreator(DWSeataPropertyConfiguration seataProperties) {
        // Skipped entirely when seata.dynamicDatasource.enabled is true. These data-source class
        // names are excluded from auto-proxying by default. A non-empty configured list replaces
        // the defaults rather than adding to them, while a null or empty list keeps them.
        String[] excludesDsNames= new String[]{DWSeataConstants.TX_AWARE_DS_PROXY_CLAZZ,
                DWSeataConstants.HIKARI_DS_PROXY_CLAZZ,
                DWSeataConstants.MULTI_APP_ROUTING_PROXY_CLAZZ};

        if(!ArrayUtils.isEmpty(seataProperties.getExcludesForAutoProxying())){
            excludesDsNames = seataProperties.getExcludesForAutoProxying();
        }

        // The JDK-proxy flag and the proxy mode are passed straight from the property bean.
        return new SeataAutoDataSourceProxyCreator(
                seataProperties.isUseJdkProxy()
                , excludesDsNames
                , seataProperties.getDataSourceProxyMode());
    }

    /**
     * 只有clean功能啟用才會將自訂dwSeataNoticeHandler加入到spring容器
     */
    @Bean(BEAN_DW_SEATA_NOTICE_HANDLER)
    @DependsOn({BEAN_DW_DATASOURCE_PROPERTIES, BEAN_DW_HTTP_PROPERTIES})
    @ConditionalOnMissingBean(DWSeataNoticeHandler.class)
    @ConditionalOnProperty(name = DWSeataConstants.KEY_UNDO_LOG_ENABLED, havingValue = "true", matchIfMissing = false)
    public DWSeataNoticeHandler newDWSeataNoticeHandler(
            @Qualifier(BEAN_DW_DATASOURCE_PROPERTIES)
            DWDaoDataSourceProperties dataSourceProperties
            , @Qualifier(BEAN_DW_HTTP_PROPERTIES)
            DWHttpClientProperties httpClientProperties) {
        // Both values are read here rather than from injected properties, so they come from
        // DWApplicationConfigUtils.
        String appId = DWApplicationConfigUtils.getProperty("appId");
        String seataMonitorUrl = DWApplicationConfigUtils.getProperty("seataMonitorUrl");

        // A missing value throws NullPointerException during bean creation and stops startup; an
        // empty string passes this check.
        Objects.requireNonNull(appId, "Property 'appId' is required");
        Objects.requireNonNull(seataMonitorUrl, "Property 'seataMonitorUrl' is required");

        // This is a third, independent pool, and it is null when DB_ENABLED is not true or dbUrl
        // is blank. The handler receives it as is.
        DataSource basicDataSource = createDwBasicDataSource(dataSourceProperties);
        CloseableHttpClient httpClient = createHttpClient(httpClientProperties);
        DWSeataNoticeHandler noticeHandler = new DWSeataNoticeHandler(httpClient
                , basicDataSource
                , seataMonitorUrl
                , appId);
        // Registers the handler in the static scheduler before the bean is returned, so the
        // scheduler holds the same instance the container manages.
        DWSeataNoticeScheduler.setNoticeHandler(noticeHandler);
        return noticeHandler;
    }

    /**
     * Runs when this configuration bean is destroyed, and calls cleanUp even when the notice
     * handler was never created because cleaning was disabled.
     */
    @PreDestroy
    public void onDestroy() throws Exception {
        LOGGER.info("DWSeataNoticeScheduler cleaning up.");
        DWSeataNoticeScheduler.cleanUp();
        LOGGER.info("DWSeataNoticeScheduler clean up complete.");
    }

    /**
     * Unlike most beans here, the filter has no missing-bean condition and is always created while
     * this configuration is active.
     */
    @Bean("dw-seata-context-filter")
    public DWSeataContextFilter seataContextFilter(){
        return new DWSeataContextFilter();
    }

    /**
     * 註冊dw-seata-context-filter，攔截所有路徑，order為SEATA_CONTEXT_FILTER_ORDER
     */
    @Bean("dw-seata-context-filter-reg")
    public FilterRegistrationBean<DWSeataContextFilter> seataContextFilterRegBean(
            @Qualifier("dw-seata-context-filter") DWSeataContextFilter seataContextFilter){
        FilterRegistrationBean<DWSeataContextFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(seataContextFilter);
        registration.addUrlPatterns("/*");
        registration.setOrder(SEATA_CONTEXT_FILTER_ORDER);
        return registration;
    }

    @Bean("dw-seata-consumer-http-aop")
    public DefaultPointcutAdvisor dwSeataConsumerHttpRequestAop(){
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Matches execute on both the Apache HttpClient 4 interface and the HttpClient 5 classic
        // interface, so either client API goes through the interceptor.
        pointcut.setExpression("execution(* org.apache.http.client.HttpClient.execute(..))" +
                " || execution(* org.apache.hc.client5.http.classic.HttpClient.execute(..))");
        DWSeataCustomizeHttpRequestInterceptor interceptor = new DWSeataCustomizeHttpRequestInterceptor();

        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor();
        advisor.setPointcut(pointcut);
        advisor.setAdvice(interceptor);

        return advisor;
    }

    private CloseableHttpClient createHttpClient(DWHttpClientProperties httpClientProperties) {
        // A null argument falls back to a default DWHttpClientProperties, so pool and timeout
        // settings always come from some instance.
        if (httpClientProperties == null) {
            httpClientProperties = new DWHttpClientProperties();
        }

        // Set connection pool
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // Caps total pooled connections and connections per route; idle connections are
        // revalidated once they have been inactive longer than the configured interval.
        connectionManager.setMaxTotal(httpClientProperties.getMaxTotal());
        connectionManager.setDefaultMaxPerRoute(httpClientProperties.getDefaultMaxPerRoute());
        connectionManager.setValidateAfterInactivity(httpClientProperties.getValidateAfterInactivity());

        // Set connection timeout, read timeout
        // Unit: milliseconds
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(httpClientProperties.getConnectTimeout())
                .setConnectionRequestTimeout(httpClientProperties.getConnectionRequestTimeout())
                .setSocketTimeout(httpClientProperties.getSocketTimeout())
                .build();

        // 建構HttpClient
        return HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    /**
     * Returns null unless DB_ENABLED parses to true and dbUrl has text. Each call builds a new,
     * unshared pool, so every caller owns its own connections.
     */
    private DataSource createDwBasicDataSource(DWDaoDataSourceProperties dataSourceProperties) {
        boolean dbEnabled = false;
        if (StringUtils.hasText(DWApplicationConfigUtils.getProperty(DWSeataConstants.DB_ENABLED))) {
            dbEnabled = Boolean.parseBoolean(DWApplicationConfigUtils.getProperty(DWSeataConstants.DB_ENABLED));
        }

        if (!dbEnabled || !StringUtils.hasText(dataSourceProperties.getDbUrl())) {
            return null;
        }

        String driverClassName = dataSourceProperties.getJdbcDriverClassName();
        String dbUrl = dataSourceProperties.getDbUrl();
        String dbUsername = dataSourceProperties.getDbUsername();
        String dbPassword = dataSourceProperties.getDbPassword();
        String dbPasswordEncryptionKey = dataSourceProperties.getDbPasswordEncryptionKey();
        // The stored password is AES-decoded only when the encryption key has non-whitespace text;
        // otherwise it is used as written.
        if (dbPasswordEncryptionKey != null && !"".equals(dbPasswordEncryptionKey.trim())) {
            dbPassword = AESUtil.decode(dbPassword, dbPasswordEncryptionKey);
        }

        int dbConnectionInitialSize = dataSourceProperties.getDbConnectionInitialSize();
        int dbConnectionMinIdle = dataSourceProperties.getDbConnectionMinIdle();
        // Only max idle is nullable, so it alone can be left unset in properties.
        Integer dbConnectionMaxIdle = dataSourceProperties.getDbConnectionMaxIdle();
        int dbConnectionMaxTotal = dataSourceProperties.getDbConnectionMaxTotal();
        int dbConnectionMaxWaitMillis = dataSourceProperties.getDbConnectionMaxWaitMillis();

        DWBasicDataSource basicDataSource = new DWBasicDataSource();
        basicDataSource.setDriverClassName(driverClassName);
        basicDataSource.setUrl(dbUrl);
        basicDataSource.setUsername(dbUsername);
        basicDataSource.setPassword(dbPassword);
        basicDataSource.setInitialSize(dbConnectionInitialSize);
        basicDataSource.setMinIdle(dbConnectionMinIdle);
        // An unset max idle falls back to max total; for example, max total 20 with no max idle
        // keeps up to 20 idle connections instead of closing them.
        if (dbConnectionMaxIdle != null) {
            basicDataSource.setMaxIdle(dbConnectionMaxIdle);
        } else {
            basicDataSource.setMaxIdle(dbConnectionMaxTotal);
        }
        basicDataSource.setMaxTotal(dbConnectionMaxTotal);
        basicDataSource.setMaxWaitMillis(dbConnectionMaxWaitMillis);

        return basicDataSource;
    }

}
