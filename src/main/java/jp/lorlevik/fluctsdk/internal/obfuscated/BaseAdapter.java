/*
 * An empty abstract base class with no fields or methods.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

public abstract class BaseAdapter {
}
