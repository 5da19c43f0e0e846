/*
 * Loads settings from a properties file found through system properties, resolves them into public
 * fields, and can rewrite that file. The constructor and reload run
 * initializeAndLogWarningsAndErrors, which calls initialize to load the file into the inherited
 * properties and fill each field through resolveProperty chains. It then logs the collected infos
 * and warnings and throws if any errors were collected. update and delete read the file line by
 * line, join backslash-continued lines, change or drop matching keys while keeping comments, write
 * the result with writeOut, and then reinitialize so the fields match the file.
 * ConfigurationParameters is a fluent holder of the system property names, file name, product name
 * and requirement flags that drive initialize.
 */
package com.zalvono.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of the ZalvonoConfiguration that loads values from property files.
 *
 */
public abstract class BasePropertiesFileZalvonoConfiguration extends BaseZalvonoConfiguration {
  private static final Logger logger = LoggerFactory.getLogger(BasePropertiesFileZalvonoConfiguration.class);

  /**
   * propertyPrefix and searchIndexNames are answered straight from here rather than from the file,
   * so they never change on reload.
   */
  protected final ConfigurationParameters parameters;

  public String authenticationToken;

  public Path configurationDirectory;

  public Path configurationFile;

  public long databaseConnectionIdleTimeout;

  public long databaseConnectionMaxLifetime;

  public int databaseConnectionMinimumIdle;

  public long databaseConnectionTimeout;

  public String databaseHealthCheckMilliseconds;

  public int databaseMaximumPoolSize;

  public String databaseMySQLConnectorVersion;

  public boolean databaseMySQLEnforceUTF8;

  public String databasePassword;

  public String databaseRootPassword;

  public String databaseRootUsername;

  public String databaseTransactionIsolation;

  public String databaseURL;

  public String databaseUsername;

  public Path homeDirectory;

  public UUID licenseId;

  public URI[] searchServers;

  public boolean silentMode;

  /**
   * initialize is protected, so a subclass override runs here, before that subclass's own field
   * initializers and constructor body. Missing directories, a missing file or collected errors
   * make construction throw IllegalArgumentException.
   */
  protected BasePropertiesFileZalvonoConfiguration(ConfigurationParameters parameters) {
    this.parameters = parameters;
    initializeAndLogWarningsAndErrors();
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
    return configurationFile;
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
    // An empty key list returns at once without reading or rewriting the file.
    if (keys.length == 0) {
      return true;
    }

    List<String> lines;
    try {
      lines = Files.readAllLines(configurationFile);
    } catch (IOException e) {
      logger.error("Failed to read the configuration file " + configurationFile + ".", e);
      return false;
    }

    // Scan the lines and delete any configuration settings. Keep/preserve the comments of the remaining settings
    Set<String> keySet = new HashSet<>(Arrays.asList(keys));
    // Comment and blank lines are held here and written only together with the next setting that
    // is kept, or at the end of the file. Comments directly above a deleted key are removed with it.
    List<String> comments = new ArrayList<>();
    List<String> updatedLines = new ArrayList<>();
    StringBuilder fullExpression = new StringBuilder();
    // True while the lines of a backslash-continued value are being gathered into fullExpression.
    boolean insideMultiline = false;
    boolean updated = false;
    for (String line : lines) {
      // Trimming drops the indentation of every line, so a rewritten file loses leading and
      // trailing spaces, including those on kept lines.
      line = line.trim();
      if (insideMultiline) {
        if (line.endsWith("\\")) {
          // The trailing backslash is removed and a newline is kept in its place, so the joined
          // text still shows where each physical line ended.
          fullExpression.append(line, 0, line.length() - 1).append("\n");
          continue;
        }

        line = fullExpression.append(line).toString();
        insideMultiline = false;
      } else {
        int index = findSeparator(line);
        // A line with neither '=' nor ':' has no key, so blank lines are held with the comments.
        // Because this test runs before the backslash check, a comment line ending in a backslash
        // never starts a continuation.
        if (line.startsWith("#") || index == -1) {
          comments.add(line);
          continue;
        }

        if (line.endsWith("\\")) {
          insideMultiline = true;
          // A continuation can only start on a line that already has a separator, so the joined
          // expression always has one and the later findSeparator never returns -1.
          fullExpression = new StringBuilder(line.substring(0, line.length() - 1)).append("\n");
          continue;
        }
      }

      int index = findSeparator(line);
      // The key is the trimmed text before the separator. For example, "a = 1" gives the key "a".
      String key = line.substring(0, index).trim();
      if (!keySet.contains(key)) {
        updatedLines.addAll(comments);
        // Collected newlines are written back after a backslash, so a continued value keeps its
        // lines and loads to the same value.
        updatedLines.add(line.replace("\n", "\\\n"));
      } else {
        updated = true;
      }

      comments.clear();
    }

    // Comments after the last kept setting, or after a deleted final setting, still reach the
    // file.
    updatedLines.addAll(comments);

    // When no key matched, the file is left untouched and nothing is reloaded.
    if (updated) {
      if (!writeOut(updatedLines)) {
        return false;
      }
      // The file has already been rewritten at this point, so removing a required key such as
      // license.id makes this call throw even though the deletion is on disk.
      initializeAndLogWarningsAndErrors();
    }

    // Returns true even when no key matched. It returns false only when the file cannot be read or
    // written.
    return true;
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
    return parameters.propertyPrefix;
  }

