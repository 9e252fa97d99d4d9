/*
 * Holds one shared boxed Boolean constant, disabled, whose value is false.
 */
package app.init;

/** 標準のフィーチャーフラグ値。 */
public abstract class DefaultFlags {

    public static final Boolean disabled = false;
}
