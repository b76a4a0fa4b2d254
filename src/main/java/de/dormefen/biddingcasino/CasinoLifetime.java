/*
 * Keeps running statistics of finished rounds: totals per game, totals per player, and the ten
 * largest winning payouts. record folds one seat's result into all three. The query methods return
 * sorted snapshots of that data. toJson and fromJson turn the state into JSON and back, and load
 * and save move that JSON to and from disk. Every method that touches the maps or the list is
 * synchronized on the instance, so recording, querying and serializing never interleave.
 */
package de.dormefen.biddingcasino;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fortlaufende Statistik über alle gespielten Runden, je Spiel und je Spieler, samt den größten
 * Gewinnen. Wird als JSON gespeichert und geladen.
 */
final class CasinoLifetime {
    /**
     * Size of the top-win list; record and fromJson cut the list back to this many entries after
     * sorting.
     */
    static final int KEEP_WINS = 10;
    /**
     * Number of players kept after trimming and the most written by toJson; record only trims once
     * the map grows 100 past this value.
     */
    static final int KEEP_PLAYERS = 1000;

    record Win(String player, String game, long payout, int multiplier, long at) {}
    static final class GameTotals {
        int rounds;
        long wagered;
        long paid;
        int wins;
        long biggest;
    }
    static final class PlayerTotals {
        String name;
        long wagered;
        long paid;
        int rounds;
        int wins;
        long biggest;
    }

    /**
     * LinkedHashMap so that toJson writes games in the order they were first recorded or loaded.
     */
    private final Map<String, GameTotals> games = new LinkedHashMap<>();
    /**
     * Keyed by the lower-cased player name, so names that differ only in case share one entry;
     * name keeps the spelling from the latest record.
     */
    private final Map<String, PlayerTotals> players = new HashMap<>();
    /**
     * Always sorted by payout, highest first, and never longer than KEEP_WINS.
     */
    private final List<Win> wins = new ArrayList<>();
    /**
     * Zero means nothing has been recorded since construction, reset or a load without a since
     * value.
     */
    private long since;

    /**
     * The first call after a reset stamps since with now. Each call adds one round to the game's
     * totals and the player's totals. If seat.profit() is true, the call also counts a win and
     * offers the payout to the top-win list.
     */
    synchronized void record(CasinoGame game, CasinoSeat seat, long now) {
        if (since == 0L) since = now;
        GameTotals g = games.computeIfAbsent(game.id(), ignored -> new GameTotals());
        g.rounds++;
        g.wagered += seat.bet();
        g.paid += seat.payout();
        if (seat.profit()) g.wins++;
        g.biggest = Math.max(g.biggest, seat.payout());

        String key = seat.player().toLowerCase(Locale.ROOT);
        PlayerTotals p = players.computeIfAbsent(key, ignored -> new PlayerTotals());
        p.name = seat.player();
        p.rounds++;
        p.wagered += seat.bet();
        p.paid += seat.payout();
        if (seat.profit()) {
            p.wins++;
            wins.add(new Win(seat.player(), game.shortName().getString(), seat.payout(), seat.multiplier(), now));
            // The sort is stable, so a new win with the same payout as a stored one stays behind
            // it. With eleven entries, the newcomer is the one dropped.
            wins.sort((a, b) -> Long.compare(b.payout(), a.payout()));
            while (wins.size() > KEEP_WINS) wins.removeLast();
        }
        p.biggest = Math.max(p.biggest, seat.payout());
        // Trimming waits for 1101 players and then drops the 101 lowest by wagered, leaving 1000;
        // the player just recorded can be among those removed.
        if (players.size() > KEEP_PLAYERS + 100) trimPlayers();
    }

