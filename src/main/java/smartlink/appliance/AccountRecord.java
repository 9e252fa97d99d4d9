/*
 * Holds one appliance's price-slot hours. The constructor fills in the default boundaries, so a
 * new record already has one hour for each column.
 */
package smartlink.appliance;

import java.util.ArrayList;

/**
 * One row of the ElectricityUnitPrice table: the appliance (sytalinNode, sytalinObject) and the
 * start hours of its price slots, one per column in columnNames.
 */
public class AccountRecord {
	/** Columns of the slot hours, in slot order. */
	public static final String[] columnNames = {"hour1", "hour2", "hour3", "hour4"};

	/** Slot hours a record has before one is saved (the price screen's default boundaries). */
	private static final int[] DEFAULT_HOURS = {7, 10, 17, 23};

	public String sytalinNode;
	public String sytalinObject;
	/** Slot start hours (Integer), columnNames.length entries. */
	public ArrayList prices = new ArrayList();

	public AccountRecord() {
		// A new record holds [7, 10, 17, 23], four entries to match columnNames. Index i pairs
		// with columnNames[i], so index 2 is "hour3" with 17.
		for (int hour : DEFAULT_HOURS) {
			prices.add(hour);
		}
	}

	@Override
	public String toString() {
		return "AccountRecord{" + sytalinNode + ", " + sytalinObject + ", " + prices + "}";
	}
}
