/*
 * Holds one pet's profile and converts it between three forms: a JSON reply listing pets, a JSON
 * object for sending, and an Android Parcel. parseList reads the pet_info array and builds each
 * entry through fromJson and the setters, dropping entries whose fields fail to parse. toJson
 * writes back only a subset of the fields. The parcel constructor and writeToParcel must use the
 * same field order for CREATOR to rebuild an equal object.
 */
package app.pet;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pet implements Parcelable {
    // ペットの種類
    private String kind;
    // 毛の長さ
    private String hairLength;
    /**
     * Arrives in JSON as a string and is parsed to an int by fromJson.
     */
    private int petId;
    private String headLength;
    /**
     * Filled only by the parcel constructor. fromJson leaves it at 0.0, and toJson does not write
     * it.
     */
    private double spare;
    // 性別
    private String sex;
    // 年齢
    private String age;
    private String name;
    private String variety;
    /**
     * Both temperatures come from the optional recommend_temperature object and stay 0.0 when that
     * object or its min or max entry is absent.
     */
    private double minTemperature;
    private double maxTemperature;
    private String shape;
    // ペットのサイズ（犬のみ）
    private String size;
    /**
     * Package-private and carried only through the parcel. JSON neither reads nor writes it.
     */
    long timestamp;

    /**
     * These defaults matter because fromJson starts from this object. A missing optional key keeps
     * its value here: sex male, kind dog, descriptive strings empty rather than null.
     */
    public Pet() {
        timestamp = 0;
        petId = 0;
        name = null;
        sex = "male";
        kind = "dog";
        variety = null;
        headLength = "";
        size = "";
        hairLength = "";
        shape = "";
        age = "";
        spare = 0.0;
        minTemperature = 0.0;
        maxTemperature = 0.0;
    }

    /**
     * Reads in exactly the order writeToParcel writes: timestamp, id, nine strings, then max, min
     * and spare. Reordering either side would shift values into the wrong fields.
     */
    private Pet(final Parcel source) {
        timestamp = source.readLong();
        petId = source.readInt();
        name = source.readString();
        kind = source.readString();
        sex = source.readString();
        variety = source.readString();
        headLength = source.readString();
        size = source.readString();
        hairLength = source.readString();
        shape = source.readString();
        age = source.readString();
        maxTemperature = source.readDouble();
        minTemperature = source.readDouble();
        spare = source.readDouble();
    }

    /**
     * The keys pet_id, name, kind, variety and sex are required, and a missing one throws
     * JSONException. pet_id must be a numeric string, otherwise Integer.parseInt throws
     * NumberFormatException, which is not a JSONException.
     */
    private static Pet fromJson(final JSONObject object)
            throws JSONException {
        Pet result = new Pet();
        result.setPetId(Integer.parseInt(object.getString("pet_id")));
        result.setName(object.getString("name"));
        result.setKind(object.getString("kind"));
        result.setVariety(object.getString("variety"));
        result.setSex(object.getString("sex"));
        // Each optional key replaces its default only when present. For example, a reply without
        // size keeps size as an empty string.
        if (object.has("head_length")) {
            result.setHeadLength(object.getString("head_length"));
        }
        if (object.has("size")) {
            result.setSize(object.getString("size"));
        }
        if (object.has("hair_length")) {
            result.setHairLength(
                    object.getString("hair_length"));
        }
        if (object.has("shape")) {
            result.setShape(object.getString("shape"));
        }
        if (object.has("age")) {
            result.setAge(object.getString("age"));
        }
        if (object.has("recommend_temperature")) {
            JSONObject recommendTemperature =
                    object.getJSONObject("recommend_temperature");
            // min and max are checked separately, so an object holding only max sets
            // maxTemperature and leaves minTemperature at 0.0.
            if (recommendTemperature.has("max")) {
                result.setMaxTemperature(recommendTemperature.
                        getDouble("max"));
            }
            if (recommendTemperature.has("min")) {
                result.setMinTemperature(recommendTemperature.
                        getDouble("min"));
            }
        }
        return result;
    }

    /**
     * Expects a top-level pet_info array, and a missing array throws to the caller. An element
     * that is not an object also throws out of the whole call, because getJSONObject runs outside
     * the try. An object with missing fields is dropped alone. The returned list keeps the array
     * order of the pets that parsed.
     */
    public static List parseList(final JSONObject object)
            throws JSONException {
        List result = new ArrayList();
        JSONArray petArray = object.getJSONArray("pet_info");
        for (int i = 0; i < petArray.length(); ++i) {
            JSONObject petObj = petArray.getJSONObject(i);
            try {
                Pet pet = fromJson(petObj);
                result.add(pet);
            } catch (JSONException e) {
                // 書式が不正なペットは読み飛ばす
            }
        }
        return result;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setPetId(final int petId) {
        this.petId = petId;
    }

    public void setSex(final String sex) {
        this.sex = sex;
    }

    public void setShape(final String shape) {
        this.shape = shape;
    }

    public void setSize(final String size) {
        this.size = size;
    }

    public void setVariety(final String variety) {
        this.variety = variety;
    }

    /**
     * petId, the temperatures, timestamp and spare are never written. A null variety is sent as an
     * empty string.
     */
    public JSONObject toJson(final boolean includeAge) {
        JSONObject result = new JSONObject();
        try {
            result.put("name", name);
            result.put("kind", kind);
            result.put("variety",
                    variety != null ? variety : "");
            result.put("sex", sex);

            // With includeAge set, dogs also send size. Other kinds send the same descriptive
            // fields without it, so kind cat yields name, kind, variety, sex, head_length,
            // hair_length, shape and age.
            if (includeAge) {
                if ("dog".equals(kind)) {
                    result.put("head_length", headLength);
                    result.put("size", size);
                    result.put("hair_length", hairLength);
                    result.put("shape", shape);
                    result.put("age", age);
                } else {
                    result.put("head_length", headLength);
                    result.put("hair_length", hairLength);
                    result.put("shape", shape);
                    result.put("age", age);
                }
            }
        } catch (JSONException e) {
            // A put failure is only logged, so the caller can receive a partly filled object
            // instead of an exception.
            e.printStackTrace();
        }
        return result;
    }

    public String getAge() {
        return age;
    }

    public String getHairLength() {
        return hairLength;
    }

    public String getHeadLength() {
        return headLength;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getMaxTemperature() {
        return maxTemperature;
    }

    public double getMinTemperature() {
        return minTemperature;
    }

    public String getName() {
        return name;
    }

    public int getPetId() {
        return petId;
    }

    public String getSex() {
        return sex;
    }

    public String getShape() {
        return shape;
    }

    public String getSize() {
        return size;
    }

    public String getVariety() {
        return variety;
    }

    public void setAge(final String age) {
        this.age = age;
    }

    public void setHairLength(final String hairLength) {
        this.hairLength = hairLength;
    }

    public void setHeadLength(final String headLength) {
        this.headLength = headLength;
    }

    @Override
    public void writeToParcel(
            final Parcel dest, final int flags) {
        // Must stay in the same order as the Parcel constructor.
        dest.writeLong(timestamp);
        dest.writeInt(petId);
        dest.writeString(name);
        dest.writeString(kind);
        dest.writeString(sex);
        dest.writeString(variety);
        dest.writeString(headLength);
        dest.writeString(size);
        dest.writeString(hairLength);
        dest.writeString(shape);
        dest.writeString(age);
        dest.writeDouble(maxTemperature);
        dest.writeDouble(minTemperature);
        dest.writeDouble(spare);
    }

    public void setKind(final String kind) {
        this.kind = kind;
    }

    public void setMaxTemperature(final double maxTemperature) {
        this.maxTemperature = maxTemperature;
    }

    public void setMinTemperature(final double minTemperature) {
        this.minTemperature = minTemperature;
    }

    /**
     * Required by Parcelable. createFromParcel delegates to the private parcel constructor, and
     * newArray only allocates an array of the given length.
     */
    public static final Creator<Pet> CREATOR
            = new Creator<Pet>() {
        @Override
        public Pet createFromParcel(final Parcel source) {
            return new Pet(source);
        }

        @Override
        public Pet[] newArray(final int size) {
            return new Pet[size];
        }
    };
}
