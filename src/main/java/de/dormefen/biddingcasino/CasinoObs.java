/*
 * Builds the JSON snapshot and browser script that an OBS overlay uses to draw the casino's
 * playing area. section() pairs the build method with the script text and the keys that script
 * reads. build() reads the casino manager and config once per call. It writes global status, one
 * entry per active table with its seats, the win lists, the big-win banner, the leaderboard, timed
 * events and the command guide. Every time-dependent value is computed from the single now passed
 * in, so all parts of one snapshot agree on the same instant. The stage helpers add per-template
 * timing and label data only for games with an animated stage.
 */
package de.dormefen.biddingcasino;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.dormefen.bidding.api.BiddingApi;
import de.dormefen.bidding.util.Money;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** OBS-Overlay: JSON-Schnappschuss + Browser-Skript für die Casino-Spielfläche. */
final class CasinoObs {
    /**
     * Only static members, so instances are never needed.
     */
    private CasinoObs() {}

    /** Overlay-Abschnitt: Builder, Skript und die Schlüssel, die das Skript nutzt. */
    static BiddingApi.ObsSection section() {
        // script() runs on every call of section(), so the resource is read again each time a
        // section is created, not once per class.
        return new BiddingApi.ObsSection("casino", CasinoObs::build, script(),
                List.of("casino", "casino_won", "casino_lost", "casino_pot", "casino_top",
                        "casino_jackpot", "casino_joining", "casino_waiting", "casino_horse",
                        "casino_result", "casino_next", "casino_more", "casino_big",
                        "casino_recent", "casino_happy", "casino_last_call", "casino_min",
                        "casino_pick", "casino_ball", "casino_hits", "casino_target"));
    }

    /** Lädt das Browser-Skript aus den Ressourcen; leer, wenn es fehlt. */
    private static String script() {
        // getResourceAsStream yields null when the resource is absent, and try-with-resources
        // accepts a null resource without calling close.
        try (InputStream in = CasinoObs.class.getResourceAsStream("/assets/bidding_casino/obs/casino.js")) {
            // The whole stream is read into memory and decoded as UTF-8; a missing resource
            // becomes an empty script instead of an error.
            return in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            // A read failure is only logged, so the section is still registered, just with an
            // empty script.
            CasinoAddon.LOGGER.warn("[Casino] Overlay-Skript fehlt.", e);
            return "";
        }
    }