  @Override
  public void reload() {
    initializeAndLogWarningsAndErrors();
  }

  /**
   * Return the names of the configured Search indexes.
   *
   * @return The list of expected search indexes.
   */
  @Override
  public String[] searchIndexNames() {
    return parameters.searchIndexNames;
  }

  @Override
  public URI[] searchServers() {
    return searchServers;
  }

  @Override
  public boolean silentMode() {
    return silentMode;
  }

  /**
   * Each value in the map must be non-null, because toString is called on it. An empty map leaves
   * updated false, so the file is neither written nor reloaded.
   */
  @Override
  public boolean update(Map<String, Object> values) {
    List<String> lines;
    try {
      lines = Files.readAllLines(configurationFile);
    } catch (IOException e) {
      logger.error("Failed to read the configuration file " + configurationFile + ".", e);
      return false;
    }

    // Scan the lines and update any configuration settings. Keep/preserve any comments
    List<String> updatedLines = new ArrayList<>(lines.size());
    List<String> processedKeys = new ArrayList<>();
    StringBuilder fullExpression = new StringBuilder();
    boolean insideMultiline = false;
    boolean updated = false;
    for (String line : lines) {
      line = line.trim();
      if (insideMultiline) {
        if (line.endsWith("\\")) {
          fullExpression.append(line, 0, line.length() - 1).append("\n");
          continue;
        }

        line = fullExpression.append(line).toString();
        insideMultiline = false;
      } else {
        int index = findSeparator(line);
        if (line.startsWith("#") || index == -1) {
          updatedLines.add(line);
          continue;
        }

        if (line.endsWith("\\")) {
          insideMultiline = true;
          fullExpression = new StringBuilder(line.substring(0, line.length() - 1)).append("\n");
          continue;
        }
      }

      int index = findSeparator(line);
      String key = line.substring(0, index).trim();
      // A matched key is written back as "key=value", so its original separator and spacing are
      // lost; for example, "a : 1" updated to 2 becomes "a=2". Every occurrence of a duplicate key
      // is rewritten.
      if (values.containsKey(key)) {
        // A newline inside the new value becomes the two characters backslash and n, which
        // Properties.load reads back as a newline, so the value stays on one line.
        String value = values.get(key).toString().replace("\n", "\\n");
        updatedLines.add(key + "=" + value);
        processedKeys.add(key);
        updated = true;
      } else {
        updatedLines.add(line.replace("\n", "\\\n"));
      }
    }

    // Append any new values we didn't update above.
    List<String> unProcessedKeys = values.keySet()
                                         .stream()
                                         .filter(key -> !processedKeys.contains(key))
                                         .collect(Collectors.toList());
    if (unProcessedKeys.size() > 0) {
      // Files.write ends each element with a line separator, so this element adds blank space
      // before the appended block.
      updatedLines.add("\n");
      // The stamp is taken in UTC with a 12-hour clock and an AM/PM marker.
      updatedLines.add("# Appended on " + DateTimeFormatter.ofPattern("M/d/yyyy hh:mm:ss a z").format(ZonedDateTime.now(ZoneOffset.UTC)));
      for (String key : unProcessedKeys) {
        String value = values.get(key).toString().replace("\n", "\\n");
        updatedLines.add(key + "=" + value);
        updated = true;
      }
    }

    // Set when an existing key was rewritten or a new key was appended.
    if (updated) {
      if (!writeOut(updatedLines)) {
        return false;
      }
      initializeAndLogWarningsAndErrors();
    }

    return true;
  }

