/*
 * Shows the about screen: an expandable info list, a share chooser, a privacy dialog, WeChat login
 * and a WeChat payment flow. onCreateView inflates the layout, wires the buttons and fills the
 * price text. onResume then re-reads paid, login and nickname state from LauncherApplication and
 * switches which views are shown. A pay click runs WechatPayTask. That task builds an encoded
 * order request, posts it through ApiClient, decodes the reply into a PayReq and hands it to
 * LauncherApplication.wxApi on the UI thread.
 */
package com.pelvelin.cfaexam.about;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.pelvelin.cfaexam.AppConfig;
import com.pelvelin.cfaexam.LauncherApplication;
import com.pelvelin.cfaexam.R;
import com.pelvelin.cfaexam.about2.AboutData;
import com.pelvelin.cfaexam.about2.AboutExpandableListAdapter;
import com.pelvelin.cfaexam.util.ApiClient;
import com.pelvelin.cfaexam.util.BitPermuteBase64Codec;

import okhttp3.Response;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment showing app info, sharing, privacy policy and WeChat payment
 */
public class AboutFragment extends Fragment
{

    ExpandableListView aboutListView;
    ExpandableListAdapter aboutAdapter;
    /**
     * Holds the same keys as childItems, so index i here is group i in the adapter and in
     * expandGroup(i).
     */
    List<String> groupTitles;
    Map<String, List<String>> childItems;

    private Button shareButton = null;
    private Button privacyButton = null;
    private Button payButton = null;
    private TextView paidUserIdText = null;
    private TextView loginUserNameText = null;
    private Button loginButton;

    /**
     * Default Constructor
     */
    public AboutFragment()
    {
    }

    /**
     * Must run after the layout is inflated, because it looks up the list view inside the given
     * view. Group order follows the iteration order of the map that AboutData.buildInfoMap
     * returns.
     */
    private void setupAboutList(View view) {
        aboutListView = view.findViewById(R.id.aboutValueListView);

        childItems = AboutData.buildInfoMap();
        // 创建适配器
        groupTitles = new ArrayList<>(childItems.keySet());
        aboutAdapter = new AboutExpandableListAdapter(view.getContext(),
                groupTitles, childItems, true);
        aboutListView.setAdapter(aboutAdapter);

        // 设置默认展开所有选项
        for (int i = 0; i < groupTitles.size(); i++) {
            // Every group is expanded by index, from 0 to groupTitles.size() - 1.
            aboutListView.expandGroup(i);
        }
    }

