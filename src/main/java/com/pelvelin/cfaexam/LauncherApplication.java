/*
 * Creates the WeChat API client when the application starts and offers static helpers for login
 * state, payment status, order storage and a shared progress dialog. Login details are stored as a
 * JSON string in preferences, and openid and nickname are parsed from it on each call. A user
 * counts as paid only when the stored paid user ID equals that openid. wxApi stays null until
 * onCreate runs, so sendWxAuthRequest depends on it.
 */
package com.pelvelin.cfaexam;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelvelin.cfaexam.util.PreferenceStore;

import org.json.JSONObject;

public class LauncherApplication extends Application {
    private static ProgressDialog progressDialog;
    public static IWXAPI wxApi;

    public static void clearLoginInfo(Context context) {
        // Storing null clears the JSON, so getOpenId and getNickname fall back to null afterward.
        PreferenceStore.putString(context, AppConfig.LOGIN_USER_INFO_KEY, null);
    }

    private static void initProgressDialog(Context context) {
        // Each call replaces the previous dialog, so dismissProgress closes only the most recently
        // shown one.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("\u63d0\u793a");
    }

    public static String getOpenId(Context context) {
        String str = null;
        try {
            String loginUserInfo = PreferenceStore.getString(context, AppConfig.LOGIN_USER_INFO_KEY, "");
            // getString throws when the key is missing. An empty default, malformed JSON or a
            // missing openid all end in the catch and return null.
            str = new JSONObject(loginUserInfo).getString("openid");
        } catch (Exception e) {
            // No valid login info stored
        }
        return str;
    }

    public static String getNickname(Context context) {
        String str = null;
        try {
            String loginUserInfo = PreferenceStore.getString(context, AppConfig.LOGIN_USER_INFO_KEY, "");
            str = new JSONObject(loginUserInfo).getString("nickname");
        } catch (Exception e) {
            // No valid login info stored
        }
        return str;
    }

    public static String getPaidUserId(Context context) {
        return PreferenceStore.getString(context, AppConfig.PAID_USER_ID_KEY, "");
    }

    public static String getPaidPrice(Context context) {
        // Falls back to "9.9" when no price has been stored.
        return PreferenceStore.getString(context, AppConfig.PAID_PRICE_KEY, "9.9");
    }

    public static void dismissProgress() {
        // Requires showProgress to have run first, because progressDialog is null before that.
        progressDialog.dismiss();
    }

    public static boolean isLoggedIn(Context context) {
        // Only null means logged out here, so an empty openid still counts as logged in, unlike in
        // isPaid.
        return getOpenId(context) != null;
    }

    public static boolean isPaid(Context context) {
        String openId = getOpenId(context);
        String paidUserId = getPaidUserId(context);
        // The isEmpty checks also reject the null that getOpenId may return, so equals never runs
        // on null.
        return !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(paidUserId) && openId.equals(paidUserId);
    }

    public static void sendWxAuthRequest(Context context, String str) {
        // Only a toast is shown; the auth request below is still sent.
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(context.getApplicationContext(), "\u60a8\u8fd8\u672a\u5b89\u88c5\u5fae\u4fe1\u5ba2\u6237\u7aef\uff01", Toast.LENGTH_SHORT).show();
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "topaz";
        wxApi.sendReq(req);
    }

    public static void saveOrderId(Context context, String str) {
        PreferenceStore.putString(context, AppConfig.ORDER_ID_KEY, str);
    }

    public static void showProgress(Context context, String str) {
        initProgressDialog(context);
        progressDialog.setMessage(str);
        progressDialog.show();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering the app ID with the client lets later sendReq calls reach WeChat.
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.WX_APP_ID, true);
        wxApi.registerApp(AppConfig.WX_APP_ID);
    }
}
