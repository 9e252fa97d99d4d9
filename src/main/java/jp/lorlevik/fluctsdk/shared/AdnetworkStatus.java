/*
 * The three load states, from not started, through loading, to ready.
 */
package jp.lorlevik.fluctsdk.shared;

/**
 * Load status a network's custom event reports.
 */
public enum AdnetworkStatus {
    NOT_LOADED,
    LOADING,
    LOADED
}
