// Stand-in for the bidding core's AuditLog: appends event lines to <game dir>/logs/bidding-audit.log.
package de.dormefen.bidding.auction;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.util.Money;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import net.fabricmc.loader.api.FabricLoader;

public final class AuditLog {
    private AuditLog() {}

    public static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("logs").resolve("bidding-audit.log");
    }

    /** One line: "2025-01-31T18:04:05 | EVENT | details". */
    public static synchronized void log(String event, String details) {
        String line = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS) + " | " + event + " | " + details
                + System.lineSeparator();
        try {
            Path file = file();
            Files.createDirectories(file.getParent());
            Files.writeString(file, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            BiddingModClient.LOGGER.warn("[Bidding] Audit log write failed.", e);
        }
    }

    /** Locale-independent amount, e.g. "12.30$". */
    public static String money(long cents) {
        return Money.input(cents) + "$";
    }

    /** Double-quoted, with backslash, quote and line breaks escaped, so free text stays on one line. */
    public static String quote(String text) {
        if (text == null) {
            return "null";
        }
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n")
                .replace("\t", "\\t") + "\"";
    }
}
