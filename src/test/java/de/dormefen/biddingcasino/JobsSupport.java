package de.dormefen.biddingcasino;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** Helpers shared by the *JobsTest classes. */
final class JobsSupport {
    private JobsSupport() {}

    static String chat(List<String> out) {
        return Session.tagged(out, "[chat]");
    }

    /** The manager's tick at each given time (ms), as the client tick would run it then; returns what was printed. */
    static List<String> tickAt(long... times) {
        PrintStream console = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            for (long t : times) CasinoManager.get().tick(t);
        } finally {
            System.setOut(console);
        }
        return Arrays.asList(buf.toString(StandardCharsets.UTF_8).split("\\R"));
    }

    /** The first line of logs/casino_games.log where regex is found; the log is written in the background. */
    static String logLine(Session s, String regex) throws InterruptedException {
        Pattern p = Pattern.compile(regex);
        for (int i = 0; i < 150; i++) {
            if (Files.exists(s.dir.resolve("logs/casino_games.log"))) {
                for (String line : s.read("logs/casino_games.log").split("\\R")) {
                    if (p.matcher(line).find()) return line;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no game log line matching " + regex);
    }
}
