/*
 * Holds the state of one appliance and copies it field by field into and out of an Android Parcel.
 * writeToParcel and the private Parcel constructor must list the fields in the same order with
 * matching types, because Parcel reads are positional: a field added on one side only shifts every
 * later read. CREATOR is what the framework calls to rebuild an instance from a parcel.
 */
package app.device.adapter;

import android.os.Parcel;
import android.os.Parcelable;

import app.sytalin.BoxId;
import app.sytalin.MacAddress;

import smartlink.appliance.Appliance;

public class VendorDeviceState extends Appliance {

    // Required public Creator field for Parcelable implementation.
    public static final Parcelable.Creator<Appliance> CREATOR = new Parcelable.Creator<Appliance>() {
        @Override
        public Appliance createFromParcel(final Parcel parcel) {
            return new VendorDeviceState(parcel);
        }

        @Override
        public Appliance[] newArray(final int size) {
            return new Appliance[size];
        }
    };

    /**
     * These five fields are not written to the parcel, so after a round trip they hold their
     * defaults, null or 0.
     */
    public String modelName;
    public String serialNumber;
    public String firmwareVersion;
    public int deviceMode;
    public String displayNameKana;

    /**
     * Seeds non-null defaults: an empty MacAddress and BoxId, a one-byte extra array, maker "ACME"
     * and six null slots.
     */
    public VendorDeviceState() {
        this.name = new MacAddress("");
        this.token = new BoxId("");
        this.extra = new byte[1];
        this.maker = "ACME";
        this.slots = new String[6];
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.maker);
        out.writeString(this.category);
        out.writeInt(this.code);
        out.writeString(this.version);
        out.writeString(this.unit);
        out.writeString(this.firmware);
        out.writeString(this.applianceType);
        out.writeString(this.name.toString());
        out.writeString(this.subtype);
        out.writeString(this.modelCode);
        out.writeString(this.groupId);
        out.writeString(this.deviceId);
        out.writeInt(this.index);
        out.writeString(this.extraInfo);
        out.writeString(this.manufactureYear);
        // Booleans travel as 1 or 0 and are read back as true only when equal to 1.
        out.writeInt(this.ready ? 1 : 0);
        out.writeInt(this.registered ? 1 : 0);
        out.writeString(this.token == null ? null : this.token.getValue());
        out.writeByteArray(this.extra);
        out.writeString(this.tag);
        out.writeStringArray(this.slots);
        out.writeString(this.cachedYear);
    }

    private VendorDeviceState(Parcel in) {
        this.maker = in.readString();
        this.category = in.readString();
        this.code = in.readInt();
        this.version = in.readString();
        this.unit = in.readString();
        this.firmware = in.readString();
        this.applianceType = in.readString();
        this.name = new MacAddress(in.readString());
        this.subtype = in.readString();
        this.modelCode = in.readString();
        this.groupId = in.readString();
        this.deviceId = in.readString();
        this.index = in.readInt();
        this.extraInfo = in.readString();
        this.manufactureYear = in.readString();
        this.ready = in.readInt() == 1;
        this.registered = in.readInt() == 1;
        this.token = new BoxId(in.readString());
        this.extra = in.createByteArray();
        this.tag = in.readString();
        // succeededData is never written, so it is reset to null on read.
        this.succeededData = null;
        this.slots = in.createStringArray();
        this.cachedYear = in.readString();
    }
}
