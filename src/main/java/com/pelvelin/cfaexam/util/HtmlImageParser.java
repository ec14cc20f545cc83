/*
 * Turns an HTML fragment into an ordered list that alternates text pieces with image src values,
 * so text and images can be laid out in sequence.
 */
package com.pelvelin.cfaexam.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlImageParser {
    /**
     * Text pieces come from splitting on img tags, and src values from scanning the same tags; the
     * two lists are then interleaved, text first. For "a<img src=\"x\">b" the split gives
     * ["a","b"], the scan gives ["x"], and the result is ["a","x","b"]. Text left over after the
     * last src is appended by the second loop.
     */
    public static List<String> splitByImages(String html) {
        List<String> results = Arrays.asList(html.split("(?<img><img [^>]+>)"));

        List<String> imageSrcs = new ArrayList<String>();
        Matcher matcher = Pattern.compile("(?<img><img [^>]+>)", Pattern.CASE_INSENSITIVE).matcher(html);
        while (matcher.find()) {
            String src = extractImageSrc(matcher.group(1));
            if (src != null) {
                imageSrcs.add(src);
            }
        }

        // An input made only of img tags splits into no pieces, because split drops trailing empty
        // strings, so only the src values come back.
        if (results.size() == 0) {
            return imageSrcs;
        } else if (imageSrcs.size() == 0) {
            return results;
        }

        List<String> finalResults = new ArrayList<String>();
        for (int i = 0; i < imageSrcs.size(); ++i) {
            if (i < results.size()) {
                finalResults.add(results.get(i));
            }
            finalResults.add(imageSrcs.get(i));
        }

        for (int i = imageSrcs.size(); i < results.size(); ++i) {
            finalResults.add(results.get(i));
        }

        return finalResults;
    }

    public static String extractImageSrc(String imageHtml) {
        // Matches the src attribute in double quotes wherever it stands in the tag. A tag without
        // one gives null and adds no entry.
        Matcher m = Pattern.compile("<img[^>]*?\\ssrc=\"([^\"]+)").matcher(imageHtml);

        if (m.find()) {
            return m.group(1);
        } else {
            return null;
        }
    }
}
