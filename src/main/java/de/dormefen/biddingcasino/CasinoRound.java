package de.dormefen.biddingcasino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.random.RandomGenerator;

/**
 * Eine Casino-Runde - ein Tisch mit bis zu vier Sitzen.
 *
 * <p><b>Pferderennen:</b> Jeder Sitz bekommt beim Beitritt ein Pferd; das Siegerpferd
 * wird beim Eröffnen der Runde ausgelost, der Rennverlauf beim Start.
 */
public final class CasinoRound {

    public enum Phase {
        /** Einsatzphase: Plätze werden vergeben. */
        JOINING,
        /** Die Runde läuft. */
        PLAYING,
        /** Aufgelöst. */
        RESULT
    }

    private final long id;
    private final CasinoGame game;
    /**
     * Holds at most four seats; the index in this list is the same slot as in horses.
     */
    private final List<CasinoSeat> seats = new ArrayList<>(CasinoGame.MAX_SEATS);
    /** Pferd pro Sitz, im selben Slot wie {@link #seats}; -1 = keins. */
    private final int[] horses = new int[CasinoGame.MAX_SEATS];
    /** Siegerpferd, beim Eröffnen ausgelost; -1 außerhalb des Pferderennens. */
    private final int raceWinner;
    /** Rennverlauf - {@code null} vor dem Start und außerhalb des Pferderennens. */
    private int[] race;

    Phase phase = Phase.JOINING;
    /** Wann die Runde eröffnet wurde. */
    final long createdAtMs;
    /** Bis wann noch eingesetzt werden kann. */
    long joinUntilMs;
    long startedAtMs, durationMs, revealedAtMs;

    /** Lost beim Pferderennen das Siegerpferd aus. */
    CasinoRound(long id, CasinoGame game, long now, long joinWindowMs, RandomGenerator random) {
        // The winner is drawn from horses 0..3 when the round is created, before anyone joins.
        this(id, game, now, joinWindowMs, game.template() == CasinoGame.Template.HORSE_RACE
                ? random.nextInt(CasinoGame.HORSES) : -1);
    }

    /** Mit fest vorgegebenem Siegerpferd; {@code raceWinner < 0} = kein Rennen. */
    CasinoRound(long id, CasinoGame game, long now, long joinWindowMs, int raceWinner) {
        this.id = id;
        this.game = game;
        this.createdAtMs = now;
        this.joinUntilMs = now + joinWindowMs;
        this.raceWinner = raceWinner;
        Arrays.fill(horses, -1);
    }

    public long id() { return id; }
    public CasinoGame game() { return game; }
    /**
     * Returns a copy, so callers cannot add or remove seats.
     */
    public List<CasinoSeat> seats() { return List.copyOf(seats); }
    public int seatCount() { return seats.size(); }
    public Phase phase() { return phase; }
    public boolean full() { return seats.size() >= CasinoGame.MAX_SEATS; }
    /** true in RESULT. */
    public boolean revealed() { return phase == Phase.RESULT; }
    public long createdAtMs() { return createdAtMs; }
    public long startedAtMs() { return startedAtMs; }
    public long revealedAtMs() { return revealedAtMs; }
    public long durationMs() { return durationMs; }

    /** ms bis die Einsätze zugehen - 0 nach Spielstart. */
    public long joinRemainingMs(long now) {
        // Never negative: after the join window the value is clamped to 0.
        return phase == Phase.JOINING ? Math.max(0L, joinUntilMs - now) : 0L;
    }

    /** 0..1 über den Lauf (0 in JOINING, 1 in RESULT). */
    public float progress(long now) {
        return switch (phase) {
            case JOINING -> 0f;
            // A duration of 0 or less gives 0 rather than dividing by zero.
            case PLAYING -> durationMs <= 0L ? 0f
                    : Math.max(0f, Math.min(1f, (float) (now - startedAtMs) / durationMs));
            case RESULT -> 1f;
        };
    }

    /** Versatz der Aufdeckung je Sitz, als Anteil des Laufs. */
    static final float SEAT_STAGGER = 0.07f;

    /** Aufdeck-Fortschritt 0..1 eines Sitzes bei Gesamtfortschritt t. */
    public float seatProgress(int index, float t) {
        if (phase == Phase.JOINING) return 0f;
        if (phase == Phase.RESULT) return 1f;
        // An empty table counts as one seat, so the span stays 1.
        int count = Math.max(1, seats.size());
        // Example: with four seats, span = 1 - 0.21 = 0.79. Seat 0 finishes at t = 0.79, seat 3
        // starts at 0.21 and finishes at 1.0.
        float span = 1f - SEAT_STAGGER * (count - 1);
        return Math.max(0f, Math.min(1f, (t - index * SEAT_STAGGER) / span));
    }

    /** Pferd eines Sitzes, -1 außerhalb des gültigen Bereichs oder ohne Pferd. */
    public int horseOf(int seatIndex) {
        return seatIndex >= 0 && seatIndex < horses.length ? horses[seatIndex] : -1;
    }

    /** Sitz eines Pferds, -1 solange es keinem Sitz gehört. */
    public int seatOfHorse(int horse) {
        // Only occupied slots are searched; unused slots hold -1 anyway.
        for (int i = 0; i < seats.size(); i++) {
            if (horses[i] == horse) return i;
        }
        return -1;
    }

    /** Der Rennverlauf; {@code null} außerhalb des Pferderennens. */
    public int[] race() {
        return race;
    }

    /** Gesamteinsatz aller Plätze. */
    public long totalBet() {
        long sum = 0;
        for (CasinoSeat seat : seats) sum += seat.bet();
        return sum;
    }

    /** true sobald ein Sitz Gewinn gemacht hat. */
    public boolean anyProfit() {
        for (CasinoSeat seat : seats) {
            if (seat.profit()) return true;
        }
        return false;
    }

    /** Gesamtausschüttung aller Plätze. */
    public long totalPayout() {
        long sum = 0;
        for (CasinoSeat seat : seats) sum += seat.payout();
        return sum;
    }

    // ---- Zugriff aus dem Manager ------------------------------------------

    boolean canSeat() {
        return phase == Phase.JOINING && !full();
    }

    boolean hasPlayer(String player) {
        // Player names match case-insensitively.
        for (CasinoSeat seat : seats) {
            if (seat.player().equalsIgnoreCase(player)) return true;
        }
        return false;
    }

    /** Ein zufälliges Pferd, das noch keinem Sitz gehört. */
    int freeHorse(RandomGenerator random) {
        int[] free = new int[CasinoGame.HORSES];
        int n = 0;
        for (int h = 0; h < free.length; h++) {
            if (seatOfHorse(h) < 0) free[n++] = h;
        }
        // n is 0 once all four horses are taken, and nextInt(0) throws. Call this only while a
        // horse is free.
        return free[random.nextInt(n)];
    }

    /** Das beim Eröffnen ausgeloste Siegerpferd. */
    int raceWinner() {
        return raceWinner;
    }

    void seat(CasinoSeat seat, int horse) {
        // The horse is written before the seat is added, so it lands at the index the new seat
        // will get.
        horses[seats.size()] = horse;
        seats.add(seat);
    }

    void start(long now, long durationMs, RandomGenerator random) {
        this.phase = Phase.PLAYING;
        this.startedAtMs = now;
        this.durationMs = durationMs;
        if (game.template() == CasinoGame.Template.HORSE_RACE) {
            // The race is built at start from the winner drawn when the round was created.
            race = CasinoGame.horseRace(raceWinner, random);
        }
    }

    void reveal(long now) {
        this.phase = Phase.RESULT;
        this.revealedAtMs = now;
    }
}