  /**
   * Loads the configuration file and resolves the configuration settings.
   */
  protected void initialize() {
    // The steps run in a fixed order: configuration directory property, file must be a regular
    // file, home directory property, home must be a directory, then loading. Each of these
    // failures throws at once instead of being collected in errors.
    String configDir = System.getProperty(parameters.configurationDirectoryProperty);
    if (ZalvonoConfiguration.isBlank(configDir)) {
      throw new IllegalArgumentException("You must specify the location of the configuration directory using the System property passed to the JVM like this:\n\n" +
          "   java -D" + parameters.configurationDirectoryProperty + "=/usr/local/example/config");
    }

    configurationDirectory = Paths.get(configDir);
    configurationFile = configurationDirectory.resolve(parameters.fileName);

    if (!Files.isRegularFile(configurationFile)) {
      throw new IllegalArgumentException("The configuration file [" + configurationFile.toAbsolutePath() + "] doesn't exist.");
    }

    String homeDir = System.getProperty(parameters.homeDirectoryProperty);
    if (ZalvonoConfiguration.isBlank(homeDir)) {
      throw new IllegalArgumentException("You must specify the location of the home directory (which is the root directory for the application you are running) using the System property passed to the JVM like this:\n\n" +
          "  java -D" + parameters.homeDirectoryProperty + "=/usr/local/example/" + parameters.propertyPrefix);
    }

    homeDirectory = Paths.get(homeDir);
    if (!Files.isDirectory(homeDirectory)) {
      throw new IllegalArgumentException("The " + parameters.productName + " application home directory [" + homeDirectory.toAbsolutePath() + "] doesn't exist.");
    }

    try (FileInputStream inputStream = new FileInputStream(configurationFile.toFile())) {
      // Clearing first means keys removed from the file since the last load do not linger in
      // properties after a reload.
      properties.clear();
      properties.load(inputStream);
    } catch (IOException e) {
      throw new IllegalArgumentException("The " + parameters.productName + " configuration file [" + configurationFile.toAbsolutePath() + "] could not be loaded.", e);
    }

    // License Id
    String id = resolveProperty().withNames("license.id").withRequired(parameters.licenseIdRequired).asString();
    // When id is null or not a valid UUID, licenseId keeps the value it had before this call. The
    // error text is only collected here; the throw happens after initialize returns.
    if (id != null) {
      try {
        licenseId = UUID.fromString(id);
      } catch (IllegalArgumentException e) {
        errors.append("  - Invalid [license.id] value. Please enter the value from your account page at http://accounts.example.\n");
      }
    } else if (parameters.licenseIdRequired) {
      errors.append("  - Missing required configuration property [license.id] that contains your License ID for this product. Please enter the value from your account page at " +
          "http://accounts.example.\n");
    }

    // Other System wide settings
    authenticationToken = resolveProperty().withNames("authentication-token").asString();

    // Database Connection
    //   - A properties file may contain the following keys: database.url, database.username (or database.user), database.password
    databaseURL = resolveProperty().withNames("database.url").withRequired(parameters.databaseConfigRequired).asString();
    databaseUsername = resolveProperty().withNames("database.username").withDeprecatedNames("database.user").withRequired(parameters.databaseConfigRequired).asString();
    databasePassword = resolveProperty().withNames("database.password").withRequired(parameters.databaseConfigRequired).asString();

    // root database connection
    databaseRootUsername = resolveProperty().withNames("database.root.username").withDeprecatedNames("database.root.user").asString();
    databaseRootPassword = resolveProperty().withNames("database.root.password").asString();

    // The defaults are in milliseconds: 2000 for the connection timeout, 120000 for the idle
    // timeout and 240000 for the max lifetime.
    databaseConnectionTimeout = resolveProperty().withNames("database.connection-timeout").withDefaultLongValue(TimeUnit.SECONDS.toMillis(2)).withLogOverride(true).asLong();
    databaseConnectionIdleTimeout = resolveProperty().withNames("database.idle-timeout").withDefaultLongValue(TimeUnit.MINUTES.toMillis(2)).withLogOverride(true).asLong();
    databaseConnectionMaxLifetime = resolveProperty().withNames("database.max-lifetime").withDefaultLongValue(TimeUnit.MINUTES.toMillis(4)).withLogOverride(true).asLong();
    databaseConnectionMinimumIdle = resolveProperty().withNames("database.minimum-idle").withDefaultIntValue(-1).withLogOverride(true).asInt();
    databaseMaximumPoolSize = resolveProperty().withNames("database.maximum-pool-size").withDefaultIntValue(10).withLogOverride(true).asInt();
    databaseTransactionIsolation = resolveProperty().withNames("database.transaction-isolation").withDefaultStringValue("TRANSACTION_READ_COMMITTED").withLogOverride(true).asString();
    databaseHealthCheckMilliseconds = resolveProperty().withNames("database.connection-healthcheck-99percent-ms").withDefaultStringValue("250").withLogOverride(true).asString();
    databaseMySQLEnforceUTF8 = resolveProperty().withNames("database.mysql.enforce-utf8mb4").withDefaultBooleanValue(false).withLogOverride(true).asBoolean();
    databaseMySQLConnectorVersion = resolveProperty().withNames("database.mysql.connector-version").withDefaultStringValue("8.0.21").withLogOverride(true).asString();

    // Search servers configuration
    searchServers = resolveProperty()
        .withNames("search.servers")
        .withDeprecatedNames("FUSIONAUTH_SEARCH_SERVERS", parameters.propertyPrefix + ".search-servers")
        .withDefaultURIValues(parameters.defaultSearchServers)
        .asURIs("http", "https");

    // Misc
    silentMode = resolveProperty()
        .withNames(parameters.propertyPrefix + ".silent-mode")
        .withDefaultBooleanValue(databaseURL != null && databaseRootUsername != null && databaseUsername != null)
        .asBoolean();
  }

