/*
 * Turns servlet request parameters into a map of single trimmed strings with typed getters.
 * Construction first stores the String[] values, then replaces each with its first value, trimmed,
 * and keeps a second copy in innerMap, which every getter reads. Numeric getters convert through
 * Conv. Date getters parse with fixed patterns, shift by whole days and fall back to a default.
 */
package com.torrorex.platform.mvc;

import com.torrorex.Conv;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ParserRequestMap extends HashMap {

    private static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat FORMAT_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Key-to-trimmed-string view read by the getters; only the constructor and put(String, String)
     * write it.
     */
    private Map<String, String> innerMap;

    public ParserRequestMap(Map<String, String[]> map) {
        // The raw arrays must be stored before the loop, because getParamString reads them back
        // with this.get and casts them to String[].
        super(map);
        this.innerMap = new HashMap<>();
        if (map != null && map.size() > 0) {
            for (String key : map.keySet()) {
                innerMap.put(key, getParamString(key));
            }
        }
        // Overwrites each array with its string, or with null when the array is empty or its first
        // value is blank, so afterwards get returns strings.
        this.putAll(innerMap);
    }

    public ParserRequestMap() {
        innerMap = new HashMap<>();
    }

    /**
     * 字符串转日期
     *
     * @param dateStr    yyyy-MM-dd ,解析失败返回默认值
     * @param endDayHour 追加的天数
     * @param defaultVal 默认值
     * @return
     */
    public static Date strToDate(String dateStr, int endDayHour, Date defaultVal) {
        return parseStrToDate(dateStr, endDayHour, defaultVal, FORMAT_DATE);
    }

    /**
     * 字符串转日期
     *
     * @param datetimeStr yyyy-MM-dd HH:mm:ss ,解析失败返回默认值
     * @param endDayHour  追加的天数
     * @param defaultVal  默认值
     * @return
     */
    public static Date strToDatetime(String datetimeStr, int endDayHour, Date defaultVal) {
        return parseStrToDate(datetimeStr, endDayHour, defaultVal, FORMAT_DATETIME);
    }

    /**
     * 按给定格式解析字符串并追加天数, 为空或解析失败返回默认值
     */
    private static Date parseStrToDate(String dateStr, int endDayHour, Date defaultVal, SimpleDateFormat format) {
        if (StringUtils.isBlank(dateStr)) {
            return defaultVal;
        }
        try {
            // parse reads from the start of the string and ignores trailing text. Leniency is left
            // at its default, so out-of-range fields roll over. The shared format is not thread-safe,
            // so each call parses with its own copy.
            Date date = ((SimpleDateFormat) format.clone()).parse(dateStr);
            Calendar calc = Calendar.getInstance();
            calc.setTime(date);
            // Shifts by whole days, and negative values go back. Adding 1 to a date parsed as the
            // last day of a year rolls into the next year.
            calc.add(Calendar.DAY_OF_YEAR, endDayHour);
            return calc.getTime();
        } catch (ParseException e) {
            return defaultVal;
        }
    }

    /**
     * Only this overload keeps innerMap in step with the HashMap contents. It returns innerMap's
     * previous value for the key.
     */
    public Object put(String key, String value) {
        super.put(key, value);
        return innerMap.put(key, value);
    }

    private String getParamString(String name) {
        return getParamString(name, null);
    }

    private String getParamString(String name, String defaultValue) {
        String[] p = (String[]) this.get(name);
        if (p != null && p.length != 0) {
            // Uses just the first value: for {" 7 ", "9"} it gives "7". A blank first value gives
            // the default even when later values are not blank.
            return com.torrorex.platform.StringUtils.isNotBlank(p[0]) ? p[0].trim() : defaultValue;
        } else {
            return defaultValue;
        }
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultVal) {
        // Trims again, so values added through put also come back trimmed.
        return innerMap.get(key) != null ? innerMap.get(key).toString().trim() : defaultVal;
    }

    public Integer getInteger(String key) {
        return getInteger(key, null);
    }

    public Integer getInteger(String key, Integer defaultVal) {
        if (getString(key) != null) {
            // A present value goes to Conv with null as its fallback, so defaultVal is used only
            // when the key has no value. The Long, Double and BigDecimal getters follow the same
            // rule.
            return Conv.NIorNull(getString(key), null);
        } else {
            return defaultVal;
        }
    }

    public Long getLong(String key) {
        return getLong(key, null);
    }

    public Long getLong(String key, Long defaultVal) {
        return getString(key) == null ? defaultVal : Conv.NLorNull(getString(key), null);
    }

    public Double getDouble(String key) {
        return getDouble(key, null);
    }

    public Double getDouble(String key, Double defaultVal) {
        return getString(key) == null ? defaultVal : Conv.NDBorNull(getString(key), null);
    }

    public BigDecimal getBigDecimal(String key) {
        return getBigDecimal(key, null);
    }

    public BigDecimal getBigDecimal(String key, BigDecimal defaultVal) {
        return getString(key) == null ? defaultVal : Conv.NDec(getString(key), null);
    }

    /**
     * 获取日期 解析格式为 yyyy-MM-dd HH:mm:ss
     *
     * @param key
     * @param endDayHour 追加的天数
     * @param defaultVal 默认值
     * @return
     */
    public Timestamp getDatetimeTimestamp(String key, int endDayHour, Date defaultVal) {
        Date date = null;
        if (getString(key) != null) {
            // When the value fails to parse, strToDatetime returns defaultVal unshifted, so the
            // days are added only to a successfully parsed value.
            date = strToDatetime(getString(key), endDayHour, defaultVal);
        }
        if (date != null) {
            return new Timestamp(date.getTime());
        }

        // Reached when the key has no value or the parse gave null. A non-null defaultVal is still
        // returned below, again without the day shift.
        if (defaultVal == null) {
            return null;
        }

        return new Timestamp(defaultVal.getTime());
    }

    /**
     * 获取日期 解析格式为 yyyy-MM-dd
     *
     * @param key
     * @param endDayHour 追加的天数
     * @param defaultVal 默认值
     * @return
     */
    public Timestamp getDateTimestamp(String key, int endDayHour, Date defaultVal) {
        Date date = null;
        if (getString(key) != null) {
            date = strToDate(getString(key), endDayHour, defaultVal);
        }
        if (date != null) {
            return new Timestamp(date.getTime());
        }

        if (defaultVal == null) {
            return null;
        }

        return new Timestamp(defaultVal.getTime());
    }

    @Override
    public String toString() {
        return "ParserRequestMap{" +
                "innerMap=" + innerMap +
                '}';
    }
}
