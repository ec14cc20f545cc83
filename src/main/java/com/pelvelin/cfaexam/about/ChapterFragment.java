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

import c.a.b.j;
import c.a.b.m;
import c.c.a.a.c.a_2;

import com.pelvelin.cfaexam.LauncherApplication;
import com.pelvelin.cfaexam.MainActivity;
import com.pelvelin.cfaexam.PrivacyPolicy;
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
    private a_2 nodes = a_2.m();

    private c.c.a.a.d.a_2 treeView;

    private TextView statusText;
    private ViewGroup treeContainer;
    private Button loadBookListButton;
    private Button loadBookButton;
    private Button launchExerciseButton;

    private int bookId;
    private int chapterId;
    private int sectionId;

    private Spinner categorySpinner;

    /**
     * Acts only when a leaf PlaceNode is picked. Clicks on book or chapter rows change nothing.
     * The casts below expect node.g() and node.g().g() to hold IconTextNode data, as the two upper
     * levels built in buildTree do.
     */
    private a_2.b_2 nodeListener = new a_2.b_2() {
        @Override
        public void a(a_2 node, Object value) {
            if (node.i() instanceof PlaceNode) {
                PlaceNode pn = (PlaceNode) node.i();
                ChapterFragment.this.sectionId = pn.placeId;

                IconTextNode n2 = (IconTextNode) node.g().i();
                ChapterFragment.this.chapterId = n2.id;

                IconTextNode n3 = (IconTextNode) node.g().g().i();
                ChapterFragment.this.bookId = n3.id;

                refreshSelection();
            }
        }
    };

    /**
     * Builds three levels: book (IconTextNode), middle level (IconTextNode) and leaf (PlaceNode).
     * The listener stores the middle id in chapterId and the leaf id in sectionId. Books are added
     * in ascending id order because the top map is a TreeMap.
     */
    private void buildTree(a_2 root) {
        TreeMap<Integer, Node> books = loadBookTree();
        for (Map.Entry<Integer, Node> entry : books.entrySet()) {
            Node book = entry.getValue();
            IconTextNode bookData = new IconTextNode(R.string.ic_book, book.key, book.label);
            a_2 bookNode = new a_2(bookData);
            bookNode.p(new ProfileNodeBinder(i()));
            root.a(bookNode);
            for (Map.Entry<Integer, Node> entry2 : book.children.entrySet()) {
                Node section = entry2.getValue();
                IconTextNode sectionData = new IconTextNode(R.string.ic_drive_document, section.key, section.label);
                a_2 sectionNode = new a_2(sectionData);
                sectionNode.p(new HeaderNodeBinder(i()));
                bookNode.a(sectionNode);

                for (Map.Entry<Integer, Node> entry3 : section.children.entrySet()) {
                    Node chapter = entry3.getValue();
                    PlaceNode chapterData = new PlaceNode(chapter.key, chapter.label);
                    a_2 chapterNode = new a_2(chapterData);
                    chapterNode.p(new PlaceNodeBinder(i()));
                    sectionNode.a(chapterNode);
                }
            }
        }
    }

    /**
     * Groups the flat rows of booktable.data by bookId, then by chapterId, with readingId as the
     * leaf key. For example, rows (book 1, chapter 10, reading 100) and (1, 10, 101) give one book
     * holding one chapter with two leaves. Book and chapter names come from the first row seen for
     * that id.
     */
    private TreeMap<Integer, Node> loadBookTree() {
        TreeMap<Integer, Node> books = new TreeMap<>();

        for (j je : FileUtil.loadBook(p(), "booktable.data")) {
            m o = (m) je;
            int orderId = o.p("readingId").e();
            String orderName = o.p("readingName").i();
            int chapterId = o.p("chapterId").e();
            String chapterName = o.p("chapterName").i();
            int levelId = o.p("bookId").e();
            String levelName = o.p("bookName").i();

            Node book = books.get(levelId);
            if (book == null) {
                book = new Node(levelId, levelName);
                books.put(levelId, book);
            }

            Node section = book.children.get(chapterId);
            if (section == null) {
                section = new Node(chapterId, chapterName);
                book.children.put(chapterId, section);
            }

            Node order = new Node(orderId, orderName);
            // A repeated readingId in the same chapter replaces the earlier leaf, so the last row
            // wins.
            section.children.put(orderId, order);
        }
        return books;
    }

    @Override
    public View g0(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_chapter, null, false);

        treeContainer = rootView.findViewById(R.id.container);
        statusText = rootView.findViewById(R.id.status_bar);

        launchExerciseButton = rootView.findViewById(R.id.launchExercise);
        loadBookListButton = rootView.findViewById(R.id.loadBookList);
        loadBookButton = rootView.findViewById(R.id.loadBook);

        buildTree(nodes);
        treeView = new c.c.a.a.d.a_2(i(), nodes);
        treeView.r(false);
        treeView.s(R.style.TreeNodeStyleDivided, true);
        treeView.t(nodeListener);
        treeContainer.addView(treeView.m());
        // Restores the expansion state that y0 saved under the same "tState" key.
        if (savedInstanceState != null) {
            String state = savedInstanceState.getString("tState");
            if (!TextUtils.isEmpty(state)) {
                treeView.q(state);
            }
        }

        categorySpinner= rootView.findViewById(R.id.questionCategory);

        setupCategorySpinner();
        setupButtons();
        return rootView;
    }

    private void setupCategorySpinner() {
        // Positions 0 and 1 are the rank values used when launching and stored in the session
        // record.
        final String[] res = new String[] {"全部", "仅收藏"};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(p(), R.layout.spinner, res)
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                ChapterFragment.this.w();
                LayoutInflater vi = LayoutInflater.from(p());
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
        categorySpinner.setSelection(0, true);
    }

    private void setupButtons() {
        loadBookListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showConfirmDialog(p(), R.string.load_book_list_time_txt, R.string.load_book_list_btn_txt, R.string.app_ok, R.string.app_cancel, new DialogInterface.OnClickListener() {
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
                // Zero means no book has been chosen. The int fields start at 0 until a leaf is
                // picked or a record is restored.
                if (bookId == 0) {
                    Toast.makeText(p(), "请选择 要加载科目的 任意章节", Toast.LENGTH_SHORT).show();
                    return;
                }
                DialogUtil.showConfirmDialog(p(), R.string.load_book_question_time_txt, R.string.load_question_btn_txt, R.string.app_ok, R.string.app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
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
                // Zero means no leaf has been chosen, so there is nothing to collect questions
                // for.
                if (sectionId == 0) {
                    Toast.makeText(p(), "请选择章节", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 加载本地题库
                PrivacyPolicy.wxSdkClient = FileUtil.loadBookById(p(), bookId);

                SortedEntryList list = null;

                // Position 0 uses every question in the local book file. Position 1 uses only
                // favorites. Any other position leaves list null, which the check below reports.
                int rank = categorySpinner.getSelectedItemPosition();
                if (rank == 0) {
                    list = FileUtil.collectQuestionsFromJson(bookId, chapterId, sectionId, PrivacyPolicy.wxSdkClient);
                } else if (rank == 1) {
                    // Favorites are loaded once and kept in PrivacyPolicy.repository for later
                    // launches.
                    if (PrivacyPolicy.repository == null) {
                        PrivacyPolicy.repository = QuestionStore.getInstance(p()).getFavoriteList();
                    }
                    list = FileUtil.collectQuestionsFromCache(bookId, chapterId, sectionId, PrivacyPolicy.repository);
                }
                // This stops here so that entries.get(0) below always has an element.
                if (list == null || list.entries.isEmpty()) {
                    Toast.makeText(p(), "问题列表为空，请重新选择", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The record is saved so that x0 can restore this book, chapter, leaf and category
                // next time.
                PrivacyPolicy.database = list;
                PrivacyPolicy.sessionStore = new ExamItem();
                PrivacyPolicy.sessionStore.setLevel(bookId);
                PrivacyPolicy.sessionStore.setChapter(chapterId);
                PrivacyPolicy.sessionStore.setOrder(sectionId);
                // The price comes from the first entry, and the list is known to be non-empty
                // here.
                PrivacyPolicy.sessionStore.setPrice(PrivacyPolicy.database.entries.get(0).price);
                PrivacyPolicy.sessionStore.setRank(rank);
                QuestionStore.getInstance(p()).saveLastQuestionRecord(PrivacyPolicy.sessionStore);

                ((MainActivity) i()).home();
            }
        });
    }

    @Override
    public void x0() {
        super.x0();

        statusText.setText("请选择章节");

        // Selection fields are overwritten from the saved record, replacing any pick that was not
        // launched.
        PrivacyPolicy.sessionStore = QuestionStore.getInstance(p()).getLastQuestionRecord();

        this.bookId = PrivacyPolicy.sessionStore.level;
        this.chapterId = PrivacyPolicy.sessionStore.chapter;
        this.sectionId = PrivacyPolicy.sessionStore.order;

        expandSelectedNodes();

        // The spinner is set to match the rank stored by the last launch.
        int rank = PrivacyPolicy.sessionStore.rank;
        if (rank == 0) {
            categorySpinner.setSelection(0, true);
        } else if (rank == 1) {
            categorySpinner.setSelection(1, true);
        } else {
            categorySpinner.setSelection(2, true);
        }
    }

    @Override
    public void y0(Bundle savedInstanceState) {
        super.y0(savedInstanceState);
        // The key must match the one read when the view is created.
        savedInstanceState.putString("tState", treeView.k());
    }

    /**
     * Expands only the book and chapter whose ids match, then highlights. With no leaf selected,
     * nothing is expanded or highlighted.
     */
    private void expandSelectedNodes() {
        if (this.sectionId == 0) {
            return;
        }
        for (a_2 child : nodes.c()) {
            IconTextNode dir = (IconTextNode) child.i();
            if (dir.id != bookId) {
                continue;
            }
            treeView.i(child);
            for (a_2 subNode : child.c()) {
                dir = (IconTextNode) subNode.i();
                if (dir.id != chapterId) {
                    continue;
                }
                treeView.i(subNode);
                break;
            }
        }
        refreshSelection();
    }

    /**
     * The first pass clears every leaf background and the second highlights the single match. If
     * no leaf matches, the status text keeps its previous value.
     */
    private void refreshSelection() {
        for (a_2 bookNode : nodes.c()) {
            for (a_2 subNode : bookNode.c()) {
                for (a_2 orderNode : subNode.c()) {
                    orderNode.j().f().setBackgroundColor(D().getColor(R.color.navbgcolor));
                }
            }
        }

        for (a_2 child : nodes.c()) {
            IconTextNode dir = (IconTextNode) child.i();
            if (dir.id != bookId) {
                continue;
            }
            for (a_2 subNode : child.c()) {
                dir = (IconTextNode) subNode.i();
                if (dir.id != chapterId) {
                    continue;
                }
                for (a_2 orderNode : subNode.c()) {
                    PlaceNode pn = (PlaceNode) orderNode.i();
                    if (pn.placeId != this.sectionId) {
                        continue;
                    }
                    orderNode.j().f().setBackgroundColor(D().getColor(R.color.chapter_selected_color));
                    statusText.setText("选中: " + pn.placeName);
                    break;
                }
            }
        }
    }

    /**
     * Replaces the root and the tree view entirely, so the previous expansion state is not carried
     * over.
     */
    private void onBookListLoaded(String result) {
        nodes = a_2.m();
        buildTree(nodes);
        treeView = new c.c.a.a.d.a_2(i(), nodes);
        treeView.r(false);
        treeView.s(R.style.TreeNodeStyleDivided, true);
        treeView.t(nodeListener);

        treeContainer.removeAllViews();
        treeContainer.addView(treeView.m());

        // Selection ids from the old list may not exist in the new one, so progress is cleared.
        resetProgressAndRefresh();

        Toast.makeText(p(), "更新科目列表成功。\n请选择任意章节，然后点击 更新所选科目题库 按钮", Toast.LENGTH_LONG).show();
    }

    /**
     * Saves a blank ExamItem and then calls x0, which reads that record back into bookId,
     * chapterId and sectionId.
     */
    private void resetProgressAndRefresh() {
        // 重置页面为全新的题库
        PrivacyPolicy.sessionStore = new ExamItem();
        QuestionStore.getInstance(p()).saveLastQuestionRecord(PrivacyPolicy.sessionStore);
        x0();
    }

    private class BookListDownloadTask extends AsyncTask<String, Void, String> {
        private Context context = p();

        @Override
        protected String doInBackground(String... params){
            String result = null;
            try {
                // Any failure leaves result null. onPostExecute then shows a retry message and
                // writes nothing.
                result = ApiClient.fetchBookTable();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            LauncherApplication.g();
            if(result == null){
                Toast.makeText(context,"更新失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }
            // The file must be written before onBookListLoaded, because buildTree rereads
            // booktable.data rather than using result.
            FileUtil.writeFile(this.context, "booktable.data", result);
            onBookListLoaded(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LauncherApplication.l(context, "正在刷新，请稍等...");
        }
    }

    private class QuestionDownloadTask extends AsyncTask<String, Void, String> {
        private Context context = p();
        /**
         * The id is copied when the task is created, so picking another leaf during the download
         * does not change which file is written.
         */
        private int bookId;

        public QuestionDownloadTask(int bookId) {
            this.bookId = bookId;
        }

        @Override
        protected String doInBackground(String... params){
            String result = null;
            try {
                result = ApiClient.fetchBookQuestions(this.bookId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            LauncherApplication.g();
            if (result == null) {
                Toast.makeText(context,"更新失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }
            // For example, book id 3 is stored as "book_3.data".
            FileUtil.writeFile(context, "book_" + this.bookId + ".data", result);
            resetProgressAndRefresh();
            Toast.makeText(context,"更新成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LauncherApplication.l(context, "正在刷新，请稍等...");
        }
    }
}
