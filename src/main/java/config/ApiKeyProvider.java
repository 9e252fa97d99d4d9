/*
 * Describes what the sign-in code needs from its configuration: the API address, three page
 * addresses and five keys, all returned as text. Each implementation decides where the values come
 * from; ApiKeyProviderFactory builds one.
 */
package config;

/**
 * Addresses and keys of the member sign-in service. The page addresses end with "?" or "&", so
 * the caller appends its query parameters.
 */
public interface ApiKeyProvider {
    /** The sign-in API (v1/devices/dmf/...). */
    String getBaseUrl();

    /** The member sign-in page. */
    String getCmAuthUrl();

    /** The sign-in page of the home appliance service. */
    String getHmsAuthUrl();

    /** The sign-out page. */
    String getUnlinkUrl();

    String getConsumerKey();

    String getHmsConsumerKey();

    String getHmsLoginConsumerKey();

    /** The app key, hex text as the sign-in code expects it. */
    String getAppKey();

    String getHmsAppKey();
}
