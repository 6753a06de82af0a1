/*
 * Defines string result codes, one per outcome, covering success and failures such as a missing
 * login, a full cart, missing stock or price, a closed time range or a blacklist restriction.
 */
package com.torrorex.platform;

/**
 * 备注说明：异常code表
 **/
public class ExceptionCode {
    /**
     * Values run consecutively from M00000 to M00018 with none repeated, so a new code needs an
     * unused number.
     */
    public static final String SUCCESS = "M00000";      // 成功
    public static final String NOT_LOGIN = "M00001";    // 用户未登录
    public static final String FULL_CART = "M00002";    // 购物车满
    public static final String LIMIT_SALE = "M00003";
    public static final String FORBID_RETURN = "M00004";
    public static final String BUY_EMPTY = "M00005";      // 所购商品不存在
    public static final String NO_STORAGE = "M00006";      //已经不足以支持此次购买了
    public static final String PURCHASE_MUST_SUIT_MIDDLINGPACKING = "M00007"; //提交订单时订单中的商品数量与中包装数量不匹配
    public static final String PURCHASE_MUST_INTEGER = "M00008"; //提交订单时订单中的商品数量与中包装不是整数
    public static final String NO_PRICE = "M00009";   //提交订单时获取不到商品最新价格抛出的异常
    public static final String OUT_OF_CUST_RANGE = "M00010";
    public static final String UNKNOWN_ERROR = "M00011";   //未知错误
    public static final String ARGUMENT_ERROR = "M00012";   //参数错误
    public static final String NO_RESULT = "M00013";   //参数查询失败
    public static final String OUT_TIME_RANGE = "M00014";   //不在营业时间内
    public static final String SMS_SERV_ERROR = "M00015";   //短信服务不可用
    public static final String OUT_OF_LCE = "M00016";   //超出账户余额
    public static final String LIMIT_BY_BLACK_LIST = "M00017";   // 由于黑名单限制购买
    public static final String TIMEOUT = "M00018";   // 处理超时
}
