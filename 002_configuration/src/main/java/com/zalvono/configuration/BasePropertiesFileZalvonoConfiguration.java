/*
 * Loads a product's properties file, found through two JVM system properties, into public fields
 * that the accessor methods return, and edits that file in place. The constructor, reload, and any
 * delete or update that changes the file all run initializeAndLogWarningsAndErrors, which calls
 * initialize to re-read the file and re-resolve every setting, then logs and clears the collected
 * infos, warnings and errors, throwing when errors exist. delete and update parse the raw lines
 * themselves, joining backslash continuations and splitting each key at findSeparator, so comments
 * and layout mostly survive, and they save through writeOut. ConfigurationParameters supplies the
 * property names, file name, product name, prefix, required flags and default search servers, and
 * must be filled in before construction because the constructor loads at once.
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
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base configuration class.
 */
public abstract class BasePropertiesFileZalvonoConfiguration extends BaseZalvonoConfiguration {

  private static final Logger logger = LoggerFactory.getLogger(BasePropertiesFileZalvonoConfiguration.class);

  /**
   * Read again on every initialize, so changes made to this object's public fields take effect at
   * the next reload.
   */
  protected final ConfigurationParameters parameters;

  public String authenticationToken;

  public Path configurationDirectory;

  /**
   * Resolved from the configuration directory and parameters.fileName; delete, update and writeOut
   * all read and write this path.
   */
  public Path configurationFile;

  /**
   * In milliseconds: the default is TimeUnit.MINUTES.toMillis(2), which is 120000.
   */
  public long databaseConnectionIdleTimeout;

  public long databaseConnectionMaxLifetime;

  /**
   * Defaults to -1 when the file does not set database.minimum-idle.
   */
  public int databaseConnectionMinimumIdle;

  public long databaseConnectionTimeout;

  /**
   * Kept as text, with the default "250".
   */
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

  public String license;

  public String licenseId;

  public String proxyHost;

  public String proxyPassword;

  /**
   * Defaults to -1 when proxy.port is absent.
   */
  public int proxyPort;

  public String proxyUsername;

  public URI[] searchServers;

  public boolean searchSniffer;

  /**
   * Unless set explicitly, true only when the database URL, root username and username were all
   * resolved to non-null values.
   */
  public boolean silentMode;

