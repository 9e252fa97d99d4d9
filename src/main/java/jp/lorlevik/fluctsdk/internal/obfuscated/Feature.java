package jp.lorlevik.fluctsdk.internal.obfuscated;

/**
 * What a background task of the SDK is doing.
 */
public enum Feature {
    XML_PARSE_URL,
    AD_SERVER_REQUEST
}
