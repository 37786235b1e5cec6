/*
 * Checks how settings flow in. DWSeataPropertyConfiguration copies seata.* keys into system
 * properties, and several of them also appear without the seata. prefix, though seata.saga.enabled
 * does not. The saga properties parse their keys, and DWDtxAutoConfiguration builds the failure
 * handler, notice handler and connection pool according to the application config. withConfig
 * edits the shared application config for one check only and restores it afterwards, so tests do
 * not see each other's edits.
 */
package com.drarenor.app.sql.transaction.seata;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.dao.properties.DWDaoDataSourceProperties;
import com.drarenor.app.sql.transaction.seata.config.DWDtxAutoConfiguration;
import com.drarenor.app.sql.transaction.seata.config.DWSeataSagaAutoConfiguration;
import com.drarenor.app.sql.transaction.seata.plugins.DWSeataCache;
import com.drarenor.app.sql.transaction.seata.plugins.failurehandler.DWSeataFailureHandlerImpl;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaDBStateMachineConfig;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaProperties;
import com.drarenor.http.client.DWHttpClientProperties;

import io.seata.tm.api.DefaultFailureHandlerImpl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.DWBasicDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Settings: seata.* keys as system properties, the saga keys, and the configuration's branches on
 * the application config (changed for one check, then restored).
 */
class DWSeataSettingsTest {

    /**
     * As in the application: the seata.* settings reach the system properties before Seata reads them.
     */
    @BeforeAll
    static void seataSettings() {
        new DWSeataPropertyConfiguration();
    }