  /**
   * Returns the index of the first '=' or ':', or -1 when the line has neither. For example,
   * "a:b=c" gives 1 and "a=1" gives 1 through Math.max, because the colon index is -1. The two
   * indexes are equal only when both are -1. A key separated from its value only by whitespace,
   * which Properties.load accepts, gives -1, so update and delete handle that line as a comment.
   */
  private int findSeparator(String line) {
    int equalsIndex = line.indexOf('=');
    int colonIndex = line.indexOf(':');
    if (equalsIndex == colonIndex) {
      return colonIndex;
    }

    if (equalsIndex < 0 || colonIndex < 0) {
      return Math.max(equalsIndex, colonIndex);
    }

    return Math.min(equalsIndex, colonIndex);
  }

  /**
   * Used by the constructor, reload, update and delete. infos are logged at info level and
   * warnings at warn level. Any errors are logged at debug level and then thrown as
   * IllegalArgumentException. Each is cleared after it is logged, so a later reload starts afresh.
   */
  private void initializeAndLogWarningsAndErrors() {
    initialize();

    if (infos.length() > 0) {
      logger.info("\n" + infos.toString());
      infos.delete(0, infos.length());
    }

    // Print out warnings
    if (warnings.length() > 0) {
      // initialize sets configurationFile before any warning can be collected, so the path here is
      // never null.
      String message = "Your " + parameters.productName + " configuration file [" + configurationFile.toAbsolutePath() +
          "] needs attention. Here are the warnings:\n\n" + warnings.toString();

      logger.warn(message);
      warnings.delete(0, warnings.length());
    }

    // Print out error messages and fail
    if (errors.length() > 0) {
      String errorMessage = "Your " + parameters.productName + " configuration file [" + configurationFile.toAbsolutePath() +
          "] is invalid. Here are the errors:\n\n" + errors.toString();

      logger.debug(errorMessage);
      errors.delete(0, errors.length());
      throw new IllegalArgumentException(errorMessage);
    }
  }

