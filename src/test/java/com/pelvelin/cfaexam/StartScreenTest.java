/*
 * Drives the start screen, PaidActivity, through its privacy dialog and OK button using the
 * AppTestBase helpers launch, click and latestDialog. It checks the privacy-read flag that
 * GlobalState keeps between launches.
 */
package com.pelvelin.cfaexam;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartScreenTest extends AppTestBase {

    @Test
    public void privacyDialogIsConfirmedOnceAfterTheBoxIsTicked() {
        launch(PaidActivity.class);
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        Button confirm = dialog.findViewById(R.id.btn_privacy_ok);
        CheckBox box = dialog.findViewById(R.id.ckx_privacy);
        // The confirm button follows the box both ways: it is disabled until the box is ticked and
        // disabled again when the box is unticked.
        assertFalse(confirm.isEnabled());
        box.setChecked(true);
        assertTrue(confirm.isEnabled());
        box.setChecked(false);
        assertFalse(confirm.isEnabled());
        box.setChecked(true);
        click(confirm);
        assertFalse(dialog.isShowing());
        assertTrue(GlobalState.isPrivacyPolicyRead(dialog.getContext()));

        // The reset clears the dialogs recorded so far, so a null on relaunch means the saved flag
        // stopped a second dialog from showing.
        ShadowDialog.reset();
        launch(PaidActivity.class);
        assertNull(latestDialog());
    }

    @Test
    public void cancelClosesTheApp() {
        PaidActivity activity = launch(PaidActivity.class).get();
        click(latestDialog().findViewById(R.id.btn_privacy_cancel));
        assertTrue(activity.isFinishing());
        assertFalse(GlobalState.isPrivacyPolicyRead(activity));
    }

    @Test
    public void okOpensTheMainScreenAndClosesTheStartScreen() {
        PaidActivity activity = launch(PaidActivity.class).get();
        // OK is clicked while the privacy dialog is still open; the test expects MainActivity to
        // start anyway and the start screen to finish.
        click(activity.findViewById(R.id.okButton));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
