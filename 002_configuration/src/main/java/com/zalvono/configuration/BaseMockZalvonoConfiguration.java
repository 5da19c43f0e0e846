/*
 * Provides a configuration whose every setting is a public mutable field that its accessor returns
 * directly, so code can set a value by assigning the field. The constructor stores the database
 * name and home directory, points the configuration directory at the home directory, then calls
 * reset. reset picks the database type from the database.type system property and builds a
 * localhost JDBC URL for that type. The persistence methods do nothing: reload is empty, update
 * reports success without storing anything, delete reports failure, and no configuration file
 * backs the values.
 */
package com.zalvono.configuration;

import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class BaseMockZalvonoConfiguration extends BaseZalvonoConfiguration {

  public final String databaseName;

  public final Path homeDirectory;

  public String authenticationToken;

  /**
   * Two minutes in milliseconds, 120000.
   */
  public long databaseConnectionIdleTimeout = TimeUnit.MINUTES.toMillis(2);

  /**
   * Four minutes in milliseconds, 240000.
   */
  public long databaseConnectionMaxLifetime = TimeUnit.MINUTES.toMillis(4);

  public int databaseConnectionMinimumIdle = -1;

  public long databaseConnectionTimeout = TimeUnit.SECONDS.toMillis(2);

  /**
   * Held as text rather than a number, and returned unchanged by databaseHealthCheckMilliseconds.
   */
  public String databaseHealthCheckMilliseconds = "250";

  public int databaseMaximumPoolSize = 10;

  public String databaseMySQLConnectorVersion = "8.0.21";

  public boolean databaseMySQLEnforceUTF8 = false;

  public Path configurationDirectory;

  public String databasePassword;

  public String databaseRootPassword;

  public String databaseRootUsername;

  public String databaseTransactionIsolation = "TRANSACTION_READ_COMMITTED";

  public String databaseType;

  public String databaseURL;

  public String databaseUsername;

  public String license;

  public String licenseId = "0acfd0b0-0687-11e3-8ffd-0800200c9a66";

  public String proxyHost;

  public String proxyPassword;

  public int proxyPort;

  public String proxyUsername;

  /**
   * The accessor returns this same map, so entries a caller adds through
   * searchIndexConfiguration() show up here.
   */
  public Map<String, String> searchIndexConfiguration = new HashMap<>();

  public String propertyPrefix;

  /**
   * Stays null until assigned, and searchServers() returns null in that case.
   */
  public URI[] searchServers;

  public boolean searchSniffer = true;

  public boolean silentMode = false;

  /**
   * databaseName must be assigned before reset runs, because reset builds databaseURL from it.
   */
  public BaseMockZalvonoConfiguration(String databaseName, Path homeDirectory) {
    this.databaseName = databaseName;
    this.homeDirectory = homeDirectory;
    this.configurationDirectory = homeDirectory;
    reset();
  }

  @Override
  public String authenticationToken() {
    return authenticationToken;
  }

  @Override
  public Path configurationDirectory() {
    return configurationDirectory;
  }

  /**
   * No file backs this configuration, so callers get null here.
   */
  @Override
  public Path configurationFile() {
    return null;
  }

  @Override
  public long databaseConnectionIdleTimeout() {
    return databaseConnectionIdleTimeout;
  }

  @Override
  public long databaseConnectionMaxLifetime() {
    return databaseConnectionMaxLifetime;
  }

  @Override
  public int databaseConnectionMinimumIdle() {
    return databaseConnectionMinimumIdle;
  }

  @Override
  public long databaseConnectionTimeout() {
    return databaseConnectionTimeout;
  }

  @Override
  public String databaseHealthCheckMilliseconds() {
    return databaseHealthCheckMilliseconds;
  }

  @Override
  public int databaseMaximumPoolSize() {
    return databaseMaximumPoolSize;
  }

  @Override
  public String databaseMySQLConnectorVersion() {
    return databaseMySQLConnectorVersion;
  }

  @Override
  public boolean databaseMySQLEnforceUTF8() {
    return databaseMySQLEnforceUTF8;
  }

  @Override
  public String databasePassword() {
    return databasePassword;
  }

  @Override
  public String databaseRootPassword() {
    return databaseRootPassword;
  }

  @Override
  public String databaseRootUsername() {
    return databaseRootUsername;
  }

  @Override
  public String databaseTransactionIsolation() {
    return databaseTransactionIsolation;
  }

  @Override
  public String databaseURL() {
    return databaseURL;
  }

  @Override
  public String databaseUsername() {
    return databaseUsername;
  }

  /**
   * Nothing is removed, whatever keys are given.
   */
  @Override
  public boolean delete(String... keys) {
    return false;
  }

  @Override
  public Path homeDirectory() {
    return homeDirectory;
  }

  @Override
  public String license() {
    return license;
  }

  @Override
  public String licenseId() {
    return licenseId;
  }

  @Override
  public String propertyPrefix() {
    return propertyPrefix;
  }

  @Override
  public String proxyHost() {
    return proxyHost;
  }

  @Override
  public String proxyPassword() {
    return proxyPassword;
  }

  @Override
  public int proxyPort() {
    return proxyPort;
  }

  @Override
  public String proxyUsername() {
    return proxyUsername;
  }

  @Override
  public void reload() {
  }

  @Override
  public Map<String, String> searchIndexConfiguration() {
    return searchIndexConfiguration;
  }

  @Override
  public URI[] searchServers() {
    return searchServers;
  }

  @Override
  public boolean searchSniffer() {
    return searchSniffer;
  }

  @Override
  public boolean silentMode() {
    return silentMode;
  }

  /**
   * Reports success but ignores keyValues, so no field changes.
   */
  @Override
  public boolean update(Map<String, Object> keyValues) {
    return true;
  }

  public void reset() {
    authenticationToken = null;
    // An absent property falls back to mysql; a value that is set must be exactly mysql or
    // postgresql for the switch below.
    databaseType = System.getProperty("database.type") == null ? "mysql" : System.getProperty("database.type");
    switch (databaseType) {
      case "mysql":
        databaseURL = "jdbc:mysql://localhost:3306/" + databaseName + "?serverTimezone=UTC&useSSL=false";
        break;
      case "postgresql":
        databaseURL = "jdbc:postgresql://localhost:5432/" + databaseName;
        break;
      default:
        throw new IllegalArgumentException("Invalid database setting [" + databaseType + "]");
    }
    // Both database types get the same dev credentials.
    databaseUsername = "dev";
    databasePassword = "dev";
  }
}
