package com.selnolix.account.data;

/**
 * Codes are Strings, so compare them with equals, not ==. com.selnolix.account.net.ErrorCode declares
 * the same names and values, so a change here must be made there too.
 */
public class ErrorCode {

    public static final String SUCCESS = "0";

    /**
     * Negative codes are not HTTP statuses. NetRequests.isSuccess treats any value outside 200 to
     * 299 as a failure, and these negatives fall outside that range.
     */
    public static final String SYSTEM_ERROR = "-1";
    public static final String BIND_SERVICE_ERROR = "-2";
    public static final String ILLEGAL_PARAMS_ERROR = "-3";
    public static final String DEVICE_OFF_LINE = "-4";
    public static final String CONNECT_TIME_OUT = "-5";

    /**
     * WRONG_APP_ID and WRONG_APP_SECRET share "207". A received "207" cannot tell which of the two
     * was wrong.
     */
    public static final String WRONG_APP_ID = "207";            //非法的app_id
    public static final String WRONG_APP_SECRET = "207";        //非法的app_secret

    public static final String LOSE_ACCESS_TOKEN = "216";       //缺少access_token
    public static final String MOBILE_PHONE_EXIST = "301";      //账号已存在
    public static final String MISSING_VCODE = "302";           //缺少登录验证码
    public static final String WRONG_V_CODE = "307";      //登录验证码错误
    public static final String WRONG_MOBILE_PHONE = "308";        //错误的手机号码
    public static final String ILLEGAL_NEW_PASSOWRD = "311";    //包含非法字符的密码
    public static final String WRONG_USER_NAME = "312";         //账号不存在
    public static final String WRONG_PASSOWRD = "313";          //密码错误
    public static final String VCODE_GATEWAY_ERROR = "314";     //网关下发验证码失败 ERROR_GATEWAY_VIRCODE_SEND_FAILED
    public static final String ERROR_VOCODE = "315";  //传入验证码错误
    public static final String USER_NOT_FOUND = "316";   //未登录
    public static final String PHONE_NO_CHANGE = "317"; //用户手机号不允许修改
    public static final String MOBILE_PHONE_NOT_EXIST = "318";  //手机号码不存在
    public static final String ILLEGAL_PASSOWRD = "321";    //旧密码错误


    /**
     * "400" and "401" are equal to HTTP status values. NetRequests compares the status string with
     * BUSINESS_ERROR. TokenInterceptor refreshes the token on status 401.
     */
    public static final String BUSINESS_ERROR = "400";          //请求参数错误
    public static final String ACCESS_TOKEN_INVALID = "401";    //token过期

    public static final String SHOP_MISSING_PARAMETER_PRODUCT = "601";      //缺少商品参数
    public static final String SHOP_MISSING_PARAMETER_DEDUCTION = "602";    //缺少被抵扣方的商品参数
    public static final String SHOP_MISSING_PARAMETER_NUMBER = "603";       //缺少商品数量参数
    public static final String SHOP_ILLEGAL_PARAMETER_NUMBER = "604";       //商品数量参数错误

    public static final String SHOP_PRODUCT_NOT_FOUND = "605";              //商品不存在
    public static final String SHOP_PRODUCT_EFFECTIVE_NOT_START = "606";    //商品未生效
    public static final String SHOP_PRODUCT_EFFECTIVE_END = "607";          //商品已失效
    public static final String SHOP_PRODUCT_INVENTORY_SHORTAGE = "608";     //商品库存不足

    public static final String SHOP_EXCEED_LIMIT_FREQUENCY = "609";         //超出限购数量
    public static final String SHOP_DISCOUNT_LIMIT_EFFECTIVE = "610";       //打折优免规则过期
    public static final String SHOP_OVERLAP_SAME_PRIORITY_POSITION = "611"; //同一广告位，存在多条抵扣规则优先级一致，不允许共享位使用
    public static final String SHOP_OVERLAP_POSITION = "612";               //同一广告位，存在多种抵扣，不允许共享位使用

    public static final String SHOP_PRODUCT_FOUND = "613";                  //找不到原因本商品

    public static final String SHOP_KKCURRENCY_NOT_ENOUGH = "624";          //康币余额不足
}
