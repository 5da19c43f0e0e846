/*
 * Checks the static helpers on ZalvonoConfiguration. Blank checks treat null and whitespace-only
 * text as blank. The URI parser splits a comma list and reports each bad entry on its own line in
 * a shared error builder.
 */
package com.zalvono.configuration;

import java.net.URI;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZalvonoConfigurationTest {

  @Test
  void blank() {
    assertTrue(ZalvonoConfiguration.isBlank(" \t"));
    assertTrue(ZalvonoConfiguration.isBlank(null));
    assertFalse(ZalvonoConfiguration.isBlank(" a "));
    assertTrue(ZalvonoConfiguration.isNotBlank(" a "));
  }

  @Test
  void parseURIs() {
    var errors = new StringBuilder();
    // The scheme check ignores case, since "HTTPS" passes. Entries that fail are still returned in
    // the array, so all three come back. "c" has no scheme, so its error line leaves out the list
    // of allowed schemes.
    URI[] uris = ZalvonoConfiguration.parseURIs("search.servers", "HTTPS://a:9200, ftp://b,c", errors, "http", "https");
    assertEquals(3, uris.length);
    assertEquals(URI.create("HTTPS://a:9200"), uris[0]);
    assertEquals(URI.create("ftp://b"), uris[1]);
    assertEquals("  - The URI setting [search.servers] contains an invalid URI [ftp://b]. The only allowed URI schemes are [http, https]\n" +
        "  - The URI setting [search.servers] contains an invalid URI [c]\n", errors.toString());
  }
}
