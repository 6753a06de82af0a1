/*
 * Wraps request parameters (name to String[] values) as a map of name to one trimmed String. The
 * getters read those strings as Integer, Long, Double, BigDecimal, Date or Timestamp, falling back
 * to caller defaults. The constructor reduces each value array to its first element, trimmed, or
 * null when StringUtils.isNotBlank rejects it. That result is kept both in the map itself and in
 * innerMap, which every getter reads. Dates are parsed with two shared SimpleDateFormat patterns
 * and can be shifted by whole days.
 */
package com.torrorex.platform;

import com.torrorex.Conv;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 备注说明：解析请求参数的Map
 **/
@SuppressWarnings({"rawtypes"})
public class ParserRequestMap extends HashMap {

    // Both formats use the default time zone and lenient parsing. parse reads a leading match, so
    // a datetime string also parses with FORMAT_DATE, giving midnight. They are not thread-safe,
    // so parseStrToDate parses with a copy.
    private static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat FORMAT_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Holds the single-string value per key that the getters read; it can map a key to null.
    private Map<String, String> innerMap = new HashMap<String, String>();


    public ParserRequestMap(Map<String, String[]> map) {
        // super(map) first copies the String[] values so getParamString can read them through get.
        // putAll then overwrites each with its String, so this order must stay: a later get
        // returns a String and the String[] cast would fail.
        super(map);

        if (map != null && map.size() > 0) {
            for (String key : map.keySet()) {
                innerMap.put(key, getParamString(key));
            }
        }
        putAll(innerMap);
    }

    public ParserRequestMap() {

    }

    public static Date strToDate(String str, int addDay, Date defaultVal) {
        return parseStrToDate(str, addDay, defaultVal, FORMAT_DATE);
    }

    public static Date strToDatetime(String str, int addDay, Date defaultVal) {
        return parseStrToDate(str, addDay, defaultVal, FORMAT_DATETIME);
    }

    private static Date parseStrToDate(String str, int addDay, Date defaultVal, SimpleDateFormat format) {
        if (org.apache.commons.lang.StringUtils.isBlank(str)) {
            return defaultVal;
        }

        try {
            Date date = ((SimpleDateFormat) format.clone()).parse(str);
            Calendar calc = Calendar.getInstance();
            calc.setTime(date);
            // Calendar.add on DAY_OF_YEAR carries across month and year ends, so adding 1 to the
            // last day of a year gives the first day of the next; a negative addDay moves back.
            calc.add(Calendar.DAY_OF_YEAR, addDay);
            return calc.getTime();
        } catch (ParseException e) {
            return defaultVal;
        }
    }

    // Overloads rather than overrides the raw put(Object, Object), so only calls with String-typed
    // arguments keep innerMap in step with the map; it returns innerMap's previous value.
    public Object put(String key, String value) {
        super.put(key, value);
        return innerMap.put(key, value);
    }

    private String getParamString(String key) {
        return getParamString(key, null);
    }

    private String getParamString(String key, String defaultVal) {
        String params[] = (String[]) get(key);
        if (params == null || params.length == 0) {
            return defaultVal;
        }
        // Only params[0] is examined; later elements of a repeated parameter are ignored.
        if (StringUtils.isNotBlank(params[0])) {
            return params[0].trim();
        }

        return defaultVal;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultVal) {
        if (innerMap.get(key) != null) {
            // The value is trimmed again because put can store untrimmed strings.
            return innerMap.get(key).toString().trim();
        }
        return defaultVal;
    }


    public Integer getInteger(String key) {
        return getInteger(key, null);
    }

    public Integer getInteger(String key, Integer defaultVal) {
        // defaultVal is returned only for an absent value. Otherwise Conv.NIorNull receives null
        // as its fallback.
        if (getString(key) != null) {
            return Conv.NIorNull(getString(key), null);
        }

        return defaultVal;
    }


    public Long getLong(String key) {
        return getLong(key, null);
    }

    public Long getLong(String key, Long defaultVal) {
        if (getString(key) != null) {
            return Conv.NLorNull(getString(key), null);
        }

        return defaultVal;
    }



    public Double getDouble(String key) {
        return getDouble(key, null);
    }

    public Double getDouble(String key, Double defaultVal) {
        if (getString(key) != null) {
            return Conv.NDBorNull(getString(key), null);
        }

        return defaultVal;
    }



    public BigDecimal getBigDecimal(String key) {
        return getBigDecimal(key, null);
    }

    public BigDecimal getBigDecimal(String key, BigDecimal defaultVal) {
        if (getString(key) != null) {
            return Conv.NDec(getString(key), null);
        }

        return defaultVal;
    }

    public Timestamp getDatetimeTimestamp(String key, int addDay, Date defaultVal) {
        // date stays null when the key is absent, or when parsing fails and defaultVal is null;
        // the fallback defaultVal is never shifted by addDay.
        Date date = null;

        if (getString(key) != null) {
            date = strToDatetime(getString(key), addDay, defaultVal);
        }

        if (date != null) {
            return new Timestamp(date.getTime());
        }

        return  defaultVal == null ? null : new Timestamp(defaultVal.getTime());
    }

    public Timestamp getDateTimestamp(String key, int addDay, Date defaultVal) {
        // Same flow with the date-only pattern, so the result falls at midnight of the parsed day
        // plus addDay.
        Date date = null;

        if (getString(key) != null) {
            date = strToDate(getString(key), addDay, defaultVal);
        }

        if (date != null) {
            return new Timestamp(date.getTime());
        }

        return  defaultVal == null ? null : new Timestamp(defaultVal.getTime());
    }

    @Override
    public String toString() {
        return "ParserRequestMap{" +
                "innerMap=" + innerMap +
                '}';
    }
}
