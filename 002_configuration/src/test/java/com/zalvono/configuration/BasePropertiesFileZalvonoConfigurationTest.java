/*
 * Drives ExampleConfiguration against a properties file written into a temporary directory,
 * covering loading, validation errors, overrides, rewriting and reloading. Each test writes the
 * file through the private load helper, which then constructs the configuration. The configuration
 * reads the directory system properties that setUp points at the temporary directory. tearDown
 * clears every property a test may set, because system properties are shared by the whole JVM.
 */
package com.zalvono.configuration;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class BasePropertiesFileZalvonoConfigurationTest {

  /**
   * Comment lines, a value continued over three indented lines and a spaced "x = 1" check that
   * writes keep the file's layout.
   */
  private static final String[] REWRITTEN_FILE = {
      "# top",
      "license.id=0acfd0b0-0687-11e3-8ffd-0800200c9a66",
      "multi=one\\",
      "  two\\",
      "  three",
      "# pool",
      "database.maximum-pool-size=20",
      "x = 1",
      "# trailing"
  };

  @TempDir
  Path directory;

  @BeforeEach
  void setUp() {
    System.setProperty("example.configuration-directory", directory.toString());
    System.setProperty("example.home-directory", directory.toString());
  }

  @AfterEach
  void tearDown() {
    for (String name : List.of("example.configuration-directory", "example.home-directory", "database.username",
        "database.password", "database.root.password")) {
      System.clearProperty(name);
    }
  }

  @Test
  void load() throws IOException {
    // The license and the license ID are separate settings, and both come back as plain strings.
    // Proxy and sniffer values are read from the file. Unset values take defaults such as the 2000
    // connection timeout and the search server from parameters().
    var configuration = load(ExampleConfiguration.parameters(),
        "license=abc",
        "license.id=0acfd0b0-0687-11e3-8ffd-0800200c9a66",
        "database.url=jdbc:mysql://localhost:3306/example",
        "database.user=deprecated-user",
        "database.root.username=root",
        "database.maximum-pool-size=20",
        "proxy.host=proxy.localhost",
        "proxy.port=3128",
        "search.sniffer=true");
    assertEquals(directory.resolve("example.properties"), configuration.configurationFile());
    assertEquals("abc", configuration.license());
    assertEquals("0acfd0b0-0687-11e3-8ffd-0800200c9a66", configuration.licenseId());
    // The deprecated database.user key is expected to supply the username when database.username
    // is absent.
    assertEquals("deprecated-user", configuration.databaseUsername());
    assertEquals(20, configuration.databaseMaximumPoolSize());
    assertEquals(2000, configuration.databaseConnectionTimeout());
    assertEquals("TRANSACTION_READ_COMMITTED", configuration.databaseTransactionIsolation());
    assertEquals("proxy.localhost", configuration.proxyHost());
    assertEquals(3128, configuration.proxyPort());
    assertArrayEquals(new URI[]{URI.create("http://localhost:9200")}, configuration.searchServers());
    assertTrue(configuration.searchSniffer());
    assertTrue(configuration.silentMode());
  }

  @Test
  void refuse() throws IOException {
    // With database config required, all invalid values are expected in the same exception
    // message. That shows validation gathers every error before it throws. "yes" is refused for a
    // boolean setting, so only true or false are accepted.
    var exception = assertThrows(IllegalArgumentException.class, () -> load(ExampleConfiguration.parameters().withDatabaseConfigRequired(true),
        "database.url=jdbc:mysql://localhost:3306/example",
        "database.password=secret",
        "database.maximum-pool-size=lots",
        "database.idle-timeout=soon",
        "search.sniffer=yes",
        "search.servers=ftp://localhost"));
    assertTrue(exception.getMessage().contains("You must provide a value for the [database.username] setting."));
    assertTrue(exception.getMessage().contains("[database.maximum-pool-size] of [lots] is not valid"));
    assertTrue(exception.getMessage().contains("[database.idle-timeout] of [soon] is not valid"));
    assertTrue(exception.getMessage().contains("[search.sniffer] of [yes] is not valid"));
    assertTrue(exception.getMessage().contains("[search.servers] contains an invalid URI [ftp://localhost]"));

    // Each following step removes one more precondition. The expected messages show the order of
    // the checks: a home directory that does not exist, then an unset home property, then a
    // missing file, then an unset configuration directory property.
    Executable construct = () -> new ExampleConfiguration(ExampleConfiguration.parameters());
    System.setProperty("example.home-directory", directory.resolve("missing").toString());
    exception = assertThrows(IllegalArgumentException.class, construct);
    assertTrue(exception.getMessage().startsWith("The Example application home directory ["));

    System.clearProperty("example.home-directory");
    exception = assertThrows(IllegalArgumentException.class, construct);
    assertTrue(exception.getMessage().contains("java -Dexample.home-directory="));

    Files.delete(directory.resolve("example.properties"));
    exception = assertThrows(IllegalArgumentException.class, construct);
    assertTrue(exception.getMessage().endsWith("example.properties] doesn't exist."));

    System.clearProperty("example.configuration-directory");
    exception = assertThrows(IllegalArgumentException.class, construct);
    assertTrue(exception.getMessage().contains("java -Dexample.configuration-directory="));
  }

  @Test
  void overrides() throws IOException {
    System.setProperty("database.username", "from-system");
    // A whitespace-only system property is not treated as an override, so the file value is kept.
    System.setProperty("database.password", " ");
    System.setProperty("database.root.password", "from-system");
    var configuration = load(ExampleConfiguration.parameters(),
        "database.username=from-file",
        "database.password=from-file",
        "database.root.password=from-file");
    assertEquals("from-system", configuration.databaseUsername());
    assertEquals("from-file", configuration.databasePassword());
    // DATABASE_ROOT_PASSWORD is set by Surefire
    assertEquals("from-environment", configuration.databaseRootPassword());
  }

  @Test
  void update() throws IOException {
    var configuration = load(ExampleConfiguration.parameters(), REWRITTEN_FILE);
    // Existing keys are rewritten in place as key=value, and continuation lines lose their
    // indentation. A key that is not in the file is appended at the end, under a comment starting
    // with "# Appended on".
    assertTrue(configuration.update(Map.of("x", 2, "database.maximum-pool-size", 30, "new.key", "new")));
    List<String> lines = Files.readAllLines(configuration.configurationFile());
    assertEquals(List.of("# top", "license.id=0acfd0b0-0687-11e3-8ffd-0800200c9a66", "multi=one\\", "two\\", "three", "# pool",
        "database.maximum-pool-size=30", "x=2", "# trailing"), lines.subList(0, 9));
    assertTrue(lines.get(lines.size() - 2).startsWith("# Appended on "));
    assertEquals("new.key=new", lines.get(lines.size() - 1));
    // Java Properties joins continuation lines and drops their leading whitespace, so the value
    // reads as "onetwothree".
    assertEquals("onetwothree", configuration.properties().getProperty("multi"));
    assertEquals(30, configuration.databaseMaximumPoolSize());
  }

  @Test
  void delete() throws IOException {
    var configuration = load(ExampleConfiguration.parameters(), REWRITTEN_FILE);
    // The comment line directly above a deleted key is removed with it, so "# pool" goes while the
    // other comments stay.
    assertTrue(configuration.delete("database.maximum-pool-size", "x"));
    assertEquals(List.of("# top", "license.id=0acfd0b0-0687-11e3-8ffd-0800200c9a66", "multi=one\\", "two\\", "three", "# trailing"),
        Files.readAllLines(configuration.configurationFile()));
    assertEquals("onetwothree", configuration.properties().getProperty("multi"));
    // With its key gone, the pool size reverts to its default of 10.
    assertEquals(10, configuration.databaseMaximumPoolSize());
    assertFalse(configuration.properties().containsKey("x"));
  }

  @Test
  void reload() throws IOException {
    var configuration = load(ExampleConfiguration.parameters(), "database.maximum-pool-size=20");
    // A reload that hits an invalid value throws. A later reload of a corrected file still
    // succeeds on the same object.
    Files.write(configuration.configurationFile(), List.of("database.maximum-pool-size=lots"));
    assertThrows(IllegalArgumentException.class, configuration::reload);
    Files.write(configuration.configurationFile(), List.of("database.maximum-pool-size=30"));
    configuration.reload();
    assertEquals(30, configuration.databaseMaximumPoolSize());
  }

  @Test
  void refuseWrite() throws IOException {
    var configuration = load(ExampleConfiguration.parameters(), REWRITTEN_FILE);
    // Root may write a read-only file, so this runs only where the file is refused
    assumeTrue(configuration.configurationFile().toFile().setReadOnly() && !Files.isWritable(configuration.configurationFile()));
    assertFalse(configuration.update(Map.of("x", 2)));
    assertFalse(configuration.delete("x"));
    assertEquals(List.of(REWRITTEN_FILE), Files.readAllLines(configuration.configurationFile()));
  }

  /**
   * The file name has to match parameters(), and the file is written first because the constructor
   * loads it.
   */
  private ExampleConfiguration load(BasePropertiesFileZalvonoConfiguration.ConfigurationParameters parameters, String... lines) throws IOException {
    Files.write(directory.resolve("example.properties"), List.of(lines));
    return new ExampleConfiguration(parameters);
  }
}