    /** Baut den Schnappschuss für das Overlay. */
    static JsonObject build(long now, boolean german) {
        // Singletons are fetched per call, so each snapshot reflects the current manager and
        // config state.
        CasinoManager casino = CasinoManager.get();
        CasinoConfig config = CasinoConfig.get();
        JsonObject json = new JsonObject();
        json.addProperty("enabled", config.enabled);
        json.addProperty("status", casino.status(now).name());
        // An empty string instead of an amount when potPercent is zero or less lets the script
        // tell "no pot" apart from a pot of zero.
        json.addProperty("pot", config.potPercent > 0 ? Money.format(casino.pot(), german) : "");
        json.addProperty("waiting", casino.waitingCount());
        json.addProperty("german", german);

        // Name des Streamers für die /pay-Befehle.
        Minecraft mc = Minecraft.getInstance();
        // Falls back to the literal "Streamer" when there is no client instance or no player, so
        // the /pay commands still contain a name.
        String host = mc != null && mc.player != null ? mc.player.getName().getString() : "Streamer";
        JsonArray tables = new JsonArray();
        for (CasinoRound round : casino.activeRounds()) {
            JsonObject r = new JsonObject();
            r.addProperty("id", round.id());
            r.addProperty("key", round.game().template().key());
            // Masking with 0xFFFFFF drops any alpha byte before six-digit hex formatting, e.g.
            // 0xFF3366CC becomes "#3366CC".
            r.addProperty("color", "#%06X".formatted(CasinoRenderer.accent(round.game()) & 0xFFFFFF));
            r.addProperty("game", round.game().displayName().getString());
            // Games without a suffix get the translated short label instead of a code.
            r.addProperty("code", round.game().suffix() == null
                    ? Component.translatable("bidding.casino.code_whole_short").getString()
                    : round.game().suffix());
            r.addProperty("phase", round.phase().name());
            r.addProperty("progress", round.progress(now));
            // Rounds milliseconds up to whole seconds: 1001 ms gives 2, 1000 ms gives 1, 0 gives
            // 0. After JOINING, joinRemainingMs is 0, so this reports 0.
            r.addProperty("joinLeft", (round.joinRemainingMs(now) + 999L) / 1000L);
            r.addProperty("waiting", casino.table(round.game()).waitingCount());
            // Flagged only after the reveal, so no win is hinted at while the round is still
            // running.
            r.addProperty("big", round.revealed() && CasinoRenderer.bigWin(round));
            r.addProperty("command", CasinoRenderer.command(round.game(), host));
            // Die nächsten (höchstens fünf) Wartenden an diesem Tisch.
            JsonArray next = new JsonArray();
            for (CasinoManager.PendingBet bet : casino.table(round.game()).waiting()) {
                // Stops after five names, taking them in the order waiting() returns.
                if (next.size() >= 5) {
                    break;
                }
                next.add(bet.player());
            }
            r.add("next", next);

            // Spiele mit Bühne liefern zusätzlich die rohen Bühnendaten.
            String view = stageView(round.game());
            // A null view means the game has no animated stage, so none of the stage fields are
            // written.
            if (view != null) {
                r.addProperty("view", view);
                r.addProperty("animMs", round.game().animationMs());
                r.add("timing", timing(round.game().template()));
                stageExtras(r, round.game(), german);
            }
            // True in both PLAYING and RESULT, so a revealed round still sends its visuals.
            boolean playing = round.phase() != CasinoRound.Phase.JOINING;
            // Same value as the progress written above, because both calls use the same now.
            float tt = round.progress(now);
            JsonArray seats = new JsonArray();
            // seats() returns a copy in seating order, so index i lines up with the horse slots,
            // seatColor and seatProgress.
            List<CasinoSeat> list = round.seats();
            for (int i = 0; i < list.size(); i++) {
                CasinoSeat seat = list.get(i);
                JsonObject row = new JsonObject();
                row.addProperty("name", seat.player());
                row.addProperty("bet", Money.format(seat.bet(), german));
                // Sitzfarbe - für den Rand der Bühnenkarte im Overlay.
                row.addProperty("color",
                        "#%06X".formatted(CasinoRenderer.seatColor(i) & 0xFFFFFF));
                if (view != null && playing) {
                    JsonArray visual = new JsonArray();
                    for (int v : seat.visual()) {
                        visual.add(v);
                    }
                    row.add("visual", visual);
                    // A revealed round pins every seat to 1. Otherwise seatProgress staggers the
                    // seats: with four seats the span is 1 - 0.07*3 = 0.79, and seat 2 at t = 0.5
                    // gives (0.5 - 0.14)/0.79 ≈ 0.46.
                    row.addProperty("seatT", round.revealed() ? 1.0f
                            : round.seatProgress(i, tt));
                    // Pokerhand: markiert nach der Auflösung die wertenden Karten.
                    if (round.revealed()
                            && round.game().template() == CasinoGame.Template.POKER
                            && seat.visual().length >= 5) {
                        JsonArray scoring = new JsonArray();
                        // Copies one boolean per element that pokerScoring returns; the length
                        // check above guarantees at least five visual values.
                        for (boolean b : CasinoGame.pokerScoring(seat.visual())) {
                            scoring.add(b);
                        }
                        row.add("scoring", scoring);
                    }
                }
                // Pferdenummer des Sitzes, ab 1 gezählt.
                if (round.game().template() == CasinoGame.Template.HORSE_RACE) {
                    // horseOf returns -1 for a seat without a horse, so such a seat is sent as
                    // horse 0.
                    row.addProperty("horse", round.horseOf(i) + 1);
                }
                // Outcome fields exist only in RESULT; before that the script sees just name, bet
                // and color.
                if (round.revealed()) {
                    row.addProperty("won", seat.won());
                    row.addProperty("profit", seat.profit());
                    row.addProperty("jackpot", seat.potWon() > 0L);
                    row.addProperty("multiplier", CasinoManager.formatMultiplier(seat.multiplier()));
                    row.addProperty("payout", Money.format(seat.payout(), german));
                    row.addProperty("detail", CasinoManager.describeResult(round, i));
                    // Uses the same big-win rule as the recent list: any jackpot share or a
                    // multiplier at or above BIG_WIN.
                    row.addProperty("big", seat.potWon() > 0L || seat.multiplier() >= CasinoRenderer.BIG_WIN);
                    int streak = casino.streakOf(seat);
                    // A streak of zero omits both fields, so the script can test for the key's
                    // presence.
                    if (streak > 0) {
                        row.addProperty("streak", streak);
                        row.addProperty("streakText",
                                Component.translatable("bidding.casino.obs.streak", streak).getString());
                    }
                }
                seats.add(row);
            }
            r.add("seats", seats);
            tables.add(r);
        }
        json.add("tables", tables);

        JsonArray top = new JsonArray();
        for (CasinoSeat win : casino.topWins()) {
            // Takes at most the first three entries in the order topWins returns them.
            if (top.size() >= 3) {
                break;
            }
            JsonObject row = new JsonObject();
            row.addProperty("name", win.player());
            row.addProperty("game", win.game().displayName().getString());
            row.addProperty("amount", Money.format(win.payout(), german));
            top.add(row);
        }
        json.add("top", top);

        // Die letzten Gewinne (90 s, höchstens vier).
        JsonArray recent = new JsonArray();
        // Wins from the last 90,000 ms, at most four, as passed to recentWins.
        for (CasinoSeat win : casino.recentWins(now, 90_000L, 4)) {
            JsonObject row = new JsonObject();
            row.addProperty("name", win.player());
            row.addProperty("game", win.game().shortName().getString());
            row.addProperty("amount", Money.format(win.payout(), german));
            row.addProperty("multiplier", CasinoManager.formatMultiplier(win.multiplier()));
            row.addProperty("big", win.potWon() > 0L || win.multiplier() >= CasinoRenderer.BIG_WIN);
            recent.add(row);
        }
        json.add("recent", recent);
        // Der Big-Win-Banner des Overlays - mit fester Anzeigedauer.
        CasinoManager.BigWin bigWin = config.bigWinCard ? casino.activeBigWin(now) : null;
        if (bigWin != null) {
            JsonObject b = new JsonObject();
            b.addProperty("id", bigWin.id());
            b.addProperty("title", Component.translatable(bigWin.jackpot()
                            ? "bidding.casino.banner.jackpot" : "bidding.casino.banner.big_win").getString());
            b.addProperty("name", bigWin.player());
            b.addProperty("game", bigWin.game().displayName().getString());
            b.addProperty("key", bigWin.game().template().key());
            b.addProperty("amount", "+" + Money.format(bigWin.amount(), german));
            b.addProperty("multiplier", CasinoManager.formatMultiplier(bigWin.multiplier()));
            b.addProperty("jackpot", bigWin.jackpot());
            // Clamped so a start time later than now reports age 0 instead of a negative value.
            b.addProperty("ageMs", Math.max(0L, now - bigWin.startMs()));
            // Sending the fixed duration alongside the age lets the script work out how long the
            // banner remains.
            b.addProperty("durationMs", CasinoManager.BIG_WIN_CARD_MS);
            json.add("bigwin", b);
        }
        // Session-Rangliste - nur Spieler mit Runden.
        JsonArray board = new JsonArray();
        // Asks for three players and then skips those without rounds, so the board can show fewer
        // than three; skipped entries are not replaced.
        for (CasinoManager.PlayerStats player : casino.topPlayers(3)) {
            if (player.rounds() <= 0) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("name", player.player());
            row.addProperty("detail", Component.translatable("bidding.casino.obs.board_detail",
                    Money.format(player.wagered(), german), player.rounds()).getString());
            int best = casino.bestStreak(player.player());
            // The best-streak line appears only once the streak reaches STREAK_MIN.
            if (best >= CasinoManager.STREAK_MIN) {
                row.addProperty("streak", Component.translatable(
                        "bidding.casino.obs.streak_best", best).getString());
            }
            board.add(row);
        }
        // The whole board object is left out when no player qualified, so the script never gets an
        // empty list.
        if (!board.isEmpty()) {
            JsonObject b = new JsonObject();
            b.addProperty("title", Component.translatable("bidding.casino.obs.board").getString());
            b.add("players", board);
            json.add("board", b);
        }

        // Happy Hour und Last Call.
        long happy = config.happyHourRemainingMs(now);
        // Present only while happy hour time remains.
        if (happy > 0L) {
            JsonObject h = new JsonObject();
            h.addProperty("remainingMs", happy);
            // The return-to-player figure is 100 minus the effective edge, e.g. an edge of 2 gives
            // 98.
            h.addProperty("rtp", 100 - config.effectiveEdge(now));
            h.addProperty("text", Component.translatable(
                    "bidding.casino.obs.happy", 100 - config.effectiveEdge(now)).getString());
            json.add("happy", h);
        }
        long lastCall = casino.lastCallRemainingMs(now);
        // Zero still counts as an active last call; a negative value means none. It is also
        // suppressed while the casino is disabled.
        if (lastCall >= 0L && config.enabled) {
            JsonObject l = new JsonObject();
            l.addProperty("remainingMs", lastCall);
            l.addProperty("text", Component.translatable("bidding.casino.obs.last_call").getString());
            json.add("lastCall", l);
        }

        // Anleitung mit den Befehlen, nur bei aktivem Casino.
        if (config.enabled) {
            json.add("guide", guide(host, now, german));
        }
        return json;
    }

