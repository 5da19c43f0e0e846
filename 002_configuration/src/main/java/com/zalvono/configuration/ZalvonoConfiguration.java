package com.zalvono.configuration;

import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

/**
 * Interface for retrieving configuration information.
 */
public interface ZalvonoConfiguration {

  /**
   * Determines whether a specified CharSequence is whitespace, empty ("") or null.
   *
   * @param value The String to check or null.
   * @return true if the string is null, empty or whitespace, otherwise false if not.
   */
  static boolean isBlank(CharSequence value) {
    int strLen;
    if (value == null || (strLen = value.length()) == 0) {
      return true;
    }

    for (int i = 0; i < strLen; i++) {
      if (!Character.isWhitespace(value.charAt(i))) {
        return false;
      }
    }

    return true;
  }

  static boolean isNotBlank(CharSequence charSequence) {
    return !isBlank(charSequence);
  }

  static URI[] parseURIs(String name, String value, StringBuilder errors, String... allowedSchemes) {
    // Entries are split on a comma plus any following whitespace, so "a, b,c" gives three entries.
    // A null value throws.
    String[] uriStrings = value.split(",\\s*");
    var uris = new URI[uriStrings.length];

    for (int i = 0; i < uriStrings.length; i++) {
      try {
        uris[i] = URI.create(uriStrings[i]);
        boolean found = false;
        for (String allowedScheme : allowedSchemes) {
          // Scheme matching ignores case. A relative URI has a null scheme, which throws here and
          // is caught below, where it is reported as an invalid URI.
          if (uris[i].getScheme().equalsIgnoreCase(allowedScheme)) {
            found = true;
            break;
          }
        }

        // An entry with a disallowed scheme is reported but still kept in the returned array.
        if (!found) {
          errors.append("  - The URI setting [").append(name).append("] contains an invalid URI [")
                .append(uriStrings[i]).append("]. The only allowed URI schemes are ").append(Arrays.asList(allowedSchemes)).append("\n");
        }
      } catch (Exception e) {
        // An entry that cannot be parsed leaves null in its slot. Callers must check the errors
        // before using the array.
        errors.append("  - The URI setting [").append(name).append("] contains an invalid URI [")
              .append(uriStrings[i]).append("]\n");
      }
    }

    return uris;
  }

  String authenticationToken();

  /**
   * @return the directory from which the configuration file was loaded
   */
  Path configurationDirectory();

  /**
   * @return the path of the configuration file.
   */
  Path configurationFile();

  /**
   * @return The configured database connection idle timeout.
   */
  long databaseConnectionIdleTimeout();

  /**
   * @return The configured database connection maximum lifetime.
   */
  long databaseConnectionMaxLifetime();

  /**
   * @return The configured database connections that are setup and kept ready to be handed out to callers.
   */
  int databaseConnectionMinimumIdle();

  /**
   * @return The configured database connection timeout.
   */
  long databaseConnectionTimeout();

  /**
   * @return The configured database health check milliseconds.
   */
  String databaseHealthCheckMilliseconds();

  /**
   * @return The configured database connection pool maximum size.
   */
  int databaseMaximumPoolSize();

  /**
   * @return The configured default MySQL connector version.
   */
  String databaseMySQLConnectorVersion();

  /**
   * @return The configured MySQL enforce UTF-8 boolean.
   */
  boolean databaseMySQLEnforceUTF8();

  /**
   * @return The configured database password.
   */
  String databasePassword();

  /**
   * @return The configured database root password.
   */
  String databaseRootPassword();

  /**
   * @return The configured database root username.
   */
  String databaseRootUsername();

  /**
   * @return The configured database transaction isolation level.
   */
  String databaseTransactionIsolation();

  /**
   * @return the JDBC URL of the database.
   */
  String databaseURL();

  /**
   * @return the username for the database.
   */
  String databaseUsername();

  /**
   * Removes the given keys from the configuration file and reloads. Returns false only when the
   * file cannot be read or written.
   */
  boolean delete(String... keys);

  /**
   * @return the root of the application
   */
  Path homeDirectory();

  /**
   * @return the license or null
   */
  String license();

  /**
   * @return the licenseId or null.
   */
  String licenseId();

  /**
   * @return The Properties object backing the configuration.
   */
  Properties properties();

  /**
   * @return the prefix for the properties.
   */
  String propertyPrefix();

  /**
   * @return the proxy host or null.
   */
  String proxyHost();

  /**
   * @return the proxy password or null.
   */
  String proxyPassword();

  /**
   * @return the proxy port or -1.
   */
  int proxyPort();

  /**
   * @return the proxy username or null.
   */
  String proxyUsername();

  /**
   * Reloads the configuration settings by re-initializing them.
   */
  void reload();

  Map<String, String> searchIndexConfiguration();

  /**
   * @return An array of URIs for the search servers.
   */
  URI[] searchServers();

  /**
   * @return The configured search sniffer setting or false.
   */
  boolean searchSniffer();

  /**
   * @return true if the application should run in silent mode.
   */
  boolean silentMode();

  /**
   * Replaces the values of existing keys and appends unknown keys to the file, then reloads.
   * Returns false only when the file cannot be read or written.
   */
  boolean update(Map<String, Object> keyValues);

  class KeyValue {

    public final String key;

    public final String value;

    public KeyValue(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }
}
