/*
 * Sample subclass used by the tests and runnable on its own. It adds no behaviour beyond its
 * constructor: parameters() names the system properties, file name, product name, prefix and
 * search defaults that the base class reads. main then prints every value the base class derives.
 * Construction fails with IllegalArgumentException when the directory properties or the file are
 * missing, as the tests show.
 */
package com.zalvono.configuration;

import java.net.URI;
import java.util.Arrays;

/**
 * An example caller: loads example.properties from the directory given by the
 * example.configuration-directory system property and prints every setting.
 */
public class ExampleConfiguration extends BasePropertiesFileZalvonoConfiguration {

  /**
   * The parameters are passed straight to the base class, which does the loading and validation
   * while this object is being constructed.
   */
  public ExampleConfiguration(ConfigurationParameters parameters) {
    super(parameters);
  }

  /**
   * Every call builds a fresh parameters object. That lets tests chain extra options, such as
   * requiring database config or a license ID, without affecting other tests. The two directory
   * property names here are the ones the tests set to their temporary directory.
   */
  public static ConfigurationParameters parameters() {
    return new ConfigurationParameters()
        .withConfigurationDirectoryProperty("example.configuration-directory")
        .withHomeDirectoryProperty("example.home-directory")
        .withFileName("example.properties")
        .withProductName("Example")
        .withPropertyPrefix("example")
        .withDefaultSearchServers(URI.create("http://localhost:9200"))
        .withSearchIndexNames("example_user", "example_entity");
  }

  /**
   * Runs through the ZalvonoConfiguration interface type, so it prints only values the interface
   * exposes. Arrays are printed with Arrays.toString because arrays have no readable toString of
   * their own. Passwords and the token are printed along with everything else.
   */
  public static void main(String[] args) {
    ZalvonoConfiguration configuration = new ExampleConfiguration(parameters());
    System.out.println("configurationDirectory = " + configuration.configurationDirectory());
    System.out.println("configurationFile = " + configuration.configurationFile());
    System.out.println("homeDirectory = " + configuration.homeDirectory());
    System.out.println("propertyPrefix = " + configuration.propertyPrefix());
    System.out.println("licenseId = " + configuration.licenseId());
    System.out.println("authenticationToken = " + configuration.authenticationToken());
    System.out.println("databaseURL = " + configuration.databaseURL());
    System.out.println("databaseUsername = " + configuration.databaseUsername());
    System.out.println("databasePassword = " + configuration.databasePassword());
    System.out.println("databaseRootUsername = " + configuration.databaseRootUsername());
    System.out.println("databaseRootPassword = " + configuration.databaseRootPassword());
    System.out.println("databaseConnectionTimeout = " + configuration.databaseConnectionTimeout());
    System.out.println("databaseConnectionIdleTimeout = " + configuration.databaseConnectionIdleTimeout());
    System.out.println("databaseConnectionMaxLifetime = " + configuration.databaseConnectionMaxLifetime());
    System.out.println("databaseConnectionMinimumIdle = " + configuration.databaseConnectionMinimumIdle());
    System.out.println("databaseMaximumPoolSize = " + configuration.databaseMaximumPoolSize());
    System.out.println("databaseTransactionIsolation = " + configuration.databaseTransactionIsolation());
    System.out.println("databaseHealthCheckMilliseconds = " + configuration.databaseHealthCheckMilliseconds());
    System.out.println("databaseMySQLEnforceUTF8 = " + configuration.databaseMySQLEnforceUTF8());
    System.out.println("databaseMySQLConnectorVersion = " + configuration.databaseMySQLConnectorVersion());
    System.out.println("searchServers = " + Arrays.toString(configuration.searchServers()));
    System.out.println("searchIndexNames = " + Arrays.toString(configuration.searchIndexNames()));
    System.out.println("silentMode = " + configuration.silentMode());
    System.out.println("properties = " + configuration.properties());
  }
}
