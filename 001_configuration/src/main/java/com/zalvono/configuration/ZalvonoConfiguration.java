/*
 * Declares the accessors every configuration provides, with delete, update and reload for changing
 * and re-reading the stored settings. It also supplies static helpers: a blank check and a parser
 * that turns a comma-separated list into URIs while collecting error lines instead of throwing.
 * KeyValue is an immutable pair of strings.
 */
package com.zalvono.configuration;

import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public interface ZalvonoConfiguration {
  /**
   * True for null, for an empty sequence, or when every character passes Character.isWhitespace;
   * for example, " \t" gives true and " a" gives false.
   */
  static boolean isBlank(final CharSequence cs) {
    int strLen;
    if (cs == null || (strLen = cs.length()) == 0) {
      return true;
    }
    for (int i = 0; i < strLen; i++) {
      if (!Character.isWhitespace(cs.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  static boolean isNotBlank(final CharSequence cs) {
    return !isBlank(cs);
  }

  static URI[] parseURIs(String name, String value, StringBuilder errors, String... allowedSchemes) {
    String[] parts = value.split(",\\s*");
    URI[] uris = new URI[parts.length];
    for (int i = 0; i < parts.length; i++) {
      try {
        // A part with no scheme makes getScheme return null, and the resulting exception is caught
        // below and reported as an invalid URI.
        uris[i] = URI.create(parts[i]);
        boolean matched = false;
        for (String allowedScheme : allowedSchemes) {
          if (uris[i].getScheme().toLowerCase().equals(allowedScheme.toLowerCase())) {
            matched = true;
            break;
          }
        }

        // A URI with a disallowed scheme is reported but still kept in the returned array.
        if (!matched) {
          errors.append("  - The URI setting [").append(name).append("] contains an invalid URI [")
                .append(parts[i]).append("]. The only allowed URI schemes are ")
                .append(Arrays.asList(allowedSchemes))
                .append("\n");
        }
      } catch (Exception e) {
        // When URI.create fails, that array slot stays null, so the result can hold nulls whenever
        // errors were appended.
        errors.append("  - The URI setting [").append(name).append("] contains an invalid URI [")
              .append(parts[i]).append("]\n");
      }
    }

    return uris;
  }

  String authenticationToken();

  Path configurationDirectory();

  Path configurationFile();

  long databaseConnectionIdleTimeout();

  long databaseConnectionMaxLifetime();

  int databaseConnectionMinimumIdle();

  long databaseConnectionTimeout();

  String databaseHealthCheckMilliseconds();

  int databaseMaximumPoolSize();

  String databaseMySQLConnectorVersion();

  boolean databaseMySQLEnforceUTF8();

  String databasePassword();

  String databaseRootPassword();

  String databaseRootUsername();

  String databaseTransactionIsolation();

  String databaseURL();

  String databaseUsername();

  boolean delete(String... keys);

  Path homeDirectory();

  UUID licenseId();

  Properties properties();

  String propertyPrefix();

  void reload();

  String[] searchIndexNames();

  URI[] searchServers();

  boolean silentMode();

  boolean update(Map<String, Object> values);

  class KeyValue {
    public final String key;

    public final String value;

    public KeyValue(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }
}
