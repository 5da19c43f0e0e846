/*
 * Lists three authentication system choices; asEnum matches names exactly, so configured text must
 * be lowercase.
 */
package com.zalvono.configuration;

public enum AuthenticationSystem {
  database,
  samlv2,
  oauthv2
}
