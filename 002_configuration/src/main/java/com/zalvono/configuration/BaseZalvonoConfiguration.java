/*
 * Holds the shared configuration state: a Properties table plus three text buffers that collect
 * error, info and warning messages. resolveProperty hands out a PropertyResolver bound to that
 * state. A caller configures the resolver with chained with* calls, then reads one value through
 * an as* method. Each read looks for a value in the environment, then in Java system properties,
 * then in the properties table. Most bad input is recorded as a line in errors and answered with
 * null, -1 or false rather than thrown; asJSON and resolve with no names do throw.
 */
package com.zalvono.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class BaseZalvonoConfiguration implements ZalvonoConfiguration {

  /**
   * Each message is one line that starts with "  - " and ends with a newline; warnings and infos
   * follow the same format.
   */
  public final StringBuilder errors = new StringBuilder();

  public final StringBuilder infos = new StringBuilder();

  public final Properties properties = new Properties();

  public final StringBuilder warnings = new StringBuilder();

  @Override
  public Properties properties() {
    return properties;
  }

  /**
   * Each call makes a fresh resolver, so names and defaults from an earlier resolver never carry
   * over. The buffers and properties are shared, not copied.
   */
  protected PropertyResolver resolveProperty() {
    return new PropertyResolver(errors, infos, properties, warnings);
  }

  public static class PropertyResolver {
    private final List<String> deprecatedNames;

    private final StringBuilder errors;

    private final StringBuilder infos;

    private final List<String> names;

    private final Properties properties;

    private final StringBuilder warnings;

    /**
     * A default never set through its with* method keeps its Java zero value: false, null or 0.
     */
    private boolean defaultBooleanValue;

    private Class<?> defaultClassValue;

    private Enum<?> defaultEnumValue;

    private int defaultIntValue;

    private Object defaultJSONValue;

    private long defaultLongValue;

    private String defaultStringValue;

    private URI[] defaultURIValues;

    /**
     * When true, every value found is also recorded in infos.
     */
    private boolean logOverride;

    private boolean required;

    public PropertyResolver(StringBuilder errors, StringBuilder infos, Properties properties, StringBuilder warnings) {
      this.deprecatedNames = new ArrayList<>();
      this.errors = errors;
      this.infos = infos;
      this.names = new ArrayList<>();
      this.properties = properties;
      this.warnings = warnings;
    }

    /**
     * Only the exact text true or false passes the check, but Boolean.parseBoolean ignores case.
     * So TRUE records an error and still returns true, while yes records an error and returns
     * false.
     */
    public boolean asBoolean() {
      KeyValue value = resolve();
      if (value.value == null) {
        return defaultBooleanValue;
      }

      if (!(value.value.equals("true") || value.value.equals("false"))) {
        errors.append("  - The configuration property [")
              .append(value.key)
              .append("] of [")
              .append(value.value)
              .append("] is not valid. It must be either [true] or [false].\n");
      }

      return Boolean.parseBoolean(value.value);
    }

    /**
     * Reads the file named by the value as an X.509 certificate and returns its public key. It
     * returns null when the value is unset, the path is not a regular file, or loading fails; only
     * the last two record an error.
     */
    public Key asCertificate() {
      KeyValue value = resolve();
      if (value.value == null) {
        return null;
      }

      Path path = Paths.get(value.value);
      if (!Files.isRegularFile(path)) {
        errors.append("  - The certificate setting [")
              .append(value.key)
              .append("] does not reference a valid file")
              .append("\n");
        return null;
      }

      try {
        byte[] bytes = Files.readAllBytes(path);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Certificate certificate = factory.generateCertificate(new ByteArrayInputStream(bytes));
        return certificate.getPublicKey();
      } catch (IOException e) {
        errors.append("  - Unable to load certificate file due to an IO error. Please contact Zalvono support for assistance")
              .append("\n");
      } catch (CertificateException e) {
        errors.append("  - Unable to load certificate file because the X.509 encoding is not available on this server. Please contact Zalvono support for assistance")
              .append("\n");
      }

      return null;
    }

    /**
     * An unset value gives the default. A class name not on the classpath records an error and
     * returns null, not the default.
     */
    public Class<?> asClass() {
      KeyValue value = resolve();
      if (value.value == null) {
        return defaultClassValue;
      }

      try {
        return Class.forName(value.value);
      } catch (ClassNotFoundException e) {
        // Error will be printed below
      }

      errors.append("  - The class setting [")
            .append(value.key)
            .append("] with a value of [")
            .append(value.value)
            .append("] is not valid because that class does not exist in the classpath")
            .append("\n");

      return null;
    }

    /**
     * Matching is case-sensitive against name(), so Database does not match database. No match
     * records an error and returns null.
     */
    public <T extends Enum<T>> T asEnum(Class<T> kind) {
      T match = null;
      KeyValue value = resolve();
      if (value.value == null) {
        // Unchecked cast; the default is returned as given.
        return (T) defaultEnumValue;
      }

      for (T enumConstant : kind.getEnumConstants()) {
        if (enumConstant.name().equals(value.value)) {
          match = enumConstant;
          break;
        }
      }

      if (match == null) {
        errors.append("  - Invalid value [")
              .append(value.value)
              .append("] for the [")
              .append(value.key)
              .append("] configuration property.\n");
      }

      return match;
    }

    /**
     * Text that is not an int, including out-of-range text such as 3000000000, records an error
     * and returns -1. The message quotes defaultIntValue as its example.
     */
    public int asInt() {
      KeyValue value = resolve();
      if (value.value == null) {
        return defaultIntValue;
      }

      try {
        return Integer.parseInt(value.value);
      } catch (NumberFormatException e) {
        // Error messaging below
      }

      errors.append("  - The configuration property [")
            .append(value.key)
            .append("] of [")
            .append(value.value)
            .append("] is not valid. It must be an integer value such as [")
            .append(defaultIntValue)
            .append("].\n");
      return -1;
    }

    /**
     * The text is always parsed into a Map, whatever T the caller expects. Malformed JSON throws
     * instead of being recorded in errors.
     */
    public <T> T asJSON() {
      KeyValue value = resolve();
      if (value.value == null) {
        return (T) defaultJSONValue;
      }

      try {
        return (T) new ObjectMapper().readValue(value.value, Map.class);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }

    /**
     * Same rules as asInt: text such as 5s records an error and returns -1.
     */
    public long asLong() {
      KeyValue value = resolve();
      if (value.value == null) {
        return defaultLongValue;
      }

      try {
        return Long.parseLong(value.value);
      } catch (NumberFormatException e) {
        // Error messaging below
      }
      errors.append("  - The configuration property [")
            .append(value.key)
            .append("] of [")
            .append(value.value)
            .append("] is not valid. It must be an integer value such as [")
            .append(defaultLongValue)
            .append("].\n");

      return -1;
    }

    /**
     * The fallback comes from this argument, not from a with* default. The path is not checked for
     * existence.
     */
    public Path asPath(String defaultValue) {
      KeyValue value = resolve();
      if (value.value == null) {
        return defaultValue == null ? null : Paths.get(defaultValue);
      }
      return Paths.get(value.value);
    }

    /**
     * An unset value yields defaultStringValue through resolve's fallback.
     */
    public String asString() {
      return resolve().value;
    }

    /**
     * Entries are split as parseURIs splits them, so "a, b,c" gives three. Unset gives an empty array.
     */
    public String[] asStrings() {
      KeyValue value = resolve();
      if (value.value == null) {
        return new String[0];
      }

      return value.value.split(",\\s*");
    }

    /**
     * More than one URI records an error but still returns the first. A null or empty result gives
     * null. The message names the first new name even when a deprecated name supplied the value.
     */
    public URI asURI(String... schemas) {
      URI[] uris = asURIs(schemas);
      if (uris != null && uris.length > 1) {
        errors.append("  - The URI setting [")
              .append(names.get(0))
              .append("] contains multiple URIs and should only contain one. The first value will be used.\n");
      }
      return uris == null || uris.length == 0 ? null : uris[0];
    }

    /**
     * Unset returns the default given with withDefaultURIValues, which is null when none was given.
     */
    public URI[] asURIs(String... schemas) {
      KeyValue value = resolve();
      if (value.value == null) {
        return defaultURIValues;
      }

      // Passes the key that actually matched, which may be a deprecated or environment-style name,
      // together with the shared errors buffer.
      return ZalvonoConfiguration.parseURIs(value.key, value.value, errors, schemas);
    }

    /**
     * The outer loop is over sources and the inner loop over keys, so a value in any earlier
     * source beats every later one. Deprecated names are tried before new names within each
     * source. With names [a.b] and deprecated [old], the order is env old, env a.b, system old,
     * system a.b, properties old, properties a.b.
     */
    public KeyValue resolve() {
      if (names.isEmpty()) {
        throw new IllegalStateException("At least one name is required to use the PropertyResolver");
      }

      List<String> keys = Stream.concat(deprecatedNames.stream(), names.stream()).collect(Collectors.toList());
      for (Function<String, KeyValue> resolver : resolvers()) {
        for (String key : keys) {
          KeyValue value = resolver.apply(key);
          // The resolvers turn values that fail isNotBlank into null, so those keys are passed
          // over here.
          if (value.value != null) {
            logOverride(value.key, value.value);

            // Only a hit on a deprecated name adds a warning, and every read that hits it adds
            // another.
            if (deprecatedNames.contains(key)) {
              warnings.append("  - You are using a deprecated configuration property name of [")
                      .append(value.key)
                      .append("]. The new allowed names for that property are ")
                      .append(names)
                      .append("\n");
            }

            return value;
          }
        }
      }

      // A missing required value is recorded under the first new name.
      if (required) {
        errors.append("  - You must provide a value for the [")
              .append(names.get(0))
              .append("] setting.\n");
      }

      // When a string default is set, this value is non-null. The typed as* methods then parse
      // that string instead of returning their own typed defaults, and asInt with a default of 5
      // returns 5.
      return new KeyValue(names.get(0), defaultStringValue);
    }

    /**
     * Each with* method returns this so calls can be chained before one as* read.
     */
    public PropertyResolver withDefaultBooleanValue(boolean defaultBooleanValue) {
      this.defaultBooleanValue = defaultBooleanValue;
      return this;
    }

    public PropertyResolver withDefaultClassValue(Class<?> defaultClassValue) {
      this.defaultClassValue = defaultClassValue;
      return this;
    }

    public PropertyResolver withDefaultEnumValue(Enum<?> defaultEnumValue) {
      this.defaultEnumValue = defaultEnumValue;
      return this;
    }

    public PropertyResolver withDefaultIntValue(int defaultIntValue) {
      this.defaultIntValue = defaultIntValue;
      return this;
    }

    public PropertyResolver withDefaultJSONValue(Object defaultJSONValue) {
      this.defaultJSONValue = defaultJSONValue;
      return this;
    }

    public PropertyResolver withDefaultLongValue(long defaultLongValue) {
      this.defaultLongValue = defaultLongValue;
      return this;
    }

    public PropertyResolver withDefaultStringValue(String defaultStringValue) {
      this.defaultStringValue = defaultStringValue;
      return this;
    }

    public PropertyResolver withDefaultURIValues(URI... defaultURIValues) {
      this.defaultURIValues = defaultURIValues;
      return this;
    }

    /**
     * Calls add to the list, and duplicates are kept.
     */
    public PropertyResolver withDeprecatedNames(String... names) {
      this.deprecatedNames.addAll(Arrays.asList(names));
      return this;
    }

    public PropertyResolver withLogOverride(boolean logOverride) {
      this.logOverride = logOverride;
      return this;
    }

    /**
     * The first name added is used in error messages and as the key of the fallback result.
     */
    public PropertyResolver withNames(String... names) {
      this.names.addAll(Arrays.asList(names));
      return this;
    }

    public PropertyResolver withRequired(boolean required) {
      this.required = required;
      return this;
    }

    private void logOverride(String key, String value) {
      if (logOverride) {
        infos.append("  - Overriding default value of property [")
            .append(key)
            .append("] with value [")
            .append(value)
            .append("]\n");
      }
    }

    private KeyValue resolveConfigurationProperty(String name) {
      String value = properties.getProperty(name);
      return new KeyValue(name, ZalvonoConfiguration.isNotBlank(value) ? value : null);
    }

    /**
     * Tries the exact name first, then an upper-case form with dots and dashes replaced by
     * underscores, so database.url becomes DATABASE_URL. The returned key is the alternate form
     * only when that form found a value.
     */
    private KeyValue resolveEnvironmentProperty(String name) {
      String value = System.getenv(name);

      // If we can't find property, transform it so that it follows the environment variable convention
      String resolvedKey = name;
      if (value == null) {
        String alternateKey = name.toUpperCase().replace('.', '_').replace('-', '_');
        value = System.getenv(alternateKey);
        if (value != null) {
          resolvedKey = alternateKey;
        }
      }

      return new KeyValue(resolvedKey, ZalvonoConfiguration.isNotBlank(value) ? value : null);
    }

    private KeyValue resolveJavaProperty(String name) {
      String value = System.getProperty(name);
      return new KeyValue(name, ZalvonoConfiguration.isNotBlank(value) ? value : null);
    }

    /**
     * Fixes the priority order of the sources: environment, then Java system property, then the
     * properties table.
     */
    private List<Function<String, KeyValue>> resolvers() {
      return Arrays.asList(this::resolveEnvironmentProperty, this::resolveJavaProperty, this::resolveConfigurationProperty);
    }
  }
}
