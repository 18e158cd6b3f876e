package it.lannora.gtsatsystem;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers. The JSON getters never throw: a null object or a missing key gives "", 0, 0.0,
 * false or an empty object/array. The date formatters give "" for a null Date.
 */
public final class Utility {

    private Utility() {
    }

    /**
     * Numbers come back as decimal text, a JSON null as "null".
     */
    public static String getStringFromData(String key, JSONObject data) {
        return (data != null) ? data.optString(key) : "";
    }

    /**
     * Numeric strings are parsed, e.g. "100001" gives 100001.
     */
    public static int getIntFromData(String key, JSONObject data) {
        return (data != null) ? data.optInt(key) : 0;
    }

    public static double getDoubleFromData(String key, JSONObject data) {
        return (data != null) ? data.optDouble(key, 0.0) : 0.0;
    }

    public static boolean getBooleanFromData(String key, JSONObject data) {
        return (data != null) && data.optBoolean(key);
    }

    public static JSONObject getJsonObjFromData(String key, JSONObject data) {
        JSONObject lObj = (data != null) ? data.optJSONObject(key) : null;
        return (lObj != null) ? lObj : new JSONObject();
    }

    public static JSONArray getJsonArrayFromData(String key, JSONObject data) {
        JSONArray lArray = (data != null) ? data.optJSONArray(key) : null;
        return (lArray != null) ? lArray : new JSONArray();
    }

    /**
     * null when the index is out of range or the item is not an object.
     */
    public static JSONObject getJsonObjFromJArray(int index, JSONArray array) {
        return (array != null) ? array.optJSONObject(index) : null;
    }

    public static String getStringFromJsonArray(int index, JSONArray array) {
        return (array != null) ? array.optString(index) : "";
    }

    public static boolean hasKey(String key, JSONObject data) {
        return data != null && data.has(key);
    }

    /**
     * False for null, "" and "null" (the text of a JSON null).
     */
    public static boolean isValid(String value) {
        return value != null && !value.isEmpty() && !value.equals("null");
    }

    /**
     * Parses ISO-8601, e.g. "2016-03-10T14:22:05.000Z" or "2016-03-10T15:22:05+01:00". Gives null
     * for an invalid value.
     */
    public static Date parseDate(String value) {
        if (!isValid(value)) {
            return null;
        }
        try {
            return ISODateTimeFormat.dateTimeParser().parseDateTime(value).toDate();
        } catch (IllegalArgumentException e) {
            GtLog.w("Utility", String.format("parseDate: invalid date %s", value));
            return null;
        }
    }

    /**
     * UTC, e.g. "2016-03-10T14:22:05.000Z": no "+" that the unencoded URL would turn into a space.
     */
    public static String getISO8601StringForDate(Date date) {
        return ISODateTimeFormat.dateTime().withZoneUTC().print(date.getTime());
    }

    /**
     * Date and time in the device locale, or with pRelative the time span from now, e.g. "5
     * minutes ago".
     */
    public static String getDateFormatted(Date date, boolean pRelative) {
        if (date == null) {
            return "";
        }
        if (pRelative) {
            return DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(date);
    }

    public static String getDateFormatted(Date date, int dateStyle, int timeStyle, Locale locale) {
        return (date != null) ? DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale).format(date) : "";
    }

    /**
     * Date only, in the device's date format setting.
     */
    public static String getOnlyDateFormatted(Date date, Context ctx) {
        return (date != null) ? android.text.format.DateFormat.getDateFormat(ctx).format(date) : "";
    }

    /**
     * Date only, e.g. "Mar 10, 2016": one text per day.
     */
    public static String getHumanDate(Date date) {
        return (date != null) ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) : "";
    }

    public static String getHumanDateTime(Date date) {
        return (date != null) ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date) : "";
    }

    /**
     * "HH:mm:ss", e.g. "14:22:05".
     */
    public static String getTimeFromDate(Date date) {
        return (date != null) ? new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date) : "";
    }

    /**
     * Two decimals, e.g. 7.35.
     */
    public static String getHumanFloat(double value) {
        return String.format("%.2f", value);
    }

    public static String getHumanInteger(int value) {
        return Integer.toString(value);
    }

    /**
     * True when the perceived luminance is above one half, so dark text reads better.
     */
    public static boolean isBrightColor(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 > 0.5;
    }
}
