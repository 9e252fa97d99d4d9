/*
 * Models one appliance timer and converts it between a server JSON form and an Android Parcel.
 * fromJson maps numeric control codes to Japanese mode labels, turns repetition booleans into
 * weekday characters and halves the temperature, and toJson reverses these mappings. A sleep timer
 * is marked by type "sleep" and keeps its start in startTime, while other timers use time, so
 * setTime, getTime and toJson all branch on isSleep. The parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package obrano;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerSchedule implements android.os.Parcelable {
    private boolean advance;
    /**
     * Fan settings are raw integers copied unchanged between the JSON control object and the
     * parcel.
     */
    private int airFlow;
    private int windHorizontal;
    private int windVertical;
    private boolean enabled = true;
    private String time = null;
    /**
     * These defaults are the sleep window, used by toJson for sleep timers whose JSON gave no
     * end_time.
     */
    private String startTime = "20:00";
    private String endTime = "06:00";
    private String type = null;
    private boolean repeatable = false;
    private ArrayList weekdays = new ArrayList();
    private boolean powerOn = false;
    private String mode = "冷房";
    /**
     * Temperature is a decimal string in degrees. "0.0" is also what fromJson stores when the JSON
     * value is null or 255.
     */
    private String temperature = "0.0";
    /**
     * Within this class only the parcel constructor assigns it, so schedules built by fromJson
     * keep 0 here and as their adapter row id.
     */
    long timestamp = 0;
    private int timerId = 0;

    /**
     * New schedules start with advance on and every fan setting at 0.
     */
    public TimerSchedule() {
        this.advance = true;
        this.airFlow = 0;
        this.windVertical = 0;
        this.windHorizontal = 0;
        this.advance = true;
    }

    /**
     * Resets every field to its default, then reads values in the order writeToParcel writes them.
     * Changing one side without the other shifts every later field.
     */
    private TimerSchedule(Parcel in) {
        this.enabled = true;
        this.time = null;
        this.startTime = "20:00";
        this.endTime = "06:00";
        this.type = null;
        this.repeatable = false;
        this.weekdays = new ArrayList();
        this.powerOn = false;
        this.mode = "冷房";
        this.temperature = "0.0";
        this.timestamp = 0L;
        this.timerId = 0;
        this.advance = true;
        this.airFlow = 0;
        this.windVertical = 0;
        this.windHorizontal = 0;
        this.timestamp = in.readLong();
        this.timerId = in.readInt();
        // Booleans travel as ints, where 1 is true and anything else reads back as false.
        this.enabled = in.readInt() == 1;
        this.time = in.readString();
        this.startTime = in.readString();
        this.endTime = in.readString();
        this.advance = in.readInt() == 1;
        this.type = in.readString();
        this.repeatable = in.readInt() == 1;
        this.weekdays = in.readArrayList(null);
        this.powerOn = in.readInt() == 1;
        this.mode = in.readString();
        this.temperature = in.readString();
        this.airFlow = in.readInt();
        this.windVertical = in.readInt();
        this.windHorizontal = in.readInt();
    }

    /**
     * Supplies the Parcel framework with instances through the CREATOR field below.
     */
    static class ScheduleCreator implements Parcelable.Creator<TimerSchedule> {
        ScheduleCreator() {
        }

        @Override
        public TimerSchedule createFromParcel(Parcel in) {
            return new TimerSchedule(in);
        }

        @Override
        public TimerSchedule[] newArray(int size) {
            return new TimerSchedule[size];
        }
    }

    private void setType(String type) {
        this.type = type;
    }

    /**
     * The keys timer_id, enabled, time, repetition (with repeatable and all seven day flags) and
     * control (with type, mode, temperature, air_flow, wind_vertical and wind_horizontal) are
     * required and throw JSONException when missing. The keys advance, type and end_time are
     * optional, and null type or end_time values are skipped.
     */
    public static TimerSchedule fromJson(JSONObject json) throws JSONException {
        TimerSchedule schedule = new TimerSchedule();
        schedule.setTimerId(json.getInt("timer_id"));
        schedule.setEnabled(json.getBoolean("enabled"));
        if (json.has("advance")) {
            schedule.setAdvance(json.getBoolean("advance"));
        }
        if (json.has("type") && !json.isNull("type")) {
            schedule.setType(json.getString("type"));
        }
        if (json.has("end_time") && !json.isNull("end_time")) {
            schedule.setEndTime(json.getString("end_time"));
        }
        // This must follow setType. For a sleep timer setTime also stores the value as startTime,
        // which getTime and toJson read.
        schedule.setTime(json.getString("time"));
        JSONObject repetition = json.getJSONObject("repetition");
        schedule.setRepeatable(repetition.getBoolean("repeatable"));
        // Day characters are added from Sunday on, so the list order follows the week whatever the
        // JSON key order is.
        ArrayList weekdays = new ArrayList();
        if (repetition.getBoolean("sun")) {
            weekdays.add("日");
        }
        if (repetition.getBoolean("mon")) {
            weekdays.add("月");
        }
        if (repetition.getBoolean("tue")) {
            weekdays.add("火");
        }
        if (repetition.getBoolean("wed")) {
            weekdays.add("水");
        }
        if (repetition.getBoolean("thu")) {
            weekdays.add("木");
        }
        if (repetition.getBoolean("fri")) {
            weekdays.add("金");
        }
        if (repetition.getBoolean("sat")) {
            weekdays.add("土");
        }
        schedule.setWeekdays(weekdays);
        JSONObject control = json.getJSONObject("control");
        // Control type 48 means power on, and any other value is treated as off. toJson writes 49
        // for off.
        schedule.setPowerOn(control.getInt("type") == 48);
        // Codes 65 to 69 map to the auto, cooling, heating, dry and plasma labels. Any other code
        // leaves the default cooling label.
        switch (control.getInt("mode")) {
            case 65:
                schedule.setMode("自動");
                break;
            case 66:
                schedule.setMode("冷房");
                break;
            case 67:
                schedule.setMode("暖房");
                break;
            case 68:
                schedule.setMode("除湿");
                break;
            case 69:
                schedule.setMode("プラズマクラスター");
                break;
        }
        String temperature = "0.0";
        // Temperature arrives in half-degree steps, so 51 becomes "25.5". The value 255 marks no
        // temperature and, like a JSON null, keeps "0.0".
        if (control.get("temperature") != JSONObject.NULL) {
            int temp = control.getInt("temperature");
            float value = temp / 2.0f;
            if (temp != 255) {
                temperature = String.valueOf(value);
            }
        }
        schedule.setTemperature(temperature);
        schedule.setAirFlow(control.getInt("air_flow"));
        schedule.setWindVertical(control.getInt("wind_vertical"));
        schedule.setWindHorizontal(control.getInt("wind_horizontal"));
        return schedule;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public boolean isPowerOn() {
        return this.powerOn;
    }

    public void setSleep(boolean sleep) {
        // Sleep is stored only through type. Clearing it nulls type, after which getTime returns
        // time instead of startTime.
        setType(sleep ? "sleep" : null);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return this.mode;
    }

    public void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }

    public boolean isRepeatable() {
        return this.repeatable;
    }

    public void setWeekdays(ArrayList weekdays) {
        this.weekdays = weekdays;
    }

    public ArrayList getWeekdays() {
        return this.weekdays;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getTemperature() {
        return this.temperature;
    }

    /**
     * For sleep timers the value goes into both startTime and time. Otherwise startTime is left
     * unchanged.
     */
    public void setTime(String time) {
        if (isSleep()) {
            this.startTime = time;
        }
        this.time = time;
    }

    public String getTime() {
        return isSleep() ? this.startTime : this.time;
    }

    public void setTimerId(int timerId) {
        this.timerId = timerId;
    }

    public int getTimerId() {
        return this.timerId;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getEndTime() {
        return this.endTime;
    }

    /**
     * True only when type is exactly "sleep".
     */
    public boolean isSleep() {
        String str = this.type;
        return str != null && "sleep".equals(str);
    }

    /**
     * Builds the server form of this schedule. A JSONException is caught and printed, so a partly
     * filled object can still be returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("enabled", this.enabled);
            json.put("title", "timer");
            json.put("timezone", "Asia/Tokyo");
            // Sleep timers send type, startTime as time, endTime and advance fixed to true. Other
            // timers send time and their own advance flag with no type.
            if (isSleep()) {
                json.put("type", this.type);
                json.put("time", this.startTime);
                json.put("end_time", this.endTime);
                json.put("advance", true);
            } else {
                json.put("time", this.time);
                json.put("advance", this.advance);
            }
            JSONObject repetition = new JSONObject();
            repetition.put("repeatable", this.repeatable);
            // Each day flag is true when the list contains the matching character, so duplicate or
            // unknown entries change nothing.
            repetition.put("sun", this.weekdays.contains("日"));
            repetition.put("mon", this.weekdays.contains("月"));
            repetition.put("tue", this.weekdays.contains("火"));
            repetition.put("wed", this.weekdays.contains("水"));
            repetition.put("thu", this.weekdays.contains("木"));
            repetition.put("fri", this.weekdays.contains("金"));
            repetition.put("sat", this.weekdays.contains("土"));
            json.put("repetition", repetition);
            JSONObject control = new JSONObject();
            // 48 is on and 49 is off, matching the check in fromJson.
            control.put("type", this.powerOn ? 48 : 49);
            int modeIndex;
            // The mode label passes through an index and then to codes 65 to 69, the inverse of
            // fromJson. An unknown label gets index -1, and no mode key is written.
            switch (this.mode) {
                case "プラズマクラスター":
                    modeIndex = 4;
                    break;
                case "冷房":
                    modeIndex = 1;
                    break;
                case "暖房":
                    modeIndex = 2;
                    break;
                case "自動":
                    modeIndex = 0;
                    break;
                case "除湿":
                    modeIndex = 3;
                    break;
                default:
                    modeIndex = -1;
                    break;
            }
            switch (modeIndex) {
                case 0:
                    control.put("mode", 65);
                    break;
                case 1:
                    control.put("mode", 66);
                    break;
                case 2:
                    control.put("mode", 67);
                    break;
                case 3:
                    control.put("mode", 68);
                    break;
                case 4:
                    control.put("mode", 69);
                    break;
            }
            // Doubling returns the value to half-degree units with truncation, so "25.7" gives 51.
            // Modes other than cooling and heating always send 255. The string is still parsed
            // first, so a non-numeric temperature throws in every mode.
            int temp = (int) (Float.parseFloat(this.temperature) * 2.0f);
            if (!this.mode.equals("冷房") && !this.mode.equals("暖房")) {
                temp = 255;
            }
            control.put("temperature", temp);
            control.put("air_flow", this.airFlow);
            control.put("wind_vertical", this.windVertical);
            control.put("wind_horizontal", this.windHorizontal);
            json.put("control", control);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.timestamp);
        dest.writeInt(this.timerId);
        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeString(this.time);
        dest.writeString(this.startTime);
        dest.writeString(this.endTime);
        dest.writeInt(this.advance ? 1 : 0);
        dest.writeString(this.type);
        dest.writeInt(this.repeatable ? 1 : 0);
        // The weekday list is written as a generic list, and the constructor restores it with
        // readArrayList.
        dest.writeList(this.weekdays);
        dest.writeInt(this.powerOn ? 1 : 0);
        dest.writeString(this.mode);
        dest.writeString(this.temperature);
        dest.writeInt(this.airFlow);
        dest.writeInt(this.windVertical);
        dest.writeInt(this.windHorizontal);
    }

    /**
     * The Parcel framework finds this public static field by name when rebuilding instances, so it
     * must keep this name.
     */
    public static final Parcelable.Creator<TimerSchedule> CREATOR = new ScheduleCreator();

    public void setAdvance(boolean advance) {
        this.advance = advance;
    }

    public boolean isAdvance() {
        return this.advance;
    }

    public void setAirFlow(int airFlow) {
        this.airFlow = airFlow;
    }

    public int getAirFlow() {
        return this.airFlow;
    }

    public void setWindVertical(int windVertical) {
        this.windVertical = windVertical;
    }

    public int getWindVertical() {
        return this.windVertical;
    }

    public void setWindHorizontal(int windHorizontal) {
        this.windHorizontal = windHorizontal;
    }

    public int getWindHorizontal() {
        return this.windHorizontal;
    }
}
