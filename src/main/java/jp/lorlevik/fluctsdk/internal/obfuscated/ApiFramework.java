/*
 * Maps three ad API frameworks to numeric codes and turns a group of them into one comma-joined
 * string. sortedValues puts the codes into a TreeSet, which drops duplicates and orders them, and
 * joinValues hands that set to LorlevikUtils.join.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import java.util.SortedSet;
import java.util.TreeSet;

import jp.lorlevik.fluctsdk.LorlevikUtils;

public enum ApiFramework {
    MRAID2(5), MRAID3(6), OMID1(7);

    private final int value;

    public String getValue() {
        return String.valueOf(value);
    }

    ApiFramework(int value) {
        this.value = value;
    }

    /**
     * Ordering is by string, which matches numeric order while every code is one digit; (OMID1,
     * MRAID2, MRAID2) yields {"5", "7"}.
     */
    static SortedSet<String> sortedValues(ApiFramework... frameworks) {
        TreeSet<String> values = new TreeSet<>();
        for (ApiFramework f : frameworks) {
            values.add(f.getValue());
        }
        return values;
    }

    public static String joinValues(ApiFramework... frameworks) {
        return LorlevikUtils.join(",", sortedValues(frameworks));
    }

}
