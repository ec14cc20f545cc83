/*
 * Shows a screen whose OK button opens MainActivity and closes this one. On creation it may show a
 * privacy dialog that the back key and outside taps cannot dismiss, with links to the user
 * agreement and the privacy policy. Confirming requires ticking a checkbox and saves the
 * acceptance through GlobalState, while cancelling closes the activity and removes its task. The
 * dialog is skipped when it is disabled globally or was already accepted.
 */
package com.pelvelin.cfaexam;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PaidActivity extends AppCompatActivity {
    private Button okButton;

    private void onOkClicked(View view) {
        goToMain();
    }


    private void showPrivacyDialog() {
        // Because the acceptance is persisted, the dialog appears only until the user confirms
        // once.
        if (GlobalState.privacyDialogDisabled || GlobalState.isPrivacyPolicyRead(this)) {
            return;
        }


        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_privacy);
        dialog.setTitle("用户协议 和 隐私政策");

        TextView protocol = (TextView) dialog.findViewById(R.id.userProtocol);
        protocol.setMovementMethod(LinkMovementMethod.getInstance());
        // fromHtml turns the string's link markup into spans, and LinkMovementMethod makes those
        // links open when tapped.
        protocol.setText(Html.fromHtml(getResources().getString(R.string.protocolLink)));

        TextView privacy = (TextView) dialog.findViewById(R.id.userPrivacy);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        privacy.setText(Html.fromHtml(getResources().getString(R.string.privacyLink)));


        final CheckBox privacyCheckBox = (CheckBox) dialog.findViewById(R.id.ckx_privacy);
        final Button confirmButton = (Button) dialog.findViewById(R.id.btn_privacy_ok);
        final Button cancelButton = (Button) dialog.findViewById(R.id.btn_privacy_cancel);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;  //获取屏幕宽度
        int height = dm.heightPixels;

        // width * 4 / 5 is integer division done before Math.round, so the result is already
        // whole. For example, a 1080 px screen gives 864.
        lp.width = Math.round(width * 4 / 5);//设置dialog的宽度为屏幕宽度的4/5
        dialog.getWindow().setAttributes(lp);


        // Stays disabled until the checkbox is ticked.
        confirmButton.setEnabled(false);

        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The privacy policy box is checked
                    confirmButton.setEnabled(true);

                    // A new listener is set each time the box is ticked and replaces the old one.
                    // The click still checks the box again before saving and dismissing.
                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (privacyCheckBox.isChecked()) {
                                GlobalState.setPrivacyPolicyRead(PaidActivity.this);
                                dialog.dismiss();
                            }
                        }
                    });
                } else {
                    confirmButton.setEnabled(false);
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // finishAndRemoveTask closes the activity and also removes its task from the
                // recent-apps list.
                getFragmentManager().popBackStack();
                finishAndRemoveTask();

            }
        });

        // With both settings off, the dialog closes only through the confirm or cancel buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paid);

        okButton = (Button)findViewById(R.id.okButton);
        okButton.setOnClickListener((View view) -> {
            onOkClicked(view);
        });

        TextView userIdView = (TextView)findViewById(R.id.userId);


        // ensure the Privacy Policy is agreed by laying down a dialog.
        showPrivacyDialog();


    }
}