  /**
   * Because loading happens here, construction throws IllegalArgumentException when a system
   * property is blank, the file or home directory is missing, the file cannot be read, or any
   * errors were collected.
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

  /**
   * Deletes the configuration keys from the disk file.
   *
   * @param keys The configuration keys to delete.
   * @return True if successful. False if not.
   */
  @Override
  public boolean delete(String... keys) {
    // An empty key list returns true without reading or rewriting the file.
    if (keys.length == 0) {
      return true;
    }

    List<String> lines;
    try {
      // Files.readAllLines decodes as UTF-8, so a file with invalid UTF-8 bytes fails here and
      // false is returned.
      lines = Files.readAllLines(configurationFile);
    } catch (IOException e) {
      logger.error("Failed to read the configuration file " + configurationFile + ".", e);
      return false;
    }

    // Keys are matched exactly against the trimmed text before the first separator, so "a = 1" has
    // key "a".
    var deleteKeys = new HashSet<>(Arrays.asList(keys));
    var toWrite = new ArrayList<String>();
    // Comment, blank and separator-less lines wait here. They are written only in front of the
    // next kept key or at the end of the file, so comments directly above a deleted key are
    // removed with it.
    var buffer = new ArrayList<String>();

    StringBuilder sb = null;
    boolean insideMultiline = false;
    boolean deleted = false;
    for (String line : lines) {
      // Trimming drops indentation and trailing spaces from every line, and kept lines are written
      // back in that trimmed form.
      line = line.trim();
      if (insideMultiline) {
        if (line.endsWith("\\")) {
          // A trailing backslash continues the entry. The pieces are joined with a real newline,
          // which is written back after a backslash, so the entry loads to the same value.
          sb.append(line, 0, line.length() -1).append("\n");
          continue;
        } else {
          // Line continuation ends
          insideMultiline = false;
          line = sb.append(line).toString();
        }
      } else {
        int index = findSeparator(line);
        if (line.startsWith("#") || index == -1) {
          buffer.add(line);
          continue;
        }

        if (line.endsWith("\\")) {
          insideMultiline = true;
          sb = new StringBuilder(line.substring(0, line.length() -1)).append("\n");
          continue;
        }
      }

      // For a joined continuation the separator is searched over the whole joined text. For
      // example "a=1\" followed by "2" becomes "a=1" newline "2", whose key is "a".
      String key = line.substring(0, findSeparator(line)).trim();
      if (!deleteKeys.contains(key)) {
        // Keep the line as-is
        toWrite.addAll(buffer);
        // Each embedded newline becomes a backslash plus newline, so the joined example "a=1"
        // newline "2" is written back as the two lines "a=1\" and "2".
        toWrite.add(line.replace("\n", "\\\n"));
      } else {
        deleted = true;
      }

      buffer.clear();
    }

    // Comments and blank lines after the last kept key are still written, including those that
    // follow a deleted key.
    toWrite.addAll(buffer);

    // The file is rewritten and reloaded only when some key actually matched, yet true is returned
    // when none did. Reloading can throw if the remaining settings are invalid.
    if (deleted) {
      if (!writeOut(toWrite)) {
        return false;
      }
      // Reloading keeps the fields in step with the file that was just written.
      initializeAndLogWarningsAndErrors();
    }

    return true;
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
    // Read from parameters on every call rather than stored during initialize.
    return parameters.propertyPrefix;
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
    // Re-reads both system properties and the file; it throws IllegalArgumentException under the
    // same conditions as the constructor.
    initializeAndLogWarningsAndErrors();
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
   * Updates the configuration values on disk by keeping existing comments and line breaks.
   *
   * @param keyValues The key values to update.
   * @return True if successful. False if not.
   */
  @Override
  public boolean update(Map<String, Object> keyValues) {
    List<String> lines;
    try {
      lines = Files.readAllLines(configurationFile);
    } catch (IOException e) {
      logger.error("Failed to read the configuration file " + configurationFile + ".", e);
      return false;
    }

    // Sized to the line count, because unchanged lines are copied over one to one.
    var toWrite = new ArrayList<String>(lines.size());
    var updatedKeys = new ArrayList<String>();
    StringBuilder sb = null;
    boolean insideMultiline = false;
    boolean modified = false;
    for (String line : lines) {
      line = line.trim();
      // Continuation handling matches delete(). A multi-line entry is written back over the same
      // lines, each but the last ending with a backslash.
      if (insideMultiline) {
        if (line.endsWith("\\")) {
          sb.append(line, 0, line.length() -1).append("\n");
          continue;
        } else {
          // Line continuation ends
          insideMultiline = false;
          line = sb.append(line).toString();
        }
      } else {
        int index = findSeparator(line);
        if (line.startsWith("#") || index == -1) {
          // Unlike delete, comments and separator-less lines are copied at once, because no line
          // is ever removed here.
          toWrite.add(line);
          continue;
        }

        if (line.endsWith("\\")) {
          insideMultiline = true;
          sb = new StringBuilder(line.substring(0, line.length() - 1)).append("\n");
          continue;
        }
      }

      // Keys are extracted exactly as in delete, so "a : 1" and "a=1" both match the key "a".
      String key = line.substring(0, findSeparator(line)).trim();
      if (keyValues.containsKey(key)) {
        // A matched entry is always rewritten as key=value with "=" and on one line, even if it
        // used ":" or spanned several lines. A newline in the new value becomes the two characters
        // backslash and n, which Properties.load reads back as a newline. Values must be non-null,
        // since toString is called on them.
        toWrite.add(key + "=" + keyValues.get(key).toString().replace("\n", "\\n"));
        updatedKeys.add(key);
        modified = true;
      } else {
        toWrite.add(line.replace("\n", "\\\n"));
      }
    }

    // Keys that matched no line in the file, in the map's iteration order; they are appended below
    // in that order.
    List<String> notYetWritten = keyValues.keySet().stream().filter(key -> !updatedKeys.contains(key)).collect(Collectors.toList());
    if (notYetWritten.size() > 0) {
      // Files.write adds a line separator after this element as well, so the appended block is set
      // apart from the existing content by blank space.
      toWrite.add("\n");
      // The timestamp is taken in UTC, so the comment reads the same whatever the server's time
      // zone.
      String date = DateTimeFormatter.ofPattern("M/d/yyyy hh:mm:ss a z").format(ZonedDateTime.now(ZoneOffset.UTC));
      toWrite.add("# Appended on " + date);

      for (String key : notYetWritten) {
        toWrite.add(key + "=" + keyValues.get(key).toString().replace("\n", "\\n"));
        modified = true;
      }
    }

    if (modified) {
      if (!writeOut(toWrite)) {
        return false;
      }
      // Reloading after the write makes the new values visible through the accessors. It throws if
      // the edited file now produces errors.
      initializeAndLogWarningsAndErrors();
    }

    return true;
  }

  /**
   * Order matters here: the directory is resolved before the file inside it, and silentMode comes
   * last because its default depends on databaseURL, databaseRootUsername and databaseUsername
   * having been resolved already.
   */
  protected void initialize() {
    String configurationDirectoryString = System.getProperty(parameters.configurationDirectoryProperty);
    if (ZalvonoConfiguration.isBlank(configurationDirectoryString)) {
      throw new IllegalArgumentException("You must specify the location of the " +
          "configuration directory using the System property passed to the " +
          "JVM like this:\n\n" +
          "   java -D" + parameters.configurationDirectoryProperty + "=/usr/local/example/config");
    }

    configurationDirectory = Paths.get(configurationDirectoryString);
    configurationFile = configurationDirectory.resolve(parameters.fileName);
    // Files.isRegularFile rejects a missing path and a directory alike, so the error message
    // covers both cases.
    if (!Files.isRegularFile(configurationFile)) {
      throw new IllegalArgumentException("The configuration file [" + configurationFile.toAbsolutePath() + "] " +
          "doesn't exist.");
    }

    String homeDirectoryString = System.getProperty(parameters.homeDirectoryProperty);
    if (ZalvonoConfiguration.isBlank(homeDirectoryString)) {
      throw new IllegalArgumentException("You must specify the location of the home " +
          "directory (which is the root directory for the application you are " +
          "running) using the System property passed to the JVM like this:\n\n" +
          "  java -D" + parameters.homeDirectoryProperty + "=/usr/local/example/" + parameters.propertyPrefix);
    }

    homeDirectory = Paths.get(homeDirectoryString);
    if (!Files.isDirectory(homeDirectory)) {
      throw new IllegalArgumentException("The " + parameters.productName + " application home directory " +
          "[" + homeDirectory.toAbsolutePath() + "] doesn't exist.");
    }

    // Load the properties file
    try (FileInputStream fis = new FileInputStream(configurationFile.toFile())) {
      // Clearing first ensures that keys removed from the file by delete do not survive from the
      // previous load.
      properties.clear();
      properties.load(fis);
    } catch (IOException e) {
      throw new IllegalArgumentException("The " + parameters.productName + " configuration file " +
          "[" + configurationFile.toAbsolutePath() + "] could not be loaded.", e);
    }

    license = resolveProperty()
        .withNames("license")
        .asString();

    licenseId = resolveProperty()
        .withNames("license.id")
        .withRequired(parameters.licenseIdRequired)
        .asString();

    authenticationToken = resolveProperty()
        .withNames("authentication-token")
        .asString();

    databaseURL = resolveProperty()
        .withNames("database.url")
        .withRequired(parameters.databaseConfigRequired)
        .asString();

    databaseUsername = resolveProperty()
        .withNames("database.username")
        .withDeprecatedNames("database.user")
        .withRequired(parameters.databaseConfigRequired)
        .asString();

    databasePassword = resolveProperty()
        .withNames("database.password")
        .withRequired(parameters.databaseConfigRequired)
        .asString();

    databaseRootUsername = resolveProperty()
        .withNames("database.root.username")
        .withDeprecatedNames("database.root.user")
        .asString();

    databaseRootPassword = resolveProperty()
        .withNames("database.root.password")
        .asString();

    databaseConnectionTimeout = resolveProperty()
        .withNames("database.connection-timeout")
        .withDefaultLongValue(TimeUnit.SECONDS.toMillis(2))
        .withLogOverride(true)
        .asLong();

    databaseConnectionIdleTimeout = resolveProperty()
        .withNames("database.idle-timeout")
        .withDefaultLongValue(TimeUnit.MINUTES.toMillis(2))
        .withLogOverride(true)
        .asLong();

    databaseConnectionMaxLifetime = resolveProperty()
        .withNames("database.max-lifetime")
        .withDefaultLongValue(TimeUnit.MINUTES.toMillis(4))
        .withLogOverride(true)
        .asLong();

    databaseConnectionMinimumIdle = resolveProperty()
        .withNames("database.minimum-idle")
        .withDefaultIntValue(-1)
        .withLogOverride(true)
        .asInt();

    databaseMaximumPoolSize = resolveProperty()
        .withNames("database.maximum-pool-size")
        .withDefaultIntValue(10)
        .withLogOverride(true)
        .asInt();

    databaseTransactionIsolation = resolveProperty()
        .withNames("database.transaction-isolation")
        .withDefaultStringValue("TRANSACTION_READ_COMMITTED")
        .withLogOverride(true)
        .asString();

    databaseHealthCheckMilliseconds = resolveProperty()
        .withNames("database.connection-healthcheck-99percent-ms")
        .withDefaultStringValue("250")
        .withLogOverride(true)
        .asString();

    databaseMySQLEnforceUTF8 = resolveProperty()
        .withNames("database.mysql.enforce-utf8mb4")
        .withDefaultBooleanValue(false)
        .withLogOverride(true)
        .asBoolean();

    databaseMySQLConnectorVersion = resolveProperty()
        .withNames("database.mysql.connector-version")
        .withDefaultStringValue("8.0.21")
        .withLogOverride(true)
        .asString();

    proxyHost = resolveProperty()
        .withNames("proxy.host")
        .asString();

    proxyPort = resolveProperty()
        .withNames("proxy.port")
        .withDefaultIntValue(-1)
        .asInt();

    proxyUsername = resolveProperty()
        .withNames("proxy.username")
        .asString();

    proxyPassword = resolveProperty()
        .withNames("proxy.password")
        .asString();

    searchServers = resolveProperty()
        .withNames("search.servers")
        .withDeprecatedNames("FUSIONAUTH_SEARCH_SERVERS", parameters.propertyPrefix + ".search-servers")
        .withDefaultURIValues(parameters.defaultSearchServers)
        .asURIs("http", "https");

    searchSniffer = resolveProperty()
        .withNames("search.sniffer")
        .withDefaultBooleanValue(false)
        .asBoolean();

    silentMode = resolveProperty()
        .withNames(parameters.propertyPrefix + ".silent-mode")
        .withDefaultBooleanValue(databaseURL != null && databaseRootUsername != null && databaseUsername != null)
        .asBoolean();
  }

  /**
   * Since there doesn't appear to be a strong standard for the properties file format, this assumes that both = and :
   * are valid separators. Search for the first = or : and that is where the property name ends.
   *
   * @param line The line to search for the separator.
   * @return The separator index.
   */
  private int findSeparator(String line) {
    // Both indexes are searched on the whole line. "a=b:c" gives 1 and 3, so 1 is returned; "a:b"
    // gives -1 and 1, so max returns 1; a line with neither gives -1 for both, which is the only
    // case in which the two indexes can be equal.
    int equalsIndex = line.indexOf('=');
    int colonIndex = line.indexOf(':');
    if (equalsIndex == colonIndex) {
      // Neither exist!
      return colonIndex;
    } else if (equalsIndex >= 0 && colonIndex >= 0) {
      return Math.min(equalsIndex, colonIndex);
    }

    return Math.max(equalsIndex, colonIndex);
  }

  /**
   * The info, warning and error buffers are cleared after logging, so a later reload reports only
   * its own messages. Warnings are logged before errors, so both appear when both exist.
   */
  private void initializeAndLogWarningsAndErrors() {
    initialize();

    if (infos.length() > 0) {
      logger.info("\n" + infos.toString());
      infos.delete(0, infos.length());
    }

    if (warnings.length() > 0) {
      String message = "Your " + parameters.productName + " configuration file [" + configurationFile.toAbsolutePath() + "] " +
          "needs attention. Here are the warnings:\n\n" +
          warnings.toString();
      logger.warn(message);
      warnings.delete(0, warnings.length());
    }

    if (errors.length() > 0) {
      String message = "Your " + parameters.productName + " configuration file [" + configurationFile.toAbsolutePath() + "] " +
          "is invalid. Here are the errors:\n\n" +
          errors.toString();
      logger.error(message);
      errors.delete(0, errors.length());
      // The exception carries the same message that was logged, and the error buffer has already
      // been emptied before the throw.
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Files.write encodes as UTF-8 and writes each element followed by the platform line separator,
   * replacing the file's whole contents.
   */
  private boolean writeOut(List<String> lines) {
    try {
      // Without CREATE this only overwrites an existing file. A write failure is logged and returns
      // false, which callers return.
      Files.write(configurationFile, lines, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
      return true;
    } catch (IOException e) {
      logger.error("Failed to write the configuration file " + configurationFile + ".", e);
      return false;
    }
  }

  /**
   * Each setter returns this, so the calls can be chained. The fields are public and are not
   * checked here; initialize reads them directly.
   */
  public static class ConfigurationParameters {

    public String configurationDirectoryProperty;

    /**
     * When true, database.url, database.username and database.password are resolved as required
     * settings.
     */
    public boolean databaseConfigRequired;

    public URI[] defaultSearchServers;

    public String fileName;

    public String homeDirectoryProperty;

    /**
     * When true, license.id is resolved as a required setting.
     */
    public boolean licenseIdRequired;

    public String productName;

    /**
     * Used to build the silent-mode property name, one deprecated search-servers name, and the
     * home-directory hint in an error message.
     */
    public String propertyPrefix;

    public ConfigurationParameters withConfigurationDirectoryProperty(String configurationDirectoryProperty) {
      this.configurationDirectoryProperty = configurationDirectoryProperty;
      return this;
    }

    public ConfigurationParameters withDatabaseConfigRequired(boolean databaseConfigRequired) {
      this.databaseConfigRequired = databaseConfigRequired;
      return this;
    }

    public ConfigurationParameters withDefaultSearchServers(URI... defaultSearchServers) {
      // The varargs array is stored by reference, so later changes to its elements are seen at the
      // next reload.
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
  }
}
