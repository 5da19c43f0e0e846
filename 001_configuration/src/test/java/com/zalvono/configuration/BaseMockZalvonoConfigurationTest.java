/*
 * Tests that resetting a mock configuration rebuilds its database settings from the database.type
 * system property and clears the authentication token. The mock starts with MySQL defaults,
 * switches to PostgreSQL after a reset, and rejects an unsupported type.
 */
package com.zalvono.configuration;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BaseMockZalvonoConfigurationTest {

  @Test
  void reset() {
    // The trailing braces make an anonymous subclass. The first argument ends up as the database
    // name in the expected MySQL URL.
    var configuration = new BaseMockZalvonoConfiguration("example", Path.of("home")) {};
    assertEquals("jdbc:mysql://localhost:3306/example?serverTimezone=UTC&useSSL=false", configuration.databaseURL());
    assertEquals("dev", configuration.databaseUsername());
    assertEquals(10, configuration.databaseMaximumPoolSize());
    assertEquals(UUID.fromString("0acfd0b0-0687-11e3-8ffd-0800200c9a66"), configuration.licenseId());

    // The field is set directly, which works because the test shares the package, so that the null
    // check after reset proves the token was cleared.
    configuration.authenticationToken = "token";
    try {
      System.setProperty("database.type", "postgresql");
      configuration.reset();
      assertEquals("jdbc:postgresql://localhost:5432/example", configuration.databaseURL());
      assertNull(configuration.authenticationToken());

      System.setProperty("database.type", "oracle");
      // An unsupported type makes reset throw rather than keep the previous PostgreSQL settings.
      assertThrows(IllegalArgumentException.class, configuration::reset);
    } finally {
      // System properties are shared by the whole JVM, so clearing this in finally keeps the value
      // from leaking into later tests even when an assertion fails.
      System.clearProperty("database.type");
    }
  }
}
