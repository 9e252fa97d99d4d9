/*
 * Abstracts the four server addresses and the user agent, so an API client asks an implementation
 * for them instead of holding fixed values.
 */
package config;

/**
 * Server addresses and the user agent every API client sends. Each URL ends with a slash, so a
 * path is appended directly.
 */
public interface EndpointConfig {
    /** The cloud API server: hems/pfApi paths and terms pages. */
    String getBaseUrl();

    /** The appliance service (users, terminals, appliances, timers, messages). */
    String getHmsUrl();

    String getBoardUrl();

    /** The member site. */
    String getMembersUrl();

    String getUserAgent();
}