    /**
     * Static, so it depends only on the given context and not on this fragment's state. The share
     * text is a fixed header, then each store line ending in CRLF, then a blank line and a closing
     * quote.
     */
    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        final String[] appUrls = {
                "应用宝"+": "+"https://sj.qq.com/myapp/detail.htm?apkName=com.pelvelin.tiemulator&info=8844091DEF4192D715FD16F367BE5868",
                "华为"+": "+"https://appgallery.huawei.com/#/app/C104332973",
                "Apple Store"+": "+"https://apps.apple.com/cn/app/ba-ii-plus-pro-calculator/id1492792206"
        };
        StringBuilder appUrlSb = new StringBuilder();
        for(int i=0; i<appUrls.length; i++) {
            // Each entry gets its own CRLF, so three entries give three lines followed by a
            // trailing line break.
            appUrlSb.append(appUrls[i]).append("\r\n");
        }
        String appUrlStr = appUrlSb.toString();
        String shareText = "【推荐】《" + context.getString(R.string.app_name) + "》" + "\r\n"
                + "考试必备金融计算器" + "\r\n"
                + "下载地址："+"\r\n"
                + appUrlStr
                + "\r\n"
                + "Every time you try something wrong, you learn that it’s wrong and you’ll remember that it’s wrong. By the time you find the correct solution, you’ll remember it much more thoroughly, while also remembering a lot of the wrong turns you took.\n" +
                "This is what I mean by “there is no learning without struggle”: if something comes easily to you, it can go just as easily. But when you have to really mentally fight for something, it will stick much longer";
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.action_share)); // 选择分享后下一个页面的标题
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        // NEW_TASK lets the chooser start even when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.action_share)));
    }

    /**
     * Builds a fresh Dialog on every call from the fragment's current context, so the fragment
     * must be attached when this runs.
     */
    private void showPrivacyDialog() {
        final Context ctx = getContext();
        final Dialog dialog = new Dialog(ctx);
        dialog.setContentView(R.layout.dialog_privacy);
        dialog.setTitle("用户协议 和 隐私政策");
        TextView mProtocol = (TextView) dialog.findViewById(R.id.userProtocol);
        mProtocol.setMovementMethod(LinkMovementMethod.getInstance());
        // The protocol and privacy strings are parsed as HTML. LinkMovementMethod, set just
        // before, makes their links clickable.
        mProtocol.setText(Html.fromHtml(getResources().getString(R.string.protocolLink)));
        TextView mPrivacy = (TextView) dialog.findViewById(R.id.userPrivacy);
        mPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        mPrivacy.setText(Html.fromHtml(getResources().getString(R.string.privacyLink)));
        CheckBox privacyCheckBox = (CheckBox) dialog.findViewById(R.id.ckx_privacy);
        Button okBtn = (Button) dialog.findViewById(R.id.btn_privacy_ok);
        Button cancelBtn = (Button) dialog.findViewById(R.id.btn_privacy_cancel);

        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        DisplayMetrics dm = ctx.getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // The multiplication is done before the integer division, so 4/5 never truncates to 0. For
        // a 1080-pixel-wide screen, 1080 * 4 = 4320 and 4320 / 5 = 864 pixels.
        attributes.width = Math.round(screenWidth * 4/5);
        dialog.getWindow().setAttributes(attributes);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dialog.dismiss();
            }
        });
        // With OK, cancel and the checkbox hidden, the dialog can only be closed by touching
        // outside it or pressing back, as enabled below.
        okBtn.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.GONE);
        privacyCheckBox.setVisibility(View.GONE);

        //设置点击dialog外部任意区域关闭dialog
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Puts the open ID, a fixed calculator name, the source "app" and the stored price into JSON,
     * then encodes the JSON text with BitPermuteBase64Codec.
     */
    private String createOrderRequest(String openId) {
        try {
            JSONObject req = new JSONObject();
            req.put("wechatId", openId);
            req.put("calcName", "BA PlusPro Calculator");
            req.put("source", "app");
            // The price string is parsed as a BigDecimal. A non-numeric or null price throws, and
            // the catch below turns that into a null result.
            req.put("price", new BigDecimal(LauncherApplication.getPaidPrice(getActivity())));
            final String data = BitPermuteBase64Codec.encode(req.toString());
            return data;
        } catch(Exception exp) {
            return null;
        }
    }

    /**
     * The appId, partnerId and package value are fixed. The prepay ID, nonce, timestamp and sign
     * are copied from the server's data object.
     */
    private PayReq parsePayReq(JSONObject data) {
        try {
            PayReq payReq = new PayReq();
            payReq.appId = AppConfig.WX_APP_ID;
            payReq.partnerId = AppConfig.WX_PARTNER_ID;
            payReq.packageValue = "Sign=WXPay";
            payReq.prepayId = data.getString("wechatPrepayId");
            payReq.nonceStr = data.getString("noncestr");
            payReq.timeStamp = data.getString("timestamp");
            payReq.sign = data.getString("sign");// 签名
            // 保存订单号
            LauncherApplication.saveOrderId(getActivity(), data.getString("orderId"));
            // By this point every getString has succeeded, including orderId, so the order ID is
            // saved only when all five keys are present.
            return payReq;
        } catch (Exception exp) {
            // A missing key makes getString throw JSONException. The caller then gets null and
            // shows the error toast.
            return null;
        }

    }

    /**
     * Stored login info is cleared before the auth request is sent, so state from an earlier login
     * is not kept if this attempt does not finish. "AboutFragment" is passed as the request's tag.
     */
    private void startWxLogin(View fv) {
        LauncherApplication.clearLoginInfo(getActivity());
        LauncherApplication.sendWxAuthRequest(getActivity(), "AboutFragment");
    }

    private void onLoginClick(View fv) {
        startWxLogin(fv);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Only finds views and attaches listeners. Paid and login visibility is left to onResume,
        // which runs after this view exists.
        View fv = inflater.inflate(R.layout.fragment_about, container, false);
        setupAboutList(fv);

        shareButton = (Button) fv.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp(getContext());
            }
        });

        privacyButton = (Button) fv.findViewById(R.id.privacy_Button);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPrivacyDialog();
            }
        });

        payButton = (Button) fv.findViewById(R.id.payButton);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while startPayment is called. startPayment only queues the async task
                // and returns at once.
                payButton.setEnabled(false);
                startPayment(getContext());
                payButton.setEnabled(true);
            }
        });

        paidUserIdText = fv.findViewById(R.id.paidUserId);
        TextView payTip = fv.findViewById(R.id.payTip);
        // The same stored price string feeds both the tip text and the button label. For a stored
        // value of "9.9" the button reads 支付9.9元.
        String paidPrice = LauncherApplication.getPaidPrice(getActivity());
        payTip.setText("仅需"+paidPrice+"元，即可获得永久使用权。感谢您的支持。");
        payButton.setText("支付"+paidPrice+"元");

        loginButton = (Button) fv.findViewById(R.id.aboutLoginButton);
        loginButton.setOnClickListener(v->onLoginClick(v));
        loginUserNameText = fv.findViewById(R.id.loginUserName);

        return fv;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    // 刷新支付与登录状态显示
    @Override
    public void onResume() {
        // Depends on getView() and the text fields set in onCreateView, which always come before
        // onResume in the fragment lifecycle.
        super.onResume();
        // 重新显示支付按钮
        final LinearLayout payButtonView = getView().findViewById(R.id.weixinpayview);
        // A paid user sees the authorization ID and no pay area. An unpaid user sees the pay area
        // only when logged in, because the order request needs the WeChat open ID.
        if(LauncherApplication.isPaid(getContext())) {
            payButtonView.setVisibility(View.GONE);
            paidUserIdText.setVisibility(View.VISIBLE);
            paidUserIdText.setText("授权ID:" + LauncherApplication.getPaidUserId(getContext()));
        } else {
            if(LauncherApplication.isLoggedIn(getContext())) {
                payButtonView.setVisibility(View.VISIBLE);
            } else {
                payButtonView.setVisibility(View.GONE);
            }
            paidUserIdText.setVisibility(View.GONE);
            paidUserIdText.setText("");
        }
        String loginUserName = LauncherApplication.getNickname(getActivity());
        loginUserNameText.setText(loginUserName);
        // An empty or null nickname is replaced with the not-logged-in label.
        if(TextUtils.isEmpty(loginUserName)) {
            loginUserNameText.setText("未登录用户");
        }
    }

    /**
     * 发起支付请求
     */
    public void startPayment(Context ctx) {
        // A new task is made on each call, because an AsyncTask instance can be executed only
        // once.
        new WechatPayTask().execute();
    }

    /**
     * onPreExecute shows progress on the UI thread. doInBackground does the network call and JSON
     * parsing off the UI thread. onPostExecute dismisses progress and either sends the request to
     * WeChat or shows a toast.
     */
    private class WechatPayTask extends AsyncTask<String, Void, PayReq> {
        private Context context;
        WechatPayTask() {
            super();
            // Taken at construction, on the UI thread, while the fragment is attached. It is later
            // used for the open ID, the progress dialog and the toast.
            this.context = AboutFragment.this.getActivity();
        }

        @Override
        protected PayReq doInBackground(String... params) {
            PayReq payReq = null;
            try {
                String openId = LauncherApplication.getOpenId(this.context);
                final Response resp = ApiClient.createCalcOrder(createOrderRequest(openId));
                // The body is read only when resp is non-null and resp.isSuccessful() is true. Otherwise
                // payReq stays null.
                if(null != resp && resp.isSuccessful()) {
                    JSONObject jsonObj = null;
                    // The response body is read as a string and decoded with decode2. The result
                    // must be JSON with a "data" object, or an exception ends the task with a null
                    // PayReq.
                    String orderInfo = BitPermuteBase64Codec.decode2(resp.body().string());
                    jsonObj = new JSONObject(orderInfo);
                    final JSONObject data = jsonObj.getJSONObject("data");
                    payReq = parsePayReq(data);
                }
            } catch (Exception e) {
                // Network, decoding and JSON errors all land here and leave payReq null.
                e.printStackTrace();
            }
            return payReq;
        }

        @Override
        protected void onPostExecute(PayReq payReq) {
            super.onPostExecute(payReq);
            // 拉起微信支付
            LauncherApplication.dismissProgress();
            // A null PayReq covers every failure path: a failed request, a bad body or a missing
            // field.
            if (null != payReq) {
                LauncherApplication.wxApi.sendReq(payReq);
            } else {
                Toast.makeText(context, "无法调用微信", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LauncherApplication.showProgress(this.context, "正在请求预付订单，请稍等...");
        }
    }
}