    private void trimPlayers() {
        // Nur die umsatzstärksten Spieler behalten.
        List<Map.Entry<String, PlayerTotals>> list = new ArrayList<>(players.entrySet());
        // Entries with equal wagered keep HashMap iteration order, so which of them survive a trim
        // is not defined.
        list.sort((a, b) -> Long.compare(b.getValue().wagered, a.getValue().wagered));
        for (int i = KEEP_PLAYERS; i < list.size(); i++) players.remove(list.get(i).getKey());
    }

    synchronized long since() { return since; }

    synchronized boolean isEmpty() { return games.isEmpty(); }

    /** {runden, einsatz, ausschüttung} über alle Spiele. */
    synchronized long[] total() {
        // Per-game rounds are ints but are summed into a long here, so the total round count does
        // not wrap.
        long rounds = 0L, wagered = 0L, paid = 0L;
        for (GameTotals g : games.values()) {
            rounds += g.rounds;
            wagered += g.wagered;
            paid += g.paid;
        }
        return new long[]{rounds, wagered, paid};
    }

    synchronized List<CasinoManager.GameStats> gameStats() {
        List<CasinoManager.GameStats> list = new ArrayList<>();
        for (Map.Entry<String, GameTotals> e : games.entrySet()) {
            CasinoGame g = CasinoGame.byId(e.getKey());
            // Ids that CasinoGame.byId does not resolve stay in the stored totals and in total(),
            // but are left out of this list.
            if (g == null) continue;
            GameTotals t = e.getValue();
            list.add(new CasinoManager.GameStats(g, t.rounds, t.wagered, t.paid, t.wins, t.biggest));
        }
        list.sort((a, b) -> Long.compare(b.wagered(), a.wagered()));
        return list;
    }

    synchronized List<CasinoManager.PlayerStats> topPlayers(int limit) {
        List<CasinoManager.PlayerStats> list = new ArrayList<>();
        for (PlayerTotals p : players.values()) {
            list.add(new CasinoManager.PlayerStats(p.name, p.wagered, p.paid, p.rounds));
        }
        list.sort((a, b) -> Long.compare(b.wagered(), a.wagered()));
        // A list longer than limit is cut to the first limit entries by wagered and returned as an
        // immutable copy; a shorter list is returned as is.
        return list.size() > limit ? List.copyOf(list.subList(0, limit)) : list;
    }

    synchronized List<Win> topWins() {
        return List.copyOf(wins);
    }

    /**
     * Also used by fromJson and by load on failure, so a failed load leaves empty statistics
     * rather than partial ones.
     */
    synchronized void reset() {
        games.clear();
        players.clear();
        wins.clear();
        since = 0L;
    }

    synchronized JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("version", 1);
        // Written as a version-1 document, but fromJson does not read the version field.
        json.addProperty("since", since);
        JsonObject g = new JsonObject();
        games.forEach((id, t) -> {
            JsonObject o = new JsonObject();
            o.addProperty("rounds", t.rounds);
            o.addProperty("wagered", t.wagered);
            o.addProperty("paid", t.paid);
            o.addProperty("wins", t.wins);
            o.addProperty("biggest", t.biggest);
            g.add(id, o);
        });
        json.add("games", g);

        JsonArray p = new JsonArray();
        List<PlayerTotals> sorted = new ArrayList<>(players.values());
        sorted.sort((a, b) -> Long.compare(b.wagered, a.wagered));
        // At most KEEP_PLAYERS players, highest wagered first, reach the file, even if the map
        // currently holds up to 1100.
        for (int i = 0; i < Math.min(KEEP_PLAYERS, sorted.size()); i++) {
            PlayerTotals t = sorted.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("name", t.name);
            o.addProperty("wagered", t.wagered);
            o.addProperty("paid", t.paid);
            o.addProperty("rounds", t.rounds);
            o.addProperty("wins", t.wins);
            o.addProperty("biggest", t.biggest);
            p.add(o);
        }
        json.add("players", p);

