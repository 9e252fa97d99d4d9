/*
 * Holds one firmware entry as five strings and carries it between Android components as a
 * Parcelable. writeToParcel writes the fields in a fixed order, and CREATOR rebuilds an entry
 * through the Parcel constructor, which reads them back in that same order. getFileName derives
 * the local file name from the image address.
 */
package smartlink.appliance;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the server's firmware list: the model it is for, its version, where the image is,
 * and the object code and model year it is limited to (empty when not limited).
 */
public class FirmwareInfo implements Parcelable {
	private String model = "";
	private String version = "";
	private String uri = "";
	private String eoj = "";
	private String modelYear = "";

	/**
	 * Stores the arguments as given, so a null argument replaces the empty-string default.
	 */
	public FirmwareInfo(String model, String version, String uri, String eoj, String modelYear) {
		this.model = model;
		this.version = version;
		this.uri = uri;
		this.eoj = eoj;
		this.modelYear = modelYear;
	}

	/**
	 * Field order must match writeToParcel: model, version, uri, eoj, modelYear.
	 */
	protected FirmwareInfo(Parcel in) {
		this.model = in.readString();
		this.version = in.readString();
		this.uri = in.readString();
		this.eoj = in.readString();
		this.modelYear = in.readString();
	}

	/**
	 * The Android Parcelable contract looks this field up by name to rebuild entries from a
	 * Parcel, and to build arrays of them through newArray.
	 */
	public static final Parcelable.Creator<FirmwareInfo> CREATOR = new Parcelable.Creator<FirmwareInfo>() {
		public FirmwareInfo createFromParcel(Parcel in) {
			return new FirmwareInfo(in);
		}

		public FirmwareInfo[] newArray(int size) {
			return new FirmwareInfo[size];
		}
	};

	public String getModelCode() {
		return model;
	}

	public String getVersionName() {
		return version;
	}

	public String getEoj() {
		return eoj;
	}

	public String getModelYear() {
		return modelYear;
	}

	/**
	 * Where the firmware image is downloaded from.
	 */
	public String getUrl() {
		return uri;
	}

	/**
	 * The image is stored under the last part of its address, e.g. "a/b/fw.bin" gives "fw.bin".
	 */
	public String getFileName() {
		// With no slash, lastIndexOf gives -1, so the whole address is returned; an address ending
		// in a slash gives an empty name.
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	@Override
	public int describeContents() {
		// Zero says the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(model);
		dest.writeString(version);
		dest.writeString(uri);
		dest.writeString(eoj);
		dest.writeString(modelYear);
	}
}
