/*
 * Shows a three-level tree of books, chapters and readings, built from a JSON table stored on the
 * device. From it the user picks a reading, downloads the book list or one book's questions, and
 * starts an exercise. loadBookTree groups the flat JSON rows into nested sorted maps, and
 * buildTree turns them into TreeNodes with a separate view binder per level. The fields bookId,
 * chapterId and sectionId are shared by the click listener, onResume, expandSelectedNodes and
 * refreshSelection. Starting an exercise puts the question list and an ExamItem into GlobalState
 * and saves that record through QuestionStore, and onResume reads it back. The two AsyncTasks
 * fetch data off the main thread, write it to files, then rebuild the tree or reset the selection.
 */
package com.pelvelin.cfaexam.about;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.unnamed.b.atv.model.TreeNode;

import com.pelvelin.cfaexam.LauncherApplication;
import com.pelvelin.cfaexam.MainActivity;
import com.pelvelin.cfaexam.GlobalState;
import com.pelvelin.cfaexam.R;
import com.pelvelin.cfaexam.tree.HeaderNodeBinder;
import com.pelvelin.cfaexam.tree.IconTextNode;
import com.pelvelin.cfaexam.tree.PlaceNodeBinder;
import com.pelvelin.cfaexam.tree.PlaceNodeBinder.PlaceNode;
import com.pelvelin.cfaexam.tree.ProfileNodeBinder;
import com.pelvelin.cfaexam.model.ExamItem;
import com.pelvelin.cfaexam.model.Node;
import com.pelvelin.cfaexam.model.SortedEntryList;
import com.pelvelin.cfaexam.util.ApiClient;
import com.pelvelin.cfaexam.util.DialogUtil;
import com.pelvelin.cfaexam.util.FileUtil;
import com.pelvelin.cfaexam.util.QuestionStore;

import java.util.Map;
import java.util.TreeMap;

public class ChapterFragment extends Fragment {
    /**
     * Root of the displayed tree. It is replaced in onCreateView and onBookListLoaded.
     * expandSelectedNodes and refreshSelection walk it assuming exactly three levels: book,
     * chapter, reading.
     */
    private TreeNode nodes = TreeNode.root();

    private com.unnamed.b.atv.view.AndroidTreeView treeView;

    private TextView statusText;
    private ViewGroup treeContainer;
    private Button loadBookListButton;
    private Button loadBookButton;
    private Button launchExerciseButton;

    /**
     * The current selection, as the ids stored in the tree's node data. Zero means nothing is
     * picked: the load button checks bookId, while the launch button and expandSelectedNodes check
     * sectionId.
     */
    private int bookId;
    private int chapterId;
    private int sectionId;

    private Spinner categorySpinner;

