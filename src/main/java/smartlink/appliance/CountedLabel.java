/*
 * Mutable pair of a label, null by default, and a count starting at zero.
 */
package smartlink.appliance;

/**
 * ラベルと数を保持するコンテナ
 */
public class CountedLabel {
	/** ラベル */
	public String label = null;
	public int count = 0;
}
