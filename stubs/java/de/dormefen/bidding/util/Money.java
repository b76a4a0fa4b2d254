// Stand-in for the bidding core's Money: formats amounts held in cents (100 = 1$).
package de.dormefen.bidding.util;

public final class Money {
    private Money() {}

    /** "1,234.56$" (English) or "1.234,56$" (German, UI language); whole amounts drop ".00". */
    public static String format(long cents) {
        return format(cents, ModLang.isGermanUi());
    }

    public static String format(long cents, boolean german) {
        long abs = Math.abs(cents);
        StringBuilder whole = new StringBuilder(Long.toString(abs / 100));
        for (int i = whole.length() - 3; i > 0; i -= 3) {
            whole.insert(i, german ? '.' : ',');
        }
        String text = whole + (abs % 100 == 0 ? "" : (german ? "," : ".") + twoDigits(abs % 100));
        return (cents < 0 ? "-" : "") + text + "$";
    }

    /** Short label: "12.30$", "999$", "1.5k$", "10k$", "2.5M$", "1B$" (one decimal, cut, not rounded). */
    public static String compact(long cents) {
        long abs = Math.abs(cents);
        if (abs < 100_000) {
            return format(cents);
        }
        long dollars = abs / 100;
        String[] units = {"k", "M", "B"};
        long[] sizes = {1_000L, 1_000_000L, 1_000_000_000L};
        int u = dollars >= sizes[2] ? 2 : dollars >= sizes[1] ? 1 : 0;
        long tenths = dollars * 10 / sizes[u];
        String text = Long.toString(tenths / 10)
                + (tenths % 10 == 0 ? "" : (ModLang.isGermanUi() ? "," : ".") + tenths % 10);
        return (cents < 0 ? "-" : "") + text + units[u] + "$";
    }

    /** Plain amount for commands and edit boxes: "12.30", "100"; NumberParser.parseAmount reads it back. */
    public static String input(long cents) {
        long abs = Math.abs(cents);
        String text = abs / 100 + (abs % 100 == 0 ? "" : "." + twoDigits(abs % 100));
        return (cents < 0 ? "-" : "") + text;
    }

    private static String twoDigits(long n) {
        return n < 10 ? "0" + n : Long.toString(n);
    }
}