    /** Key des animierten Bühnen-Modells, falls das Spiel eins rendert. */
    private static @Nullable String stageView(CasinoGame game) {
        // Only these six templates have a stage; each returns its template key as the view name,
        // every other template returns null.
        return switch (game.template()) {
            case POKER, KENO, TOURNAMENT, JACKPOT, ROULETTE, CRASH ->
                    game.template().key();
            default -> null;
        };
    }

    /** Zeitbasis der Bühne als Anteile des Laufs. */
    private static JsonObject timing(CasinoGame.Template template) {
        // Called only for stage games. CRASH has no case here, so it gets an empty timing object.
        JsonObject t = new JsonObject();
        switch (template) {
            case POKER -> {
                t.addProperty("first", CasinoClassicRenderer.POKER_FIRST);
                t.addProperty("step", CasinoClassicRenderer.POKER_STEP);
                t.addProperty("flip", CasinoClassicRenderer.POKER_FLIP);
            }
            case KENO -> {
                t.addProperty("first", CasinoClassicRenderer.KENO_FIRST);
                t.addProperty("step", CasinoClassicRenderer.KENO_STEP);
                // Fixed counts passed as-is for the browser's keno drawing.
                t.addProperty("picks", 5);
                t.addProperty("draws", 8);
                t.addProperty("pool", 20);
            }
            case TOURNAMENT -> {
                t.addProperty("semiStart", CasinoClassicRenderer.SEMI_START);
                t.addProperty("semiEnd", CasinoClassicRenderer.SEMI_END);
                t.addProperty("finalStart", CasinoClassicRenderer.FINAL_START);
                t.addProperty("finalEnd", CasinoClassicRenderer.FINAL_END);
                t.addProperty("crown", CasinoClassicRenderer.CROWN_AT);
            }
            case JACKPOT -> {
                t.addProperty("ball", CasinoClassicRenderer.LOTTERY_BALL);
                t.addProperty("land", CasinoClassicRenderer.LOTTERY_LAND);
            }
            // Roulette is the only template with a literal landing fraction instead of a renderer
            // constant.
            case ROULETTE -> t.addProperty("land", 0.88F);
            default -> {
            }
        }
        return t;
    }