    /**
     * keysAndValues must come in key-then-value pairs, and a null value removes the key instead of
     * setting it.
     */
    static void withConfig(Executable check, String... keysAndValues) throws Throwable {
        Properties config = DWApplicationConfigUtils.getProperties();
        // The clone snapshots every entry before any change. The finally block clears and refills
        // the same Properties object in place, so anything holding this instance sees the restored
        // values.
        Properties saved = (Properties) config.clone();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                if (keysAndValues[i + 1] == null) {
                    config.remove(keysAndValues[i]);
                } else {
                    config.setProperty(keysAndValues[i], keysAndValues[i + 1]);
                }
            }
            check.execute();
        } finally {
            config.clear();
            config.putAll(saved);
        }
    }

    @Test
    void seataKeysBecomeSystemProperties() {
        DWSeataPropertyConfiguration configuration = new DWSeataPropertyConfiguration();
        assertThat(System.getProperty("seata.service.default.grouplist")).isEqualTo("127.0.0.1:8091");
        assertThat(System.getProperty("service.default.grouplist")).isEqualTo("127.0.0.1:8091");
        assertThat(System.getProperty("config.type")).isEqualTo("file");
        assertThat(System.getProperty("registry.type")).isEqualTo("file");
        assertThat(System.getProperty("seata.saga.enabled")).isEqualTo("true");
        assertThat(System.getProperty("saga.enabled")).isNull();
        assertThat(configuration.getApplicationId()).isEqualTo("dw-seata-example");
        assertThat(configuration.getTxServiceGroup()).isEqualTo("dw_seata_example_group");
        // setApplicationId returns the configuration itself, so it chains straight into
        // getApplicationId.
        assertThat(configuration.setApplicationId("own-app").getApplicationId()).isEqualTo("own-app");

        // The map constructor also writes its entries as system properties, with keys kept exactly
        // as given.
        new DWSeataPropertyConfiguration(Map.of("dw.settings.test", "set"));
        assertThat(System.getProperty("dw.settings.test")).isEqualTo("set");
    }

    @Test
    void seataEnabledReadsBooleanWords() throws Throwable {
        // Each pair is a raw config value and the expected Boolean. 'yes' counts as true, and null
        // removes the key, which reads as false.
        String[][] cases = {{"true", "true"}, {"yes", "true"}, {"false", "false"}, {null, "false"}};
        for (String[] c : cases) {
            withConfig(() -> assertThat(DWSeataUtils.getSeataEnabled()).as(c[0]).isEqualTo(Boolean.valueOf(c[1])), "seata.enabled", c[0]);
        }
    }

    @Test
    void sagaKeysAreParsedAndHandedToTheStateMachineConfig() throws Throwable {
        // A blank resources value reads as null, and numbers and booleans are parsed from strings.
        // basePackage is not set here and comes from the test configuration. The
        // auto-configuration copies the parsed values onto the state machine config, here 30 and
        // branch registration on.
        withConfig(() -> {
            DWSeataSagaProperties properties = new DWSeataSagaProperties();
            assertThat(properties.getResources()).isNull();
            assertThat(properties.getEnableAsync()).isFalse();
            assertThat(properties.getServiceInvokeTimeout()).isEqualTo(30);
            assertThat(properties.getBasePackage()).isEqualTo("com.drarenor.example");
            DWSeataSagaDBStateMachineConfig config = new DWSeataSagaAutoConfiguration().dwSeataSagaDBStateMachineConfig(properties);
            assertThat(config.isEnableAsync()).isFalse();
            assertThat(config.getServiceInvokeTimeout()).isEqualTo(30);
            assertThat(config.isSagaBranchRegisterEnable()).isTrue();
        }, "seata.saga.resources", " ", "seata.saga.enableAsync", "false", "seata.saga.serviceInvokeTimeout", "30",
                "seata.saga.sagaBranchRegisterEnable", "true");

        // The timeout must be a bare number: '30s' makes the constructor throw
        // NumberFormatException instead of falling back to a default.
        withConfig(() -> assertThatThrownBy(DWSeataSagaProperties::new).isInstanceOf(NumberFormatException.class),
                "seata.saga.transOperationTimeout", "30s");
    }

    @Test
    void failureHandlerFollowsCleaningAndCachesTheUndoLogDataSource() throws Throwable {
        // DWSeataCache is static, so the undo-log data source already cached is saved first. The
        // last call in finally puts it back and also expects the DW handler under the normal
        // config.
        DWDtxAutoConfiguration configuration = new DWDtxAutoConfiguration();
        DataSource cached = DWSeataCache.getGlobalDataSource("seataUndoLogDataSource");
        DataSource basic = new DWBasicDataSource();
        DataSource own = new DWBasicDataSource();
        try {
            // With seata.cleanUndoLog.enabled removed, Seata's DefaultFailureHandlerImpl is
            // returned and the global clean flag ends up false.
            withConfig(() -> assertThat(configuration.failureHandler(null, null).getClass()).isEqualTo(DefaultFailureHandlerImpl.class),
                    "seata.cleanUndoLog.enabled", null);
            assertThat(DWSeataCache.isGlobalCleanEnabled()).isFalse();
            // With cleaning back on, the first data source is cached when the second argument is
            // null. A non-null second argument is cached in its place.
            configuration.failureHandler(basic, null);
            assertThat(DWSeataCache.getGlobalDataSource("seataUndoLogDataSource")).isSameAs(basic);
            configuration.failureHandler(basic, own);
            assertThat(DWSeataCache.getGlobalDataSource("seataUndoLogDataSource")).isSameAs(own);
        } finally {
            assertThat(configuration.failureHandler(cached, null)).isInstanceOf(DWSeataFailureHandlerImpl.class);
        }
    }

    @Test
    void noticeHandlerNeedsAppIdAndMonitorUrl() throws Throwable {
        DWDtxAutoConfiguration configuration = new DWDtxAutoConfiguration();
        // Each run removes one required key and expects a NullPointerException naming it; removing
        // seataMonitorUrl gives "Property 'seataMonitorUrl' is required".
        for (String key : new String[]{"appId", "seataMonitorUrl"}) {
            withConfig(() -> assertThatThrownBy(() -> configuration.newDWSeataNoticeHandler(new DWDaoDataSourceProperties(), new DWHttpClientProperties()))
                    .isInstanceOf(NullPointerException.class).hasMessage("Property '" + key + "' is required"), key, null);
        }
    }

    @Test
    void basicDataSourceFollowsTheDatabaseSettings() throws Throwable {
        DWDtxAutoConfiguration configuration = new DWDtxAutoConfiguration();
        DWDaoDataSourceProperties properties = new DWDaoDataSourceProperties();
        // dbEnabled false or a blank dbUrl yields no pool at all.
        withConfig(() -> assertThat(configuration.dwBasicDataSource(properties)).isNull(), "dbEnabled", "false");
        withConfig(() -> assertThat(configuration.dwBasicDataSource(properties)).isNull(), "dbUrl", " ");
        // maxIdle follows dbConnectionMaxTotal, 13 here, unless dbConnectionMaxIdle is set, in
        // which case its value, 5, is used.
        withConfig(() -> assertThat(((BasicDataSource) configuration.dwBasicDataSource(properties)).getMaxIdle()).isEqualTo(13),
                "dbConnectionMaxTotal", "13");
        withConfig(() -> assertThat(((BasicDataSource) configuration.dwBasicDataSource(properties)).getMaxIdle()).isEqualTo(5),
                "dbConnectionMaxTotal", "13", "dbConnectionMaxIdle", "5");

        // The password is encrypted here with AES/ECB/PKCS5Padding under a 16-character key and
        // then Base64-encoded. The pool must end up holding the plain password, so dbPassword has
        // to be decrypted with dbPasswordEncryptionKey.
        String key = "0123456789abcdef";
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("secret".getBytes(StandardCharsets.UTF_8)));
        withConfig(() -> assertThat(((BasicDataSource) configuration.dwBasicDataSource(properties)).getPassword()).isEqualTo("secret"),
                "dbPassword", encrypted, "dbPasswordEncryptionKey", key);
    }
}
