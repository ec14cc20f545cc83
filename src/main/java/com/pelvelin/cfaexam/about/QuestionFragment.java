/*
 * Shows one exam question at a time from the shared GlobalState and lets the user answer it, read
 * the explanation, move between questions and mark favourites. onCreateView binds the views and
 * listeners; onResume then loads the saved position, the book and the question list, and calls
 * showQuestion. showQuestion renders the question, up to three choices, the pagination and the
 * favourite label. Prev and next change sessionStore.price, persist the record and render again.
 * Image paths in question, answer and choice-A HTML are downloaded once into app file storage,
 * then decoded and shown, and tapping an image opens it enlarged.
 */
package com.pelvelin.cfaexam.about;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import com.pelvelin.cfaexam.GlobalState;
import com.pelvelin.cfaexam.MainActivity;
import com.pelvelin.cfaexam.R;
import com.pelvelin.cfaexam.model.ExamItem;
import com.pelvelin.cfaexam.model.SortedEntryList;
import com.pelvelin.cfaexam.util.FileDownloader;
import com.pelvelin.cfaexam.util.FileUtil;
import com.pelvelin.cfaexam.util.QuestionStore;
import com.pelvelin.cfaexam.util.HtmlImageParser;
import com.pelvelin.cfaexam.util.ApiClient;

public class QuestionFragment extends Fragment {
    private TextView paginationText;
    private LinearLayout questionLayout;
    private RadioButton choiceA;
    private RadioButton choiceB;
    private RadioButton choiceC;
    private Button showAnswerButton;
    private Button prevButton;
    private Button nextButton;
    private Button favButton;
    /**
     * Holds the current choice-A HTML in its tag, so a late download callback can tell whether it
     * still belongs to the question on screen.
     */
    private ImageView choiceAImage;