    /** Per-Spiel-Bühnendaten, die der Browser für Labels und Ladder braucht. */
    private static void stageExtras(JsonObject r, CasinoGame game, boolean german) {
        switch (game.template()) {
            case POKER -> {
                JsonArray ranks = new JsonArray();
                // Index 0 bleibt leer, Rangzeichen ab 1 - deutsch B/D statt J/Q.
                for (String rank : new String[]{"", "A", "2", "3", "4", "5", "6", "7", "8", "9",
                        "10", german ? "B" : "J", german ? "D" : "Q", "K"}) {
                    // The German rank letters swap in only for the face cards; index 0 is the
                    // empty string, so rank values can index the array directly.
                    ranks.add(rank);
                }
                r.add("ranks", ranks);
            }
            case KENO -> {
                // Die Ladder hoch->niedrig; Treffer ohne Multiplikator fehlen.
                JsonArray ladder = new JsonArray();
                // The index k in the outcome list is treated as the hit count.
                List<CasinoGame.Outcome> table = game.outcomes();
                // Walks from the last index down, so the ladder is highest first. If only indices
                // 5 to 8 have multipliers, it lists 8, 7, 6, 5.
                for (int k = table.size() - 1; k >= 0; k--) {
                    if (table.get(k).multiplier() > 0) {
                        JsonObject l = new JsonObject();
                        l.addProperty("hits", k);
                        l.addProperty("mult", CasinoManager.formatMultiplier(table.get(k).multiplier()));
                        ladder.add(l);
                    }
                }
                r.add("ladder", ladder);
            }
            case JACKPOT -> {
                JsonArray zones = new JsonArray();
                int total = 0;
                // Weights below 1 count as 1, so every zone covers at least one number and the
                // total matches the zones built below.
                for (CasinoGame.Outcome o : game.outcomes()) {
                    total += Math.max(1, o.weight());
                }
                int cum = 0;
                for (CasinoGame.Outcome o : game.outcomes()) {
                    JsonObject z = new JsonObject();
                    // Zones are consecutive 1-based ranges: weights 3, 0, 5 give 1-3, 4-4 and 5-9
                    // with a total of 9.
                    z.addProperty("from", cum + 1);
                    cum += Math.max(1, o.weight());
                    z.addProperty("to", cum);
                    // Losing zones get a fixed marker string and a fixed color instead of a
                    // multiplier and a rarity color.
                    z.addProperty("mult", o.multiplier() > 0
                            ? CasinoManager.formatMultiplier(o.multiplier()) : "\u2716");
                    z.addProperty("color", "#%06X".formatted(
                            (o.multiplier() <= 0 ? 0x334155
                                    : CasinoMcRenderer.rarity(o.multiplier())) & 0xFFFFFF));
                    zones.add(z);
                }
                r.addProperty("total", total);
                r.add("zones", zones);
            }
            // Scales the stored target down by ONE into a decimal multiplier, e.g. 2.5 times ONE
            // becomes 2.5.
            case CRASH -> r.addProperty("target", game.crashTarget() / (double) CasinoGame.ONE);
            default -> {
            }
        }
    }

