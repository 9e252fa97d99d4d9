/*
 * Holds one registered device's identity, model and state, and passes between Android components
 * as a Parcelable. Model code and manufacture year can be filled from raw frame bytes by
 * loadModelCode and loadManufactureYear, and resolveManufactureYear looks the year up from stored
 * preferences and caches it; isUnsupportedModel and isSucceededFor build on these values. The
 * Parcel form carries only part of the fields. The copy constructor rebuilds the name and token
 * wrappers but shares arrays, the item list, the timestamp and the cloud client with its source.
 */
package smartlink.appliance;

import android.os.Parcel;
import android.os.Parcelable;

import aircon.frame.FrameParser;

import app.sytalin.BoxId;
import app.sytalin.MacAddress;

import app.discovery.CloudClient;
import app.discovery.SytalinFrame;
import app.discovery.Frame;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.DeviceController;
import jp.co.welrirel.hms.smartlink.PrefStore;

/**
 * 機器の登録情報を保持するデータクラス
 */
public class Appliance implements Parcelable {
	public double sortKey = -1.0;
	public String maker;
	public String category;
	public int code;
	public String version;
	public String unit;
	public String firmware;
	public String displayName = "";  // Device Name
	public String location = "";
	public String memo = null;
	public String applianceType; // Device Type
	public MacAddress name = new MacAddress("");

	public String subtype;
	public String modelCode; // Model Code
	public String groupId;
	public String deviceId;
	public int index;
	public String extraInfo;
	public byte[] sytalinAttr;
	public byte[] sytalinProperty;
	public Calendar timestamp;
	public String manufactureYear; // Manufacture Year
	public String baseInfoCode;
	protected String cachedYear;
	public String description;
	protected int state = 0;
	private List items = new ArrayList();
	protected boolean ready = false;
	protected boolean registered = false;
	public DeviceController smartLinkInfo;
    public BoxId token = new BoxId("");
    public byte[] extra = new byte[1]; // extra Payload
    public String tag;
    public int flags;
    public String[] slots = new String[6];
    public CloudClient succeededData;

	public Appliance() {
		maker = "VENDOR";
	}

	/**
	 * Joins the two ids with a colon; a null part becomes the text "null" through string
	 * concatenation, e.g. groupId "g1" and a null deviceId give "g1:null".
	 */
	public String getKey() {
		return groupId + ":" + deviceId;
	}

	/**
	 * 機器の製造年を取得する。一度取得した値はキャッシュする。
	 * @return 製造年の文字列。
	 */
	public String resolveManufactureYear() {
		if (cachedYear == null) {
			String property = PrefStore.getSpecProperty(AppModel.getInstance(), modelCode);
			if (Logger.debugEnabled) {
				Logger.debug(ModelCatalog.class, modelCode + "/" + unit + " property = "
						+ property + ", manufactureYear = " + this.manufactureYear);
			}
			// This case returns the raw manufactureYear field without setting cachedYear, so every
			// call that hits it reads the preferences again.
			if (property.equals("0000000000000000000000000000000000000000000000000000000000000000")) {
				return this.manufactureYear;
			}
			property = FrameParser.getCommandCode(property);
			// A leading '0' is dropped by keeping only the second character, so "07" becomes "7"
			// and "0A" becomes "A", while "12" is kept whole.
			if (property.charAt(0) == '0') {
				cachedYear = String.valueOf(property.charAt(1));
			} else {
				cachedYear = property;
			}
		}
		return cachedYear;
	}

	/**
	 * @return the items
	 */
	public List getItems() {
		return items;
	}

	/**
	 * @return the state
	 */
	public int getState() {
		return state;
	}

	/* (非 Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * プレファレンスからこの機器のプロパティを読み出して返す。
	 * @return プレファレンスから読み出したプロパティ。
	 */
	public String readProperty() {
		// Same preference lookup as resolveManufactureYear, with no caching; ModelCatalog calls
		// this for its support and eligibility checks.
		return PrefStore.getSpecProperty(AppModel.getInstance(), modelCode);
	}
	/**
     * トークンを保持しているか。
	 */
	public boolean hasToken() {
	    // True only for a non-null token whose value is both non-null and non-empty.
	    if (this.token != null) {
            String value = token.getValue();
            if (value != null && !value.equals("")) {
                return true;
            }
        }
	    return false;
	}