    /**
     * Gives a text chunk full width with weight 1 and 20px horizontal padding; inter-word
     * justification is applied only on API 26 and above, so older devices keep default alignment.
     */
    private void formatTextView(TextView textView) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        );
        textView.setLayoutParams(layoutParams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // textView.setJustificationMode 仅在 API 26 及以上可用
            textView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        textView.setPadding(20, 2, 20, 2);
    }

    /**
     * Centers the bitmap at full width with the aspect ratio kept, and captures the same bitmap
     * for the click listener so the enlarged dialog shows exactly what was drawn.
     */
    private void showImage(final ImageView imageView, final Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageView.setLayoutParams(layoutParams);
        imageView.setAdjustViewBounds(true); // 这样宽高比保持不动
        imageView.setBackgroundColor(getResources().getColor(R.color.text_black));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // 图片点了放大
               showInfoDialog(bitmap);
            }
        });
    }

    /**
     * Resets every choice to no colour; the checked listeners call this before colouring one
     * choice, so only one result colour shows at a time.
     */
    private void clearChoiceBackgrounds() {
        choiceA.setBackgroundColor(Color.TRANSPARENT);
        choiceB.setBackgroundColor(Color.TRANSPARENT);
        choiceC.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Unchecking fires the checked listeners with isChecked false, which they ignore, so no result
     * colour is applied while a question is reset.
     */
    private void uncheckChoices() {
        choiceA.setChecked(false);
        choiceB.setChecked(false);
        choiceC.setChecked(false);
    }

    /**
     * Membership is judged against the current sessionStore, and the whole list is saved after
     * each add or remove; the label and colour set here match the ones showQuestion picks, so both
     * paths must change together.
     */
    private void toggleFavorite() {
        // 根据问题是否在收藏列表中切换收藏状态
        if (!FileUtil.containsQuestion(GlobalState.favoriteList, GlobalState.sessionStore)) {
            GlobalState.favoriteList.addUnique(
                GlobalState.sessionStore.level, 
                GlobalState.sessionStore.chapter, 
                GlobalState.sessionStore.order, 
                GlobalState.sessionStore.price);
            QuestionStore.getInstance(getContext()).saveFavoriteList(GlobalState.favoriteList);

            favButton.setText("取消收藏");
            favButton.setTextColor(getResources().getColor(R.color.cancel_favorite_text_color));
        } else {
            FileUtil.removeQuestion(GlobalState.favoriteList, GlobalState.sessionStore);
            QuestionStore.getInstance(getContext()).saveFavoriteList(GlobalState.favoriteList);

            favButton.setText("加入收藏");
            favButton.setTextColor(getResources().getColor(R.color.text_black));
        }
    }

    /**
     * Wires the buttons to their actions. Each choice listener acts only when its button becomes
     * checked: it clears all backgrounds and then colours that choice against the stored answer.
     * For example, if the answer is "a" and B is checked, B turns the wrong colour and A stays
     * transparent.
     */
    private void setupListeners() {
        showAnswerButton.setOnClickListener(new View.OnClickListener() {
            // 显示答案
            @Override
            public void onClick(View view) {
                showAnswerDialog();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateQuestion(true);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateQuestion(false);
            }
        });

        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFavorite();
            }
        });

        choiceA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    clearChoiceBackgrounds();
                    markChoiceResult(choiceA, "A");
                }
            }
        });

        choiceB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    clearChoiceBackgrounds();
                    markChoiceResult(choiceB, "B");
                }
            }
        });

        choiceC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    clearChoiceBackgrounds();
                    markChoiceResult(choiceC, "C");
                }
            }
        });
    }

    /**
     * Rebuilds the answer body from the HTML in its original order. A chunk that starts with "/"
     * and ends with "png" is treated as an image path, and any other chunk becomes a text view on
     * the nav background colour.
     */
    private void renderAnswerContent(LinearLayout parentLayout, String html) {
        // 把答案内容按文字和图片切分后加入布局
        parentLayout.removeAllViews();
        final Context context = getContext();

        for (final String chunk : HtmlImageParser.splitByImages(html)) {
            if (chunk.startsWith("/") && chunk.endsWith("png")) {
                final ImageView imageView = new ImageView(context);
                // The empty ImageView is added before any download starts, so the image keeps its
                // place among the text chunks even if the file arrives later.
                parentLayout.addView(imageView);

                // Maps the server path to a flat local file name, for example "/img/q1.png"
                // becomes "_img_q1.png".
                final String filename = chunk.replaceAll("/", "_");
                // Decodes the stored file when the download ends; if the file is still absent
                // afterwards, the placeholder stays empty.
                FileDownloader.CompletionCallback callback = new FileDownloader.CompletionCallback() {
                    @Override
                    public void onDone() {
                        // A download that ends after the screen was left draws nothing.
                        if (!isAdded()) {
                            return;
                        }
                        if (FileUtil.fileExists(context, filename)) {
                            String filePath = FileUtil.getFilesFile(context, filename).getAbsolutePath();
                            Bitmap picture = BitmapFactory.decodeFile(filePath);
                            showImage(imageView, picture);
                        }
                    }
                };

                // A cached file skips the network and the callback runs at once. An exception
                // while starting the download is only printed, and the placeholder stays blank.
                if (!FileUtil.fileExists(context, filename)) {
                    try {
                        new FileDownloader(getActivity(), ApiClient.resolveUrl(chunk), filename, callback).download();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    callback.onDone();
                }
            } else {
                TextView textView = new TextView(getContext());
                textView.setText(chunk);
                textView.setTextColor(getResources().getColor(R.color.cfaquestioncolor));
                textView.setBackgroundColor(getResources().getColor(R.color.navbgcolor));
                formatTextView(textView);
                parentLayout.addView(textView);
            }
        }
    }

    /**
     * Works the same way as renderAnswerContent but fills the shared questionLayout and gives text
     * no background. Because removeAllViews detaches the old placeholders, an image for a previous
     * question that finishes later lands in a view no longer on screen.
     */
    private void renderQuestionContent(String html) {
        // 把题目加进去，可以切割
        questionLayout.removeAllViews();
        final Context context = getContext();

        for (final String chunk : HtmlImageParser.splitByImages(html)) {
            if (chunk.startsWith("/") && chunk.endsWith("png")) {
                final ImageView imageView = new ImageView(context);
                questionLayout.addView(imageView);

                final String filename = chunk.replaceAll("/", "_");
                FileDownloader.CompletionCallback callback = new FileDownloader.CompletionCallback() {
                    @Override
                    public void onDone() {
                        if (!isAdded()) {
                            return;
                        }
                        if (FileUtil.fileExists(context, filename)) {
                            String filePath = FileUtil.getFilesFile(context, filename).getAbsolutePath();
                            Bitmap picture = BitmapFactory.decodeFile(filePath);
                            showImage(imageView, picture);
                        }
                    }
                };

                if (!FileUtil.fileExists(context, filename)) {
                    try {
                        new FileDownloader(getActivity(), ApiClient.resolveUrl(chunk), filename, callback).download();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    callback.onDone();
                }
            } else {
                TextView textView = new TextView(getContext());
                textView.setText(chunk);
                textView.setTextColor(getResources().getColor(R.color.cfaquestioncolor));
                formatTextView(textView);
                questionLayout.addView(textView);
            }
        }
    }

    /**
     * Choices are cleared and unchecked before anything else, so the previous question's result
     * colours never carry over. If the question JSON is missing, it returns with the old texts
     * still shown.
     */
    private void showQuestion() {
        // 显示问题
        clearChoiceBackgrounds();
        uncheckChoices();
        JsonObject content = FileUtil.findQuestionJson(GlobalState.book, GlobalState.sessionStore);
        if (content == null) {
            return;
        }
        
        // Positions are 1-based, so 1 is the first question and totalCount the last.
        int currentIndex = FileUtil.findAnswerPosition(GlobalState.questionList, GlobalState.sessionStore);
        int totalCount = GlobalState.questionList.entries.size();
        
        // Both buttons are re-enabled first, so a disabled state from an earlier question does not
        // stick. With a list of one, both end up disabled and the label reads "1/1".
        prevButton.setEnabled(true);
        nextButton.setEnabled(true);
        prevButton.setTextColor(getResources().getColor(R.color.black));
        nextButton.setTextColor(getResources().getColor(R.color.black));
        
        if (currentIndex == 1) {
            prevButton.setEnabled(false);
            prevButton.setTextColor(getResources().getColor(R.color.white));
        }
        // For example, at position 5 of 5 only next is disabled, its text turns white, and the
        // label reads "5/5".
        if (currentIndex == totalCount) {
            nextButton.setEnabled(false);
            nextButton.setTextColor(getResources().getColor(R.color.white));
        }
        paginationText.setText(currentIndex + "/" + totalCount);

        // A choice key missing from the JSON hides its radio button, so a question can show fewer
        // than three choices.
        if (content.get("choicea") == null) {
            choiceA.setVisibility(View.GONE);
        } else {
            choiceA.setVisibility(View.VISIBLE);
            String value = content.get("choicea").getAsString();
            // The tag is set before the possibly asynchronous download, and the callback checks it
            // to decide whether to draw.
            choiceAImage.setTag(value);
            // An image choice clears the button text and shows the separate image view, whose
            // source is taken from the img tag.
            if (value.startsWith("<img")) {
                choiceA.setText("");
                choiceAImage.setVisibility(View.VISIBLE);
                final String imageSrc = HtmlImageParser.extractImageSrc(value);
                final String filename = imageSrc.replaceAll("/", "_");

                FileDownloader.CompletionCallback callback = new FileDownloader.CompletionCallback() {
                    @Override
                    public void onDone() {
                        // Draws nothing once the screen is left or another question has taken the
                        // shared choice-A view.
                        if (!isAdded() || !value.equals(choiceAImage.getTag())) {
                            return;
                        }
                        if (FileUtil.fileExists(getContext(), filename)) {
                            String filePath = FileUtil.getFilesFile(getContext(), filename).getAbsolutePath();
                            Bitmap picture = BitmapFactory.decodeFile(filePath);
                            showImage(choiceAImage, picture);
                        }
                    }
                };
                if (!FileUtil.fileExists(getContext(), filename)) {
                    try {
                        new FileDownloader(getActivity(), ApiClient.resolveUrl(imageSrc), filename, callback).download();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    callback.onDone();
                }
            } else {
                // A text choice hides the image view, which may still be visible from an earlier
                // image question.
                choiceA.setText(value);
                choiceAImage.setVisibility(View.GONE);
            }
        }

        // Choices B and C are shown only as text.
        if (content.get("choiceb") == null) {
            choiceB.setVisibility(View.GONE);
        } else {
            choiceB.setVisibility(View.VISIBLE);
            choiceB.setText(content.get("choiceb").getAsString());
        }

        if (content.get("choicec") == null) {
            choiceC.setVisibility(View.GONE);
        } else {
            choiceC.setVisibility(View.VISIBLE);
            choiceC.setText(content.get("choicec").getAsString());
        }

        // The favourite label is recomputed for each question, because favourites are keyed on the
        // question now in sessionStore.
        if (FileUtil.containsQuestion(GlobalState.favoriteList, GlobalState.sessionStore)) {
            favButton.setText("取消收藏");
            favButton.setTextColor(getResources().getColor(R.color.cancel_favorite_text_color));
        } else {
            favButton.setText("加入收藏");
            favButton.setTextColor(getResources().getColor(R.color.text_black));
        }

        // The question body is rendered last, after the controls for this question are ready.
        String htmlQuestion = content.get("question").getAsString();
        renderQuestionContent(htmlQuestion);
    }

    /**
     * Looks up the current question again and compares the chosen letter with choiceAnswer,
     * ignoring case. If there is no question or no choiceAnswer, the background stays as
     * clearChoiceBackgrounds left it.
     */
    private void markChoiceResult(RadioButton button, String value) {
        // 标记答案的颜色
        JsonObject jsonObject = FileUtil.findQuestionJson(GlobalState.book, GlobalState.sessionStore);
        if (jsonObject != null) {
            if (jsonObject.get("choiceAnswer") != null) {
                if (value.equalsIgnoreCase(jsonObject.get("choiceAnswer").getAsString())) {
                    button.setBackgroundColor(getResources().getColor(R.color.correct_choice_color));
                } else {
                    button.setBackgroundColor(getResources().getColor(R.color.wrong_choice_color));
                }
            }
        }
    }

    /**
     * Returns silently when there is no current question. Otherwise it fills the dialog with the
     * rendered descAnswer before showing it.
     */
    private void showAnswerDialog() {
        JsonObject content = FileUtil.findQuestionJson(GlobalState.book, GlobalState.sessionStore);
        if (content == null) {
            return;
        }

        final Context context = getActivity();
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_answer);
        dialog.setTitle("");

        LinearLayout answerLayout = (LinearLayout) dialog.findViewById(R.id.answerLayout);        
        
        // 获取屏幕尺寸来设置对话框大小
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // The integer arithmetic runs before Math.round, so the rounding changes nothing. A
        // 1080x2400 screen gives a dialog 1080 wide and 1800 tall, and a height of 2401 still
        // gives 7203/4 = 1800.
        int dialogWidth = Math.round(screenWidth * 5 / 5);
        int dialogHeight = Math.round(screenHeight * 3 / 4);
        lp.width = dialogWidth;
        lp.height = dialogHeight;
        dialog.getWindow().setAttributes(lp);
        
        // Touching outside the dialog closes it.
        dialog.setCanceledOnTouchOutside(true);
        
        String answer = content.get("descAnswer").getAsString();
        renderAnswerContent(answerLayout, answer);
        dialog.show();
   
    }

    /**
     * Prompts the user to pick a chapter. The dialog cannot be cancelled by back or by touching
     * outside, so the OK button is the only way out; it dismisses the dialog and switches to the
     * chapter tab, which needs the host activity to be a MainActivity.
     */
    private void showPayDialog() {
        final Context context = getActivity();
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_chapter);
        dialog.setTitle("pay");

        Button ok = (Button) dialog.findViewById(R.id.btn_chapter_ok);
        
        // 获取屏幕尺寸来设置对话框大小
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // For example, on a 1080x2400 screen this gives 864 by 800 pixels.
        int dialogWidth = Math.round(screenWidth * 4 / 5);
        int dialogHeight = Math.round(screenHeight * 1 / 3);
        lp.width = dialogWidth;
        lp.height = dialogHeight;
        dialog.getWindow().setAttributes(lp);
        
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                ((MainActivity) context).selectChapterTab();
            }
        });
        dialog.setCancelable(false);
        // With setCancelable(false), back presses do not cancel, so this empty listener has no
        // work to do.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
            }
        });
        dialog.show();
    }

    /**
     * Shows the tapped bitmap in a dialog sized like the answer dialog, full width and three
     * quarters of the height, closable by touching outside.
     */
    private void showInfoDialog(Bitmap picture) {
        final Context context = getActivity();
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_info);
        dialog.setTitle("");

        ImageView imageView = (ImageView) dialog.findViewById(R.id.infoImage);    
        
        // 获取屏幕尺寸来设置对话框大小
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        int dialogWidth = Math.round(screenWidth * 5 / 5);
        int dialogHeight = Math.round(screenHeight * 3 / 4);
        lp.width = dialogWidth;
        lp.height = dialogHeight;
        dialog.getWindow().setAttributes(lp);
        
        dialog.setCanceledOnTouchOutside(true);
        imageView.setImageBitmap(picture);
        dialog.show();
    }

    /**
     * Moves one step in the 1-based list. A target outside 1..size only shows a toast and leaves
     * the question unchanged.
     */
    private void navigateQuestion(boolean isPrevious) {
        // 问题索引移动
        int answerPosition = FileUtil.findAnswerPosition(GlobalState.questionList, GlobalState.sessionStore);
        int targetPosition = isPrevious ? answerPosition - 1 : answerPosition + 1;
        
        if (targetPosition < 1 || targetPosition > GlobalState.questionList.entries.size()) {
            Toast.makeText(getContext(), "没有更多题目了", Toast.LENGTH_SHORT).show();
        } else {
            // record is the same object as GlobalState.sessionStore, so setting price here also
            // moves the shared position that showQuestion and findAnswerPosition read. For
            // example, at position 2, prev reads entries.get(0).price. The record is saved before
            // rendering so the app can reopen at this question.
            ExamItem record = GlobalState.sessionStore;
            record.price = GlobalState.questionList.entries.get(targetPosition - 1).price;
            QuestionStore.getInstance(getContext()).saveLastQuestionRecord(record);
            
            showQuestion();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * All views are bound before setupListeners runs, because the listeners and the later onResume
     * rendering use these fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cfa, container, false);
        
        paginationText = (TextView) view.findViewById(R.id.pagination);
        questionLayout = (LinearLayout) view.findViewById(R.id.questionLayout);
        LinearLayout swipeLayout = (LinearLayout) view.findViewById(R.id.swipeLayout);
        RadioGroup choiceGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        choiceA = (RadioButton) view.findViewById(R.id.choiceA);
        choiceB = (RadioButton) view.findViewById(R.id.choiceB);
        choiceC = (RadioButton) view.findViewById(R.id.choiceC);
        choiceAImage = (ImageView) view.findViewById(R.id.choiceA_imageView);
        showAnswerButton = (Button) view.findViewById(R.id.showAnswer);
        prevButton = (Button) view.findViewById(R.id.prevBtn);
        nextButton = (Button) view.findViewById(R.id.nextBtn);
        favButton = (Button) view.findViewById(R.id.favBtn);
        
        setupListeners();
        return view;
    }

    /**
     * The favourites are loaded only once per process, but the last-question record is reread on
     * every resume, so a choice made on another screen takes effect here.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        if (GlobalState.favoriteList == null) {
            GlobalState.favoriteList = QuestionStore.getInstance(getContext()).getFavoriteList();
        }
        
        GlobalState.sessionStore = QuestionStore.getInstance(getContext()).getLastQuestionRecord();
        // A level of 0 is treated as having no chapter chosen, so only the chapter prompt is shown
        // and nothing is loaded or rendered.
        if (GlobalState.sessionStore.level == 0) {
            showPayDialog();
        } else {
            // The book and the question list are cached in GlobalState and built only while null,
            // so they persist across resumes until other code resets them.
            if (GlobalState.book == null) {
                GlobalState.book = FileUtil.loadBookById(getContext(), GlobalState.sessionStore.level);
            }
            
            if (GlobalState.questionList == null) {
                SortedEntryList records = null;
                // rank 0 builds the list from the book's JSON, and rank 1 builds it from the saved
                // favourites for the same level, chapter and order.
                if (GlobalState.sessionStore.rank == 0) {
                    records = FileUtil.collectQuestionsFromJson(
                        GlobalState.sessionStore.level, 
                        GlobalState.sessionStore.chapter, 
                        GlobalState.sessionStore.order, 
                        GlobalState.book);
                    GlobalState.questionList = records;
                } else if (GlobalState.sessionStore.rank == 1) {
                    records = FileUtil.collectQuestionsFromCache(
                        GlobalState.sessionStore.level, 
                        GlobalState.sessionStore.chapter, 
                        GlobalState.sessionStore.order, 
                        GlobalState.favoriteList);
                    GlobalState.questionList = records;
                }
                
                // An empty list shows a toast and the chapter prompt, but the flow still goes on
                // to showQuestion below.
                if (GlobalState.questionList.entries.isEmpty()) {
                    Toast.makeText(getContext(), "问题列表为空，请重新选择", Toast.LENGTH_SHORT).show();
                    showPayDialog();
                }
            }
            
            showQuestion();
        }
    }
}
