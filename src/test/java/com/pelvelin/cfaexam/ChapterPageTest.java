/*
 * Tests the chapter page: the book and chapter tree, the buttons that refresh the book list and a
 * book's questions from the server, and starting an exercise from a chosen reading. find searches
 * the view tree for a visible TextView with an exact text. tap walks up from that text to the row
 * that holds the click listener and clicks it. Each tree level appears only after its parent row
 * is tapped, so selectReading taps book, chapter and reading in that order. openChapters first
 * dismisses the dialog that MainActivity shows at launch, and confirm presses the positive button
 * of the latest AlertDialog.
 */
package com.pelvelin.cfaexam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChapterPageTest extends AppTestBase {

    static TextView find(View view, String text) {
        // Only views on screen count here, so rows of collapsed tree nodes are not found.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child order; the first match wins.
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a tree row: the click listener sits on the node's view, a parent of its text. */
    static View tap(MainActivity activity, String text) {
        View view = find(activity.findViewById(R.id.container), text);
        assertNotNull(text, view);
        // Climbs parents until one has a listener; the row view, not its TextView, receives the
        // tap.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        click(view);
        return view;
    }

    static int count(View view, String text) {
        // Unlike find, this counts matches whatever their visibility, so a duplicate tree would
        // count twice.
        int n = view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += count(((ViewGroup) view).getChildAt(i), text);
        }
        return n;
    }

    static MainActivity openChapters(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        // Dismisses the dialog that a launch without a stored exercise shows, so it cannot cover
        // the chapter page.
        latestDialog().dismiss();
        activity.selectChapterTab();
        idle();
        return activity;
    }

    static void selectReading(MainActivity activity) {
        // Each tap expands the row that the next tap needs; for example, "Quantitative Methods" is
        // found only after "CFA Level I" is open.
        tap(activity, "CFA Level I");
        tap(activity, "Quantitative Methods");
        tap(activity, "Reading 3: Time Value of Money");
    }

    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void treeShowsTheBookTableAndKeepsItsExpansion() {
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        MainActivity activity = openChapters(controller);
        assertNotNull(find(activity.findViewById(R.id.container), "CFA Level II"));
        // Chapters stay hidden until their book row is expanded.
        assertNull(find(activity.findViewById(R.id.container), "Quantitative Methods"));
        tap(activity, "CFA Level I");
        tap(activity, "Ethical and Professional Standards");
        View reading = tap(activity, "Reading 2: Standards of Practice");
        // Tapping a reading selects it: the status bar names it and the row takes the selected
        // colour.
        assertEquals("选中: Reading 2: Standards of Practice", text(activity.findViewById(R.id.container).getRootView(), R.id.status_bar));
        assertEquals(activity.getColor(R.color.chapter_selected_color), ((ColorDrawable) reading.getBackground()).getColor());

        // After recreation, Reading 1 must still be visible, so the expanded book and chapter
        // survive.
        controller.recreate();
        idle();
        assertNotNull(find(controller.get().findViewById(R.id.container), "Reading 1: Code of Ethics"));

        // Detached and attached again, as a back stack does: the kept fragment makes a new view.
        activity = controller.get();
        // FragmentPagerAdapter tags its pages "android:switcher:<container id>:<position>";
        // position 1 is the chapter page.
        Fragment chapters = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.topfragment_container + ":1");
        activity.getSupportFragmentManager().beginTransaction().detach(chapters).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(chapters).commitNow();
        // Exactly one "CFA Level I" after the new view is built, so the tree is not added twice.
        assertEquals(1, count(chapters.getView(), "CFA Level I"));
    }

    @Test
    public void bookListArrivingAfterRotationIsStored() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // AsyncTask jobs are collected instead of run, so the test decides when the download
        // finishes.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<MainActivity> controller = launch(MainActivity.class);
        click(openChapters(controller).findViewById(R.id.loadBookList));
        confirm();
        // The activity is recreated before the queued job runs, so its result arrives after the
        // rotation.
        controller.recreate();
        background.get(0).run();
        idle();
        // The book list must still be written to booktable.data even though the activity that
        // started the job is gone.
        assertTrue(FileUtils.readFileToString(filesFile("booktable.data"), StandardCharsets.UTF_8).contains("Asset Allocation"));
    }

    @Test
    public void updateBookListRebuildsTheTreeFromTheServer() throws Exception {
        MainActivity activity = openChapters(launch(MainActivity.class));
        click(activity.findViewById(R.id.loadBookList));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.load_book_list_time_txt), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.load_book_list_btn_txt), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.app_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        confirm();
        ProgressDialog progress = (ProgressDialog) latestDialog();
        assertEquals("正在刷新，请稍等...", shadowOf(progress).getMessage().toString());
        // The server's book list differs from the one shipped: Level III must appear and Level II
        // must be gone.
        waitForToast("更新科目列表成功。\n请选择任意章节，然后点击 更新所选科目题库 按钮");
        assertFalse(progress.isShowing());
        assertNotNull(find(activity.findViewById(R.id.container), "CFA Level III"));
        assertNull(find(activity.findViewById(R.id.container), "CFA Level II"));
        assertTrue(FileUtils.readFileToString(filesFile("booktable.data"), StandardCharsets.UTF_8).contains("Asset Allocation"));

        // With the server down, the update fails with a toast and the tree built by the last
        // update stays.
        stopServer();
        click(activity.findViewById(R.id.loadBookList));
        confirm();
        waitForToast("更新失败，请重试");
        assertNotNull(find(activity.findViewById(R.id.container), "CFA Level III"));
    }

    @Test
    public void updateSelectedBookStoresItsQuestions() throws Exception {
        MainActivity activity = openChapters(launch(MainActivity.class));
        click(activity.findViewById(R.id.loadBook));
        // Without a selected reading, the button only shows a toast and no dialog.
        assertEquals("请选择 要加载科目的 任意章节", ShadowToast.getTextOfLatestToast());

        selectReading(activity);
        click(activity.findViewById(R.id.loadBook));
        assertEquals(activity.getString(R.string.load_question_btn_txt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm();
        waitForToast("更新成功");
        // The book of the selected reading is stored as book_1.data in the app's files directory.
        assertTrue(FileUtils.readFileToString(filesFile("book_1.data"), StandardCharsets.UTF_8).contains("questionIndex"));

        stopServer();
        tap(activity, "Reading 3: Time Value of Money");
        click(activity.findViewById(R.id.loadBook));
        confirm();
        // Same steps with the server down end in the failure toast.
        waitForToast("更新失败，请重试");
    }

    @Test
    public void exerciseStartsOverAllQuestionsOrFavourites() {
        MainActivity activity = openChapters(launch(MainActivity.class));
        click(activity.findViewById(R.id.launchExercise));
        // Starting an exercise needs a selected chapter first.
        assertEquals("请选择章节", ShadowToast.getTextOfLatestToast());

        selectReading(activity);
        ((Spinner) activity.findViewById(R.id.questionCategory)).setSelection(1);
        click(activity.findViewById(R.id.launchExercise));
        // Category 1 draws from questions marked with favBtn; none are marked yet, so the list is
        // empty and the pager stays on page 1.
        assertEquals("问题列表为空，请重新选择", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.viewPager.getCurrentItem());

        ((Spinner) activity.findViewById(R.id.questionCategory)).setSelection(0);
        click(activity.findViewById(R.id.launchExercise));
        // Category 0 takes all questions of the reading and moves the pager to page 0; this
        // reading has two.
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals("1/2", text(activity.findViewById(R.id.pagination).getRootView(), R.id.pagination));
        assertNotNull(find(activity.findViewById(R.id.questionLayout), "The future value of 100 at 10% a year for 2 years is:"));

        click(activity.findViewById(R.id.favBtn));
        activity.selectChapterTab();
        idle();
        // The tree is still expanded from before, so the reading row is visible and can be tapped
        // directly.
        tap(activity, "Reading 3: Time Value of Money");
        ((Spinner) activity.findViewById(R.id.questionCategory)).setSelection(1);
        click(activity.findViewById(R.id.launchExercise));
        // After one favBtn click, category 1 holds exactly that one question.
        assertEquals("1/1", text(activity.findViewById(R.id.pagination).getRootView(), R.id.pagination));
    }
}