    /**
     * Acts only when a leaf PlaceNode is picked. Clicks on book or chapter rows change nothing.
     * The casts below expect node.getParent() and node.getParent().getParent() to hold IconTextNode data, as the two upper
     * levels built in buildTree do.
     */
    private TreeNode.TreeNodeClickListener nodeListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            if (node.getValue() instanceof PlaceNode) {
                PlaceNode pn = (PlaceNode) node.getValue();
                ChapterFragment.this.sectionId = pn.placeId;

                IconTextNode chapter = (IconTextNode) node.getParent().getValue();
                ChapterFragment.this.chapterId = chapter.id;

                IconTextNode book = (IconTextNode) node.getParent().getParent().getValue();
                ChapterFragment.this.bookId = book.id;

                refreshSelection();
            }
        }
    };

    /**
     * Iterates TreeMaps, so each level appears in ascending id order; books with ids 3, 1, 2 are
     * shown as 1, 2, 3. Books use ProfileNodeBinder, chapters HeaderNodeBinder and readings
     * PlaceNodeBinder, which is why the click listener can tell a leaf by its PlaceNode value.
     */
    private void buildTree(TreeNode root) {
        TreeMap<Integer, Node> books = loadBookTree();
        for (Map.Entry<Integer, Node> entry : books.entrySet()) {
            Node book = entry.getValue();
            IconTextNode bookData = new IconTextNode(R.string.ic_book, book.key, book.label);
            TreeNode bookNode = new TreeNode(bookData);
            bookNode.setViewHolder(new ProfileNodeBinder(getActivity()));
            root.addChild(bookNode);
            for (Map.Entry<Integer, Node> entry2 : book.children.entrySet()) {
                Node chapter = entry2.getValue();
                IconTextNode chapterData = new IconTextNode(R.string.ic_drive_document, chapter.key, chapter.label);
                TreeNode chapterNode = new TreeNode(chapterData);
                chapterNode.setViewHolder(new HeaderNodeBinder(getActivity()));
                bookNode.addChild(chapterNode);

                for (Map.Entry<Integer, Node> entry3 : chapter.children.entrySet()) {
                    Node reading = entry3.getValue();
                    PlaceNode readingData = new PlaceNode(reading.key, reading.label);
                    TreeNode readingNode = new TreeNode(readingData);
                    readingNode.setViewHolder(new PlaceNodeBinder(getActivity()));
                    chapterNode.addChild(readingNode);
                }
            }
        }
    }

    /**
     * Each JSON row describes one reading together with its chapter and book. A book or chapter
     * Node is created the first time its id is seen and reused afterwards, so its name comes from
     * that first row. For example, rows (book 1, chapter 1, reading 1), (book 1, chapter 1,
     * reading 2) and (book 1, chapter 2, reading 3) give one book with two chapters, holding two
     * readings and one reading. A repeated reading id within one chapter replaces the earlier
     * entry.
     */
    private TreeMap<Integer, Node> loadBookTree() {
        TreeMap<Integer, Node> books = new TreeMap<>();

        for (JsonElement je : FileUtil.loadBook(getContext(), "booktable.data")) {
            JsonObject o = (JsonObject) je;
            int orderId = o.get("readingId").getAsInt();
            String orderName = o.get("readingName").getAsString();
            int chapterId = o.get("chapterId").getAsInt();
            String chapterName = o.get("chapterName").getAsString();
            int levelId = o.get("bookId").getAsInt();
            String levelName = o.get("bookName").getAsString();

            Node book = books.get(levelId);
            if (book == null) {
                book = new Node(levelId, levelName);
                books.put(levelId, book);
            }

            Node chapter = book.children.get(chapterId);
            if (chapter == null) {
                chapter = new Node(chapterId, chapterName);
                book.children.put(chapterId, chapter);
            }

            Node order = new Node(orderId, orderName);
            chapter.children.put(orderId, order);
        }
        return books;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_chapter, null, false);

        treeContainer = rootView.findViewById(R.id.container);
        statusText = rootView.findViewById(R.id.status_bar);

        launchExerciseButton = rootView.findViewById(R.id.launchExercise);
        loadBookListButton = rootView.findViewById(R.id.loadBookList);
        loadBookButton = rootView.findViewById(R.id.loadBook);

        // A view made again for a kept fragment starts from a new root, not the old rows.
        nodes = TreeNode.root();
        buildTree(nodes);
        // The tree view is built over the freshly filled root, and every node click goes through
        // nodeListener.
        treeView = new com.unnamed.b.atv.view.AndroidTreeView(getActivity(), nodes);
        treeView.setDefaultAnimation(false);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleDivided, true);
        treeView.setDefaultNodeClickListener(nodeListener);
        treeContainer.addView(treeView.getView());
        // Restores the expansion state that onSaveInstanceState saved under the same "tState" key.
        if (savedInstanceState != null) {
            String state = savedInstanceState.getString("tState");
            if (!TextUtils.isEmpty(state)) {
                treeView.restoreState(state);
            }
        }

        // Looked up after the tree is built; setupCategorySpinner needs it to be non-null.
        categorySpinner= rootView.findViewById(R.id.questionCategory);

        setupCategorySpinner();
        setupButtons();
        return rootView;
    }

    private void setupCategorySpinner() {
        // Position 0 means all questions and position 1 means favorites only. The launch handler
        // reads the selected position as the rank that chooses where questions come from.
        final String[] res = new String[] {"全部", "仅收藏"};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner, res)
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                ChapterFragment.this.getLayoutInflater();
                LayoutInflater vi = LayoutInflater.from(getContext());
                // Each drop-down row is inflated from spinner_item and given the label at the same
                // position in res.
                View v = vi.inflate(R.layout.spinner_item, null);
                TextView t1 = v.findViewById(R.id.Spinner_Item_TextView);
                t1.setText(res[position]);
                return v;
            };
        };
        categorySpinner.setAdapter(adapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Default choice; onResume then sets the spinner from the saved record's rank.
        categorySpinner.setSelection(0, true);
    }

    private void setupButtons() {
        loadBookListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the confirm button starts the download; the cancel listener does nothing,
                // so the dialog just closes.
                DialogUtil.showConfirmDialog(getContext(), R.string.load_book_list_time_txt, R.string.load_book_list_btn_txt, R.string.app_ok, R.string.app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new BookListDownloadTask().execute();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
            }
        });
        loadBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bookId is set by a leaf click or restored in onResume; it is zero after a reset,
                // so the user must pick any reading of the book first.
                if (bookId == 0) {
                    Toast.makeText(getContext(), "请选择 要加载科目的 任意章节", Toast.LENGTH_SHORT).show();
                    return;
                }
                DialogUtil.showConfirmDialog(getContext(), R.string.load_book_question_time_txt, R.string.load_question_btn_txt, R.string.app_ok, R.string.app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The task keeps its own copy of bookId, so choosing another node while it
                        // runs does not change which book's file is written.
                        new QuestionDownloadTask(bookId).execute();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
            }
        });
        launchExerciseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sectionId == 0) {
                    Toast.makeText(getContext(), "请选择章节", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 加载本地题库
                GlobalState.book = FileUtil.loadBookById(getContext(), bookId);

                SortedEntryList list = null;

                // The position is saved as the record's rank, so the same category is chosen again
                // on resume.
                int rank = categorySpinner.getSelectedItemPosition();
                if (rank == 0) {
                    // All questions come from the book JSON just loaded, filtered to the selected
                    // book, chapter and reading ids.
                    list = FileUtil.collectQuestionsFromJson(bookId, chapterId, sectionId, GlobalState.book);
                } else if (rank == 1) {
                    // Favorites are loaded once and kept in GlobalState.favoriteList for later
                    // launches.
                    if (GlobalState.favoriteList == null) {
                        GlobalState.favoriteList = QuestionStore.getInstance(getContext()).getFavoriteList();
                    }
                    // Favorites come from the cached list instead of the book file, filtered by
                    // the same three ids.
                    list = FileUtil.collectQuestionsFromCache(bookId, chapterId, sectionId, GlobalState.favoriteList);
                }
                // list stays null when rank is neither 0 nor 1, and that case gets the same
                // empty-list message.
                if (list == null || list.entries.isEmpty()) {
                    Toast.makeText(getContext(), "问题列表为空，请重新选择", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The record is saved so that onResume can restore this book, chapter, leaf and category
                // next time.
                GlobalState.questionList = list;
                GlobalState.sessionStore = new ExamItem();
                GlobalState.sessionStore.setLevel(bookId);
                GlobalState.sessionStore.setChapter(chapterId);
                GlobalState.sessionStore.setOrder(sectionId);
                // entries.get(0) is reached only after the empty check above, so the list has at
                // least one entry here.
                GlobalState.sessionStore.setPrice(GlobalState.questionList.entries.get(0).price);
                GlobalState.sessionStore.setRank(rank);
                QuestionStore.getInstance(getContext()).saveLastQuestionRecord(GlobalState.sessionStore);

                ((MainActivity) getActivity()).selectHomeTab();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Default status text; refreshSelection replaces it with the reading's name when the saved
        // leaf is found in the tree.
        statusText.setText("请选择章节");

        // The saved record supplies the selection, so a choice made in the launch handler survives
        // leaving and returning. After resetProgressAndRefresh the record is a blank ExamItem.
        GlobalState.sessionStore = QuestionStore.getInstance(getContext()).getLastQuestionRecord();

        this.bookId = GlobalState.sessionStore.level;
        this.chapterId = GlobalState.sessionStore.chapter;
        this.sectionId = GlobalState.sessionStore.order;

        // Expands and highlights the restored selection before the spinner is set.
        expandSelectedNodes();

        int rank = GlobalState.sessionStore.rank;
        // Rank 0 and 1 match the spinner's two positions; any other rank goes to the last branch.
        if (rank == 0) {
            categorySpinner.setSelection(0, true);
        } else if (rank == 1) {
            categorySpinner.setSelection(1, true);
        } else {
            categorySpinner.setSelection(2, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves which tree nodes are expanded, for onCreateView to restore under the same key.
        savedInstanceState.putString("tState", treeView.getSaveState());
    }

    /**
     * With no leaf selected nothing is expanded. Otherwise only the book whose id matches bookId
     * is expanded, then the first chapter under it matching chapterId; the reading rows themselves
     * are then coloured by refreshSelection.
     */
    private void expandSelectedNodes() {
        if (this.sectionId == 0) {
            return;
        }
        // Top-level nodes always hold IconTextNode data, since buildTree creates them that way.
        for (TreeNode child : nodes.getChildren()) {
            IconTextNode dir = (IconTextNode) child.getValue();
            if (dir.id != bookId) {
                continue;
            }
            treeView.expandNode(child);
            for (TreeNode subNode : child.getChildren()) {
                dir = (IconTextNode) subNode.getValue();
                if (dir.id != chapterId) {
                    continue;
                }
                treeView.expandNode(subNode);
                break;
            }
        }
        refreshSelection();
    }

    /**
     * Runs in two passes. The first paints every reading row with the normal background, clearing
     * any earlier highlight. The second walks down to the reading matching all three ids and
     * paints it with the selected colour.
     */
    private void refreshSelection() {
        for (TreeNode bookNode : nodes.getChildren()) {
            for (TreeNode subNode : bookNode.getChildren()) {
                for (TreeNode orderNode : subNode.getChildren()) {
                    // getViewHolder().getView() makes or returns the row view, so rows inside
                    // collapsed chapters are recoloured as well.
                    orderNode.getViewHolder().getView().setBackgroundColor(getResources().getColor(R.color.navbgcolor));
                }
            }
        }

        for (TreeNode child : nodes.getChildren()) {
            IconTextNode dir = (IconTextNode) child.getValue();
            if (dir.id != bookId) {
                continue;
            }
            for (TreeNode subNode : child.getChildren()) {
                dir = (IconTextNode) subNode.getValue();
                if (dir.id != chapterId) {
                    continue;
                }
                for (TreeNode orderNode : subNode.getChildren()) {
                    PlaceNode pn = (PlaceNode) orderNode.getValue();
                    if (pn.placeId != this.sectionId) {
                        continue;
                    }
                    orderNode.getViewHolder().getView().setBackgroundColor(getResources().getColor(R.color.chapter_selected_color));
                    // For example, with book 2, chapter 5 and reading 12 selected, only that row
                    // is coloured and the status shows "选中: " followed by that reading's name.
                    statusText.setText("选中: " + pn.placeName);
                    // Stops at the first matching reading in the chapter.
                    break;
                }
            }
        }
    }

    private void onBookListLoaded(String result) {
        // Rebuilds the tree from the booktable file that onPostExecute has just written, instead
        // of parsing result directly.
        nodes = TreeNode.root();
        buildTree(nodes);
        treeView = new com.unnamed.b.atv.view.AndroidTreeView(getActivity(), nodes);
        treeView.setDefaultAnimation(false);
        treeView.setDefaultContainerStyle(R.style.TreeNodeStyleDivided, true);
        treeView.setDefaultNodeClickListener(nodeListener);

        // Drops the old tree's view before adding the new one, so only one tree is shown.
        treeContainer.removeAllViews();
        treeContainer.addView(treeView.getView());

        // The saved ids may not exist in the new list, so the selection is cleared and onResume
        // re-runs on the new tree.
        resetProgressAndRefresh();

        Toast.makeText(getContext(), "更新科目列表成功。\n请选择任意章节，然后点击 更新所选科目题库 按钮", Toast.LENGTH_LONG).show();
    }

    /**
     * Saves a blank ExamItem and then calls onResume, which reads that record back into bookId,
     * chapterId and sectionId.
     */
    private void resetProgressAndRefresh() {
        // 重置页面为全新的题库
        GlobalState.sessionStore = new ExamItem();
        QuestionStore.getInstance(getContext()).saveLastQuestionRecord(GlobalState.sessionStore);
        onResume();
    }

    /**
     * Fetches the full book list. onPreExecute shows a progress dialog, doInBackground makes the
     * network call, and onPostExecute closes the dialog, stores the data and rebuilds the tree.
     */
    private class BookListDownloadTask extends AsyncTask<String, Void, String> {
        /**
         * Captured when the task is created on the main thread, so toasts and file writes still
         * have a context if the fragment has been detached by the time the task finishes.
         */
        private Context context = getContext();

        @Override
        protected String doInBackground(String... params){
            String result = null;
            try {
                // Any exception is printed and turned into a null result, which onPostExecute
                // reports as a failure.
                result = ApiClient.fetchAllBookInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            LauncherApplication.dismissProgress();
            if(result == null){
                Toast.makeText(context,"更新失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }
            // Written before the isAdded check, so the new list is kept even when the fragment's
            // views are gone.
            FileUtil.writeFile(this.context, "booktable.data", result);
            // A fragment left or rotated away meanwhile has no views to rebuild; the next tree
            // built reads the file.
            if (!isAdded()) {
                return;
            }
            onBookListLoaded(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LauncherApplication.showProgress(context, "正在刷新，请稍等...");
        }
    }

    /**
     * Downloads the questions of one book and writes them to a file whose name is built from that
     * book's id.
     */
    private class QuestionDownloadTask extends AsyncTask<String, Void, String> {
        private Context context = getContext();
        private int bookId;

        public QuestionDownloadTask(int bookId) {
            this.bookId = bookId;
        }

        @Override
        protected String doInBackground(String... params){
            String result = null;
            try {
                // As in the list task, an exception leaves result null, so no file is written.
                result = ApiClient.fetchQuestions(this.bookId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            LauncherApplication.dismissProgress();
            if (result == null) {
                Toast.makeText(context,"更新失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }
            // For book id 7 the file name is "book_7.data".
            FileUtil.writeFile(context, "book_" + this.bookId + ".data", result);
            // After new questions arrive, the saved selection and progress are reset, so the next
            // exercise starts from a fresh choice.
            resetProgressAndRefresh();
            Toast.makeText(context,"更新成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LauncherApplication.showProgress(context, "正在刷新，请稍等...");
        }
    }
}
