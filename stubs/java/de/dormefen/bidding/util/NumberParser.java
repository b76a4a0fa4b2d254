// Stand-in for the bidding core's NumberParser: reads user amounts into cents, formats clocks.
package de.dormefen.bidding.util;

import java.math.BigDecimal;
import java.util.Locale;

public final class NumberParser {
    private NumberParser() {}

    /**
     * "12.30", "12,3", "1.5k", "2m", "$5", "5$", "1,234.50" to cents; -1 when blank, negative,
     * malformed, finer than a cent or too large. One separator kind alone that occurs once is the
     * decimal mark; with both kinds the last one is.
     */
    public static long parseAmount(String text) {
        if (text == null) {
            return -1;
        }
        String s = text.replace(" ", "").toLowerCase(Locale.ROOT);
        if (s.startsWith("$")) {
            s = s.substring(1);
        } else if (s.endsWith("$")) {
            s = s.substring(0, s.length() - 1);
        }
        long factor = 100;
        if (s.endsWith("k")) {
            factor = 100_000;
        } else if (s.endsWith("m")) {
            factor = 100_000_000;
        }
        if (factor != 100) {
            s = s.substring(0, s.length() - 1);
        }
        int lastDot = s.lastIndexOf('.');
        int lastComma = s.lastIndexOf(',');
        int decimal = Math.max(lastDot, lastComma);
        if (lastDot >= 0 && lastComma < 0 && s.indexOf('.') != lastDot
                || lastComma >= 0 && lastDot < 0 && s.indexOf(',') != lastComma) {
            decimal = -1;
        }
        String intPart = (decimal < 0 ? s : s.substring(0, decimal)).replace(".", "").replace(",", "");
        String fraction = decimal < 0 ? "" : s.substring(decimal + 1);
        if (intPart.isEmpty() && fraction.isEmpty() || !digits(intPart) || !digits(fraction)) {
            return -1;
        }
        try {
            BigDecimal value = new BigDecimal((intPart.isEmpty() ? "0" : intPart) + "." + fraction + "0")
                    .multiply(BigDecimal.valueOf(factor));
            return value.stripTrailingZeros().scale() > 0 ? -1 : value.longValueExact();
        } catch (ArithmeticException e) {
            return -1;
        }
    }

    /** Remaining time as "m:ss" (minutes are not capped); negative counts as 0. */
    public static String formatClock(int seconds) {
        int s = Math.max(0, seconds);
        return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    }

    private static boolean digits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }
}
