/*
 * Formats numbers: trims trailing fraction zeros, rounds half-up to two or zero places, truncates
 * to one or zero places, compares two doubles within 0.01 and scales a coupon value down by ten.
 * The string methods render input with String.valueOf and reshape it only when isNumeric accepts
 * it.
 */
package com.torrorex.platform;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * 备注说明：数字操作工具类
 **/
public class NumberUtil {

	private static final Double MONEY_RANGE_UP = 0.01;//money接近±0.01也认为两个值相等

	private static final Double MONEY_RANGE_DOWN = -0.01;//money接近±0.01也认为两个值相等


	/**
	 *
	 * @param number Object类
	 * @return String 结果
	 * 数字转字符串（注：这里的变量不再是Double类型）
	 */
	public static String decimalToString(Object number) {
		if (StringUtils.isNullOrEmpty(number)) {
			return null;
		}
		String result = String.valueOf(number);
		String numberStr = String.valueOf(number);

		if ("null".equals(number)) {
			return null;
		}

		// Only unsigned values with a fraction are trimmed: "12.5000" becomes "12.5", "3.00"
		// becomes "3." and then loses the dot to give "3", while "-1.50" is returned unchanged.
		if (isNumeric(numberStr) && numberStr.indexOf(".") > 0) {
			result = numberStr.replaceAll("0+?$", "");// 去掉多余的0
			String lastStr = result.substring(result.length() - 1, result.length());
			if (".".equals(lastStr)) {
				result = result.replaceAll("[.]$", "");
			}
		}
		return result;
	}

	/**
	 * 返回保留两位小数的数字字符串
	 * @param number
	 */
	public static String dc2srWith2(Object number) {

		// A BigDecimal is rounded directly, e.g. 2.345 gives "2.35"; a Double goes through
		// String.valueOf, which yields its shortest decimal form, so 1.005 rounds to "1.01".
		if(number instanceof BigDecimal){
			return String.valueOf(((BigDecimal) number).setScale(2,
					BigDecimal.ROUND_HALF_UP
			));
		}

		if (StringUtils.isNullOrEmpty(number)) {
			return null;
		}
		String result = String.valueOf(number);
		// Non-numeric input is returned unrounded, including exponent forms such as "1.0E10". A
		// leading minus is allowed, so "-1.005" becomes "-1.01".
		if (isNumeric(result.replaceFirst("^-", ""))) {
			BigDecimal decimal = new BigDecimal(result);
			result = String.valueOf(decimal.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
		return result;
	}
	
	public static String dc2srWith0(Object number) {

		if (StringUtils.isNullOrEmpty(number)) {
			return null;
		}
		String result = String.valueOf(number);
		if (isNumeric(result.replaceFirst("^-", ""))) {
			BigDecimal decimal = new BigDecimal(result);
			// Half-up rounds away from zero at .5, so "2.5" gives "3" and "-2.5" gives "-3".
			result = String.valueOf(decimal.setScale(0, BigDecimal.ROUND_HALF_UP));
		}
		return result;
	}
	
	public static BigDecimal dc2flWith2(Object number) {
		
        if (number == null) {
            return null;
        }
		String str = number.toString();
        if (StringUtils.isNullOrEmpty(str)) {
            return null;
        }
        // A non-numeric string comes back from dc2srWith2 unchanged and makes the BigDecimal
        // constructor throw NumberFormatException.
        return new BigDecimal(dc2srWith2(number)).setScale(2, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 *
	 * 功能描述：判断是否数字
	 *
	 * @param str
	 * @return boolean
	 */
	public static boolean isNumeric(String str) {
		// Accepts only unsigned digits with an optional fraction, so "-1", ".5", "5." and "" all
		// fail; a null argument throws NullPointerException.
		Pattern pattern = Pattern.compile("^[0-9]+(\\.[0-9]+)?$"); // 匹配的模式
		return pattern.matcher(str).matches();
	}
    /**
    *
    * 功能描述 : 判断两个金额是否相同，容忍极小的偏差
    *
    * @return boolean
    */
    public static Boolean equels(Double d1, Double d2) {
        BigDecimal b1 = new BigDecimal(d1);
        BigDecimal b2 = new BigDecimal(d2);
        // new BigDecimal(double) keeps the exact binary value, e.g. 10.005 and 10.0 compare equal
        // while 10.02 and 10.0 do not; a null argument throws on unboxing.
        double result = b1.subtract(b2).doubleValue();
        if (result < MONEY_RANGE_UP && result > MONEY_RANGE_DOWN) {
            return true;
        }
        return false;
    }

	/**
	 * 保留一位小数，多余位数直接舍去
	 */
	public static BigDecimal oneDigit(BigDecimal number) {
		// Truncates toward zero: 2.39 gives 2.3 and -2.39 gives -2.3.
		return number.setScale(1, BigDecimal.ROUND_DOWN);
	}

	/**
	 * 取整，小数部分直接舍去
	 */
	public static BigDecimal noneDigit(BigDecimal number) {
		return number.setScale(0, BigDecimal.ROUND_DOWN);
	}
	
	
	/**
     * 转换优惠券折扣显示
     * @param discountValue
     */
    public static String getCoupongetDiscountValue(BigDecimal discountValue) {
        // Dividing by 10 always has an exact result, so divide needs no rounding mode; 85 gives
        // "8.5" and 100 gives "10", while negative or null input returns null.
        if (null != discountValue && discountValue.compareTo(BigDecimal.ZERO) >= 0) {
            BigDecimal decimal = discountValue.divide(new BigDecimal("10"));
            return decimalToString(decimal);
        } else {
            return null;
        }

    }
}
