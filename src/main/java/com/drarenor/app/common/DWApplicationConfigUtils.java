/*
 * Holds the classpath application.properties in one static Properties object, loaded by the static
 * initializer, and answers lookups from it. A missing file leaves it empty, so every lookup gives
 * null or the default. A read failure throws out of the initializer, and after that the class
 * cannot be used.
 */
package com.drarenor.app.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The application's config: the classpath application.properties, read once when the class loads.
 */
public class DWApplicationConfigUtils {

    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = DWApplicationConfigUtils.class.getClassLoader().getResourceAsStream("application.properties")) {
            if (in != null) {
                PROPERTIES.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Properties getProperties() {
        // Returns the shared object itself, so any change a caller makes is seen by every later
        // lookup.
        return PROPERTIES;
    }

    public static String getProperty(String key) {
        return PROPERTIES.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return PROPERTIES.getProperty(key, defaultValue);
    }
}