	public boolean isRegistered() {
		return registered;
	}

	public boolean isIdentityMissing() {
		// Either id being null or empty counts as missing; isValid relies on this.
		return groupId == null || deviceId == null || groupId.length() == 0
				|| deviceId.length() == 0;
	}

    /**
     * ファームウェア未サポートモデルかをチェックする。
     * @return true ファームウェア未サポートモデル。false サポートモデル
     */
    public boolean isUnsupportedModel() {
        // Both spellings of this model code, with and without the hyphen, are compared
        // case-insensitively and are always unsupported.
        if ("KI-EX100".equalsIgnoreCase(modelCode) || "KIEX100".equalsIgnoreCase(modelCode)) {
            return true;
        }
        // A cleaner whose succeededData reports this device name is unsupported whatever its
        // manufacture year.
        if ("AIR_CLEANER".equals(applianceType) && succeededData != null && "HW-A01".equals(succeededData.getDeviceName())) {
            return true;
        }
        // 空気清浄機は製造年コードが 6 以上ならサポート対象
        if ("AIR_CLEANER".equals(applianceType)) {
            try {
                String manufactureYear = resolveManufactureYear();
                // The year code is read as hexadecimal: "5" gives 5 and is unsupported, "A" gives
                // 10 and is supported; a null or non-hex code throws NumberFormatException and is
                // treated as unsupported.
                int parseInt = Integer.parseInt(manufactureYear, 16);
                if (parseInt >= 6) {
                    return false;
                } else {
                    return true;
                }
            } catch (NumberFormatException e) {
                return true;
            }
        }
        // Any other appliance type that passed the model checks above counts as supported.
        return false;
    }

	public boolean isReady() {
		return ready;
	}

	/**
	 * 接続可能な機器として有効か。
	 * @return true: 準備完了 && 機器アイテムに ID が登録されている、false: それ以外。
	 */
	public boolean isValid() {
		// Both conditions are needed: the ready flag set by setReady and a complete group and
		// device id.
		return ready && !isIdentityMissing();
	}

    /**
     * このアプライアンス情報がトークン値を保持しているかを返す。
     *
     * @return true  トークン値を保持している.
     *         false トークン値を保持していない.
     */
    public boolean hasTokenValue() {
        if (this.token == null){
            return false;
        }
        String address = token.getValue();
        if (address.length() != 0){
            return true;
        }else {
            return false;
        }
    }

