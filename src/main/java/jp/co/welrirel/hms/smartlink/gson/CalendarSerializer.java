/*
 * Converts a Calendar to and from a JSON object holding two members: "time", the epoch
 * milliseconds, and "timezone", a time zone ID. serialize delegates to toJsonElement, which
 * formats those two values into a JSON string and parses it back into a JsonObject. deserialize
 * reads the same two members and rebuilds a GregorianCalendar at that instant in that zone.
 */
package jp.co.welrirel.hms.smartlink.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Gsonを利用したCalendarオブジェクトのJSONシリアライズ/デシリアライズ
 */
public class CalendarSerializer implements JsonSerializer<Calendar>, JsonDeserializer<Calendar> {

  @Override
  public Calendar deserialize(final JsonElement json, final Type typeOfT,
      final JsonDeserializationContext context) {
    final JsonObject jobject = json.getAsJsonObject();
    if (jobject == null) {
      return null;
    }

    try {
      // toJsonElement writes the milliseconds as a quoted string, and Gson's getAsLong parses such
      // a string primitive into a long.
      final long time = jobject.get("time").getAsLong();
      // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown zone still
      // yields a calendar.
      final TimeZone timezone = TimeZone.getTimeZone(jobject.get("timezone").getAsString());

      // The zone is given to the constructor so that the field values are computed in that zone;
      // setTimeInMillis then fixes the instant without changing the zone.
      final Calendar calendar = new GregorianCalendar(timezone);
      calendar.setTimeInMillis(time);
      return calendar;
    }
    catch (final JsonParseException e) {
      return null;
    }
  }

  @Override
  public JsonElement serialize(final Calendar calendar, final Type type,
      final JsonSerializationContext context) {
    return toJsonElement(calendar, type, context);
  }

  public JsonElement toJsonElement(final Calendar calendar, final Type type,
      final JsonSerializationContext context) {
    final long time = calendar.getTimeInMillis();
    final String timezone = calendar.getTimeZone().getID();

    // For time 1000 in zone UTC this yields {"time" : "1000", "timezone" : "UTC"}, with the number
    // quoted as text.
    String jsonString =
        String.format("{\"%s\" : \"%s\", \"%s\" : \"%s\"}", "time", time,
            "timezone", timezone);

    JsonParser m = new JsonParser();
    JsonElement ele = m.parse(jsonString);
    JsonElement ret = ele.getAsJsonObject();

    return ret;
  }
}
