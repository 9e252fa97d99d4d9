/*
 * The request methods HttpClient supports; HttpClient sends the constant's name() as the HTTP
 * method.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

public enum HttpMethod {
    GET,
    POST
}
