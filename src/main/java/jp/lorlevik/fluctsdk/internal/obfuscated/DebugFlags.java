/*
 * Holds global debug switches as mutable static fields that other code reads directly; the class
 * cannot be instantiated.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

/**
 * Switches for debugging the SDK.
 */
public final class DebugFlags {
    private DebugFlags() {
    }

    /** When set, FullscreenVideoAd accepts settings that differ from the first ones. */
    public static boolean verifyHash = false;
}