  /**
   * Without CREATE the file must already exist. Write failures are logged and return false, which
   * callers return without reloading.
   */
  private boolean writeOut(List<String> updatedLines) {
    // Write them back out.
    try {
      // Truncation keeps a shorter rewrite from leaving old bytes at the end, and each list
      // element is written followed by a line separator.
      Files.write(configurationFile, updatedLines, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
      return true;
    } catch (IOException e) {
      logger.error("Failed to write the configuration file " + configurationFile + ".", e);
      return false;
    }
  }

  /**
   * The configuration and home directory property names and the file name must be set before this
   * holder reaches the constructor, because initialize reads them at once and System.getProperty
   * throws on a null key. Each setter returns this so calls can be chained.
   */
  public static class ConfigurationParameters {
    public String configurationDirectoryProperty;

    public boolean databaseConfigRequired;

    public URI[] defaultSearchServers;

    public String fileName;

    public String homeDirectoryProperty;

    public boolean licenseIdRequired;

    public String productName;

    public String propertyPrefix;

    public String[] searchIndexNames;

    public ConfigurationParameters withConfigurationDirectoryProperty(String configurationDirectoryProperty) {
      this.configurationDirectoryProperty = configurationDirectoryProperty;
      return this;
    }

    public ConfigurationParameters withDatabaseConfigRequired(boolean databaseConfigRequired) {
      this.databaseConfigRequired = databaseConfigRequired;
      return this;
    }

    public ConfigurationParameters withDefaultSearchServers(URI... defaultSearchServers) {
      // The array reference is stored as given, so later changes to the caller's array are seen by
      // initialize on the next reload.
      this.defaultSearchServers = defaultSearchServers;
      return this;
    }

    public ConfigurationParameters withFileName(String fileName) {
      this.fileName = fileName;
      return this;
    }

    public ConfigurationParameters withHomeDirectoryProperty(String homeDirectoryProperty) {
      this.homeDirectoryProperty = homeDirectoryProperty;
      return this;
    }

    public ConfigurationParameters withLicenseIdRequired(boolean licenseIdRequired) {
      this.licenseIdRequired = licenseIdRequired;
      return this;
    }

    public ConfigurationParameters withProductName(String productName) {
      this.productName = productName;
      return this;
    }

    public ConfigurationParameters withPropertyPrefix(String propertyPrefix) {
      this.propertyPrefix = propertyPrefix;
      return this;
    }

    public ConfigurationParameters withSearchIndexNames(String... searchIndexNames) {
      this.searchIndexNames = searchIndexNames;
      return this;
    }
  }
}