        JsonArray w = new JsonArray();
        for (Win win : wins) {
            JsonObject o = new JsonObject();
            o.addProperty("player", win.player());
            o.addProperty("game", win.game());
            o.addProperty("payout", win.payout());
            o.addProperty("multiplier", win.multiplier());
            o.addProperty("at", win.at());
            w.add(o);
        }
        json.add("wins", w);
        return json;
    }

    synchronized void fromJson(JsonObject json) {
        // Clears everything first, so keys missing from the JSON end up empty or zero.
        reset();
        since = json.has("since") ? json.get("since").getAsLong() : 0L;
        if (json.has("games")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("games").entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                GameTotals t = new GameTotals();
                // Each field is read without a presence check. A missing one makes Gson's get
                // return null, and the call then throws, which load catches. Negative counts are
                // clamped to zero.
                t.rounds = Math.max(0, o.get("rounds").getAsInt());
                t.wagered = Math.max(0L, o.get("wagered").getAsLong());
                t.paid = Math.max(0L, o.get("paid").getAsLong());
                t.wins = Math.max(0, o.get("wins").getAsInt());
                t.biggest = Math.max(0L, o.get("biggest").getAsLong());
                games.put(e.getKey(), t);
            }
        }
        if (json.has("players")) {
            for (JsonElement element : json.getAsJsonArray("players")) {
                JsonObject o = element.getAsJsonObject();
                PlayerTotals t = new PlayerTotals();
                t.name = o.get("name").getAsString();
                t.wagered = Math.max(0L, o.get("wagered").getAsLong());
                t.paid = Math.max(0L, o.get("paid").getAsLong());
                t.rounds = Math.max(0, o.get("rounds").getAsInt());
                t.wins = Math.max(0, o.get("wins").getAsInt());
                t.biggest = Math.max(0L, o.get("biggest").getAsLong());
                // Two entries whose names match after lower-casing collapse into one, and the
                // later entry in the array wins.
                players.put(t.name.toLowerCase(Locale.ROOT), t);
            }
        }
        if (json.has("wins")) {
            for (JsonElement element : json.getAsJsonArray("wins")) {
                JsonObject o = element.getAsJsonObject();
                wins.add(new Win(o.get("player").getAsString(), o.get("game").getAsString(),
                    o.get("payout").getAsLong(), o.get("multiplier").getAsInt(), o.get("at").getAsLong()));
            }
            // Restores the sorted, bounded form that record expects.
            wins.sort((a, b) -> Long.compare(b.payout(), a.payout()));
            while (wins.size() > KEEP_WINS) wins.removeLast();
        }
    }

    void load(Path file) {
        // A missing file is not an error: the current statistics are left untouched.
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            fromJson(json);
        } catch (IOException | RuntimeException error) {
            // Defekte Datei als Sicherungskopie daneben ablegen.
            reset();
            // The state was reset above, so the game continues with empty statistics. The
            // unreadable file is copied under a timestamped name, so the next save does not
            // destroy its contents.
            CasinoAddon.LOGGER.error("[Casino] casino-stats.json konnte nicht gelesen werden – Kopie bleibt erhalten.", error);
            try {
                Files.copy(file, file.resolveSibling("casino-stats.broken-" + System.currentTimeMillis() + ".json"),
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException ignored) { }
        }
    }

    /**
     * Not synchronized itself; toJson takes the snapshot under the lock, and the file work runs
     * outside it.
     */
    void save(Path file) {
        try {
            Files.createDirectories(file.getParent());
            // Writing to a sibling temp file and then moving it means the target file is never
            // left half written if writing fails.
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, toJson().toString(), StandardCharsets.UTF_8);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Falls back to a plain replacing move on file systems that cannot do an atomic
                // rename.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException error) {
            // Failures are only logged; the in-memory statistics stay as they are, and the next
            // save tries again.
            CasinoAddon.LOGGER.warn("[Casino] casino-stats.json konnte nicht gespeichert werden.", error);
        }
    }
}
