/*
 * Holds the WeChat app and partner IDs and the preference keys used to store login, payment and
 * order data.
 */
package com.pelvelin.cfaexam;

public class AppConfig {
    public static String WX_APP_ID="YOUR_WX_APP_ID";
    public static String WX_PARTNER_ID = "YOUR_WX_PARTNER_ID";
    public static String LOGIN_USER_INFO_KEY = "LOGIN_USER_INFO";
    public static String PAID_USER_ID_KEY = "PAID_USER_ID";
    public static String PAID_PRICE_KEY = "PAID_PRICE";
    public static String ORDER_ID_KEY = "ORDER_ID";
}
