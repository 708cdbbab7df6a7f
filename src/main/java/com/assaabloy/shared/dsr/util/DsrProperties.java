/*
 * Loads dsr.properties once in the constructor and answers lookups by checking system properties
 * first and the file second, trimming the value and expanding ${NAME} placeholders. The typed
 * getters all go through getProperty, treat a missing or empty value as not given, and have
 * overloads that fall back to a default. A missing resource only logs a warning, but an I/O error
 * while reading it makes construction fail.
 */
package com.assaabloy.shared.dsr.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The router's settings: the classpath resource dsr.properties, read when the instance is made.
 * A Java system property of the same name overrides a value from the file.
 */
public class DsrProperties {

    private static final Logger LOGGER = LogManager.getLogger(DsrProperties.class);

    static final String RESOURCE_NAME = "dsr.properties";

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private final Properties properties = new Properties();

    public DsrProperties() {
        // The thread's context class loader is tried first so the resource is looked up where the
        // running application sees it; the class's own loader is the fallback when the thread has
        // none.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = DsrProperties.class.getClassLoader();
        }
        // Try-with-resources closes the stream and skips closing when it is null, so a missing
        // resource reaches the warning branch without error.
        try (InputStream in = classLoader.getResourceAsStream(RESOURCE_NAME)) {
            if (in == null) {
                LOGGER.warn("No " + RESOURCE_NAME + " on the classpath; only system properties are used");
            } else {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read " + RESOURCE_NAME, e);
        }
    }

    /**
     * Returns the value, trimmed, or null when the setting is not given.
     */
    public String getProperty(String key) {
        // For example, with -Dkey=a on the command line and key=b in the file, the result is "a".
        String value = System.getProperty(key);
        if (value == null) {
            value = properties.getProperty(key);
        }
        // Trimming happens before placeholders are expanded, so whitespace inside a substituted
        // value is kept.
        return value == null ? null : resolve(value.trim());
    }

    /**
     * Replaces ${NAME} with the system property or environment variable NAME (e.g. ${DSR_HOME}).
     */
    private static String resolve(String value) {
        Matcher matcher = PLACEHOLDER.matcher(value);
        StringBuffer resolved = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            // A system property of that name wins over the environment variable of the same name;
            // the environment is read even when the property exists.
            String replacement = System.getProperty(name, System.getenv(name));
            // An unknown name leaves the ${NAME} text in place. quoteReplacement keeps a '$' or
            // '\' in a value from being read as a group reference. For example, with
            // DSR_HOME=/data, "${DSR_HOME}/conf" becomes "/data/conf".
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(replacement == null ? matcher.group() : replacement));
        }
        matcher.appendTail(resolved);
        return resolved.toString();
    }

    /**
     * The default applies only when no value is found at all; an empty value from the file is
     * returned as empty and is not replaced.
     */
    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Returns null when the setting is not given.
     */
    public Boolean getBoolean(String key) {
        String value = getProperty(key);
        // Boolean.valueOf gives true only for "true" in any letter case, so other non-empty text
        // such as "yes" gives false rather than null.
        return isBlank(value) ? null : Boolean.valueOf(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = getBoolean(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Returns null when the setting is not given.
     */
    public Integer getInteger(String key) {
        String value = getProperty(key);
        if (isBlank(value)) {
            return null;
        }
        try {
            // Only an optional sign followed by digits parses, so "1.5" or a value outside the int
            // range throws.
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            // The exception is rethrown with the key in its message so the failing setting can be
            // identified.
            throw new NumberFormatException("Setting " + key + " is not an integer: " + value);
        }
    }

    public int getInteger(String key, int defaultValue) {
        Integer value = getInteger(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Returns null when the setting is not given.
     */
    public Long getLong(String key) {
        String value = getProperty(key);
        if (isBlank(value)) {
            return null;
        }
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Setting " + key + " is not a number: " + value);
        }
    }

    public long getLong(String key, long defaultValue) {
        Long value = getLong(key);
        return value == null ? defaultValue : value;
    }

    private static boolean isBlank(String value) {
        // Values made only of whitespace have already been trimmed to empty by getProperty, so
        // they count as not given too.
        return value == null || value.isEmpty();
    }
}