    /** Anleitung: Titel, Befehl, gelistete Spiele und ein Beispiel. */
    private static JsonObject guide(String host, long now, boolean german) {
        CasinoConfig config = CasinoConfig.get();
        JsonObject guide = new JsonObject();
        guide.addProperty("title", Component.translatable("bidding.casino.obs.guide").getString());
        // Same /pay form as the per-table commands, with the translated amount placeholder after
        // the host name.
        guide.addProperty("command",
                "/pay " + host + " " + Component.translatable("bidding.casino.amount_code").getString());
        // The edge is taken at this instant, so the maximum multipliers listed below match the
        // current edge.
        int edge = config.effectiveEdge(now);
        JsonArray games = new JsonArray();
        List<CasinoGame> listed = new ArrayList<>();
        CasinoGame example = null;
        // Walks every game in enum order and keeps only those both enabled and listed.
        for (CasinoGame game : CasinoGame.values()) {
            CasinoConfig.GameSettings settings = config.game(game);
            if (!settings.enabled || !settings.listed) {
                continue;
            }
            listed.add(game);
            // The example uses the first listed game that has a suffix; if there is none, no
            // example field is written.
            if (example == null && game.suffix() != null) {
                example = game;
            }
            JsonObject g = new JsonObject();
            g.addProperty("code", game.suffix() == null
                    ? Component.translatable("bidding.casino.code_whole_short").getString() : game.suffix());
            g.addProperty("name", game.displayName().getString());
            g.addProperty("key", game.template().key());
            g.addProperty("color", "#%06X".formatted(CasinoRenderer.accent(game) & 0xFFFFFF));
            // "bis zu", wenn der kleinste Gewinn unter dem Höchstwert liegt (nicht beim Pferderennen).
            int max = game.maxMultiplier(edge);
            // Horse racing never gets the "up to" prefix; other games get it when their smallest
            // winning multiplier is below the maximum.
            boolean range = game.template() != CasinoGame.Template.HORSE_RACE
                    && game.minWinMultiplier() < max;
            g.addProperty("max", (range ? Component.translatable("bidding.casino.info.up_to").getString() + " " : "")
                    + CasinoManager.formatMultiplier(max));
            g.addProperty("min", Money.format(settings.minBet, german));
            games.add(g);
        }
        guide.add("games", games);
        // A null result means no "thousand" hint is sent.
        Component thousand = CasinoHud.thousandText(listed, german);
        if (thousand != null) {
            guide.addProperty("thousand", thousand.getString());
        }
        if (example != null) {
            // The example amount is amountFor(100L) formatted by Money.input, combined with the
            // host into a ready /pay command.
            guide.addProperty("example", Component.translatable("bidding.casino.obs.example",
                    "/pay " + host + " " + Money.input(example.amountFor(100L)),
                    example.displayName()).getString());
        }
        return guide;
    }
}