    /**
     * 引数の機器からのデータ移行対象かを返す。
     * @param succeedDataBeforeAppliance 移行元の機器
     * @return 移行対象なら true
     */
    public boolean isSucceededFor(Appliance succeedDataBeforeAppliance) {
        // Without a source, its model code or its manufacture year there is nothing to compare, so
        // the check logs a warning and answers false.
        if (succeedDataBeforeAppliance == null || succeedDataBeforeAppliance.modelCode == null
                || succeedDataBeforeAppliance.manufactureYear == null) {
            if (Logger.warnEnabled) {
                Logger.warn(getClass(), "isSucceedDataTargetAppliance" + "  succeedDataBeforeAppliance or parameter is null.");
            }
            return false;
        }
        String modelCode = this.modelCode;
        // A model code matching a ModelCatalog rule is normalised to "1", the same substitution
        // loadModelCode applies, so e.g. "AY-D1EX-W" is compared as "1".
        if (new ModelCatalog().matchRule(modelCode) != -1) {
            modelCode = "1";
        }
        // Only a source from a different group counts, and only when this appliance carries
        // succeededData; then model code and manufacture year must both equal the source's. A null
        // groupId here gives false.
        if (this.groupId != null && !this.groupId.equals(succeedDataBeforeAppliance.groupId)) {
            if (this.succeededData != null) {
                // modelcodeも製造年も一致する場合、移行データとみなす
                if (modelCode.equals(succeedDataBeforeAppliance.modelCode)
                        && this.manufactureYear.equals(succeedDataBeforeAppliance.manufactureYear)) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * @param registered the isRegistered to set
	 */
	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	/**
	 * @param items the items to set
	 */
	public void setItems(List items) {
		this.items = items;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * @param ready the ready to set
	 */
	public void setReady(boolean ready) {
		this.ready = ready;
	}

	/* (非 Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match the Parcel constructor exactly. memo, sytalinAttr,
		// sytalinProperty, timestamp, description, items, smartLinkInfo and succeededData are not
		// written, so they come back as field defaults.
		dest.writeString(maker);
		dest.writeString(category);
		dest.writeInt(code);
		dest.writeString(version);
		dest.writeString(unit);
		dest.writeString(firmware);
		dest.writeDouble(sortKey);
		dest.writeString(displayName);
		dest.writeString(location);
		dest.writeString(applianceType);
		// The MAC wrapper travels as its toString text and is rebuilt with a new MacAddress on the
		// reading side.
		dest.writeString(name.toString());
		dest.writeString(subtype);
		dest.writeString(modelCode);
		dest.writeString(groupId);
		dest.writeString(deviceId);
		dest.writeInt(index);
		dest.writeString(extraInfo);
		dest.writeString(manufactureYear);
		// The cached year travels too, so a year resolved before parceling is not looked up again
		// after unparceling.
		dest.writeString(cachedYear);
		dest.writeInt(state);
		// Booleans travel as ints; the reader treats only 1 as true.
		dest.writeInt(ready ? 1 : 0);
		dest.writeInt(registered ? 1 : 0);
		// A null token is written as a null string; the reader always wraps the value in a new
		// BoxId, so token is never null after unparceling.
		dest.writeString(token == null ? null : token.getValue());
		dest.writeByteArray(extra);
		dest.writeString(tag);
		dest.writeInt(this.flags);
		dest.writeStringArray(slots);
		// succeedData not parcelable
	}

	/**
	 * Reads must follow writeToParcel exactly; a field added to one side has to go into the other
	 * at the same position, or every later read is shifted.
	 */
	private Appliance(Parcel in) {
		this.maker = in.readString();
		this.category = in.readString();
		this.code = in.readInt();
		this.version = in.readString();
		this.unit = in.readString();
		this.firmware = in.readString();
		this.sortKey = in.readDouble();
		this.displayName = in.readString();
		this.location = in.readString();
		this.applianceType = in.readString();
		this.name = new MacAddress(in.readString());
		this.subtype = in.readString();
		this.modelCode = in.readString();
		this.groupId = in.readString();
		this.deviceId = in.readString();
		this.index = in.readInt();
		this.extraInfo = in.readString();
		this.manufactureYear = in.readString();
		this.cachedYear = in.readString();
		this.state = in.readInt();
		this.ready = in.readInt() == 1 ? true : false;
		this.registered = in.readInt() == 1 ? true : false;
		this.token = new BoxId(in.readString());
		this.extra = in.createByteArray();
		this.tag = in.readString();
		this.flags = in.readInt();
		this.slots = in.createStringArray();
		this.succeededData = null;
	}

	/**
	 * Creator required by Parcelable; newArray returns an array filled with nulls.
	 */
	public static final Creator<Appliance> CREATOR = new Creator<Appliance>() {
		public Appliance createFromParcel(Parcel in) {
			return new Appliance(in);
		}

		public Appliance[] newArray(int size) {
			return new Appliance[size];
		}
	};

    /**
     * コンストラクタ(コピー)。
     * @param applianceBefore コピー元のAppliance。
     */
    public Appliance(Appliance applianceBefore) {
        // Name and token get fresh wrappers built from their values, but arrays, the item list,
        // the Calendar and succeededData are the source's own objects, so changes through either
        // appliance show in both.
        this.maker = applianceBefore.maker;
		this.category = applianceBefore.category;
		this.code = applianceBefore.code;
		this.version = applianceBefore.version;
		this.unit = applianceBefore.unit;
		this.firmware = applianceBefore.firmware;
		this.sortKey = applianceBefore.sortKey;
		this.displayName = applianceBefore.displayName;
		this.location = applianceBefore.location;
		this.applianceType = applianceBefore.applianceType;
		this.name = new MacAddress(applianceBefore.name.toString());
		this.subtype = applianceBefore.subtype;
		this.modelCode = applianceBefore.modelCode;
		this.groupId = applianceBefore.groupId;
		this.deviceId = applianceBefore.deviceId;
		this.index = applianceBefore.index;
		this.extraInfo = applianceBefore.extraInfo;
		this.sytalinAttr = applianceBefore.sytalinAttr;
		this.sytalinProperty = applianceBefore.sytalinProperty;
		this.timestamp = applianceBefore.timestamp;
		this.manufactureYear = applianceBefore.manufactureYear;
		this.cachedYear = applianceBefore.cachedYear;
		this.description = applianceBefore.description;
		this.memo = applianceBefore.memo;
		this.state = applianceBefore.state;
		this.items = applianceBefore.items;
		this.ready = applianceBefore.ready;
		this.registered = applianceBefore.registered;
		// A null source token yields a token with an empty value rather than null.
		if (applianceBefore.token == null) {
            this.token = new BoxId("");
        } else {
            this.token = new BoxId(applianceBefore.token.getValue());
        }
        this.extra = applianceBefore.extra;
        this.tag = applianceBefore.tag;
        this.flags = applianceBefore.flags;
        this.succeededData = applianceBefore.succeededData;
        this.slots = applianceBefore.slots;
    }

    /**
     * プロパティのフレームから製造年を解析して設定する。
     */
    public void loadManufactureYear() {
        // Without property bytes, or when they do not parse into a frame with properties, the year
        // is left unchanged and only a warning is logged.
        if (this.sytalinProperty == null) {
            if (Logger.warnEnabled) {
                Logger.warn(this.getClass(),
                        "setManufactureYearFromProperty" + "  sytalinProperty is null.");
            }
            return;
        }
        SytalinFrame sytalinPropertyFrame = Frame.parse(this.sytalinProperty);
        if (sytalinPropertyFrame == null || sytalinPropertyFrame.properties == null) {
            if (Logger.warnEnabled) {
                Logger.warn(this.getClass(),
                        "setManufactureYearFromProperty"
                                + "  sytalinPropertyFrame.properties is null.");
            }
            return;
        }
        for (SytalinFrame.FrameProperty prop : sytalinPropertyFrame.properties) {
            // Only the first property with code -16 is used; the break after it ends the loop.
            if (prop.code != -16) {
                continue;
            }
			// With at least 32 data bytes the year is the byte at index 4 converted by
			// ApplianceHelper.byteToHex; shorter or missing data sets the fixed value "14"
			// instead.
			if (prop.data != null && prop.data.length >= 32) {
                this.manufactureYear = ApplianceHelper.byteToHex(prop.data[4]);
				if (Logger.debugEnabled) {
					Logger.warn(this.getClass(), modelCode + "/" + unit + ": manufactureYear is set! " + this.manufactureYear);
				}
            } else {
				this.manufactureYear = "14";
			}
            break;
        }
    }

    public void loadModelCode() {
        if (this.sytalinAttr == null) {
            if (Logger.warnEnabled) {
                Logger.warn(this.getClass(),
                        "setModelCodeFromAttr" + "  sytalinAttr is null.");
            }
            return;
        }
        // An existing non-empty model code is kept, and the attribute frame is parsed only when
        // the code is null or empty.
        if (this.modelCode != null && this.modelCode.length() != 0) {
            return;
        }
        SytalinFrame sytalinAttrFrame = Frame.parse(this.sytalinAttr);
        if (sytalinAttrFrame == null || sytalinAttrFrame.properties == null) {
            if (Logger.warnEnabled) {
                Logger.warn(this.getClass(),
                        "setModelCodeFromAttr" + "  sytalinAttrFrame.properties is null.");
            }
            return;
        }
        // There is no break here, so every property with code -116 overwrites modelCode and the
        // last one wins; each value matching a ModelCatalog rule becomes "1".
        for (SytalinFrame.FrameProperty prop : sytalinAttrFrame.properties) {
            if (prop.code != -116) {
                continue;
            }
            String attr = prop.getDataString();
            if (new ModelCatalog().matchRule(attr) != -1) {
                attr = "1";
            }
            this.modelCode = attr;
        }
    }
}
