/*
 * Checks the app's data rules without going through any screen. It covers the codec round trip,
 * splitting question HTML around images, ordering and de-duplicating question entry lists, the
 * lookups in FileUtil, and how QuestionStore saves favourites and the last question record. Two
 * helpers build ExamItem keys and turn entry lists into "level:price" strings, so each expectation
 * is a single list comparison.
 */
package com.pelvelin.cfaexam;

import com.google.gson.JsonArray;
import com.pelvelin.cfaexam.model.ExamItem;
import com.pelvelin.cfaexam.model.QuestionEntry;
import com.pelvelin.cfaexam.model.SortedEntryList;
import com.pelvelin.cfaexam.model.UniqueEntryList;
import com.pelvelin.cfaexam.util.BitPermuteBase64Codec;
import com.pelvelin.cfaexam.util.FileUtil;
import com.pelvelin.cfaexam.util.HtmlImageParser;
import com.pelvelin.cfaexam.util.JsonUtil;
import com.pelvelin.cfaexam.util.PreferenceStore;
import com.pelvelin.cfaexam.util.QuestionStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RulesTest extends AppTestBase {

    /**
     * Builds the key the lookups below match on; price is compared with questionIndex, so item(1,
     * 2, 3, "4") finds bookId 1, chapterId 2, readingId 3, questionIndex "4".
     */
    static ExamItem item(int level, int chapter, int order, String price) {
        ExamItem item = new ExamItem();
        item.setLevel(level);
        item.setChapter(chapter);
        item.setOrder(order);
        item.setPrice(price);
        return item;
    }

    /**
     * Leaves out chapter and order, so tests that depend on those assert on the entries directly.
     */
    static List<String> prices(List<QuestionEntry> entries) {
        List<String> prices = new ArrayList<>();
        for (QuestionEntry entry : entries) {
            prices.add(entry.level + ":" + entry.price);
        }
        return prices;
    }

    @Test
    public void codecRoundTripsAndRejectsEmptyInput() {
        String text = "{\"bookName\":\"CFA 一级\",\"bookId\":1}";
        String encoded = BitPermuteBase64Codec.encode(text);
        // The sample holds Chinese text, so the round trip also covers non-ASCII characters.
        assertEquals(text, BitPermuteBase64Codec.decode2(encoded));
        // Empty input encodes to null rather than to an empty string, and decoding null gives
        // null, so callers must check for null.
        assertNull(BitPermuteBase64Codec.encode(""));
        assertNull(BitPermuteBase64Codec.decode2(null));
    }

    @Test
    public void htmlImageParserKeepsTextAndImagesInOrder() {
        // Text pieces and src values alternate, starting with text; attributes after src, such as
        // width, are dropped.
        assertEquals(Arrays.asList("a", "/x.png", "b", "/y.png"),
                HtmlImageParser.splitByImages("a<img src=\"/x.png\">b<img src=\"/y.png\" width=\"3\">"));
        // An image at the very start still yields an empty leading text piece, so text keeps the
        // even positions and images the odd ones.
        assertEquals(Arrays.asList("", "/x.png", "tail"), HtmlImageParser.splitByImages("<img src=\"/x.png\">tail"));
        assertEquals(Arrays.asList("plain"), HtmlImageParser.splitByImages("plain"));
        // The src is found even when another attribute comes before it.
        assertEquals("/x.png", HtmlImageParser.extractImageSrc("<img alt=\"x\" src=\"/x.png\">"));
    }

    @Test
    public void sortedEntryListOrdersByQuestionIndexValue() {
        SortedEntryList list = new SortedEntryList();
        list.insertSorted(1, 1, 1, "10");
        list.insertSorted(2, 1, 1, "2");
        list.insertSorted(3, 1, 1, "1");
        list.insertSorted(4, 1, 1, "2.0");
        // Sorting is by numeric value, not by text: "10" goes last although it sorts first as a
        // string, and "2.0" ties with "2" and stays after the earlier-inserted "2".
        assertEquals(Arrays.asList("3:1", "2:2", "4:2.0", "1:10"), prices(list.entries));
    }

    @Test
    public void uniqueEntryListDropsOnlyExactDuplicates() {
        UniqueEntryList list = new UniqueEntryList();
        list.addUnique(1, 2, 3, "9.9");
        list.addUnique(1, 2, 3, "9.9");
        list.addUnique(1, 2, 3, "9.90");
        list.addUnique(1, 2, 4, "9.9");
        // Only the repeated "9.9" is dropped: "9.90" counts as different because prices compare as
        // exact strings, and order 4 is a separate entry, giving 3.
        assertEquals(3, list.entries.size());
        // Removal matches level, chapter, order and the exact price, so only the first "9.9" entry
        // goes and "9.90" stays.
        FileUtil.removeQuestion(list, item(1, 2, 3, "9.9"));
        assertEquals(Arrays.asList("1:9.90", "1:9.9"), prices(list.entries));
    }

    @Test
    public void fileUtilFindsQuestionsAndOneBasedPositions() {
        JsonArray book = JsonUtil.parseJsonObject(FileUtil.readAsset(RuntimeEnvironment.getApplication(), "book/booktable.data")).getAsJsonArray("data");
        assertEquals(4, book.size());
        JsonArray questions = JsonUtil.parseJsonObject("{\"data\":["
                + "{\"bookId\":1,\"chapterId\":2,\"readingId\":3,\"questionIndex\":\"5\",\"question\":\"q5\"},"
                + "{\"bookId\":1,\"chapterId\":2,\"readingId\":3,\"questionIndex\":\"4\",\"question\":\"q4\"},"
                + "{\"bookId\":9,\"chapterId\":2,\"readingId\":4,\"questionIndex\":\"4\",\"question\":\"other\"}]}").getAsJsonArray("data");
        // The q5 entry comes first in the array, so this shows that order in the array does not
        // affect the match.
        assertEquals("q4", FileUtil.findQuestionJson(questions, item(1, 2, 3, "4")).get("question").getAsString());
        // No entry matches all four keys, so the result is null rather than an exception.
        assertNull(FileUtil.findQuestionJson(questions, item(9, 2, 3, "4")));

        // The filter here is on chapterId 2 and readingId 3. The bookId 1 entries are kept and
        // given level 7, while the readingId 4 entry is dropped. The result is sorted by index, so
        // "4" comes before "5".
        SortedEntryList list = FileUtil.collectQuestionsFromJson(7, 2, 3, questions);
        assertEquals(Arrays.asList("7:4", "7:5"), prices(list.entries));
        // Positions start at 1 in the sorted list, so index "5" gives 2; an index that is not in
        // the list gives 0.
        assertEquals(2, FileUtil.findAnswerPosition(list, item(7, 2, 3, "5")));
        assertEquals(0, FileUtil.findAnswerPosition(list, item(7, 2, 3, "6")));

        UniqueEntryList cache = new UniqueEntryList();
        cache.addUnique(7, 2, 3, "5");
        cache.addUnique(8, 2, 3, "1");
        // A cache entry is taken only when its level matches too, so the level-8 entry is skipped.
        assertEquals(Arrays.asList("7:5"), prices(FileUtil.collectQuestionsFromCache(7, 2, 3, cache).entries));
    }

    @Test
    public void favouritesAndLastRecordAreStoredAndReadBack() {
        QuestionStore store = QuestionStore.getInstance(RuntimeEnvironment.getApplication());
        // A fresh store gives an empty list and a record with level 0 rather than null.
        assertEquals(0, store.getFavoriteList().entries.size());
        assertEquals(0, store.getLastQuestionRecord().level);

        UniqueEntryList favourites = new UniqueEntryList();
        favourites.addUnique(1, 11, 110, "2");
        store.saveFavoriteList(favourites);
        ExamItem record = item(1, 11, 110, "10");
        record.setRank(1);
        store.saveLastQuestionRecord(record);

        assertEquals(Arrays.asList("1:2"), prices(store.getFavoriteList().entries));
        ExamItem read = store.getLastQuestionRecord();
        assertEquals("10", read.price);
        assertEquals(1, read.rank);
        assertEquals(110, read.order);

        // Writes favourites JSON straight under the store's key with no rank field. The read after
        // it shows that the store reads this raw string and that a missing rank comes back as 0.
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), PreferenceStore.favoriteQuestionsKey,
                "{\"entries\":[{\"level\":2,\"chapter\":20,\"order\":200,\"price\":\"1\"}]}");
        QuestionEntry stored = store.getFavoriteList().entries.get(0);
        assertEquals(200, stored.order);
        assertEquals(0, stored.rank);
    }
}
