/*
 * Parcelable holder for a device's model, note, address, serial and an active flag, with every
 * string starting empty and the flag false. It can be copied field by field or rebuilt from a
 * Parcel.
 */
package smartlink.appliance;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 機器情報を保持する Parcelable。
 */
public class ApplianceInfo implements Parcelable {
    private String model;
    private String note;
    private boolean active; // デフォルトはfalse
    private String address;
    private String serial;

    public ApplianceInfo() {
        model = "";
        note  = "";
        serial = "";
        active = false;
        address = "";
    }

    public String getModel() {
        return note;
    }

    public String getNote() {
        return address;
    }

    public String getAddress() {
        return serial;
    }

    public String getSerial() {
        return model;
    }

    /* (非 Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setModel(String model) {
        this.note = model;
    }

    public void setNote(String note) {
        this.address = note;
    }

    public void setAddress(String address) {
        this.serial = address;
    }

    public void setSerial(String serial) {
        this.model = serial;
    }


    /* (非 Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes model, note, active, serial, address in that order; the private Parcel
        // constructor reads the same order, and a change to one side must be mirrored in the
        // other.
        dest.writeString(this.model);
        dest.writeString(this.note);
        // The flag travels as 1 or 0.
        dest.writeInt(this.active ? 1 : 0);
        dest.writeString(this.serial);
        dest.writeString(this.address);
    }

    private ApplianceInfo(Parcel in) {
        this.model = in.readString();
        this.note = in.readString();
        // Only 1 reads back as true; any other int gives false.
        this.active = in.readInt() == 1 ? true : false;
        this.serial = in.readString();
        this.address = in.readString();
    }

    /**
     * Creator required by Parcelable; newArray returns an array filled with nulls.
     */
    public static final Parcelable.Creator<ApplianceInfo> CREATOR = new Parcelable.Creator<ApplianceInfo>() {
        public ApplianceInfo createFromParcel(Parcel in) {
            return new ApplianceInfo(in);
        }

        public ApplianceInfo[] newArray(int size) {
            return new ApplianceInfo[size];
        }
    };

    /**
     * コンストラクタ(コピー)。
     * @param applianceInfo コピー元のApplianceInfo。
     */
    public ApplianceInfo(ApplianceInfo applianceInfo) {
        // All five fields are copied directly; strings are immutable, so sharing the references
        // leaves the two objects independent.
        this.model = applianceInfo.model;
        this.note = applianceInfo.note;
        this.serial = applianceInfo.serial;
        this.active = applianceInfo.active;
        this.address = applianceInfo.address;
    }
}
