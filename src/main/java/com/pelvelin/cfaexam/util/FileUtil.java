/*
 * File and question-bank helpers. Text is read as UTF-8 from streams, assets or the app's files
 * directory, and written back to that directory. loadBook prefers a downloaded copy in the files
 * directory over the bundled asset and returns the JSON "data" array. The remaining methods find
 * questions by a key made of level, chapter, order and a price compared case-insensitively.
 */
package com.pelvelin.cfaexam.util;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.pelvelin.cfaexam.model.ExamItem;
import com.pelvelin.cfaexam.model.QuestionEntry;
import com.pelvelin.cfaexam.model.SortedEntryList;
import com.pelvelin.cfaexam.model.UniqueEntryList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class FileUtil {

	public static String readStream(InputStream is) {
		InputStreamReader isr = null; // 字节流通向字符流的桥梁
		try {
			isr = new InputStreamReader(is, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		BufferedReader br = new BufferedReader(isr);
		StringBuffer sb = new StringBuffer("");
		String line = null;
		try {
			// readLine strips the line ending, so "\n" is added back after each line: "a\r\nb"
			// comes out as "a\nb\n", and an empty stream as "".
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append("\n");
			}
		} catch (IOException e) {
			// A read error stops the loop, and the text read so far is still returned.
			e.printStackTrace();
		}

		try {
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	public static boolean fileExists(Context context, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		return file.exists();
	}

	/**
	 * 读取assets文件夹下的资源
	 */
	public static String readAsset(Context context, String fileName) {
		try {
			InputStream is = context.getAssets().open(fileName);
			return readStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when the asset can't be opened, so callers get "" rather than null.
		return "";
	}

	public static File getFilesFile(Context context, String fileName) {
		File file = new File(context.getFilesDir(), fileName);
		return file;
	}

	public static String readFile(File file) {
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return readStream(fis);
	}


	/**
	 * 读取试题题库数据，优先读取应用文件目录中的内容，如果不存在，则从assets中读取
	 */
	public static JsonArray loadBook(Context context, String fileName) {
		String content = null;
		File file = null;

		if (fileExists(context, fileName)) {
			file = getFilesFile(context, fileName);
			content = readFile(file);
		}

		// An empty downloaded file counts as absent. readStream never returns null, so null here
		// means the local file was not read.
		if (content == null || content.isEmpty()) {
			content = readAsset(context, "book/" + fileName);
		}

		JsonObject jsonObject = JsonUtil.parseJsonObject(content);
		JsonArray jsonArray = jsonObject.getAsJsonArray("data");

		return jsonArray;
	}

	/**
	 * 从book_<bookId>.data中读取所有试题信息
	 */
	public static JsonArray loadBookById(Context context, int bookId){
		// bookId 3 gives "book_3.data", which is looked up in the files directory and then as
		// "book/book_3.data" in the assets.
		String fileName = "book_" + bookId + ".data";
		return loadBook(context, fileName);
	}

	public static void removeQuestion(UniqueEntryList cachedQuestionList, ExamItem questionEntry) {
		for (int i = 0; i < cachedQuestionList.entries.size(); i++) {
			QuestionEntry entry = cachedQuestionList.entries.get(i);
			if (entry.level == questionEntry.level && entry.chapter == questionEntry.chapter && entry.order == questionEntry.order && entry.price.equalsIgnoreCase(questionEntry.price)) {
				// Only the first matching entry is removed; any later duplicate stays.
				cachedQuestionList.entries.remove(i);
				break;
			}
		}
	}

	public static boolean containsQuestion(UniqueEntryList cachedQuestionList, ExamItem questionEntry) {
		for (QuestionEntry entry : cachedQuestionList.entries) {
			if (entry.level == questionEntry.level && entry.chapter == questionEntry.chapter && entry.order == questionEntry.order && entry.price.equalsIgnoreCase(questionEntry.price)) {
				return true;
			}
		}

		return false;
	}

	public static void writeFile(Context context, String fileName, String content) {
		FileOutputStream outputStream;
		File file;

		file = FileUtil.getFilesFile(context, fileName);

		if (!file.exists()) {
			try {
				// FileOutputStream would create the file anyway; a failure here is only logged,
				// and the write is still attempted.
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		try {
			outputStream = new FileOutputStream(file);

			PrintWriter writer = new PrintWriter(outputStream);
			// println adds a line separator, so the stored text gains a trailing newline. The
			// stream is not in append mode, so earlier content is replaced.
			writer.println(content);
			writer.flush();
			writer.close();
			outputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查找相应的Question
	 */
	public static JsonObject findQuestionJson(JsonArray book, ExamItem questionEntry) {
		for (JsonElement item : book) {
			JsonObject questionObj = (JsonObject) item;
			// ExamItem fields map to JSON keys: level to bookId, chapter to chapterId, order to
			// readingId, and price to questionIndex compared case-insensitively. Returns null when
			// no element matches.
			if (questionEntry.level == questionObj.get("bookId").getAsInt() && questionEntry.chapter == questionObj.get("chapterId").getAsInt() && questionEntry.order == questionObj.get("readingId").getAsInt() && questionEntry.price.equalsIgnoreCase(questionObj.get("questionIndex").getAsString())) {
				return questionObj;
			}
		}

		return null;
	}

	public static SortedEntryList collectQuestionsFromJson(int bookId, int chapterId, int readingId, JsonArray book) {
		SortedEntryList questionList = new SortedEntryList();

		for (JsonElement item : book) {
			JsonObject questionObj = (JsonObject) item;
			// Only readingId and chapterId are checked. bookId is not compared but is copied into
			// every entry, so book must already hold the questions of one book.
			if (readingId == questionObj.get("readingId").getAsInt() && chapterId == questionObj.get("chapterId").getAsInt()) {
				String questionIndex = questionObj.get("questionIndex").getAsString();
				questionList.insertSorted(bookId, chapterId, readingId, questionIndex);
			}
		}

		return questionList;
	}

	public static SortedEntryList collectQuestionsFromCache(int bookId, int chapterId, int readingId, UniqueEntryList cachedQuestionList) {
		SortedEntryList questionList = new SortedEntryList();

		for (QuestionEntry questionItem : cachedQuestionList.entries) {
			// Unlike the JSON variant, this one also checks bookId against level.
			if (bookId == questionItem.level && readingId == questionItem.order && chapterId == questionItem.chapter) {
				String questionIndex = questionItem.price;
				questionList.insertSorted(bookId, chapterId, readingId, questionIndex);
			}
		}

		return questionList;
	}

	public static int findAnswerPosition(SortedEntryList cachedQuestionList, ExamItem questionEntry) {
		for (int i = 0; i < cachedQuestionList.entries.size(); i++) {
			QuestionEntry entry = cachedQuestionList.entries.get(i);
			if (questionEntry.level == entry.level && questionEntry.order == entry.order && questionEntry.chapter == entry.chapter && questionEntry.price.equalsIgnoreCase(entry.price)) {
				// The result is 1-based: a match at index 2 returns 3, and 0 means not found.
				return i + 1;
			}
		}

		return 0;
	}
}
