/*
 * Extends FirmwareInfo with parallel arrays of labels and int levels, six entries each by default,
 * and appends them to the parent's Parcel form.
 */
package smartlink.appliance;

import android.os.Parcel;
import android.os.Parcelable;

public class LabeledAppliance extends FirmwareInfo {
	private String[] labels = new String[6];
	private int[] levels = new int[6];

	public int[] getLevels() {
		return levels;
	}

	public String[] getLabels() {
		return labels;
	}
	/* (非 Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	/* (非 Javadoc)
	 * @see smartlink.appliance.FirmwareInfo#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parent fields go first, then labels, then levels; the Parcel constructor calls super(in)
		// before reading the arrays, keeping both sides in the same order.
		super.writeToParcel(dest, flags);
		dest.writeStringArray(labels);
		dest.writeIntArray(levels);
	}

	LabeledAppliance(Parcel in) {
		super(in);
		this.labels = in.createStringArray();
		this.levels = in.createIntArray();
	}

	public static final Parcelable.Creator<LabeledAppliance> CREATOR = new Parcelable.Creator<LabeledAppliance>() {
		public LabeledAppliance createFromParcel(Parcel in) {
			return new LabeledAppliance(in);
		}

		public LabeledAppliance[] newArray(int size) {
			return new LabeledAppliance[size];
		}
	};

	/**
	 * The given arrays are stored as they are, and the getters return those same arrays, so the
	 * caller and this object share them.
	 */
	public LabeledAppliance(String category, String[] labels, int[] levels) {
		super(category, "", "", "", "");
		this.labels = labels;
		this.levels = levels;
	}
}
