/*
 * An empty abstract base class that declares no members or behaviour.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

public abstract class BaseHolder {
}
