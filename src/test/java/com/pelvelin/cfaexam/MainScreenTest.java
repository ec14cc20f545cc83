/*
 * Tests MainActivity's shell: the bottom navigation and the three-page ViewPager stay in step in
 * both directions; the back key must be pressed twice within about two seconds to leave; the
 * dialog shown at launch without a stored exercise leads to the chapter page; and a launch neither
 * asks for a permission nor finishes on an empty permission result.
 */
package com.pelvelin.cfaexam;

import android.app.Dialog;
import android.os.Looper;

import com.pelvelin.cfaexam.util.PreferenceStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    @Test
    public void bottomBarAndPagerMoveTogether() {
        MainActivity activity = launch(MainActivity.class).get();
        // Navigation items map to pages: chapter to 1, about to 2, and selectHomeTab back to 0.
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_chapter);
        assertEquals(1, activity.viewPager.getCurrentItem());
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_about);
        assertEquals(2, activity.viewPager.getCurrentItem());
        activity.selectHomeTab();
        assertEquals(0, activity.viewPager.getCurrentItem());

        // Stored before page 2 is selected, so the about page reads this login when it is shown.
        PreferenceStore.putString(activity, AppConfig.LOGIN_USER_INFO_KEY, "{\"openid\":\"o1\",\"nickname\":\"Ann\"}");
        activity.viewPager.setCurrentItem(2);
        idle();
        // Paging with the ViewPager must select the matching bottom item as well.
        assertEquals(R.id.navigation_about, activity.bottomNavigation.getSelectedItemId());
        assertEquals("Ann", text(activity.findViewById(android.R.id.content), R.id.loginUserName));
        activity.viewPager.setCurrentItem(1);
        assertEquals(R.id.navigation_chapter, activity.bottomNavigation.getSelectedItemId());
    }

    @Test
    public void backWarnsFirstAndLeavesOnASecondPressWithinTwoSeconds() {
        MainActivity activity = launch(MainActivity.class).get();
        activity.onBackPressed();
        assertEquals("再按一次离开此APP", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Letting 2001 ms pass expires the first press, so the next press counts as a first press
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        // Clears the old toast, so the assertion below sees a toast from the new press.
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals("再按一次离开此APP", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A press right after the warning, within the time window, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void questionsPageWithoutExerciseAsksForAChapter() {
        MainActivity activity = launch(MainActivity.class).get();
        // A launch without a stored exercise shows this dialog on the questions page.
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.findViewById(R.id.btn_chapter_ok));
        assertFalse(dialog.isShowing());
        assertEquals(1, activity.viewPager.getCurrentItem());
    }

    @Test
    public void permissionCheckLetsTheAppGoOn() {
        MainActivity activity = launch(MainActivity.class).get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());
        // The app keeps going with all three pages after the check.
        assertEquals(3, activity.viewPager.getAdapter().getCount());
        // An interrupted request delivers empty arrays.
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertFalse(activity.isFinishing());
    }
}
