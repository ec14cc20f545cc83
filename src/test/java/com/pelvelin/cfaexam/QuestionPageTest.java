/*
 * Tests the questions page over a stored exercise. storeExercise runs after the base class's
 * resetState, copies the stub book into the app's files as book_1.data and saves the last question
 * record that MainActivity resumes from. open calls resetState again before each launch, so the
 * page reads position and favourites from storage rather than from statics left by the previous
 * launch; this is how the tests check what is kept across restarts. Images load on background
 * threads, so their checks poll with waitFor.
 */
package com.pelvelin.cfaexam;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvelin.cfaexam.model.ExamItem;
import com.pelvelin.cfaexam.util.QuestionStore;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The questions page over book 1, chapter 11, reading 110 (questions "1", "2", "10"). */
public class QuestionPageTest extends AppTestBase {
    MainActivity activity;

    @Before
    public void storeExercise() throws Exception {
        // Installs the book locally, so a launch needs the server only for images.
        FileUtils.copyFile(new File("stubs/data/questions/book_1.json"), filesFile("book_1.data"));
        ExamItem record = new ExamItem();
        record.setLevel(1);
        record.setChapter(11);
        record.setOrder(110);
        // Price "1" is the question to resume on, so the first launch shows question 1 of 3.
        record.setPrice("1");
        QuestionStore.getInstance(RuntimeEnvironment.getApplication()).saveLastQuestionRecord(record);
    }

