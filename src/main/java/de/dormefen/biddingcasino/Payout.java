package de.dormefen.biddingcasino;

import com.google.gson.JsonObject;

/**
 * One payout owed to a player: a won round, or a refund.
 */
public final class Payout {

    /** Why the plugin owes the player. */
    public enum Reason {
        WIN,
        REFUND
    }

    public enum Status {
        OPEN,
        SENT,
        CONFIRMED,
        DONE,
        CANCELLED;

        /** Whether the payout has reached a final state. */
        public boolean finished() {
            // OPEN and SENT are the only states not counted as finished.
            return this == CONFIRMED || this == DONE || this == CANCELLED;
        }
    }

    final long id;
    final String player;
    final long amount;
    final Reason reason;
    /** The game that paid out; may be {@code null}. */
    final CasinoGame game;
    final long roundId;
    final long createdAtMs;
    final String serverKey;
    final boolean simulated;
    /**
     * When this payout becomes ready; {@link Long#MAX_VALUE} marks it {@link #secret}. <b>Not persisted</b>:
     * only the secret flag is stored, so a restored payout is either secret or ready at once.
     */
    long readyAtMs;

    Status status = Status.OPEN;
    long sentAtMs;
    /** Who holds this payout; {@code null} while unset. */
    String hold;
    final String note;
    /** When the payout was prepared; 0 until then. */
    long preparedAtMs;

    boolean pinged;

    Payout(long id, String player, long amount, Reason reason, CasinoGame game, long roundId, long createdAtMs,
           String serverKey, boolean simulated, long readyAtMs, String note) {
        this.id = id;
        this.player = player;
        this.amount = amount;
        this.reason = reason;
        this.game = game;
        this.roundId = roundId;
        this.createdAtMs = createdAtMs;
        this.serverKey = serverKey;
        this.simulated = simulated;
        this.readyAtMs = readyAtMs;
        this.note = note;
    }

    public long id() {
        return id;
    }

    public String player() {
        return player;
    }

    public long amount() {
        return amount;
    }

    public Reason reason() {
        return reason;
    }

    public CasinoGame game() {
        return game;
    }

    public Status status() {
        return status;
    }

    public boolean simulated() {
        return simulated;
    }

    public String hold() {
        return hold;
    }

    public String note() {
        return note;
    }

    public String serverKey() {
        return serverKey;
    }

    public long sentAtMs() {
        return sentAtMs;
    }

    /** @return {@code true} once {@link #readyAtMs} has been reached. */
    public boolean ready(long now) {
        // The bound is inclusive: with readyAtMs 1000, ready(1000) is true. For a secret payout
        // only now == Long.MAX_VALUE passes.
        return now >= readyAtMs;
    }

    /** A payout that never becomes ready is secret. */
    public boolean secret() {
        return readyAtMs == Long.MAX_VALUE;
    }

    JsonObject toJson() {
        JsonObject j = new JsonObject();
        j.addProperty("id", id);
        j.addProperty("player", player);
        j.addProperty("amount", amount);
        j.addProperty("reason", reason.name());
        // A null String value is left out of the saved file; fromJson reads a missing key back as null.
        j.addProperty("game", game == null ? null : game.name());
        j.addProperty("roundId", roundId);
        j.addProperty("createdAtMs", createdAtMs);
        j.addProperty("serverKey", serverKey);
        j.addProperty("simulated", simulated);
        j.addProperty("status", status.name());
        j.addProperty("sentAtMs", sentAtMs);
        j.addProperty("note", note);
        j.addProperty("hold", hold);
        // Only the secret flag is written in place of readyAtMs. pinged and preparedAtMs are not
        // written, so a restored payout has preparedAtMs 0.
        j.addProperty("secret", secret());
        return j;
    }

    static Payout fromJson(JsonObject j) {
        // A missing key and a JSON null both restore game as null, matching what toJson writes for
        // a null game.
        CasinoGame game = j.has("game") && !j.get("game").isJsonNull() ? CasinoGame.byId(j.get("game").getAsString()) : null;
        // A missing or false "secret" restores readyAtMs as 0, so ready(now) holds for any now of
        // 0 or more. If a required key is absent, get() returns null and the getter call throws.
        Payout p = new Payout(j.get("id").getAsLong(), j.get("player").getAsString(), j.get("amount").getAsLong(),
                Reason.valueOf(j.get("reason").getAsString()), game, j.get("roundId").getAsLong(),
                j.get("createdAtMs").getAsLong(), j.has("serverKey") && !j.get("serverKey").isJsonNull() ? j.get("serverKey").getAsString() : null, j.get("simulated").getAsBoolean(),
                j.has("secret") && j.get("secret").getAsBoolean() ? Long.MAX_VALUE : 0, j.has("note") && !j.get("note").isJsonNull() ? j.get("note").getAsString() : null);
        if (j.has("hold") && !j.get("hold").isJsonNull()) p.hold = j.get("hold").getAsString();
        // An unknown status name makes valueOf throw IllegalArgumentException, so the entry fails
        // to load rather than falling back to a default.
        p.status = Status.valueOf(j.get("status").getAsString());
        p.pinged = true; // restored payouts count as already pinged
        p.sentAtMs = j.get("sentAtMs").getAsLong();
        return p;
    }
}
