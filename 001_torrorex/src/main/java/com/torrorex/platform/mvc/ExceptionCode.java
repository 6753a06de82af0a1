/*
 * Defines the string codes that mark the outcome of a request, one public constant per case:
 * success, not logged in, cart full or empty, purchase limits and packing multiples, stock, price,
 * customer range, return refusal, SMS code expiry and service errors, delivery range, blacklist,
 * third-party timeout, argument errors, missing results and unknown errors.
 */
package com.torrorex.platform.mvc;

/**
 * Every value is the letter M followed by five digits, running from M00000 to M00018 with no
 * repeats, so each code maps to exactly one case.
 */
public class ExceptionCode {

    /**
     * 返回成功
     */
    public static final String SUCCESS = "M00000";
    /**
     * 未登录
     */
    public static final String NOT_LOGIN = "M00001";
    /**
     * 购物车已满
     */
    public static final String FULL_CART = "M00002";
    /**
     * 商品限购
     */
    public static final String LIMIT_SALE = "M00003";
    /**
     * 售后禁止退货
     */
    public static final String FORBID_RETURN = "M00004";
    /**
     * 购物车为空
     */
    public static final String BUY_EMPTY = "M00005";
    /**
     * 库存不足
     */
    public static final String NO_STORAGE = "M00006";
    /**
     * 商品必须是中外包规格的整数倍
     */
    public static final String PURCHASE_MUST_SUIT_MIDDLINGPACKING = "M00007";
    /**
     * 购买的商品不是整数
     */
    public static final String PURCHASE_MUST_INTEGER = "M00008";
    /**
     * 商品没有价格信息
     */
    public static final String NO_PRICE = "M00009";
    /**
     * 超出客户权限
     */
    public static final String OUT_OF_CUST_RANGE = "M00010";
    /**
     * 未知异常
     */
    public static final String UNKNOWN_ERROR = "M00011";
    /**
     * 参数错误
     */
    public static final String ARGUMENT_ERROR = "M00012";
    /**
     * 没有查询到要查询的信息
     */
    public static final String NO_RESULT = "M00013";
    /**
     * 短信验证码超出时间范围
     */
    public static final String OUT_TIME_RANGE = "M00014";
    /**
     * 短信服务异常
     */
    public static final String SMS_SERV_ERROR = "M00015";
    /**
     * 超出商家配送范围
     */
    public static final String OUT_OF_LCE = "M00016";
    /**
     * 因黑名单无法购买
     */
    public static final String LIMIT_BY_BLACK_LIST = "M00017";
    /**
     * 访问第三方超时
     */
    public static final String TIMEOUT = "M00018";

}