    void open() throws Exception {
        // Without this, statics cached by an earlier launch in the same test would hide what was
        // saved.
        resetState();
        activity = launch(MainActivity.class).get();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String pagination() {
        return ((TextView) view(R.id.pagination)).getText().toString();
    }

    int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void questionShowsTextImagesChoicesAndPosition() throws Exception {
        open();
        assertEquals("1/3", pagination());
        assertFalse(view(R.id.prevBtn).isEnabled());
        assertTrue(view(R.id.nextBtn).isEnabled());
        // The first question's choice A has no text but an image; choice C is hidden because the
        // question has only two choices.
        assertEquals("", ((RadioButton) view(R.id.choiceA)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.choiceA_imageView).getVisibility());
        waitFor(() -> ((ImageView) view(R.id.choiceA_imageView)).getDrawable() != null);
        assertEquals("A flat line", ((RadioButton) view(R.id.choiceB)).getText().toString());
        assertEquals(View.GONE, view(R.id.choiceC).getVisibility());

        click(view(R.id.nextBtn));
        assertEquals("2/3", pagination());
        // Question 2 has a text answer for A, so its image view is hidden, and it uses choice C.
        assertEquals("121.0", ((RadioButton) view(R.id.choiceA)).getText().toString());
        assertEquals(View.GONE, view(R.id.choiceA_imageView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.choiceC).getVisibility());
        LinearLayout question = view(R.id.questionLayout);
        // The question body is built as text, image, text, in that order.
        assertEquals(3, question.getChildCount());
        assertEquals("What is the future value of 100 at 10% for 2 years?", ((TextView) question.getChildAt(0)).getText().toString());
        assertEquals("Round to one decimal.", ((TextView) question.getChildAt(2)).getText().toString());
        waitFor(() -> ((ImageView) question.getChildAt(1)).getDrawable() != null);

        click(view(R.id.nextBtn));
        assertEquals("3/3", pagination());
        assertTrue(view(R.id.prevBtn).isEnabled());
        assertFalse(view(R.id.nextBtn).isEnabled());
    }

    @Test
    public void pickingAChoiceMarksItRightOrWrong() throws Exception {
        open();
        ((RadioButton) view(R.id.choiceA)).setChecked(true);
        assertEquals(activity.getColor(R.color.correct_choice_color), background(view(R.id.choiceA)));
        ((RadioButton) view(R.id.choiceB)).setChecked(true);
        assertEquals(activity.getColor(R.color.wrong_choice_color), background(view(R.id.choiceB)));
        // Checking B unchecks A, and A loses its colour.
        assertEquals(Color.TRANSPARENT, background(view(R.id.choiceA)));
    }

    @Test
    public void answerDialogShowsTextAndImages() throws Exception {
        open();
        click(view(R.id.nextBtn));
        click(view(R.id.showAnswer));
        LinearLayout answer = latestDialog().findViewById(R.id.answerLayout);
        // The answer dialog shows the answer text first and then an image, loaded in the
        // background.
        assertEquals("FV = 100 x 1.1^2 = 121.0", ((TextView) answer.getChildAt(0)).getText().toString());
        waitFor(() -> ((ImageView) answer.getChildAt(1)).getDrawable() != null);
    }

    @Test
    public void previousAndNextStopAtTheEndsAndThePositionIsKept() throws Exception {
        open();
        click(view(R.id.prevBtn));
        // At either end the move is refused with a toast and the position stays.
        assertEquals("没有更多题目了", ShadowToast.getTextOfLatestToast());
        assertEquals("1/3", pagination());
        click(view(R.id.nextBtn));
        click(view(R.id.nextBtn));
        // Clears the toast of the earlier move, so the next assertion needs a new one.
        ShadowToast.reset();
        click(view(R.id.nextBtn));
        assertEquals("没有更多题目了", ShadowToast.getTextOfLatestToast());
        click(view(R.id.prevBtn));
        assertEquals("2/3", pagination());

        open();
        // A new launch resumes at 2/3, the last position shown.
        assertEquals("2/3", pagination());
    }

    @Test
    public void favouriteTogglesAndIsKeptAcrossRestarts() throws Exception {
        open();
        Button fav = view(R.id.favBtn);
        assertEquals("加入收藏", fav.getText().toString());
        click(fav);
        assertEquals("取消收藏", fav.getText().toString());
        // The button's text and colour switch at once on toggle.
        assertEquals(activity.getColor(R.color.cancel_favorite_text_color), fav.getCurrentTextColor());

        open();
        fav = view(R.id.favBtn);
        // The favourite is read back after a restart, and unmarking it is kept as well.
        assertEquals("取消收藏", fav.getText().toString());
        click(fav);
        assertEquals("加入收藏", fav.getText().toString());

        open();
        assertEquals("加入收藏", ((Button) view(R.id.favBtn)).getText().toString());
    }

    @Test
    public void tappingAnImageOpensItEnlarged() throws Exception {
        open();
        ImageView image = view(R.id.choiceA_imageView);
        waitFor(() -> image.getDrawable() != null);
        click(image);
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(((ImageView) dialog.findViewById(R.id.infoImage)).getDrawable());
    }

    @Test
    public void imageDownloadWithTheServerDownEndsInItsToast() throws Exception {
        // The book is local but the images are not, so every download fails; the toast still
        // appears and no file or drawable is left.
        stopServer();
        activity = launch(MainActivity.class).get();
        waitForToast("下载结束");
        assertFalse(filesFile("_img_chart.png").exists());
        assertEquals(null, ((ImageView) view(R.id.choiceA_imageView)).getDrawable());

        // The screen is left while the image still downloads; the download then fails.
        ShadowToast.reset();
        // A socket bound to the port, with nobody calling accept, leaves the image request
        // unanswered while the activity runs its whole lifecycle and is destroyed.
        try (ServerSocket silent = new ServerSocket(port)) {
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        }
        // Closing the socket ends the hanging download; the toast must still appear for the
        // destroyed screen, and the sleep plus idle lets the remaining work run.
        waitForToast("下载结束");
        Thread.sleep(100);
        idle();

        // The connection drops partway through the image.
        ShadowToast.reset();
        try (ServerSocket truncating = new ServerSocket(port)) {
            new Thread(() -> {
                try (Socket socket = truncating.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads request lines up to the blank line that ends the headers.
                    while (!request.readLine().isEmpty()) {
                    }
                    // Promises 1000 bytes but sends 4, then closes the connection.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\npart".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            activity = launch(MainActivity.class).get();
            waitForToast("下载结束");
        }
        // A partial download must not leave an image file behind.
        assertFalse(filesFile("_img_chart.png").exists());
    }
}
