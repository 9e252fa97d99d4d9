/*
 * Builds a hex-string frame from property entries: a checksum byte, then "00", a 14-byte bitmap
 * marking which codes are set, then one value per code from startCode to endCode. The bit table
 * maps each code to its bitmap position, read from column 1 of row code - 1.
 */
package app.sytalin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import smartlink.appliance.Logger;

public class FrameBuilder {

	protected List entries = new ArrayList();

	// Property code to bit position, short table
	public static final int[][] lowEpcBitTable = {
			{1,-1},{2,-1},{3,-1},{4,-1},{5,-1},{6,-1},{7,-1},{8,-1},{9,-1},{10,-1},{11,-1},{12,-1},{13,-1},{14,-1},{15,-1},{16,-1},{17,1},
			{18,2},{19,3},{20,4},{21,5},{22,6},{23,7},{24,8},{25,9},{26,10},{27,11},{28,12},{29,13},{30,14},{31,14},{32,14},{33,14},{34,14},
			{35,14},{36,14},{37,14},{38,14},{39,14},{40,14},{41,14},{42,14},{43,15},{44,16},{45,16},{46,17},{47,17}
	};

	// Property code to bit position, full table
	public static final int[][] fullEpcBitTable = {
			{1,-1},{2,-1},{3,-1},{4,-1},{5,-1},{6,-1},{7,-1},{8,-1},{9,-1},{10,-1},{11,-1},{12,-1},{13,-1},{14,-1},{15,-1},{16,-1},{17,1},
			{18,2},{19,3},{20,4},{21,5},{22,6},{23,7},{24,8},{25,9},{26,10},{27,11},{28,12},{29,13},{30,14},{31,15},{32,16},{33,17},{34,18},
			{35,19},{36,20},{37,21},{38,22},{39,23},{40,24},{41,25},{42,26},{43,27},{44,28},{45,29},{46,30},{47,31},{48,32},{49,33},{50,34},{51,35},
			{52,36},{53,36},{54,36},{55,37},{56,38},{57,39},{58,40},{59,41},{60,42},{61,43},{62,44},{63,45},{64,46},{65,47},{66,48},{67,49},
			{68,50},{69,51},{70,52},{71,53},{72,54},{73,55},{74,56},{75,57},{76,58},{77,59},{78,60},{79,61},{80,62}
	};

	protected int startCode;
	protected int endCode;

	protected int[][] bitTable;

	public FrameBuilder(int[][] bl, int s, int e) {
		bitTable = bl;
		startCode = s;
		endCode = e;
	}

	public class Entry {

		private int code;
		private String value;
		private int status;

		public Entry(int c, String v) {
			code = c;
			value = v;
			status = 0x01;
		}

		public int getCode() {
			return code;
		}

		public String getValue() {
			return value;
		}

	}

	private String computeChecksum(String src) {
		int sum = 0;

		for (int i = 0; i < src.length(); ) {
			// Sums the string as hex byte pairs, so the input must have even length, keeping the
			// sum modulo 256 as two lowercase hex digits; e.g. "0a0b" sums to 21 and gives "15".
			sum += Integer.parseInt(src.substring(i, i + 2), 16);
			i += 2;
		}

		return String.format("%02x", sum % 256);
	}

	public FrameBuilder addEntry(int code, String value) {

		// Otherwise entries are appended in call order and duplicates are kept; returning this
		// lets calls be chained.
		if (code < startCode && bitTable.length < code) return this;
		entries.add(new Entry(code, value));
		return this;

	}

	protected String buildPropertyValues() {
		StringBuffer values = new StringBuffer();
		// The range is inclusive at both ends; the first entry matching a code supplies its value
		// and a missing code contributes "00", e.g. codes 1..3 with only code 2 set to "0a" gives
		// "000a00".
		for (int i = startCode; i <= endCode; i++) {
			boolean found = false;
			for (Iterator baseIterator = entries.iterator(); baseIterator.hasNext(); ) {
				Entry e = (Entry) baseIterator.next();
				if (e.getCode() == i) {
					found = true;
					values.append(e.getValue());
					break;
				}
			}
			if (!found) values.append("00");
		}
		return values.toString();
	}

	protected String buildPropertyMap(int length) {

		StringBuilder builder = new StringBuilder();
		// length bytes of '0' bits; with 14 from buildFrame that is 112 bits, or 28 hex digits
		// after binaryToHex.
		for (int i = 0; i < length; i++) builder.append("00000000");
		for (Iterator iterator = entries.iterator(); iterator.hasNext(); ) {
			Entry e = (Entry) iterator.next();

			try {
				// A code past the table's end, or a position outside the bitmap, throws
				// IndexOutOfBoundsException, which is caught and logged so that entry sets no bit;
				// a table value of 1 sets bit index 0, making the first hex digit at least 8.
				int code = bitTable[e.getCode() - 1][1] - 1;
				if (code != -1) builder.replace(code, code + 1, "1");
			} catch (IndexOutOfBoundsException exception) {
				Logger.debug(getClass(), "Illegal param. index = " + e.getCode() + "of size = " + bitTable.length);
			}
		}

		return binaryToHex(builder.toString());
	}

	public String buildFrame() {
		StringBuffer builder = new StringBuffer();
		builder.append("00");

		builder.append(buildPropertyMap(14));

		builder.append(buildPropertyValues());

		// The checksum covers everything after it and is prepended, not included in its own sum.
		return computeChecksum(builder.toString()) + builder.toString();
	}

	protected String binaryToHex(String value) {

		StringBuilder binaryString = new StringBuilder();

		for (int i = 0; i < value.length(); ) {
			// Each 4-bit group becomes one lowercase hex digit, so the length must be a multiple
			// of 4 or substring throws.
			binaryString.append(Integer.toHexString(Integer.parseInt(value.substring(i, i + 4), 2)));
			i += 4;
		}

		return binaryString.toString();
	}

}
