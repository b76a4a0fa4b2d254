package de.dormefen.biddingcasino;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helper: finds a widget or a drawn text in the host's "screen" output, as a user finds it. */
final class Widgets {
    private static final Pattern WIDGET =
            Pattern.compile("\\[widget] \\S+ (\\d+),(\\d+) (\\d+)x(\\d+)( \\(inactive\\))? \"(.*)\"");
    private static final Pattern TEXT = Pattern.compile("\\[text] (\\d+),(\\d+) (.*)");

    private Widgets() {
    }

    /** "x y" of the centre of the first widget labelled label. */
    static String at(Session s, String label) {
        for (String line : s.run("screen")) {
            Matcher m = WIDGET.matcher(line);
            if (m.matches() && m.group(6).equals(label)) {
                return (num(m, 1) + num(m, 3) / 2) + " " + (num(m, 2) + num(m, 4) / 2);
            }
        }
        throw new AssertionError("no widget \"" + label + "\" on screen");
    }

    /** "x y" just inside the first drawn text equal to text (click regions drawn without widgets). */
    static String textAt(Session s, String text) {
        for (String line : s.run("screen")) {
            Matcher m = TEXT.matcher(line);
            if (m.matches() && m.group(3).equals(text)) {
                return (num(m, 1) + 2) + " " + (num(m, 2) + 3);
            }
        }
        throw new AssertionError("no text \"" + text + "\" on screen");
    }

    static List<String> click(Session s, String label) {
        return s.run("click " + at(s, label));
    }

    private static int num(Matcher m, int group) {
        return Integer.parseInt(m.group(group));
    }
}
