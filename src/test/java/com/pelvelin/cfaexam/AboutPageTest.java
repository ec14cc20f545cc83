/*
 * Tests the about page of MainActivity against the local AppServer. openAbout writes the login
 * JSON and the paid user id into PreferenceStore before selecting the about tab, so the page
 * builds from those values. The tests check the info list, the share chooser and the privacy
 * dialog, how the login state switches between the name and the pay area, and how the pay button's
 * request reaches the IWXAPI held in LauncherApplication.
 */
package com.pelvelin.cfaexam;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.pelvelin.cfaexam.util.PreferenceStore;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutPageTest extends AppTestBase {
    /**
     * A login record with openid "o1" and nickname "Ann"; the page is expected to show the
     * nickname and to match the openid against the paid user id.
     */
    static final String LOGIN = "{\"openid\":\"o1\",\"nickname\":\"Ann\"}";

    MainActivity openAbout(String login, String paidUserId) {
        MainActivity activity = launch(MainActivity.class).get();
        // Both values must be stored before the tab is selected, because the page reads them when
        // it is shown.
        PreferenceStore.putString(activity, AppConfig.LOGIN_USER_INFO_KEY, login);
        PreferenceStore.putString(activity, AppConfig.PAID_USER_ID_KEY, paidUserId);
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_about);
        idle();
        return activity;
    }

    @Test
    public void infoListShareAndPrivacyText() {
        MainActivity activity = openAbout(null, "");
        ExpandableListAdapter list = ((ExpandableListView) activity.findViewById(R.id.aboutValueListView)).getExpandableListAdapter();
        // Three groups: group 0 carries the version and its build child, and group 2 is the
        // support entry.
        assertEquals(3, list.getGroupCount());
        assertEquals("Version:1.0", list.getGroup(0));
        assertEquals("build@1", list.getChild(0, 0));
        assertEquals("技术支持", list.getGroup(2));

        click(activity.findViewById(R.id.shareButton));
        // The share button must start a chooser whose wrapped intent carries the share text and
        // subject.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("【推荐】《CFA题库》\r\n"));
        assertEquals("分享", share.getStringExtra(Intent.EXTRA_SUBJECT));

        click(activity.findViewById(R.id.privacy_Button));
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("请阅读 《用户协议》", text(dialog.getWindow().getDecorView(), R.id.userProtocol));
        // Opened from the about page, the privacy dialog hides its confirm button.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_privacy_ok).getVisibility());
    }

    @Test
    public void loginStateDecidesNameAndPayArea() {
        MainActivity activity = openAbout(null, "");
        click(activity.findViewById(R.id.aboutLoginButton));
        // No IWXAPI client is present under Robolectric, so login only shows this toast and the
        // page stays logged out.
        assertEquals("您还未安装微信客户端！", ShadowToast.getTextOfLatestToast());
        assertEquals("未登录用户", text(activity.getWindow().getDecorView(), R.id.loginUserName));
        assertEquals(View.GONE, activity.findViewById(R.id.weixinpayview).getVisibility());

        activity = openAbout(LOGIN, "");
        assertEquals("Ann", text(activity.getWindow().getDecorView(), R.id.loginUserName));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.weixinpayview).getVisibility());
        // Logged in but not yet paid: the pay area is shown and the paid id is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.paidUserId).getVisibility());
        assertEquals("支付9.9元", text(activity.getWindow().getDecorView(), R.id.payButton));

        click(activity.findViewById(R.id.aboutLoginButton));
        // A second tap while logged in logs out, so no openid remains.
        assertNull(LauncherApplication.getOpenId(activity));

        // A paid user id equal to the login's openid shows the id and hides the pay area.
        activity = openAbout(LOGIN, "o1");
        assertEquals("授权ID:o1", text(activity.getWindow().getDecorView(), R.id.paidUserId));
        assertEquals(View.GONE, activity.findViewById(R.id.weixinpayview).getVisibility());
    }

    @Test
    public void payHandsTheServersOrderToWeChat() throws Exception {
        MainActivity activity = openAbout(LOGIN, "");
        IWXAPI sdk = LauncherApplication.wxApi;
        List<BaseReq> sent = new ArrayList<>();
        // A proxy that records each sendReq argument and forwards every call unchanged to the real
        // IWXAPI.
        LauncherApplication.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    return method.invoke(sdk, args);
                });
        click(activity.findViewById(R.id.payButton));
        // The order is fetched on a background thread, so the test polls until a request has been
        // sent.
        waitFor(() -> !sent.isEmpty());
        PayReq pay = (PayReq) sent.get(0);
        assertEquals(AppConfig.WX_APP_ID, pay.appId);
        assertTrue(pay.prepayId.startsWith("wx"));
        // The sign and the stored order id are checked only by length (40 and 32); the order id is
        // saved before payment completes, so the user is not yet paid.
        assertEquals(40, pay.sign.length());
        String orderId = PreferenceStore.getString(activity, AppConfig.ORDER_ID_KEY, "");
        assertEquals(32, orderId.length());
        assertFalse(LauncherApplication.isPaid(activity));

        // With the server stopped, the order request fails: the error toast appears and sent still
        // holds only the first request.
        stopServer();
        click(activity.findViewById(R.id.payButton));
        waitForToast("无法调用微信");
        assertEquals(1, sent.size());
    }
}
