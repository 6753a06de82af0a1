/*
 * Unit checks of three helpers, with no Spring context. They cover Gson conversion to and from
 * JSON, NumberUtil formatting and rounding, and ParserRequestMap. ParserRequestMap is a typed view
 * over a servlet-style parameter map with trimming, defaults and date parsing, tested once across
 * many threads at once.
 */
package com.torrorex.app;

import com.torrorex.GsonUtils;
import com.torrorex.platform.NumberUtil;
import com.torrorex.platform.ParserRequestMap;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlatformUtilsTest {

    public static class Goods {
        public String name;
        public int count;
    }

    @Test
    public void gsonUtilsCarriesObjectToJsonAndBack() {
        Goods goods = new Goods();
        goods.name = "pen";
        goods.count = 3;
        String json = GsonUtils.Object2Json(goods);
        // The JSON lists the fields in their declaration order.
        assertEquals("{\"name\":\"pen\",\"count\":3}", json);
        assertEquals("pen", GsonUtils.Json2Object(json, Goods.class).name);
        // Json2Object and jsonToObj both read the same JSON back.
        assertEquals(3, GsonUtils.jsonToObj(json, Goods.class).count);
    }

    @Test
    public void numberUtilFormatsAndRounds() {
        // Trailing zeros are dropped: 1.500 gives 1.5, and 2.000 gives 2 with no point.
        assertEquals("1.5", NumberUtil.decimalToString("1.500"));
        assertEquals("2", NumberUtil.decimalToString(new BigDecimal("2.000")));
        assertEquals("-1.50", NumberUtil.decimalToString("-1.50"));
        assertNull(NumberUtil.decimalToString(null));
        // Two places, rounded half up: 1.005 gives 1.01 and 3.14159 gives 3.14. Text that is not a
        // number, or that uses a comma, comes back as given.
        assertEquals("1.01", NumberUtil.dc2srWith2(new BigDecimal("1.005")));
        assertEquals("3.14", NumberUtil.dc2srWith2("3.14159"));
        assertEquals("abc", NumberUtil.dc2srWith2("abc"));
        assertEquals("1,5", NumberUtil.dc2srWith2("1,5"));
        // With no decimals, 2.5 rounds up to 3.
        assertEquals("3", NumberUtil.dc2srWith0("2.5"));
        // dc2flWith2 gives a BigDecimal with two places: 1.234 gives 1.23.
        assertEquals(new BigDecimal("1.23"), NumberUtil.dc2flWith2("1.234"));
        // equels treats 1.0 and 1.005 as equal, but not 1.0 and 1.02.
        assertTrue(NumberUtil.equels(1.0, 1.005));
        assertFalse(NumberUtil.equels(1.0, 1.02));
        // -2.39 to one digit gives -2.3 and 7.9 to none gives 7, so digits are cut toward zero,
        // not rounded.
        assertEquals(new BigDecimal("-2.3"), NumberUtil.oneDigit(new BigDecimal("-2.39")));
        assertEquals(new BigDecimal("7"), NumberUtil.noneDigit(new BigDecimal("7.9")));
        // 85 gives 8.5 and 90 gives 9, that is, the value divided by ten without trailing zeros. A
        // negative value gives null.
        assertEquals("8.5", NumberUtil.getCoupongetDiscountValue(new BigDecimal("85")));
        assertEquals("9", NumberUtil.getCoupongetDiscountValue(new BigDecimal("90")));
        assertNull(NumberUtil.getCoupongetDiscountValue(new BigDecimal("-1")));
    }

    @Test
    public void parserRequestMapTypedGettersAndDefaults() {
        Map<String, String[]> params = new HashMap<>();
        params.put("a", new String[]{" x ", "y"});
        params.put("b", new String[]{" "});
        params.put("n", new String[]{"12"});
        params.put("d", new String[]{"1.5"});
        params.put("t", new String[]{"2024-01-02"});
        ParserRequestMap map = new ParserRequestMap(params);

        // Values are trimmed and only the first of several is used. A blank value becomes null,
        // but its key stays.
        assertEquals("x", map.get("a"));
        assertTrue(map.containsKey("b") && map.get("b") == null);
        assertEquals(Integer.valueOf(12), map.getInteger("n"));
        // The default applies to an absent key and to a blank one. 1.5 read as an Integer gives
        // null, not the default.
        assertEquals(Integer.valueOf(5), map.getInteger("absent", 5));
        assertEquals(Integer.valueOf(5), map.getInteger("b", 5));
        assertNull(map.getInteger("d", 5));
        assertEquals(Long.valueOf(12), map.getLong("n"));
        assertEquals(Long.valueOf(7), map.getLong("absent", 7L));
        assertEquals(Double.valueOf(1.5), map.getDouble("d"));
        assertEquals(new BigDecimal("1.5"), map.getBigDecimal("d"));
        // With offset 1, the day 2024-01-02 gives 2024-01-03 at midnight.
        assertEquals(Timestamp.valueOf("2024-01-03 00:00:00"), map.getDateTimestamp("t", 1, null));
        // A date without a time does not parse as a date-time, so the result is null.
        assertNull(map.getDatetimeTimestamp("t", 0, null));
    }

    @Test
    public void parserRequestMapParsesDatesOnManyThreadsAtOnce() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Callable<Boolean>> calls = new ArrayList<>();
            for (int i = 0; i < 2000; i++) {
                // 2000 calls on 4 threads, over days 1 to 28. Each call checks both the date-time
                // parse and the date-only parse of its own value. Parse state shared between
                // threads would make some call return false.
                String day = String.format("2024-01-%02d", i % 28 + 1);
                ParserRequestMap map = new ParserRequestMap(Collections.singletonMap("d", new String[]{day + " 10:20:30"}));
                calls.add(() -> Timestamp.valueOf(day + " 10:20:30").equals(map.getDatetimeTimestamp("d", 0, null))
                        && Timestamp.valueOf(day + " 00:00:00").equals(map.getDateTimestamp("d", 0, null)));
            }
            // invokeAll waits for every call, and get() rethrows any exception a call raised.
            for (Future<Boolean> result : pool.invokeAll(calls)) {
                assertTrue(result.get());
            }
        } finally {
            pool.shutdown();
        }
    }
}
