/*
 * Date helpers: startOfMonth and endOfMonth move a Date to the first or last day of its month in
 * the default time zone, and can also set the time to midnight. parseTimestamp and formatTimestamp
 * convert between Calendar or Date and a compact UTC text form built from TIMESTAMP_FORMAT. Every
 * method is static and builds its own Calendar or SimpleDateFormat per call, so calls share no
 * mutable state.
 */
package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class DateUtils
{
    private static String timestampPattern = "yyyyMMdd'T'HHmmss";

    private static String utcSuffix = "'Z'";

    /**
     * Joined at class initialization into yyyyMMdd'T'HHmmss'Z', where the quoted T and Z are
     * literal characters; the two fields above must stay declared before this one, because static
     * initializers run in textual order.
     */
    public static final String TIMESTAMP_FORMAT = timestampPattern+utcSuffix;

    /**
     * 期間の開始日時を取得する.
     *
     * @param date 対象日時
     * @param clearTime 時刻情報をクリアするフラグ
     * @return 開始日時
     */
    public static Date startOfMonth(Date date, boolean clearTime)
    {
        Calendar calendar=Calendar.getInstance();

        calendar.setTime(date);
        // Example: the 15th at 10:30 becomes the 1st at 10:30, and without clearTime the hour,
        // minute and second of the input are kept.
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        if(clearTime){
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
        }

        return calendar.getTime();
    }

    /**
     *期間の終了日時を取得する..
     *
     * @param date 対象日時
     * @param clearTime 時刻情報をクリアするフラグ
     * @return 終了日時
     */
    public static Date endOfMonth(Date date, boolean clearTime)
    {
        Calendar calendar=Calendar.getInstance();

        calendar.setTime(date);
        // Adding a month and then subtracting the new day-of-month lands on the last day of the
        // original month: the 15th of March becomes the 15th of April, and minus 15 days gives the
        // 31st of March; from the 31st of January the add clamps to the 28th of February in a
        // non-leap year, and minus 28 gives the 31st of January again.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -calendar.get(Calendar.DAY_OF_MONTH));

        // Clearing yields midnight at the start of the last day, not the day's final moment.
        if(clearTime)
        {
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
            calendar.set(Calendar.HOUR_OF_DAY,0);
        }

        return calendar.getTime();
    }

    /**
     * タイムスタンプ(yyyyMMdd'T'HHmmss'Z'形式)をパースする.
     *
     * @param timestamp パース対象
     * @return カレンダー
     */
    public static Calendar parseTimestamp(String timestamp)
    {
        DateFormat dateFormat=new SimpleDateFormat(TIMESTAMP_FORMAT);
        Date date;

        // The Z in the pattern is matched only as text, so the zone must be set to UTC here for
        // the fields to be read as UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try{
            date=dateFormat.parse(timestamp);
        }catch(ParseException e){
            // Unparseable input is not reported; it yields the epoch instant, so callers get a
            // Calendar at 0 ms instead of an exception.
            date=new Date(0);
        }

        Calendar calendar=Calendar.getInstance();
        calendar.setTime(date);

        return calendar;
    }

    /**
     * 日付をフォーマットする.
     *
     * @param date 日時
     * @return フォーマットした日時文字列
     */
    public static String formatTimestamp(Date date)
    {
        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe; UTC mirrors parseTimestamp, so values round-trip to the second.
        DateFormat dateFormat=new SimpleDateFormat(TIMESTAMP_FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat.format(date);
    }
}
