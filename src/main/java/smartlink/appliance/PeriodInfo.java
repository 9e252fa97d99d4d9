/*
 * Holds a display period, with start and end kept as text, plus a dialog text, and checks whether
 * a given time lies inside that period. Bounds and target share one pattern, yyyy/MM/dd HH:mm, and
 * pass a regex check before parsing; any value that fails makes the period check answer false.
 * Only the three strings travel in the Parcel, and each object builds its own formatters from the
 * field initializers.
 */
package smartlink.appliance;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  情報の表示期間と表示テキストを保持するパラメータクラス。
 */
public class PeriodInfo implements Parcelable {
    // 日付文字列yyyy/mm/ddHH:mmのフォーマットパターン
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    // 日付文字列yyyy/mm/ddのフォーマットパターン
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    // 表示開始日  形式: yyyy/MM/dd HH:mm
    private String startDate;

    // 表示終了日  形式: yyyy/MM/dd HH:mm
    private String endDate;

    // Dialogに表示するテキスト
    private String text;

    /**
     * コンストラクタ
     * @param startDate 表示開始日
     * @param endDate 表示終了日
     * @param text 表示テキスト
     */
    public PeriodInfo(String startDate, String endDate, String text) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.text = text;
    }

    // 日付を yyyy/MM/dd HH:mm 形式の文字列にする
    public String format(Date date){
        // Output uses the same pattern parseDate accepts, so a formatted value can be parsed back.
        return this.dateTimeFormat.format(date);
    }

    public Date parseDate(String date) {

        Date parseDate = null;

        // The anchored regex requires exactly four, two and two digits, one space, then two and
        // two digits; a one-digit month or a missing time part is rejected with null. The pattern
        // is compiled again on each call.
        String pattern = "^[0-9]{4}/[0-9]{2}/[0-9]{2} [0-9]{2}:[0-9]{2}$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(date);
        boolean isParseDate = m.find();
        if (!isParseDate) {
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "changeDayFormat  Don't match pattern date of regular expression.  date:" + date);
            }
            return null;
        }

        try {
            // SimpleDateFormat is lenient by default, so digits that pass the regex but are out of
            // range, such as month 13, roll over instead of failing; a ParseException is only
            // printed, and null is returned.
            parseDate = this.dateTimeFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parseDate;
    }

    /**
     * 表示テキストの取得。
     *
     * @return Dialogに表示するテキスト.
     */
    public String getText() {
        return this.text;
    }

    /**
     * このパラメータ設定が targetDate の時期に有効か否かを返す。
     *
     * @param targetDate 対象日付文字列. 形式:yyyy/MM/dd HH:mm.
     * @return true  設定されている開始終了日の範囲内.
     *         false (開始または終了日が null) または(設定されている範囲外).
     */
    public boolean isWithinPeriodText(String targetDate){
        // A target that does not match the pattern answers false before the bounds are parsed.
        Date parseDate = this.parseDate(targetDate);
        if(parseDate == null){
            return false;
        }
        return isWithinPeriod(parseDate);
    }

    /* (非 Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * このパラメータ設定が targetDate の時期に有効か否かを返す。
     *
     * @param targetDate 対象日付.
     * @return true  設定されている開始終了日の範囲内.
     *         false (開始または終了日が null) または(設定されている範囲外).
     */
    public boolean isWithinPeriod(Date targetDate) {
        // 開始日、終了日が設定されていないと判定しようがない
        if (this.startDate == null || this.endDate == null) {
            // Logs at info level and answers false when either bound is missing.
            if(Logger.infoEnabled){
                Logger.info(this.getClass(), "isSpecifiedPeriod  InformationInfo is nothing.  startDate:" + this.startDate + ", endDate:" + this.endDate);
            }
            return false;
        }

        // Bounds are parsed again on every call; an unparseable bound or a null target answers
        // false.
        Date startDate = this.parseDate(this.startDate);
        Date endDate = this.parseDate(this.endDate);
        if(startDate == null || endDate == null || targetDate == null) {
            return false;
        }

        // Both bounds are inclusive because after and before are strict: with start 10:00 and end
        // 12:00 on the same day, a target of 12:00 is inside and 12:01 is outside.
        if (startDate.after(targetDate) || endDate.before(targetDate)) {
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(),
                        "isSpecifiedPeriod"
                        + "  Outside the specified period to show Information."
                        + "  startDate:" + this.startDate
                        + ", endDate:" + this.endDate
                        + ", targetDate:" + targetDate.toString());
            }
            return false;
        }
        return true;
    }


    /* (非 Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes start, end, text; the Parcel constructor reads the same order.
        dest.writeString(this.startDate);
        dest.writeString(this.endDate);
        dest.writeString(this.text);
    }

    /**
     * Protected, so subclasses can unparcel through it.
     */
    protected PeriodInfo(Parcel in) {
        this.startDate = in.readString();
        this.endDate = in.readString();
        this.text = in.readString();
    }

    /**
     * Creator required by Parcelable; newArray returns an array filled with nulls.
     */
    public static final Creator<PeriodInfo> CREATOR = new Creator<PeriodInfo>() {
        @Override
        public PeriodInfo createFromParcel(Parcel in) {
            return new PeriodInfo(in);
        }

        @Override
        public PeriodInfo[] newArray(int size) {
            return new PeriodInfo[size];
        }
    };
}
