/*
 * Exercises the property resolver that the base configuration hands out. Each test puts raw
 * strings into the properties field and reads them back as typed values. Bad values are expected
 * to come back as a fallback result, such as -1, false or null. The matching message is appended
 * to the shared errors builder, which each test then compares in full. Invalid JSON is the one
 * case shown that throws instead.
 */
package com.zalvono.configuration;

import java.net.URI;
import java.nio.file.Path;
import java.security.Key;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BaseZalvonoConfigurationTest {

  /**
   * JUnit builds a new test instance for each test method, so each test starts with empty
   * properties and an empty errors builder.
   */
  private final BaseZalvonoConfiguration configuration = new BaseMockZalvonoConfiguration("example", Path.of("home")) {};

  @Test
  void stringsAndPaths() {
    configuration.properties.setProperty("list", "a, b,c");
    configuration.properties.setProperty("log-directory", "/etc/example");
    assertEquals("a, b,c", resolve("list").asString());
    assertEquals("default", resolve("unset").withDefaultStringValue("default").asString());
    // The list is split on commas and each part trimmed, so "a, b,c" becomes three clean entries.
    // An unset name gives an empty array, not null.
    assertArrayEquals(new String[]{"a", "b", "c"}, resolve("list").asStrings());
    assertArrayEquals(new String[0], resolve("unset").asStrings());
    assertEquals(Path.of("/etc/example"), resolve("log-directory").asPath("/var/x"));
    assertEquals(Path.of("/var/x"), resolve("unset").asPath("/var/x"));
    // With no property and a null default, asPath returns null rather than throwing.
    assertNull(resolve("unset").asPath(null));
  }

  @Test
  void numbersAndBooleans() {
    configuration.properties.setProperty("int", "7");
    configuration.properties.setProperty("long", "8");
    configuration.properties.setProperty("boolean", "true");
    configuration.properties.setProperty("bad", "yes");
    assertEquals(7, resolve("int").asInt());
    assertEquals(5, resolve("unset").withDefaultIntValue(5).asInt());
    // An unparsable number returns -1 and records one error line. A bad boolean returns false the
    // same way, so the errors check below expects three lines for the three bad reads.
    assertEquals(-1, resolve("bad").asInt());
    assertEquals(8, resolve("long").asLong());
    assertEquals(6, resolve("unset").withDefaultLongValue(6).asLong());
    assertEquals(-1, resolve("bad").asLong());
    assertTrue(resolve("boolean").asBoolean());
    assertTrue(resolve("unset").withDefaultBooleanValue(true).asBoolean());
    assertFalse(resolve("bad").asBoolean());
    assertEquals("  - The configuration property [bad] of [yes] is not valid. It must be an integer value such as [0].\n" +
        "  - The configuration property [bad] of [yes] is not valid. It must be an integer value such as [0].\n" +
        "  - The configuration property [bad] of [yes] is not valid. It must be either [true] or [false].\n", configuration.errors.toString());
  }

  @Test
  void classesAndEnums() {
    configuration.properties.setProperty("class", "java.lang.String");
    configuration.properties.setProperty("missing-class", "com.example.Missing");
    configuration.properties.setProperty("enum", "samlv2");
    configuration.properties.setProperty("bad-enum", "SAMLv2");
    assertEquals(String.class, resolve("class").asClass());
    assertEquals(Integer.class, resolve("unset").withDefaultClassValue(Integer.class).asClass());
    // A class name missing from the classpath gives null and an error, not an exception.
    assertNull(resolve("missing-class").asClass());
    assertEquals(AuthenticationSystem.samlv2, resolve("enum").asEnum(AuthenticationSystem.class));
    assertEquals(AuthenticationSystem.database, resolve("unset").withDefaultEnumValue(AuthenticationSystem.database).asEnum(AuthenticationSystem.class));
    // Enum names must match exactly: "samlv2" resolves but "SAMLv2" is rejected.
    assertNull(resolve("bad-enum").asEnum(AuthenticationSystem.class));
    assertEquals("  - The class setting [missing-class] with a value of [com.example.Missing] is not valid because that class does not exist in the classpath\n" +
        "  - Invalid value [SAMLv2] for the [bad-enum] configuration property.\n", configuration.errors.toString());
  }

  @Test
  void uris() {
    configuration.properties.setProperty("uri", "http://localhost");
    configuration.properties.setProperty("uris", "http://localhost, https://localhost");
    URI defaultURI = URI.create("https://default.localhost");
    assertEquals(URI.create("http://localhost"), resolve("uri").asURI("http"));
    // When several URIs are given, asURI keeps the first one and records a warning. An unset name
    // with no default gives null and adds nothing, which is why only one error line is expected.
    assertEquals(URI.create("http://localhost"), resolve("uris").asURI("http", "https"));
    assertArrayEquals(new URI[]{defaultURI}, resolve("unset").withDefaultURIValues(defaultURI).asURIs("https"));
    assertNull(resolve("unset").asURI("http"));
    assertEquals("  - The URI setting [uris] contains multiple URIs and should only contain one. The first value will be used.\n",
        configuration.errors.toString());
  }

  @Test
  void certificates() {
    configuration.properties.setProperty("certificate", "src/test/resources/certificate.pem");
    configuration.properties.setProperty("missing", "src/test/resources/missing.pem");
    // The path is relative to the working directory, so this test relies on running from the
    // module root.
    Key key = resolve("certificate").asCertificate();
    assertEquals("EC", key.getAlgorithm());
    assertNull(resolve("missing").asCertificate());
    assertEquals("  - The certificate setting [missing] does not reference a valid file\n", configuration.errors.toString());
  }

  @Test
  void json() {
    configuration.properties.setProperty("json", "{\"a\": 1}");
    configuration.properties.setProperty("bad-json", "{");
    assertEquals(Map.of("a", 1), resolve("json").asJSON());
    assertEquals(Map.of(), resolve("unset").withDefaultJSONValue(Map.of()).asJSON());
    // Unlike the other types, invalid JSON throws IllegalStateException instead of adding to
    // errors.
    assertThrows(IllegalStateException.class, () -> resolve("bad-json").asJSON());
  }

  /**
   * Each call makes a new resolver for a single property name.
   */
  private BaseZalvonoConfiguration.PropertyResolver resolve(String name) {
    return configuration.resolveProperty().withNames(name);
  }
}
