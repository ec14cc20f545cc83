package com.pelvelin.cfaexam.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {
    /**
     * Asks to confirm an action. Message, title and the two button texts are string ids, and each
     * listener runs on its own button.
     */
    public static void showConfirmDialog(Context context, int messageId, int titleId, int positiveId, int negativeId,
                                         DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setTitle(titleId)
                .setPositiveButton(positiveId, onPositive)
                .setNegativeButton(negativeId, onNegative)
                .show();
    }
}
