/*
 * Scans every .java file under src/main/java for quoted translation keys, then checks that
 * en_us.json defines each one. It also checks that de_de.json has exactly the same keys as en_us,
 * and that every English text and its German text use the same set of %s argument positions. KEY
 * drives the scan, lang loads one language file into a sorted map, and args reduces a text to its
 * positions so the two languages can be compared entry by entry.
 */
package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** en_us and de_de hold every key the casino sources name literally, with matching placeholders. */
class LanguageFilesTest {
    /**
     * The path is relative to the working directory, so the test has to run from the project root,
     * which the src/main/java walk below also needs.
     */
    private static final Path LANG = Path.of("src/main/resources/assets/bidding_casino/lang");
    /** A whole key in quotes, not a prefix that the code extends with "+". */
    private static final Pattern KEY =
            Pattern.compile("\"((?:bidding\\.casino|key\\.bidding_casino)\\.[a-z0-9_.]*[a-z0-9_])\"(?!\\s*\\+)");
    /**
     * Matches %s, %N$s and %%. Group 1 is the explicit position if there is one, and group 2 is
     * the conversion character, which lets args skip %% instead of counting it as an argument.
     */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([s%])");

    /**
     * The file must be a flat object of string values, because getAsString throws on a nested
     * object. TreeMap keeps the keys sorted, so failure messages list them in order.
     */
    private static Map<String, String> lang(String code) throws IOException {
        JsonObject json = JsonParser.parseString(Files.readString(LANG.resolve(code + ".json"))).getAsJsonObject();
        Map<String, String> map = new TreeMap<>();
        json.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
        return map;
    }

    /** The argument positions a text uses: "%s %s" and "%2$s %1$s" both give [1, 2]. */
    private static Set<Integer> args(String text) {
        Set<Integer> used = new TreeSet<>();
        Matcher m = ARG.matcher(text);
        // Unnumbered %s take positions 1, 2 and so on in order of appearance. An explicit %N$s
        // does not advance this counter, so "%2$s %s" gives [1, 2].
        int next = 0;
        while (m.find()) {
            if (m.group(2).equals("s")) used.add(m.group(1) != null ? Integer.parseInt(m.group(1)) : ++next);
        }
        return used;
    }

    @Test
    void languageFilesCoverTheCodeAndAgree() throws IOException {
        Set<String> used = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                Matcher m = KEY.matcher(Files.readString(file));
                while (m.find()) used.add(m.group(1));
            }
        }
        // Without this lower bound, a scan that found no keys at all would let the coverage check
        // pass with nothing checked.
        assertTrue(used.size() > 100, "scan found " + used.size() + " keys");
        Map<String, String> en = lang("en_us");
        Map<String, String> de = lang("de_de");
        // Only keys used in code must be in en_us; extra keys in the file are allowed. Collecting
        // into a TreeSet makes the failure list the missing keys in sorted order.
        assertEquals(Set.of(), new TreeSet<>(used.stream().filter(k -> !en.containsKey(k)).toList()), "missing in en_us");
        // The key sets must be equal, so de.get(key) in the loop below never returns null.
        assertEquals(en.keySet(), de.keySet());
        Map<String, String> mismatched = new TreeMap<>();
        en.forEach((key, text) -> {
            // An English "%s won %s" and a German "%2$s gewann %1$s" agree, because both give [1,
            // 2].
            if (!args(text).equals(args(de.get(key)))) mismatched.put(key, text + " <> " + de.get(key));
        });
        assertEquals(Map.of(), mismatched);
    }
}
