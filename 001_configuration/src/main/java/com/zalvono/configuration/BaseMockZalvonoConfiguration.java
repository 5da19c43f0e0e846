/*
 * Supplies configuration values from public fields with fixed defaults instead of reading a file,
 * so callers can set any setting directly and the getters return it unchanged. The constructor
 * records the database name and home directory, uses the home directory as the configuration
 * directory, and then calls reset. reset picks a local JDBC URL from the "database.type" system
 * property and sets fixed credentials. delete, update and reload touch no storage: delete reports
 * false, update reports true, reload does nothing, and configurationFile is null. Being abstract,
 * it is used through a subclass.
 */
package com.zalvono.configuration;

import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * A mock configuration.
 *
 */
public abstract class BaseMockZalvonoConfiguration extends BaseZalvonoConfiguration {
  /**
   * Final and set once by the constructor; reset builds databaseURL from it, so it must be
   * assigned before reset runs.
   */
  public final String databaseName;

  public final Path homeDirectory;

  public String authenticationToken;

  public Path configurationDirectory;

  /**
   * The timing defaults are milliseconds and match the defaults used by the properties-file
   * configuration: 120000 here, 240000 for the max lifetime and 2000 for the connection timeout.
   */
  public long databaseConnectionIdleTimeout = TimeUnit.MINUTES.toMillis(2);

  public long databaseConnectionMaxLifetime = TimeUnit.MINUTES.toMillis(4);

  public int databaseConnectionMinimumIdle = -1;

  public long databaseConnectionTimeout = TimeUnit.SECONDS.toMillis(2);

  public String databaseHealthCheckMilliseconds = "250";

  public int databaseMaximumPoolSize = 10;

  public String databaseMySQLConnectorVersion = "8.0.21";

  public boolean databaseMySQLEnforceUTF8 = false;

  public String databasePassword;

  public String databaseRootPassword;

  public String databaseRootUsername;

  public String databaseTransactionIsolation = "TRANSACTION_READ_COMMITTED";

  public String databaseType;

  public String databaseURL;

  public String databaseUsername;

  public UUID licenseId = UUID.fromString("0acfd0b0-0687-11e3-8ffd-0800200c9a66");

  public String propertyPrefix;

  public String[] searchIndexNames;

  public URI[] searchServers;

  public boolean silentMode = false;

  public BaseMockZalvonoConfiguration(String databaseName, Path homeDirectory) {
    this.databaseName = databaseName;
    this.homeDirectory = homeDirectory;
    // Starts equal to the home directory but can be reassigned through the public field
    // afterwards.
    this.configurationDirectory = homeDirectory;
    // Must come after the two assignments above because reset concatenates databaseName into the
    // URL; an unsupported database.type makes construction itself throw.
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

  @Override
  public Path configurationFile() {
    // No backing file exists, so callers must handle a null path.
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

  @Override
  public boolean delete(String... keys) {
    // Nothing is removed; false is returned for every key list, including an empty one.
    return false;
  }

  @Override
  public Path homeDirectory() {
    return homeDirectory;
  }

  @Override
  public UUID licenseId() {
    return licenseId;
  }

  @Override
  public String propertyPrefix() {
    return propertyPrefix;
  }

  @Override
  public void reload() {
  }

  /**
   * Restores only the token, database type, URL and credentials; pool sizes, timeouts and the
   * other public fields keep whatever values were last assigned to them.
   */
  public void reset() {
    authenticationToken = null;
    databaseType = (System.getProperty("database.type") == null) ? "mysql" : System.getProperty("database.type");
    switch (databaseType) {
      case "mysql":
        databaseURL = "jdbc:mysql://localhost:3306/" + databaseName + "?serverTimezone=UTC&useSSL=false";
        break;
      case "postgresql":
        databaseURL = "jdbc:postgresql://localhost:5432/" + databaseName;
        break;
      default:
        // Any value other than "mysql" or "postgresql", including a different letter case, ends
        // here with an IllegalArgumentException.
        throw new IllegalArgumentException("Invalid database setting [" + databaseType + "]");
    }
    databaseUsername = "dev";
    databasePassword = "dev";
  }

  @Override
  public String[] searchIndexNames() {
    return searchIndexNames;
  }

  @Override
  public URI[] searchServers() {
    return searchServers;
  }

  @Override
  public boolean silentMode() {
    return silentMode;
  }

  @Override
  public boolean update(Map<String, Object> values) {
    // The values are not stored, so every getter keeps its previous result.
    return true;
  }
}
